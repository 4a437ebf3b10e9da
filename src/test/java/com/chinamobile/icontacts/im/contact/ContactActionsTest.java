/*
 * Seeds contacts through Phone, opens the contacts tab with Screens helpers, then long-presses or
 * selects rows and checks what each action leaves behind: the intent the tab started, the latest
 * toast, the black and white list tables and the raw contacts provider. Menu choices are made by
 * index, so the order asserted for the long-press menu is what gives each choose call its meaning.
 * Steps run in order on shared state, because each started intent and each dialog is read from
 * what the tab did most recently.
 */
package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J4: the contact long-press menu and multi-select on the contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest {

	/**
	 * Removes the next intent from the tab's record of started screens, so each call must follow
	 * the action that started it; otherwise a later assertion reads an earlier intent.
	 */
	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Counts a row only when its deleted flag is 0, so a contact that the delete merely flags in
	 * the provider counts as gone; the cursor is closed before returning.
	 */
	private static boolean stored(long rawId) {
		Cursor c = Phone.resolver().query(RawContacts.CONTENT_URI, null, "_id = ? AND deleted = 0",
				new String[] { String.valueOf(rawId) }, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	/**
	 * Menu index 0 calls, 1 messages, 2 sends a card, 3 edits, 4 deletes, 5 blacklists and 6
	 * whitelists, as the list asserted below fixes.
	 */
	@Test
	public void longPressMenuCallsMessagesSendsEditsListsAndDeletes() throws Exception {
		long zhang = Phone.addContact("张三", "138-0000-0001");
		Phone.addContact("李四", "13800000002");
		ContactListActivity tab = contactsTab();
		ListView list = contacts(tab);
		longPress(list, "张三");
		assertEquals(Arrays.asList("拨打电话", "发送短信", "发送名片", "编辑联系人", "删除联系人", "加入黑名单", "加入白名单"), items());
		choose(0);
		Intent call = started(tab);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The contact was stored as 138-0000-0001, but the call data must end with 13800000001, so
		// the dashes are dropped.
		assertTrue(call.getDataString(), call.getDataString().endsWith("13800000001"));

		longPress(list, "张三");
		choose(1);
		Intent thread = started(tab);
		assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals("13800000001", thread.getStringExtra(MessageListActivity.NUMBER_KEY));

		longPress(list, "张三");
		choose(2);
		Intent card = started(tab);
		assertEquals(ComposeMessageActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("姓名：张三;移动电话：13800000001;", card.getStringExtra("BODY_KEY"));

		longPress(list, "张三");
		choose(3);
		Intent edit = started(tab);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(RawContacts.CONTENT_URI, zhang), edit.getData());

		longPress(list, "张三");
		choose(5);
		ok();
		assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13800000001"));
		longPress(list, "张三");
		choose(6);
		ok();
		assertEquals("已加入白名单", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkWhiteByNumber("13800000001"));

		// Cancelling the delete confirmation must leave the row stored; after OK, settle waits for
		// the list to reload before the names are read.
		longPress(list, "张三");
		choose(4);
		cancel();
		assertTrue(stored(zhang));
		longPress(list, "张三");
		choose(4);
		ok();
		Phone.settle();
		assertEquals(Arrays.asList("李四"), names(list));
		assertFalse(stored(zhang));
	}

	@Test
	public void numbersAreChosenAndCheckedFirst() throws Exception {
		Phone.addContact("张三", "13800000001", "13900000001");
		Phone.addContact("李四");
		Phone.addContact("王五", "**21");
		ContactListActivity tab = contactsTab();
		ListView list = contacts(tab);

		// Two numbers make the call action ask which one to use; choose(1) picks the second,
		// 13900000001.
		longPress(list, "张三");
		choose(0);
		assertEquals(Arrays.asList("13800000001", "13900000001"), items());
		choose(1);
		assertTrue(started(tab).getDataString().endsWith("13900000001"));

		// A contact with no number gets a toast instead of a call, and blacklisting shows no
		// confirmation, so the menu is still the latest dialog.
		longPress(list, "李四");
		AlertDialog menu = dialog();
		choose(0);
		assertEquals("该联系人没有电话号码", ShadowToast.getTextOfLatestToast());
		longPress(list, "李四");
		menu = dialog();
		choose(5);
		assertSame(menu, dialog()); // nothing to ask
		assertEquals("该联系人没有电话号码", ShadowToast.getTextOfLatestToast());

		// The number **21 is refused for messaging, with a toast naming it.
		longPress(list, "王五");
		choose(1);
		assertEquals("号码**21无效，无法发送短信", ShadowToast.getTextOfLatestToast());

		// A second blacklisting reports that the contact is already listed, and each of the two
		// numbers is counted once.
		longPress(list, "张三");
		choose(5);
		ok();
		assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast());
		longPress(list, "张三");
		choose(5);
		ok();
		assertEquals("张三已在名单中", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13800000001"));
		assertEquals(1, BlackWhiteListDBManager.checkBlackByNumber("13900000001"));
	}

	@Test
	public void multiSelectDeletesAndMessages() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		long li = Phone.addContact("李四", "13800000002");
		long tom = Phone.addContact("Tom", "13800000004");
		ContactListActivity tab = contactsTab();
		ListView list = contacts(tab);
		// Selection mode starts with the delete button disabled until a row is checked.
		click(tab, R.id.btn_menu_selection);
		assertFalse(tab.findViewById(R.id.btn_action_delete).isEnabled());
		tap(list, "张三");
		tap(list, "Tom");
		assertTrue(tab.findViewById(R.id.btn_action_delete).isEnabled());
		click(tab, R.id.btn_action_send_messages);
		Intent compose = started(tab);
		// The compose intent carries the checked contacts' ids as ints, here the 张三 id followed by
		// the Tom id.
		assertEquals(Arrays.asList((int) zhang, (int) tom), compose.getIntegerArrayListExtra("CONTACT_ID_LIST"));

		// With 张三 and Tom checked, inverting leaves only 李四 checked.
		shadowOf(tab).clickMenuItem(ContactListActivity.SELECT_INVERSE_MENU_ID);
		assertTrue(((CheckBox) row(list, position(list, "李四")).findViewById(R.id.contact_check)).isChecked());
		assertFalse(((CheckBox) row(list, position(list, "张三")).findViewById(R.id.contact_check)).isChecked());
		shadowOf(tab).clickMenuItem(ContactListActivity.SELECT_ALL_MENU_ID);
		click(tab, R.id.btn_action_delete);
		cancel();
		shadowOf(tab).clickMenuItem(ContactListActivity.SELECT_NONE_MENU_ID);
		tap(list, "李四");
		click(tab, R.id.btn_action_delete);
		ok();
		Phone.settle();
		assertEquals(Arrays.asList("Tom", "张三"), names(list));
		assertFalse(stored(li));
		assertTrue(stored(zhang) && stored(tom));

		// Back leaves selection mode, hiding the check boxes, without finishing the tab.
		back(tab);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.contact_check).getVisibility());
		assertFalse(tab.isFinishing());
	}
}
