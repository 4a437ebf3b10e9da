package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import com.chinamobile.icontacts.im.contact.SelectContactsActivity;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.model.SimpleContact;

/**
 * The white-list page of the black/white/intercept lists (J19): typed numbers and numbers picked
 * from the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListManagerActivityTest {

	/** Settings, the white-list row (no white list yet): the lists, on the white page. */
	static Activity openWhitePage() throws Exception {
		Activity settings = SettingActivityTest.openSettings().get();
		Intent lists = SettingActivityTest.tap(settings, R.id.setting_white_name_item);
		ActivityGroup group = Robolectric.buildActivity(BlackWhiteListManagerActivity.class, lists).setup().get();
		ShadowLooper.idleMainLooper();
		return group.getLocalActivityManager().getActivity("WHITE_LIST_GROUP");
	}

	static void add(Activity page, String number) {
		((EditText) page.findViewById(R.id.text_black)).setText(number);
		page.findViewById(R.id.btn_blackphone).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** the rows' texts, one line each */
	static List<String> rows(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.group_list);
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount() - list.getFooterViewsCount(); i++) {
			rows.add(Phone.textOf(list.getChildAt(i)).trim().replace('\n', ' '));
		}
		return rows;
	}

	static String hint(Activity page) {
		return ((EditText) page.findViewById(R.id.text_black)).getHint().toString();
	}

	/** The contact picker that the page's contacts button opens, once the contacts are loaded. */
	static SelectContactsActivity pickContacts(Activity page, String... names) throws Exception {
		page.findViewById(R.id.btn_new_contact).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		SelectContactsActivity picker = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contact_list);
		Phone.waitUntil("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ListAdapter adapter = list.getAdapter();
		for (String name : names) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (((SimpleContact) adapter.getItem(i)).getName().equals(name)) {
					list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
				}
			}
		}
		picker.findViewById(R.id.selection_ok).performClick();
		return picker;
	}

	/** the number chooser shown for contacts with several numbers */
	static AlertDialog chooser() throws Exception {
		Phone.waitUntil("the number chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<String>();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	static void check(AlertDialog dialog, int item) {
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
	}

	@Test
	public void typedAndPickedNumbersAreAddedDeletedAndCleared() throws Exception {
		Phone.addContact("张三", "13800138000");
		Phone.addContact("李四", "13700137000", "13600136000");
		Activity page = openWhitePage();
		assertTrue(page.getWindow().getDecorView().isShown());
		assertEquals("白名单已有0人", hint(page));

		add(page, "139 0013 9000");
		assertEquals("13900139000添加白名单成功", ShadowToast.getTextOfLatestToast());
		assertEquals("白名单已有1人", hint(page));

		pickContacts(page, "张三", "李四");
		AlertDialog chooser = chooser();
		assertEquals(List.of("李四 13700137000", "李四 13600136000"), items(chooser));
		check(chooser, 1);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13800138000"));
		assertEquals(0, BlackWhiteListDBManager.checkWhiteByNumber("13700137000"));
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13600136000"));
		List<String> rows = rows(page);
		assertEquals(3, rows.size());
		assertTrue(rows.toString(), rows.contains("张三 13800138000") && rows.contains("李四 13600136000")
				&& rows.contains("13900139000"));

		ListView list = (ListView) page.findViewById(R.id.group_list);
		list.getChildAt(rows.indexOf("13900139000")).findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, BlackWhiteListDBManager.checkWhiteByNumber("13900139000"));
		assertEquals(2, rows(page).size());
		assertEquals("白名单已有2人", hint(page));

		shadowOf(page).clickMenuItem(WhiteListManagerActivity.CLEAR);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, BlackWhiteListDBManager.getBlackWhiteListSize(1));
		assertEquals(0, rows(page).size());
	}

	@Test
	public void refusesBadNumbersAndAPickedNumberTakesTheContactsName() throws Exception {
		Phone.addContact("李四", "13700137000", "13600136000");
		Activity page = openWhitePage();
		add(page, "");
		assertEquals("请输入号码!", ShadowToast.getTextOfLatestToast());
		add(page, "12ab");
		assertEquals("号码格式不正确!", ShadowToast.getTextOfLatestToast());
		add(page, "13700137000");
		add(page, "137-0013-7000");
		assertEquals("137-0013-7000此号码已存在", ShadowToast.getTextOfLatestToast());

		// the chooser cancelled: nothing changes
		pickContacts(page, "李四");
		AlertDialog chooser = chooser();
		check(chooser, 0);
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("13700137000"), rows(page));

		// chosen: the typed number now carries the contact's name
		pickContacts(page, "李四");
		chooser = chooser();
		check(chooser, 0);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("李四 13700137000"), rows(page));
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListSize(1));
	}
}
