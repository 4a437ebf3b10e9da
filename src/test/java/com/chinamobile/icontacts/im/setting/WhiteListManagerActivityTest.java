/*
 * Robolectric tests for the white-list page inside BlackWhiteListManagerActivity, reached from the
 * settings white-list row and taken from the group's local activity manager under
 * WHITE_LIST_GROUP. Numbers are added either by typing, through the add helper shared with the
 * black-list test, or by picking contacts. A picked contact with one number is added at once,
 * while one with several opens a chooser of its numbers. After each step the count in the input's
 * hint, the list rows and BlackWhiteListDBManager are checked, including deleting a row and
 * clearing the list through the menu.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static com.chinamobile.icontacts.im.setting.BlackListManagerActivityTest.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.SelectContactsActivity;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;

/**
 * The white-list page of the black/white/intercept lists (J19): typed numbers and numbers picked
 * from the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListManagerActivityTest {

	/** Settings, the white-list row (no white list yet): the lists, on the white page. */
	private static Activity openWhitePage() throws Exception {
		SettingActivity settings = openSettings();
		click(settings, R.id.setting_white_name_item);
		BlackWhiteListManagerActivity lists = openStarted(settings, BlackWhiteListManagerActivity.class);
		// The page is an activity inside the group, so its views are found on it and not on the
		// group.
		return lists.getLocalActivityManager().getActivity("WHITE_LIST_GROUP");
	}

	private static List<String> rowsOf(Activity page) {
		return rows((ListView) page.findViewById(R.id.group_list));
	}

	private static String hint(Activity page) {
		return ((EditText) page.findViewById(R.id.text_black)).getHint().toString();
	}

	/** Picks contacts in the picker that the page's contacts button opens; waits for the number chooser. */
	private static void pickContacts(Activity page, String... names) throws Exception {
		click(page, R.id.btn_new_contact);
		SelectContactsActivity picker = openStarted(page, SelectContactsActivity.class);
		// The picker loads contacts asynchronously; tapping before the adapter has rows would find
		// no names.
		Phone.waitUntil("the contacts", () -> contacts(picker).getAdapter() != null
				&& contacts(picker).getAdapter().getCount() > 0);
		for (String name : names) {
			tap(contacts(picker), name);
		}
		click(picker, R.id.selection_ok);
		// Returns once the chooser dialog shows, which here happens only for a contact with more
		// than one number; callers then choose and confirm or cancel.
		Phone.waitUntil("the number chooser", () -> dialog() != null && dialog().isShowing());
	}

	@Test
	public void typedAndPickedNumbersAreAddedDeletedAndCleared() throws Exception {
		Phone.addContact("张三", "13800138000");
		Phone.addContact("李四", "13700137000", "13600136000");
		Activity page = openWhitePage();
		assertTrue(page.getWindow().getDecorView().isShown());
		assertEquals("白名单已有0人", hint(page));

		// Spaces are dropped before the number is stored: '139 0013 9000' is saved and announced
		// as 13900139000.
		add(page, "139 0013 9000");
		assertEquals("13900139000添加白名单成功", ShadowToast.getTextOfLatestToast());
		assertEquals("白名单已有1人", hint(page));

		pickContacts(page, "张三", "李四");
		assertEquals("白名单已有2人", hint(page));
		// Only 李四 has two numbers, so the chooser lists just his, one item per number, while 张三 is
		// already counted.
		assertEquals(List.of("李四 13700137000", "李四 13600136000"), items());
		// Index 1 picks 13600136000, so 13700137000 stays off the list.
		choose(1);
		ok();
		assertEquals("白名单已有3人", hint(page));
		// checkWhiteByNumber gives 1 for a listed number and 0 otherwise; 张三 got in without the
		// chooser.
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13800138000"));
		assertEquals(0, BlackWhiteListDBManager.checkWhiteByNumber("13700137000"));
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13600136000"));
		// Row order is not relied on: a row with a contact shows name and number, a typed number
		// shows only the number.
		List<String> rows = rowsOf(page);
		assertEquals(3, rows.size());
		assertTrue(rows.toString(), rows.contains("张三 13800138000") && rows.contains("李四 13600136000")
				&& rows.contains("13900139000"));

		ListView list = (ListView) page.findViewById(R.id.group_list);
		// The typed number's row is found by its text because the order is not fixed.
		row(list, rows.indexOf("13900139000")).findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, BlackWhiteListDBManager.checkWhiteByNumber("13900139000"));
		assertEquals(2, rowsOf(page).size());
		assertEquals("白名单已有2人", hint(page));

		// CLEAR is the page's menu item id; nothing is removed until the confirmation dialog is
		// accepted.
		shadowOf(page).clickMenuItem(WhiteListManagerActivity.CLEAR);
		ok();
		assertEquals(0, BlackWhiteListDBManager.getBlackWhiteListSize(1));
		assertEquals(0, rowsOf(page).size());
	}

	@Test
	public void refusesBadNumbersAndAPickedNumberTakesTheContactsName() throws Exception {
		Phone.addContact("李四", "13700137000", "13600136000");
		Activity page = openWhitePage();
		add(page, "");
		assertEquals("请输入号码!", ShadowToast.getTextOfLatestToast());
		// Letters make the format check fail.
		add(page, "12ab");
		assertEquals("号码格式不正确!", ShadowToast.getTextOfLatestToast());
		add(page, "13700137000");
		add(page, "137-0013-7000");
		// Dashes are ignored by the duplicate check, so 137-0013-7000 matches the stored
		// 13700137000; the toast repeats the text as typed.
		assertEquals("137-0013-7000此号码已存在", ShadowToast.getTextOfLatestToast());

		// the chooser cancelled: nothing changes
		pickContacts(page, "李四");
		choose(0);
		// Cancelling leaves the stored number as it was, with no name.
		cancel();
		assertEquals(List.of("13700137000"), rowsOf(page));

		// chosen: the typed number now carries the contact's name
		pickContacts(page, "李四");
		choose(0);
		ok();
		// Choosing a number already listed adds no second row; the existing entry gains the
		// contact's name, and the size check confirms one entry.
		assertEquals(List.of("李四 13700137000"), rowsOf(page));
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(1));
	}
}
