/*
 * Checks how numbers match the black list (type 0) and the white list (type 1). A number matches
 * whatever spaces or dashes it is written with, but not another number that only shares its end or
 * its start. A contact's numbers, saved under its name, make one entry that a delete by name
 * removes whole.
 */
package com.chinamobile.icontacts.im.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The black/white matching that calls and SMS are screened by (J13, J17, J19).
 */
@RunWith(RobolectricTestRunner.class)
public class BlackWhiteListDBManagerTest {

	@Test
	public void numberMatchesInAnyFormatInItsOwnListButNotANumberThatOnlySharesItsEnd() {
		// The third argument picks the list, 0 for black and 1 for white, as the checks below
		// show. The white insert of the same digits succeeds while the black entry exists.
		BlackWhiteListDBManager.insertBlackWhiteList("13800138000", null, 0);
		BlackWhiteListDBManager.insertBlackWhiteList("10086", null, 0);
		assertEquals(BlackWhiteListDBManager.STATUS_CODE_SUCCEED,
				BlackWhiteListDBManager.insertBlackWhiteList("138 0013 8000", "张三", 1));

		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("138-0013-8000"));
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13800138000"));
		// "23800138000" shares the last ten digits with a listed number, and "1008611" starts with
		// 10086, yet neither matches. 10086 is black only, so it is not white.
		assertEquals(0, BlackWhiteListDBManager.checkBlackByNumber("23800138000"));
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("10086"));
		assertEquals(0, BlackWhiteListDBManager.checkBlackByNumber("1008611"));
		assertEquals(0, BlackWhiteListDBManager.checkWhiteByNumber("10086"));
	}

	@Test
	public void aContactsNumbersMakeOneEntryThatIsDeletedWhole() {
		// one of them already listed alone, written another way: it joins the contact's entry
		BlackWhiteListDBManager.insertBlackWhiteList("138 0013 8000", null, 0);
		// The lone black entry for one of the numbers joins the contact's entry, so the black list
		// counts 1 entry, not 2 or 3.
		BlackWhiteListDBManager.batchSaveBlackWhiteList(Arrays.asList("13800138000", "13900139000"), "张三", 0);
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(0));
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13900139000"));

		// Deleting by name removes both numbers from the black list.
		BlackWhiteListDBManager.deleteBlackWhiteListByName("张三", 0);
		assertEquals(0, BlackWhiteListDBManager.checkBlackByNumber("13800138000"));
		assertEquals(0, BlackWhiteListDBManager.checkBlackByNumber("13900139000"));
	}
}
