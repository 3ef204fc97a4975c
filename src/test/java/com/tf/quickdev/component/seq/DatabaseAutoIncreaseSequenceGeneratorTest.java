/*
 * Tests the database-backed sequence generator. It reserves a block of numbers by raising
 * curr_sequence in fw_sequence_info and then hands the numbers out from memory. The context's
 * generator reserves 20 at a time. The test traces where each reservation ends, shows that
 * separate generators on one table never overlap, covers padding to the stored length, and covers
 * creating missing sequences on request.
 */
package com.tf.quickdev.component.seq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.QuickdevTestSupport;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class DatabaseAutoIncreaseSequenceGeneratorTest extends QuickdevTestSupport {

	private int currInDb(String sequenceName) {
		return jdbc().queryForObject("select curr_sequence from fw_sequence_info where sequence_name = ?", Integer.class, sequenceName);
	}

	/** a generator of its own, as another instance of the application holds one, on the sequence table named */
	private DatabaseAutoIncreaseSequenceGenerator generatorOn(String sequenceTableName, int poolSize) {
		FrameworkTableNameSet tableNames = new FrameworkTableNameSet();
		tableNames.setSequenceInfonTableName(sequenceTableName);
		DatabaseAutoIncreaseSequenceGenerator generator = new DatabaseAutoIncreaseSequenceGenerator();
		ReflectionTestUtils.setField(generator, "frameworkTableNameSet", tableNames);
		generator.setJdbcTemplate(jdbc());
		generator.setPoolSize(poolSize);
		return generator;
	}

	@Test
	public void sequencesHoldBackAPoolOfNumbersInTheTable() {
		jdbc().update("insert into fw_sequence_info values ('T_ORDER', 5, 6)");
		DatabaseAutoIncreaseSequenceGenerator generator = bean(DatabaseAutoIncreaseSequenceGenerator.class);
		// Starting from curr 5, the first call reserves 6..25, so the table jumps to 25 at once.
		// Passing true pads 6 to the stored length of 6 digits.
		assertEquals("000006", generator.generateNextSequence("T_ORDER", true));
		assertEquals(25, currInDb("T_ORDER"));
		assertEquals("7", generator.generateNextSequence("T_ORDER"));
		String[] ids = new String[18];
		// Filling 18 slots takes 8..25 from memory, so ids[17] is "25" and the table stays at 25.
		generator.fillSequence("T_ORDER", ids);
		assertEquals("25", ids[17]);
		assertEquals(25, currInDb("T_ORDER"));
		assertEquals("000026", generator.generateNextSequence("T_ORDER", true));
		assertEquals(45, currInDb("T_ORDER"));

		// After reloadSequence, the unused numbers 27..45 are dropped. The next call reserves
		// 46..65.
		generator.reloadSequence("");
		assertEquals("46", generator.generateNextSequence("T_ORDER"));
		assertEquals(65, currInDb("T_ORDER"));
	}

	@Test
	public void instancesSharingTheTableNeverHandOutTheSameNumber() {
		jdbc().update("insert into fw_sequence_info values ('T_SHARED', 0, 3)");
		DatabaseAutoIncreaseSequenceGenerator first = generatorOn("fw_sequence_info", 2);
		DatabaseAutoIncreaseSequenceGenerator second = generatorOn("fw_sequence_info", 2);
		// Each generator keeps a pool of 2. First reserves 1..2 (table 2), then second reserves
		// 3..4 (table 4). First serves 2 from memory, and only then reserves 5..6.
		assertEquals("1", first.generateNextSequence("T_SHARED"));
		assertEquals("3", second.generateNextSequence("T_SHARED"));
		assertEquals("2", first.generateNextSequence("T_SHARED"));
		assertEquals("5", first.generateNextSequence("T_SHARED"));
		assertEquals(6, currInDb("T_SHARED"));
	}

	@Test
	public void aMissingSequenceIsCreatedOnRequestOrRefused() {
		DatabaseAutoIncreaseSequenceGenerator generator = bean(DatabaseAutoIncreaseSequenceGenerator.class);
		// The row is created with start 100 and length 5, and the first reservation runs to 120.
		// Unlike plain generateNextSequence, this call pads even after the sequence exists.
		assertEquals("00101", generator.generateNextSequenceIfNotExistThenCreate("T_NEW", 5, 100));
		assertEquals("00102", generator.generateNextSequenceIfNotExistThenCreate("T_NEW", 5, 100));
		assertEquals(120, currInDb("T_NEW"));
		String[] ids = new String[2];
		generator.fillSequence("T_NEW", ids);
		assertArrayEquals(new String[] { "103", "104" }, ids);
		// A separate sequence table with the same layout checks that the configured table name is
		// the one used.
		jdbc().execute("create table if not exists test_sequence_info like fw_sequence_info");
		jdbc().update("delete from test_sequence_info");
		assertEquals("001", generatorOn("test_sequence_info", 20).generateNextSequenceIfNotExistThenCreate("T_OWN", 3, 0));
		try {
			// Without a row for the name, plain generateNextSequence throws instead of creating
			// one.
			generator.generateNextSequence("T_NONE");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Not exist sequence's name is 'T_NONE' or more than one !", e.getMessage());
		}
	}
}
