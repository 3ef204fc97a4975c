/*
 * Runs PackageTreeLoader.main with standard error captured and checks the JSON package tree it
 * logs: a root node with empty paths, and nodes whose short path joins a chain of single-child
 * packages.
 */
package com.tf.quickdev.component.devcenter;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PackageTreeLoaderTest {

	@Test
	public void mainLogsThePackageTreeWithSingleChildChainsCollapsed() throws Exception {
		PrintStream stderr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep each logged line decodable in the buffer. The finally block
		// restores standard error even when main throws.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			PackageTreeLoader.main(new String[0]);
		} finally {
			System.setErr(stderr);
		}
		String output = log.toString("UTF-8");
		assertTrue(output, output.contains("{\"tree\":{\"packageFullPath\":\"\",\"packageShortPath\":\"\",\"subPackageTreeNodeList\":"
				+ "[{\"packageFullPath\":\"com\""));
		assertTrue(output, output.contains("{\"packageFullPath\":\"com.tf.dp.service\",\"packageShortPath\":\"dp.service\""));
		assertTrue(output, output.contains("{\"packageFullPath\":\"com.tf.dp.service.permission.sina.div.tagger\","
				+ "\"packageShortPath\":\"sina.div.tagger\",\"subPackageTreeNodeList\":[]}"));
		assertTrue(output, output.contains("{\"packageFullPath\":\"com.oursen.quick.biz.subjectconfig\","
				+ "\"packageShortPath\":\"oursen.quick.biz.subjectconfig\""));
	}
}
