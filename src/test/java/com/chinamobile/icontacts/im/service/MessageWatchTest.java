/*
 * Checks work the app's service does as messages arrive and the message store changes. The first
 * case is a remote-clear command SMS, which wipes contacts, calls and messages only after
 * activation and with the right password. The second is the draft mark that the conversation list
 * shows once the store gains a draft. Data is seeded through Phone into the shadow providers and
 * counted back with count. Phone.settle or waitUntil lets the service's work finish before the
 * counts or texts are read.
 */
package com.chinamobile.icontacts.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.util.PrivacyProtector;
import com.chinamobile.icontacts.im.util.iContactStats;

/**
 * J30: what the app's service does as messages come in and the message store changes: the
 * remote-wipe command SMS, and the draft marks of the conversation list.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageWatchTest {

	/**
	 * Read once when the class loads, so seeded rows sit at fixed offsets from one instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	/**
	 * Counts every row the provider returns for the URI, closing the cursor afterwards.
	 */
	private static int count(Uri uri) {
		try (Cursor c = Phone.resolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void theCommandSmsWithTheRightPasswordWipesThePhone() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addCall("13800000001", CallLog.Calls.INCOMING_TYPE, NOW - 60000, 30);
		Phone.addSms("13800000001", "hello", 1, NOW - 50000);
		Phone.launch();

		// not yet activated: a command does nothing
		Phone.receiveSms("13900000009", "#REMOTE-CLEAR#" + iContactStats.CreateMD5Str("1234"));
		Phone.settle();
		// Activation stores the password that a command must match.
		PrivacyProtector.getInstance().activatePrivacyProtector("1234");
		// a wrong password does nothing either
		Phone.receiveSms("13900000009", "#REMOTE-CLEAR#" + iContactStats.CreateMD5Str("4321"));
		Phone.settle();
		assertEquals(1, count(ContactsContract.RawContacts.CONTENT_URI));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI));
		// Three messages: the seeded one plus the two command texts, which are stored like any
		// other SMS.
		assertEquals(3, count(Telephony.Sms.CONTENT_URI));

		Phone.receiveSms("13900000009", "#REMOTE-CLEAR#" + iContactStats.CreateMD5Str("1234"));
		// The right password empties the message store, command texts included, along with
		// contacts and the call log.
		Phone.waitUntil("the wipe", () -> count(Telephony.Sms.CONTENT_URI) == 0);
		assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI));
		assertEquals(0, count(CallLog.Calls.CONTENT_URI));
	}

	@Test
	public void aDraftSavedInTheMessageStoreIsMarkedInTheConversationList() throws Exception {
		Phone.addSms("13800000002", "hello there", 1, NOW - 60000);
		Activity tab = Screens.openTab(Phone.launch().get(), R.id.tab_mms);
		Phone.waitUntil("the conversation", () -> Phone.textOf(tab.getWindow().getDecorView()).contains("hello there"));
		assertFalse(Phone.textOf(tab.getWindow().getDecorView()).contains("[草稿]"));

		// A draft in the same address's thread; the list marks it from the store change alone,
		// with no action in the app.
		Phone.addSms("13800000002", "see you", Telephony.Sms.MESSAGE_TYPE_DRAFT, NOW);
		Phone.waitUntil("the draft mark", () -> Phone.textOf(tab.getWindow().getDecorView()).contains("[草稿]"));
	}
}
