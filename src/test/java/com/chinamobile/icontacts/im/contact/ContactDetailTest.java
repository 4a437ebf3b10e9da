/*
 * Checks the contact detail screen opened from a row of the contacts tab. Each test writes
 * contacts, groups, calls or SMS through Phone, opens the tab, taps a row, and then checks the
 * screen's texts and the intents its buttons start. The Robolectric shadow hands back started
 * intents one at a time, so each click is followed by reading its intent before the next click.
 * Phone.settle comes after a store change or a dialog answer, before the screen is checked.
 */
package com.chinamobile.icontacts.im.contact;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.widget.LinearLayout;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.recent.RecentCallsDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J5: ContactDetailActivity, opened from the contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

	/**
	 * Taps the given list position on the tab and returns the ContactDetailActivity the tap
	 * started. Callers find the position by name with position(...), adding 1 for the second row
	 * of a name whose raw contacts are joined.
	 */
	private static ContactDetailActivity open(ContactListActivity tab, int row) {
		clickRow(contacts(tab), row);
		return openStarted(tab, ContactDetailActivity.class);
	}

	@Test
	public void showsTheContactAndActsOnIt() throws Exception {
		// The returned id is used below as a raw contact id, for the edit URI built on
		// RawContacts.CONTENT_URI.
		long zhang = Phone.addContact("张三", "13800000001", "13900000001");
		Phone.addEmail(zhang, "zhang@example.com");
		Phone.addGroup("同学", zhang);
		Phone.addGroup("同事", zhang);
		// Dates count back from now, giving three calls over the two numbers: two on the first and
		// one missed on the second. Those three give "3次通话" and the per-number list "（2）", "（1）";
		// the one SMS gives "1条信息".
		long now = System.currentTimeMillis();
		Phone.addCall("13800000001", CallLog.Calls.INCOMING_TYPE, now - 60000, 30);
		Phone.addCall("13800000001", CallLog.Calls.OUTGOING_TYPE, now - 50000, 30);
		Phone.addCall("13900000001", CallLog.Calls.MISSED_TYPE, now - 40000, 0);
		Phone.addSms("13800000001", "你好", 1, now - 30000);
		ContactListActivity tab = contactsTab();
		ContactDetailActivity detail = open(tab, position(contacts(tab), "张三"));
		assertEquals("张三", text(detail, R.id.contact_detail_name));
		// The info rows hold the numbers and then the email, in the order they were added, each
		// followed by a newline.
		String rows = Phone.textOf(detail.findViewById(R.id.contact_detail_info_layout));
		assertEquals("13800000001\n13900000001\nzhang@example.com\n", rows);
		// Both groups are shown joined by a comma, in the order they were added.
		assertEquals("同学,同事", text(detail, R.id.contact_detail_groups_name));
		assertEquals("默认铃声", text(detail, R.id.conatct_detail_ring_name));
		assertEquals("3次通话", text(detail, R.id.call_recent_txt_count));
		assertEquals("1条信息", text(detail, R.id.contact_detail_message_count));

		LinearLayout info = (LinearLayout) detail.findViewById(R.id.contact_detail_info_layout);
		// Child 1 of the info layout is the second number's row, so its phone line must start
		// ACTION_CALL on tel:13900000001.
		info.getChildAt(1).findViewById(R.id.contact_detial_phone_line).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:13900000001"), call.getData());

		// With two numbers the call-count area asks which one. Item 1 opens the call history of
		// the second number, passed in the "number" extra.
		click(detail, R.id.contact_detail_call_count_layout);
		assertEquals(Arrays.asList("13800000001（2）", "13900000001（1）"), items());
		choose(1);
		Intent history = shadowOf(detail).getNextStartedActivity();
		assertEquals(RecentCallsDetailsActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("13900000001", history.getStringExtra("number"));

		// The message count opens the thread of the first number, the one with the SMS. The
		// send-message button instead lists both numbers, and item 1 opens a thread on the second.
		click(detail, R.id.contact_detail_message_count_layout);
		assertEquals("13800000001", shadowOf(detail).getNextStartedActivity().getStringExtra(MessageListActivity.NUMBER_KEY));
		click(detail, R.id.contact_detail_send_message);
		assertEquals(Arrays.asList("13800000001", "13900000001"), items());
		choose(1);
		assertEquals("13900000001", shadowOf(detail).getNextStartedActivity().getStringExtra(MessageListActivity.NUMBER_KEY));

		// The card body is label：value pairs, each ending in ';': the name, then each number, then
		// the email.
		click(detail, R.id.contact_detail_send_card);
		assertEquals("姓名：张三;移动电话：13800000001;移动电话：13900000001;工作邮箱：zhang@example.com;",
				shadowOf(detail).getNextStartedActivity().getStringExtra("BODY_KEY"));
		click(detail, R.id.contact_detail_edit);
		assertEquals(ContentUris.withAppendedId(RawContacts.CONTENT_URI, zhang),
				shadowOf(detail).getNextStartedActivityForResult().intent.getData());

		// Delete asks first; after ok the screen finishes, and once settled the tab's list is
		// empty because it held only this contact.
		click(detail, R.id.contact_detail_delete);
		ok();
		assertTrue(detail.isFinishing());
		Phone.settle();
		assertEquals(0, names(contacts(tab)).size());
	}

	/** The ringtone is the contact's, also for a row whose raw contact is joined to another. */
	@Test
	public void aPickedRingtoneIsKeptAndShown() throws Exception {
		// Two raw contacts with the same name are joined. The tab still lists each raw contact as
		// a row, so position + 1 is the second one, and it shows only its own number.
		long zhang = Phone.addContact("张三", "13800000001");
		long zhangWork = Phone.addContact("张三", "13900000001");
		Phone.joinContacts(zhang, zhangWork);
		ContactListActivity tab = contactsTab();
		ContactDetailActivity detail = open(tab, position(contacts(tab), "张三") + 1);
		assertEquals("13900000001\n", Phone.textOf(detail.findViewById(R.id.contact_detail_info_layout)));

		// The ring area starts the picker for a result, and receiveResult feeds back a picked URI
		// as if the picker had answered.
		click(detail, R.id.conatct_detail_ring_layout);
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The picked URI must land in Contacts.CUSTOM_RINGTONE; the check reads the first contact
		// row with no selection.
		Cursor c = Phone.resolver().query(Contacts.CONTENT_URI, new String[] { Contacts.CUSTOM_RINGTONE }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(tone.toString(), c.getString(0));
		c.close();
		// the phone shows the tone's title from its media store, which is not here; the picker
		// opens on the stored tone when the contact is shown again
		detail = open(tab, position(contacts(tab), "张三") + 1);

		// On a fresh open the picker is started with the stored tone as
		// EXTRA_RINGTONE_EXISTING_URI.
		click(detail, R.id.conatct_detail_ring_layout);
		pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(tone, pick.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
	}

	/** A dialog over the screen pauses it without hiding it; a change made then still shows. */
	@Test
	public void showsAChangeMadeWhileADialogWasOver() throws Exception {
		long zhang = Phone.addContact("张三", "13800000001");
		ContactListActivity tab = contactsTab();
		ContactDetailActivity detail = open(tab, position(contacts(tab), "张三"));
		// Pausing and resuming stands for a dialog shown over the screen. The email added after
		// that must still reach the info rows once settled.
		controllerOf(detail).pause().resume();
		Phone.addEmail(zhang, "zhang@example.com");
		Phone.settle();
		assertEquals("13800000001\nzhang@example.com\n", Phone.textOf(detail.findViewById(R.id.contact_detail_info_layout)));
	}

	@Test
	public void tellsWhatIsMissing() throws Exception {
		// 李四 has no number, so both send-message and the call-count area answer with the same
		// toast instead of opening anything.
		long li = Phone.addContact("李四");
		long zhang = Phone.addContact("张三", "13800000001");
		ContactListActivity tab = contactsTab();
		ContactDetailActivity detail = open(tab, position(contacts(tab), "李四"));
		click(detail, R.id.contact_detail_send_message);
		assertEquals("该联系人没有电话号码", ShadowToast.getTextOfLatestToast());
		click(detail, R.id.contact_detail_call_count_layout);
		assertEquals("该联系人没有电话号码", ShadowToast.getTextOfLatestToast());

		// 张三 has a number but no calls or SMS, so each area gives its own empty-history toast.
		detail = open(tab, position(contacts(tab), "张三"));
		click(detail, R.id.contact_detail_call_count_layout);
		assertEquals("没有通话记录", ShadowToast.getTextOfLatestToast());
		click(detail, R.id.contact_detail_message_count_layout);
		assertEquals("没有信息记录", ShadowToast.getTextOfLatestToast());

		// the phone's own contacts app deletes the contact while it is shown
		Phone.resolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, zhang).buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
		// With CALLER_IS_SYNCADAPTER set, the provider removes the raw contact rather than marking
		// it deleted. The screen toasts that the contact is gone and closes; waitUntil polls
		// because the close need not happen at once.
		Phone.settle();
		assertEquals("联系人不存在或已被删除", ShadowToast.getTextOfLatestToast());
		Phone.waitUntil("the screen to close", detail::isFinishing);
	}
}
