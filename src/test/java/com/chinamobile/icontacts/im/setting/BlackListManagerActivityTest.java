/*
 * Drives the black-list page of the black/white lists through the settings. openLists walks from
 * the settings' black-list row to the list host, blackPage takes the black page out of the host's
 * local activity manager, and add types a number and submits it. The first test checks switching
 * between the tabs, adding a number with spaces in it, the new row, and deleting it with the row's
 * button. The second checks that empty, malformed and duplicate numbers are refused, and that the
 * clear menu empties the list only after it is confirmed. Both read the list database directly to
 * confirm what the screen shows.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;

/**
 * The black-list page of the black/white/intercept lists (J19), opened from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListManagerActivityTest {

	/** The settings, the black-list row: the lists. */
	private static BlackWhiteListManagerActivity openLists() throws Exception {
		SettingActivity settings = openSettings();
		click(settings, R.id.setting_black_name_item);
		return openStarted(settings, BlackWhiteListManagerActivity.class);
	}

	private static Activity blackPage(BlackWhiteListManagerActivity lists) {
		// The page is fetched by its local-activity id, so it is the same Activity object
		// whichever tab is showing; the first test relies on that to watch its window hide and
		// reappear.
		return lists.getLocalActivityManager().getActivity("BLACK_LIST_GROUP");
	}

	/** Types a number into a black or white page and adds it. */
	static void add(Activity page, String number) {
		type(page, R.id.text_black, number);
		click(page, R.id.btn_blackphone);
	}

	@Test
	public void typedNumberIsAddedAndItsRowDeletesIt() throws Exception {
		BlackWhiteListManagerActivity lists = openLists();
		Activity page = blackPage(lists);
		assertTrue(page.getWindow().getDecorView().isShown());
		click(lists, R.id.btn_white_group);
		assertFalse(page.getWindow().getDecorView().isShown());
		click(lists, R.id.btn_black_group);
		assertTrue(page.getWindow().getDecorView().isShown());

		add(page, "138 0013 8000");
		assertEquals("13800138000添加黑名单成功", ShadowToast.getTextOfLatestToast());
		// The spaces typed in "138 0013 8000" are not stored, so a lookup of the bare digits finds
		// exactly one entry.
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13800138000"));
		ListView list = (ListView) page.findViewById(R.id.group_list);
		View row = row(list, 0);
		assertTrue(Phone.textOf(row).contains("13800138000"));

		row.findViewById(R.id.btn_delete).performClick();
		// The deletion only reaches the database and the list once the main looper runs its posted
		// work.
		ShadowLooper.idleMainLooper();
		assertEquals(0, BlackWhiteListDBManager.checkBlackByNumber("13800138000"));
		// The footer view counts in the adapter, so it is subtracted to get the number of real
		// rows.
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	@Test
	public void refusesAnEmptyABadOrAKnownNumberAndClearsOnlyWhenConfirmed() throws Exception {
		Activity page = blackPage(openLists());
		add(page, "13800138000");

		add(page, " ");
		assertEquals("请输入号码!", ShadowToast.getTextOfLatestToast());
		add(page, "abc");
		assertEquals("号码格式不正确!", ShadowToast.getTextOfLatestToast());
		add(page, "138-0013-8000");
		// Dashes are ignored by the duplicate check too: "138-0013-8000" matches the stored
		// "13800138000", and the toast repeats the input as it was typed.
		assertEquals("138-0013-8000此号码已存在", ShadowToast.getTextOfLatestToast());
		// None of the three refused attempts is stored, so only the number added first remains.
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(0));

		shadowOf(page).clickMenuItem(BlackListManagerActivity.CLEAR);
		// Cancelling the confirm dialog must leave the entry in place; only ok() further down
		// empties the list.
		cancel();
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(0));
		shadowOf(page).clickMenuItem(BlackListManagerActivity.CLEAR);
		ok();
		assertEquals(0, BlackWhiteListDBManager.getBlackWhiteListSize(0));
		ListView list = (ListView) page.findViewById(R.id.group_list);
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
	}
}
