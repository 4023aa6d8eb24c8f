/*
 * Checks the client's pure helper rules in one JUnit test: time labels around local midnight,
 * receive-status labels, password length, MD5 digests, byte packing and the spelling of Chinese
 * names. Only the calendar object is shared, so the date steps must run in this order.
 */
package com.valdalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdalia.client.util.CnToSpell;
import com.valdalia.client.util.FuncUtils;
import com.valdalia.client.util.MD5;

import java.util.Calendar;
import java.util.HashSet;

import org.junit.Test;

public class RulesTest {

	@Test
	public void rules() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long midnight = c.getTimeInMillis();
		assertEquals("今天 00:00", FuncUtils.descriptTime(midnight));
		assertEquals("00:00", FuncUtils.getShortDescript(midnight));
		assertEquals("昨天 23:59", FuncUtils.descriptTime(midnight - 1));
		assertEquals("昨天 23:59", FuncUtils.getShortDescript(midnight - 1));
		// c still holds midnight, so this makes it yesterday's midnight, and one millisecond
		// earlier is two days back, where a full date replaces the day word.
		c.add(Calendar.DATE, -1);
		assertTrue(FuncUtils.descriptTime(c.getTimeInMillis() - 1).matches("\\d{4}-\\d\\d-\\d\\d 23:59"));
		// Seconds and milliseconds stay zero from the earlier set calls; only descriptTime pads
		// month and day to two digits.
		c.set(2011, Calendar.MARCH, 5, 8, 7);
		assertEquals("2011-03-05 08:07", FuncUtils.descriptTime(c.getTimeInMillis()));
		assertEquals("2011-3-5", FuncUtils.getShortDescript(c.getTimeInMillis()));

		HashSet<String> labels = new HashSet<String>();
		for (int status : new int[] { -1, 0, 2, 3 })
			labels.add(FuncUtils.getReceiveStatus(status));
		assertEquals(4, labels.size());
		assertFalse(labels.contains(""));
		assertEquals("", FuncUtils.getReceiveStatus(-2));

		// Lengths from 4 to 10 pass, while 3 and 11 characters and null fail.
		assertFalse(FuncUtils.passworldIsRule("abc"));
		assertTrue(FuncUtils.passworldIsRule("abcd"));
		assertTrue(FuncUtils.passworldIsRule("abcdefghij"));
		assertFalse(FuncUtils.passworldIsRule("abcdefghijk"));
		assertFalse(FuncUtils.passworldIsRule(null));

		// With true, md5 keeps the middle 16 hex characters of the digest, and isMD5Valid accepts
		// only that 16-character form.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc", false));
		assertEquals("3cd24fb0d6963f7d", MD5.md5("abc", true));
		assertTrue(FuncUtils.isMD5Valid(MD5.md5("13800000000", true)));
		assertFalse(FuncUtils.isMD5Valid("3cd24fb0d6963f7"));
		assertFalse(FuncUtils.isMD5Valid(MD5.md5("abc", false)));
		assertFalse(FuncUtils.isMD5Valid(null));

		// Bytes are read little-endian and unsigned, so a first byte of 0xff gives 255, not -1.
		assertEquals(0x04030201, FuncUtils.byteToInt2(new byte[] { 1, 2, 3, 4 }));
		assertEquals(0xff, FuncUtils.byteToInt2(new byte[] { (byte) 0xff, 0, 0, 0 }));

		assertEquals("zs", CnToSpell.getSpell("张三", true));
		assertEquals("zhangsan", CnToSpell.getSpell("张三", false));
		assertEquals("", CnToSpell.getSpell(null, false));
	}
}
