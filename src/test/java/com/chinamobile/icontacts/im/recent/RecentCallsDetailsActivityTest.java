/*
 * Exercises the screen that lists every call with one number. The screen is reached from a
 * contact's details, or built directly with a "number" extra as open does. Tests check the header
 * (contact name or stranger label, then the number) and the day-grouped rows with time and
 * duration. They also check the call and message buttons, the add-contact menu items and the
 * clear-history confirm bar. Calls and contacts are seeded through Phone into the shadow providers
 * before the screen opens, and callsOf reads the call log back to see what clearing removed.
 */
package com.chinamobile.icontacts.im.recent;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.ContactDetailActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;

/**
 * J16: the call history of one number.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsDetailsActivityTest {

	/**
	 * Each call takes one started intent off the application's queue and returns null when none is
	 * left, which the private-number test checks.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Counts the call-log rows stored under exactly this number string, showing which numbers'
	 * calls a clear removed and which it kept; the cursor is closed on return.
	 */
	private static int callsOf(String number) {
		try (Cursor c = Phone.resolver().query(CallLog.Calls.CONTENT_URI, null, "number = ?",
				new String[] { number }, null)) {
			return c.getCount();
		}
	}

	/** Clicks the row of a list that shows the text. */
	private static void clickRowShowing(ListView list, String text) {
		// Only rows currently laid out are children, so a row scrolled out of view is not found
		// and the method throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Phone.textOf(list.getChildAt(i)).contains(text)) {
				// Child indices start at the first visible row, so the adapter position is offset:
				// child 2 with item 5 visible first is item 7.
				int position = list.getFirstVisiblePosition() + i;
				// Passing the row view, position and id makes the list call its item-click
				// listener as a tap would.
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The history screen of a number, opened as the recent-calls list opens it. */
	private static ActivityController<RecentCallsDetailsActivity> open(String number) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecentCallsDetailsActivity.class)
				.putExtra("number", number);
		// setup() runs create, start, resume and visible, so the screen has queried its calls
		// before the test reads it.
		return Robolectric.buildActivity(RecentCallsDetailsActivity.class, intent).setup();
	}

	@Test
	public void historyOfAContactFromItsDetails() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addContact("Li Si", "13800000011");
		// Two calls with the contact, incoming for 125 seconds and outgoing for 30, plus a missed
		// call from another number that the history leaves out and clearing keeps.
		Phone.addCall("13800000011", CallLog.Calls.INCOMING_TYPE, now - 60000, 125);
		Phone.addCall("13800000011", CallLog.Calls.OUTGOING_TYPE, now, 30);
		Phone.addCall("13900000099", CallLog.Calls.MISSED_TYPE, now, 0);

		Activity main = Phone.launch().get();
		leaveIntro(main);
		// the tab's screen is a window of its own inside the tab content
		View tab = ((ViewGroup) main.findViewById(R.id.tabcontent)).getChildAt(0);
		ListView contacts = (ListView) tab.findViewById(R.id.contact_list);
		// The contacts list fills in later than launch, so the test waits for the row before
		// clicking it.
		Phone.waitUntil("the contact", () -> Phone.textOf(contacts).contains("Li Si"));
		clickRowShowing(contacts, "Li Si");
		Activity detail = openStarted(main, ContactDetailActivity.class);
		// The details screen counts the calls with the number, 2 here, once it has loaded them.
		Phone.waitUntil("the call count", () -> Phone.textOf(detail.getWindow().getDecorView()).contains("2次通话"));
		click(detail, R.id.contact_detail_call_count_layout);

		RecentCallsDetailsActivity history = openStarted(detail, RecentCallsDetailsActivity.class);
		View screen = history.getWindow().getDecorView();
		ListView list = (ListView) history.findViewById(R.id.list);
		// The wait ends once both of the contact's calls are listed; the other number's call is
		// not among them.
		Phone.waitUntil("the calls", () -> list.getCount() == 2);
		String text = Phone.textOf(screen);
		// The expected times are formatted as HH:mm from the same instants the calls were stored
		// at.
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.CHINA);
		assertTrue(text, text.contains("Li Si\n13800000011\n"));
		// Rows run newest first under the today header: 30 seconds shows as 0分30秒, and 125 seconds
		// as 2分5秒 (2×60 + 5).
		assertTrue(text, text.contains("今天\n" + hm.format(new Date(now)) + "\n0分30秒\n"
				+ hm.format(new Date(now - 60000)) + "\n2分5秒\n"));

		// Call starts ACTION_CALL with a tel: URI of the number, and send opens the message thread
		// screen.
		click(history, R.id.call_detial_list_call);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000011", call.getDataString());
		click(history, R.id.call_detial_list_send);
		Intent sms = nextStarted();
		assertEquals(MessageListActivity.class.getName(), sms.getComponent().getClassName());

		// clear: the confirm bar names the contact; cancel keeps the calls, OK deletes them
		click(history, R.id.call_detial_clear);
		assertTrue(Phone.textOf(screen).contains("确定删除与Li Si的全部通话记录吗？"));
		// While the confirm bar is up, the call button is disabled.
		assertFalse(history.findViewById(R.id.call_detial_list_call).isEnabled());
		click(history, R.id.call_detial_cancel_delete_selection);
		// Cancel hides the bar and leaves both calls in the log.
		assertEquals(View.GONE, history.findViewById(R.id.call_detial_delete_bottom_bar).getVisibility());
		assertEquals(2, callsOf("13800000011"));
		click(history, R.id.call_detial_clear);
		click(history, R.id.call_detial_ok_delete_selection);
		// OK deletes this number's calls only: the other number's missed call is still there.
		assertEquals(0, callsOf("13800000011"));
		assertEquals(1, callsOf("13900000099"));
		assertTrue(history.isFinishing());
	}

	@Test
	public void aStrangerCanBeAddedAsAContact() throws Exception {
		Phone.addContact("Wang Wu", "13800000022");
		Phone.addCall("13800000033", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis(), 0);

		// No contact has this number, so the header shows the stranger label and both add items
		// are offered.
		RecentCallsDetailsActivity stranger = open("13800000033").get();
		assertTrue(Phone.textOf(stranger.getWindow().getDecorView()).contains("陌生号码\n13800000033\n"));
		RoboMenu menu = optionsMenu(stranger);
		assertTrue(menu.findItem(RecentCallsDetailsActivity.MENU_ITEM_ADD).isVisible());
		// Items are selected by passing the built menu's items to onOptionsItemSelected, as a tap
		// on them would.
		stranger.onOptionsItemSelected(menu.findItem(RecentCallsDetailsActivity.MENU_ITEM_ADD));
		Intent insert = nextStarted();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("13800000033", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		stranger.onOptionsItemSelected(menu.findItem(RecentCallsDetailsActivity.MENU_ITEM_ADD_TO_EXIST));
		// Adding to an existing contact is started for a result, so it is read from the for-result
		// queue rather than nextStarted.
		Intent edit = shadowOf(stranger).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
		assertEquals("13800000033", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// a number that is a contact's offers neither
		RecentCallsDetailsActivity known = open("13800000022").get();
		menu = optionsMenu(known);
		assertFalse(menu.findItem(RecentCallsDetailsActivity.MENU_ITEM_ADD).isVisible());
		assertFalse(menu.findItem(RecentCallsDetailsActivity.MENU_ITEM_ADD_TO_EXIST).isVisible());
	}

	/** Back on the screen after the phone's contacts app deleted the contact, the number is a stranger's again. */
	@Test
	public void aDeletedContactIsAStrangerOnReturn() throws Exception {
		long wang = Phone.addContact("Wang Wu", "13800000022");
		ActivityController<RecentCallsDetailsActivity> history = open("13800000022");
		assertTrue(Phone.textOf(history.get().getWindow().getDecorView()).contains("Wang Wu\n13800000022\n"));
		// The raw contact id returned by addContact identifies the row removed from the provider
		// behind the screen's back.
		Phone.resolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, wang), null, null);
		// The screen goes through pause, stop, restart, start and resume, so it looks the number
		// up again on return, and the header and menu follow the deletion.
		history.pause().stop().restart().start().resume();
		String text = Phone.textOf(history.get().getWindow().getDecorView());
		assertTrue(text, text.contains("陌生号码\n13800000022\n"));
		assertTrue(optionsMenu(history.get()).findItem(RecentCallsDetailsActivity.MENU_ITEM_ADD).isVisible());
	}

	@Test
	public void aPrivateNumberGetsNoMessageAndBackClosesTheConfirmBarFirst() throws Exception {
		// The call is stored under the number -1, which the screen refuses to message.
		Phone.addCall("-1", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 3);
		RecentCallsDetailsActivity history = open("-1").get();

		click(history, R.id.call_detial_list_send);
		// Nothing is started; a toast naming the number is shown instead.
		assertNull(nextStarted());
		assertEquals("号码-1无效，无法发送短信", ShadowToast.getTextOfLatestToast());

		click(history, R.id.call_detial_clear);
		// With no contact the confirm bar uses the number-only wording in place of a name.
		assertTrue(Phone.textOf(history.getWindow().getDecorView()).contains("确定删除该号码的全部通话记录吗？"));
		// The first back closes the confirm bar and re-enables the buttons without finishing; the
		// second back finishes the screen.
		back(history);
		assertEquals(View.GONE, history.findViewById(R.id.call_detial_delete_bottom_bar).getVisibility());
		assertTrue(history.findViewById(R.id.call_detial_list_send).isEnabled());
		assertFalse(history.isFinishing());
		back(history);
		assertTrue(history.isFinishing());
	}
}
