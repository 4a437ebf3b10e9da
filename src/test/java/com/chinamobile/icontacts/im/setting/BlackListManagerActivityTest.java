package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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

	/** The launcher, the messages tab, its menu's settings, the black-list row: the lists. */
	static ActivityGroup openLists() throws Exception {
		ActivityGroup main = (ActivityGroup) Phone.launch().get();
		main.findViewById(R.id.tab_mms).performClick();
		ShadowLooper.idleMainLooper();
		Activity messages = main.getLocalActivityManager().getCurrentActivity();
		shadowOf(messages).clickMenuItem(5);
		Activity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(messages).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.setting_black_name_item).performClick();
		Intent lists = shadowOf(settings).getNextStartedActivity();
		ActivityGroup group = Robolectric.buildActivity(BlackWhiteListManagerActivity.class, lists).setup().get();
		ShadowLooper.idleMainLooper();
		return group;
	}

	static Activity blackPage(ActivityGroup lists) {
		return lists.getLocalActivityManager().getActivity("BLACK_LIST_GROUP");
	}

	static void add(Activity page, String number) {
		((EditText) page.findViewById(R.id.text_black)).setText(number);
		page.findViewById(R.id.btn_blackphone).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void typedNumberIsAddedAndItsRowDeletesIt() throws Exception {
		ActivityGroup lists = openLists();
		Activity page = blackPage(lists);
		assertTrue(page.getWindow().getDecorView().isShown());
		lists.findViewById(R.id.btn_white_group).performClick();
		assertFalse(page.getWindow().getDecorView().isShown());
		lists.findViewById(R.id.btn_black_group).performClick();
		assertTrue(page.getWindow().getDecorView().isShown());

		add(page, "138 0013 8000");
		assertEquals("13800138000添加黑名单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13800138000"));
		ListView list = (ListView) page.findViewById(R.id.group_list);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertTrue(Phone.textOf(row).contains("13800138000"));

		row.findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, BlackWhiteListDBManager.checkBlackByNumber("13800138000"));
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
		assertEquals("138-0013-8000此号码已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(0));

		shadowOf(page).clickMenuItem(BlackListManagerActivity.CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(0));
		shadowOf(page).clickMenuItem(BlackListManagerActivity.CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, BlackWhiteListDBManager.getBlackWhiteListSize(0));
		ListView list = (ListView) page.findViewById(R.id.group_list);
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
	}
}
