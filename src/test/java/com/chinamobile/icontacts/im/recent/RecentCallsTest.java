/*
 * Checks the recent-calls tab of the main screen through its views. recentTab launches the app,
 * opens the tab and waits until the call list has the expected number of rows, one per number. It
 * then lets the name lookups settle. Tests seed the call log and contacts through Phone and press
 * keys with dial. They read rows through the Screens helpers and inspect started intents, toasts
 * and the coloured match spans. Typed digits filter both lists: matching contacts get their own
 * list and the call list narrows to matching numbers. Clearing the digits brings back the full log
 * and hides the contact list.
 */
package com.chinamobile.icontacts.im.recent;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.message.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: the recent-calls tab of the main screen: the call log by number, all or missed, and the dial pad
 * that finds contacts and calls by the digits typed.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {

	/**
	 * Read once when the class loads; calls are placed at fixed offsets before it, so their order
	 * is known.
	 */
	private static final long NOW = System.currentTimeMillis();

	/** Starts the app from its launcher, opens the recent-calls tab and waits for its call log. */
	private static RecentCallsActivity recentTab(int calls) throws Exception {
		Activity main = Phone.launch().get();
		leaveIntro(main);
		RecentCallsActivity tab = (RecentCallsActivity) openTab(main, R.id.tab_recent);
		// The count is of rows, one per number, not of calls: three calls from two numbers give 2.
		Phone.waitUntil(calls + " calls", () -> calls(tab).getAdapter().getCount() == calls);
		// the names that the list looks up in the background
		Phone.settle();
		return tab;
	}

	private static ListView calls(Activity tab) {
		return (ListView) tab.findViewById(R.id.recent_list);
	}

	private static ListView contacts(Activity tab) {
		return (ListView) tab.findViewById(R.id.contacts_list);
	}

	/** Presses dial-pad keys; "<" is backspace. */
	private static void dial(Activity tab, String keys) throws InterruptedException {
		// Ids follow the order of "123456789*0#", so a character's index in that string picks its
		// key; any other character than < gives index -1 and an out-of-bounds exception.
		int[] ids = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
				R.id.nine, R.id.star, R.id.zero, R.id.pound };
		for (char c : keys.toCharArray()) {
			// For example '0' is at index 10 of the string and presses R.id.zero.
			tab.findViewById(c == '<' ? R.id.backspace : ids["123456789*0#".indexOf(c)]).performClick();
		}
		// Settling after all the keys lets both lists update before the caller asserts.
		Phone.settle();
	}

	private static Intent started(Activity tab) {
		return shadowOf(tab).getNextStartedActivity();
	}

	@Test
	public void callsByNumberWithCountNameAndPlaceAllOrMissedAndATapCalls() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addCall("13800000001", CallLog.Calls.INCOMING_TYPE, NOW - 60000, 30);
		Phone.addCall("13800000001", CallLog.Calls.OUTGOING_TYPE, NOW - 30000, 30);
		Phone.addCall("13900000002", CallLog.Calls.MISSED_TYPE, NOW - 10000, 0);
		// Three calls from two numbers; the stranger's missed call is the newest, so its row
		// leads.
		RecentCallsActivity tab = recentTab(2);
		List<String> rows = rows(calls(tab));
		// A row reads as name or number, then place, then a count in parentheses where the number
		// has more than one call.
		assertTrue(rows.get(0), rows.get(0).startsWith("13900000002 乌鲁木齐 "));
		assertTrue(rows.get(1), rows.get(1).startsWith("张三 北京 (2) "));

		// The missed filter keeps the number with a missed call, and all brings back both rows.
		click(tab, R.id.missedcall);
		Phone.settle();
		assertEquals(1, rows(calls(tab)).size());
		assertTrue(rows(calls(tab)).get(0).startsWith("13900000002 "));
		click(tab, R.id.alllog);
		Phone.settle();
		assertEquals(2, rows(calls(tab)).size());

		// Tapping a row calls its number directly.
		clickRow(calls(tab), 1);
		Intent call = started(tab);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		// The row's right-hand view opens the history screen with the number as its "number"
		// extra.
		calls(tab).getChildAt(0).findViewById(R.id.right).performClick();
		Intent history = started(tab);
		assertEquals(RecentCallsDetailsActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("13900000002", history.getStringExtra("number"));

		// the stranger saved as a contact shows with the name
		Phone.addContact("王五", "13900000002");
		// The list picks up the new contact without any refresh from the test, so the test polls
		// for the name.
		Phone.waitUntil("the name", () -> rows(calls(tab)).get(0).startsWith("王五 乌鲁木齐 "));
	}

	@Test
	public void digitsFindContactsByPinyinInitialsOrNumberMostCalledFirst() throws Exception {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("李四", "13800000002");
		Phone.addCall("13800000002", CallLog.Calls.OUTGOING_TYPE, NOW - 30000, 30);
		Phone.addCall("13800000002", CallLog.Calls.OUTGOING_TYPE, NOW - 20000, 30);
		Phone.addCall("13900000003", CallLog.Calls.INCOMING_TYPE, NOW - 10000, 30);
		RecentCallsActivity tab = recentTab(2);

		// 1380 matches both contacts' numbers, the one with two calls first; the call list narrows
		// to 13800000002, as the other logged number starts 1390.
		dial(tab, "1380");
		assertEquals(Arrays.asList("李四 LISI 13800000002", "张三 ZHANGSAN 13800000001"), rows(contacts(tab)));
		assertEquals(1, rows(calls(tab)).size());
		assertTrue(rows(calls(tab)).get(0).startsWith("李四 "));
		// Characters 0 to 3 of the number text are coloured: the four digits typed.
		assertEquals(Arrays.asList(0, 1, 2, 3), redSpans(contacts(tab), 0, R.id.TextView03));

		// 张三 is ZHANG SAN: 9426 spells its first syllable, 97 its initials
		dial(tab, "<<<<9426");
		assertEquals(Arrays.asList("张三 ZHANGSAN 13800000001"), rows(contacts(tab)));
		// 9426 colours characters 0 to 3 of ZHANGSAN, the letters ZHAN on the phone keypad.
		assertEquals(Arrays.asList(0, 1, 2, 3), redSpans(contacts(tab), 0, R.id.TextView02));
		dial(tab, "<<<<97");
		assertEquals(Arrays.asList("张三 ZHANGSAN 13800000001"), rows(contacts(tab)));
		// 97 colours the initials Z at 0 and S at 5 of ZHANGSAN.
		assertEquals(Arrays.asList(0, 5), redSpans(contacts(tab), 0, R.id.TextView02));
		// No call was ever made with this contact, so the call list is empty and its empty view
		// shows.
		assertEquals(0, rows(calls(tab)).size());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.recent_empty).getVisibility());

		clickRow(contacts(tab), 0);
		assertEquals("tel:13800000001", started(tab).getDataString());
		// Two backspaces clear 97; with no digits the contact list hides and both call rows
		// return.
		dial(tab, "<<");
		assertEquals(View.GONE, contacts(tab).getVisibility());
		assertEquals(2, rows(calls(tab)).size());
	}

	/** The characters of a row's text that are coloured as matching the digits. */
	private static List<Integer> redSpans(ListView list, int position, int textId) {
		CharSequence text = ((TextView) row(list, position).findViewById(textId)).getText();
		List<Integer> red = new ArrayList<Integer>();
		for (int i = 0; i < text.length(); i++) {
			// A text that is not Spanned yields an empty list; each index is tested over its own
			// one-character range.
			if (text instanceof Spanned && ((Spanned) text).getSpans(i, i + 1, ForegroundColorSpan.class).length > 0) {
				red.add(i);
			}
		}
		return red;
	}

	@Test
	public void aNumberOfNoContactCanBeCalledSavedOrMessaged() throws Exception {
		Phone.addContact("张三", "13800000001");
		// With no calls, recentTab waits for an empty adapter.
		RecentCallsActivity tab = recentTab(0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.recent_empty).getVisibility());
		// Calling with no digits shows a toast and starts nothing.
		click(tab, R.id.dial_action_call);
		assertEquals("请输入号码", ShadowToast.getTextOfLatestToast());
		assertEquals(null, started(tab));

		dial(tab, "13912345678");
		// A number matching no contact hides the contact list and shows its empty view.
		assertEquals(View.GONE, contacts(tab).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.contacts_empty).getVisibility());
		click(tab, R.id.dial_action_call);
		assertEquals("tel:13912345678", started(tab).getDataString());
		click(tab, R.id.action_add_contact);
		Intent insert = started(tab);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("13912345678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		click(tab, R.id.action_add_exist_contact);
		Intent edit = started(tab);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
		assertEquals("13912345678", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		click(tab, R.id.action_sms);
		Intent sms = started(tab);
		assertEquals(MessageListActivity.class.getName(), sms.getComponent().getClassName());

		// The backspaces clear the typed number before *#06# is entered.
		dial(tab, "<<<<<<<<<<<*#06#");
		click(tab, R.id.action_sms);
		// *#06# is refused for messaging, with a toast naming it, and nothing is started.
		assertEquals("号码*#06#无效，无法发送短信", ShadowToast.getTextOfLatestToast());
		assertEquals(null, started(tab));
	}

	@Test
	public void deleteAllAsksFirst() throws Exception {
		Phone.addCall("13900000002", CallLog.Calls.MISSED_TYPE, NOW - 10000, 0);
		Phone.addCall("13800000001", CallLog.Calls.INCOMING_TYPE, NOW - 5000, 10);
		RecentCallsActivity tab = recentTab(2);
		// The delete-all item asks first, and cancel leaves both rows in place.
		menu(tab, "清空通话记录");
		cancel();
		Phone.settle();
		assertEquals(2, rows(calls(tab)).size());

		menu(tab, "清空通话记录");
		// After OK the test polls until the adapter is empty, then checks that the provider itself
		// holds no calls.
		ok();
		Phone.waitUntil("an empty log", () -> calls(tab).getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.recent_empty).getVisibility());
		assertEquals(0, Phone.resolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
	}

	/** Taps the item with this title in the menu that the menu key shows. */
	private static void menu(Activity tab, String title) {
		// Builds the menu that the menu key would show; items are matched by exact title, and the
		// first match is selected.
		RoboMenu menu = optionsMenu(tab);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				tab.onOptionsItemSelected(item);
				// Idling runs what the selection posted, such as the confirm dialog, before the
				// caller acts on it.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(title + " is not in the menu");
	}
}
