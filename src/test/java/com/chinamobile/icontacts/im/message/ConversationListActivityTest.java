/*
 * Robolectric tests for the messages tab's conversation list. Each test seeds SMS, contacts or
 * group messages through the Phone helper, then calls open(n). open keeps the screen and its
 * ListView in mList and mView and waits until n conversation rows show. The test then acts through
 * row taps, long presses, menu items and dialogs, and checks row text, the header label and the
 * Threads provider. open must run before the other helpers, because they all read mList and mView.
 */
package com.chinamobile.icontacts.im.message;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.KeyEvent;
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

/** J8: the messages tab's conversation list. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {

	/**
	 * The screen under test. open sets it, and every helper reads it.
	 */
	private ConversationListActivity mList;
	/**
	 * The conversation list inside mList. Its adapter also counts header views, which shows
	 * subtracts before comparing.
	 */
	private ListView mView;

	/**
	 * Keeps the screen and its list, then blocks until the list holds this many conversation rows,
	 * so a test never reads a half-loaded list.
	 */
	private void open(int conversations) throws Exception {
		mList = messagesTab();
		mView = (ListView) mList.findViewById(R.id.smsListView);
		shows(conversations);
	}

	/** Waits for the list to show this many conversations. */
	private void shows(int conversations) throws InterruptedException {
		// The row count leaves out header views. With one header, for example, an adapter count of
		// 4 means 3 conversations.
		Phone.waitUntil(conversations + " conversations",
				() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == conversations);
	}

	/**
	 * The row's text is flattened into newline-separated fields, such as "张三\n (2)\n...", which
	 * the tests match with startsWith and contains.
	 */
	private String rowText(int position) {
		return Phone.textOf(row(mView, position));
	}

	/**
	 * The header label shows the total ("共3个会话"), the unread total in unread-only mode, or the
	 * chosen count in delete mode.
	 */
	private String count() {
		return ((android.widget.TextView) mList.findViewById(R.id.sms_list_count)).getText().toString();
	}

	/** Taps the item with this id in the menu that the menu key shows. */
	private void menuItem(int id) {
		// The visibility check comes first, so the test fails when the item is hidden instead of
		// clicking it anyway. unreadOnlyAndBackToAll relies on item 3 being hidden in unread mode.
		assertTrue(optionsMenu(mList).findItem(id).isVisible());
		shadowOf(mList).clickMenuItem(id);
		// Runs the work the click posted to the main looper, so the next assertion sees its
		// result.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Counts threads straight from the provider rather than the list, so deletions are checked in
	 * storage and not only on screen.
	 */
	private static int threads() {
		Cursor c = Phone.resolver().query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true")
				.build(), null, null, null, null);
		try {
			return c.getCount();
		} finally {
			// Closed in finally, so the cursor is released even if getCount throws.
			c.close();
		}
	}

	@Test
	public void listShowsEachConversationAndOpensItsThread() throws Exception {
		long today = System.currentTimeMillis();
		// Forty days in milliseconds: 40 × 24 × 3600 × 1000 = 3,456,000,000. That is beyond int
		// range, hence the long literal. The age makes this row show a date as well as a time
		// (checked with "MM/dd HH:mm" below).
		long earlier = today - 40L * 24 * 3600 * 1000;
		// Three conversations, shown newest first: 张三 with two inbox (type 1) messages today;
		// 13900139000 with a sent message and a newer draft; 13700137000, slightly older again.
		Phone.addContact("张三", "13800138000");
		Phone.addSms("13800138000", "你好", 1, today - 60000);
		Phone.addSms("13800138000", "明天见", 1, today - 30000);
		Phone.addSms("13900139000", "收到", 2, earlier);
		Phone.addSms("13900139000", "还没写完", Telephony.Sms.MESSAGE_TYPE_DRAFT, earlier + 1000);
		Phone.addSms("13700137000", "问一下", 1, earlier - 2000);
		Phone.addSms("13700137000", "好的", 2, earlier - 1000);
		// open waits for three rows, then the checks below read them in order.
		open(3);

		assertEquals("共3个会话", count());
		// the unread counts and the "TA:" marks come from maps that the list refills in the background after each load
		String[] shownFirst = new String[1];
		Phone.waitUntil("张三's count and mark", () -> {
			shownFirst[0] = rowText(0);
			// "(2)" is the two unread inbox messages. "TA:" marks the newest message, 明天见, which
			// is incoming.
			return shownFirst[0].startsWith("张三\n (2)\n") && shownFirst[0].contains("TA: 明天见");
		});
		String first = shownFirst[0];
		// A message from today shows only HH:mm.
		assertTrue(first, first.contains(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(today - 30000))));
		assertFalse(first, first.contains("[草稿]"));
		String second = rowText(1);
		assertTrue(second, second.startsWith("13900139000\n"));
		// This conversation has no inbox message, so it shows no "(n)" unread count.
		assertFalse(second, second.contains("("));
		assertTrue(second, second.contains(new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA).format(new Date(earlier + 1000))));
		// The draft, at earlier + 1000, is this thread's newest message, so the row shows its time
		// and the [草稿] mark.
		assertTrue(second, second.contains("[草稿]"));
		assertTrue(rowText(2), rowText(2).startsWith("13700137000\n"));

		// Tapping a row must start MessageListActivity for that contact. openStarted builds the
		// started screen so its text can be read.
		clickRow(mView, 0);
		MessageListActivity thread = openStarted(mList, MessageListActivity.class);
		String shown = Phone.textOf(thread.getWindow().getDecorView());
		assertTrue(shown, shown.contains("张三") && shown.contains("13800138000"));

		// read there: back on the list, the count is gone
		back(thread);
		// Waits because the list refreshes after the thread marks the two messages read.
		Phone.waitUntil("the count gone", () -> !rowText(0).contains("(2)"));
		assertTrue(rowText(0), rowText(0).startsWith("张三\n"));
	}

	@Test
	public void aContactSavedLaterNamesItsConversation() throws Exception {
		// The contact is added only after the list is shown, so the row must switch from number to
		// name without reopening the screen.
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis());
		open(1);
		assertTrue(rowText(0), rowText(0).startsWith("13800138000\n"));
		Phone.addContact("张三", "13800138000");
		Phone.waitUntil("the name", () -> rowText(0).startsWith("张三\n"));
	}

	@Test
	public void a139MailNoticeIsNotOpened() throws Exception {
		// A row for this sender.
		Phone.addSms("1065813900001", "您有新邮件", 1, System.currentTimeMillis());
		open(1);
		clickRow(mView, 0);
		// A tap on this row gives only a toast.
		assertEquals("139邮箱信息", ShadowToast.getTextOfLatestToast());
		// A null next-started intent means the tap opened no screen.
		assertEquals(null, shadowOf(mList).getNextStartedActivity());
	}

	@Test
	public void unreadOnlyAndBackToAll() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "未读的", 1, now - 2000);
		Phone.addSms("13900139000", "发出的", 2, now - 1000);
		open(2);

		// Menu item 3 shows only conversations with unread messages. Only 13800138000 has an inbox
		// message, so one row remains.
		menuItem(3);
		shows(1);
		assertEquals("1个会话有未读信息", count());
		assertTrue(rowText(0).contains("未读的"));
		assertFalse(optionsMenu(mList).findItem(3).isVisible());

		// Item 4 returns to the full list.
		menuItem(4);
		shows(2);
		assertEquals("共2个会话", count());

		// back leaves the unread list first, and only then the screen
		menuItem(3);
		shows(1);
		// onKeyDown returns true, meaning the key was used to leave unread mode. The screen is not
		// closed.
		assertTrue(mList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shows(2);
		assertFalse(mList.isFinishing());
	}

	@Test
	public void unreadOnlyIsOffWithNothingUnread() throws Exception {
		Phone.addSms("13900139000", "发出的", 2, System.currentTimeMillis());
		open(1);
		// With nothing unread, item 3 is present but disabled rather than hidden.
		assertFalse(optionsMenu(mList).findItem(3).isEnabled());
	}

	@Test
	public void deleteModeDeletesTheChosenConversations() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "一", 1, now - 3000);
		Phone.addSms("13900139000", "二", 1, now - 2000);
		Phone.addSms("13700137000", "三", 1, now - 1000);
		open(3);

		// Item 1 enters delete mode. The bottom bar appears, the new-message button goes, and the
		// label counts chosen rows.
		menuItem(1);
		assertEquals(View.VISIBLE, mList.findViewById(R.id.smslist_delete_bottom_bar).getVisibility());
		assertEquals(View.GONE, mList.findViewById(R.id.new_msg).getVisibility());
		assertEquals("已选择0个会话", count());

		// nothing chosen: delete just leaves the mode
		click(mList, R.id.smslist_delete_selection);
		assertEquals(View.GONE, mList.findViewById(R.id.smslist_delete_bottom_bar).getVisibility());
		assertEquals("共3个会话", count());

		menuItem(1);
		click(mList, R.id.smslist_delete_all_selection);
		assertEquals("已选择3个会话", count());
		click(mList, R.id.smslist_delete_none_selection);
		assertEquals("已选择0个会话", count());
		// Newest first, row 0 is "三" and row 2 is "一", so "二" is the conversation that survives.
		clickRow(mView, 0);
		clickRow(mView, 2);
		assertEquals("已选择2个会话", count());

		// a cancelled confirmation deletes nothing
		click(mList, R.id.smslist_delete_selection);
		assertEquals("确定删除这2条记录吗？", dialogMessage());
		cancel();
		// After the cancel, all three threads are still in the provider.
		assertEquals(3, threads());

		click(mList, R.id.smslist_delete_selection);
		// Confirms the delete. shows(1) then waits for the reload before the provider and label
		// are checked.
		ok();
		shows(1);
		assertEquals(1, threads());
		assertTrue(rowText(0).contains("二"));
		assertEquals(View.GONE, mList.findViewById(R.id.smslist_delete_bottom_bar).getVisibility());
		assertEquals("共1个会话", count());
	}

	@Test
	public void longPressCallsDeletesAndBlackLists() throws Exception {
		long now = System.currentTimeMillis();
		// 李四's message is the older one, so his conversation is row 1.
		Phone.addContact("李四", "13800138000");
		Phone.addSms("13800138000", "一", 1, now - 2000);
		Phone.addSms("13900139000", "二", 1, now - 1000);
		open(2);

		longClickRow(mView, 1);
		// Menu indexes: 0 calls, 1 deletes (used at the end), 2 adds to or removes from the
		// blacklist.
		assertEquals("拨打电话", items().get(0));
		assertEquals("加入黑名单", items().get(2));
		choose(0);
		Intent call = shadowOf(mList).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://13800138000", call.getDataString());

		longClickRow(mView, 1);
		choose(2);
		assertEquals("确定将李四加入黑名单吗？", dialogMessage());
		ok();
		assertEquals("已将李四加入黑名单", ShadowToast.getTextOfLatestToast());
		// The lookup returns 1 while 李四's number is listed and 0 once it is removed.
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListByNumberAndName("13800138000", "李四", 0));

		// listed now: the menu offers to take it out again
		longClickRow(mView, 1);
		assertEquals("移出黑名单", items().get(2));
		choose(2);
		assertEquals("李四\t成功移除黑名单!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, BlackWhiteListDBManager.getBlackWhiteListByNumberAndName("13800138000", "李四", 0));

		// Row 0 is the unnamed 13900139000. Item 1 deletes it, leaving only 李四's conversation.
		longClickRow(mView, 0);
		choose(1);
		ok();
		shows(1);
		assertEquals(1, threads());
		assertTrue(rowText(0).contains("李四"));
	}

	@Test
	public void groupConversationOffersDeleteOnly() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "一", 1, now - 1000);
		// The group message is the newest, so it takes row 0.
		Phone.addGroupSms("群发的", now, "13900139000", "13700137000");
		open(2);

		String row = rowText(0);
		// Either member may come first in the label, so both orders are accepted. The first number
		// is followed by a cut-off "13..." and "等2人".
		assertTrue(row, row.startsWith("13700137000,13...等2人\n") || row.startsWith("13900139000,13...等2人\n"));
		longClickRow(mView, 0);
		// A group conversation's long-press menu holds delete and nothing else.
		assertEquals(Arrays.asList("删除会话"), items());
	}
}
