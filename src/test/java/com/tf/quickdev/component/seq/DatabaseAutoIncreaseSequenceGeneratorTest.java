package com.tf.quickdev.component.seq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tf.quickdev.QuickdevTestSupport;

import org.junit.Test;

public class DatabaseAutoIncreaseSequenceGeneratorTest extends QuickdevTestSupport {

	private int currInDb(String sequenceName) {
		return jdbc().queryForObject("select curr_sequence from fw_sequence_info where sequence_name = ?", Integer.class, sequenceName);
	}

	@Test
	public void sequencesHoldBackAPoolOfNumbersInTheTable() {
		jdbc().update("insert into fw_sequence_info values ('T_ORDER', 5, 6)");
		DatabaseAutoIncreaseSequenceGenerator generator = bean(DatabaseAutoIncreaseSequenceGenerator.class);
		assertEquals("000006", generator.generateNextSequence("T_ORDER", true));
		assertEquals(25, currInDb("T_ORDER"));
		assertEquals("7", generator.generateNextSequence("T_ORDER"));
		String[] ids = new String[18];
		generator.fillSequence("T_ORDER", ids);
		assertEquals("25", ids[17]);
		assertEquals(25, currInDb("T_ORDER"));
		assertEquals("000026", generator.generateNextSequence("T_ORDER", true));
		assertEquals(45, currInDb("T_ORDER"));

		generator.reloadSequence("");
		assertEquals("46", generator.generateNextSequence("T_ORDER"));
		assertEquals(65, currInDb("T_ORDER"));
	}

	@Test
	public void aMissingSequenceIsCreatedOnRequestOrRefused() {
		DatabaseAutoIncreaseSequenceGenerator generator = bean(DatabaseAutoIncreaseSequenceGenerator.class);
		assertEquals("00101", generator.generateNextSequenceIfNotExistThenCreate("T_NEW", 5, 100));
		assertEquals("00102", generator.generateNextSequenceIfNotExistThenCreate("T_NEW", 5, 100));
		assertEquals(120, currInDb("T_NEW"));
		String[] ids = new String[2];
		generator.fillSequence("T_NEW", ids);
		assertArrayEquals(new String[] { "103", "104" }, ids);
		try {
			generator.generateNextSequence("T_NONE");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Not exist sequence's name is 'T_NONE' or more than one !", e.getMessage());
		}
	}
}
