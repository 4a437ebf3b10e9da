/*
 * Checks `MessageUtils.isPhone`, which takes digits with a leading + and dashes but rejects
 * letters and too few digits, and `numberFilter`, which strips +86, 0086, 12520, 12593 and dashes
 * down to the bare number.
 */
package com.chinamobile.icontacts.im.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The number rules that typed numbers and senders pass through (J10, J13).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {

	@Test
	public void isPhoneTakesDialableNumbersOnly() {
		assertTrue(MessageUtils.isPhone("13800138000"));
		assertTrue(MessageUtils.isPhone("+86-138-0013-8000"));
		assertTrue(MessageUtils.isPhone("10086"));
		assertFalse(MessageUtils.isPhone("abc"));
		assertFalse(MessageUtils.isPhone("138abc8000"));
		// Three digits such as 10086's shorter kin are not asked here; two digits are rejected
		// while five are accepted.
		assertFalse(MessageUtils.isPhone("12"));
	}

	@Test
	public void numberFilterLeavesTheNumberWithoutPrefixesAndDashes() {
		assertEquals("13800138000", MessageUtils.numberFilter("+86138-0013-8000"));
		// The 12520 and 12593 prefixes are removed just like +86, leaving the same eleven digits.
		assertEquals("13800138000", MessageUtils.numberFilter("1252013800138000"));
		assertEquals("13800138000", MessageUtils.numberFilter("1259313800138000"));
		assertEquals("13800138000", MessageUtils.numberFilter("008613800138000"));
		assertEquals("10086", MessageUtils.numberFilter("10086"));
		// A null number gives an empty string rather than an exception.
		assertEquals("", MessageUtils.numberFilter(null));
	}
}
