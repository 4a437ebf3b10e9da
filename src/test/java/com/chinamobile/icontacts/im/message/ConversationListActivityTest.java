package com.chinamobile.icontacts.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;

@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {

	private ConversationListActivity mList;
	private ListView mView;

	private void open(int conversations) throws Exception {
		mList = Screens.openMessagesTab();
		mView = (ListView) mList.findViewById(R.id.smsListView);
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == conversations);
	}

	private String rowText(int position) {
		return Screens.text(Screens.row(mView, position));
	}

	private String count() {
		return ((android.widget.TextView) mList.findViewById(R.id.sms_list_count)).getText().toString();
	}

	/** What the menu key shows, then a tap on the item with this id. */
	private RoboMenu menu() {
		RoboMenu menu = new RoboMenu(mList);
		mList.onCreateOptionsMenu(menu);
		mList.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void choose(int id) {
		assertTrue(menu().findItem(id).isVisible());
		shadowOf(mList).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	private static int threads() {
		Cursor c = Phone.resolver().query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true")
				.build(), null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void listShowsEachConversationAndOpensItsThread() throws Exception {
		long today = System.currentTimeMillis();
		long earlier = today - 40L * 24 * 3600 * 1000;
		Phone.addContact("张三", "13800138000");
		Phone.addSms("13800138000", "你好", 1, today - 60000);
		Phone.addSms("13800138000", "明天见", 1, today - 30000);
		Phone.addSms("13900139000", "收到", 2, earlier);
		Phone.addSms("13900139000", "还没写完", Telephony.Sms.MESSAGE_TYPE_DRAFT, earlier + 1000);
		Phone.addSms("13700137000", "问一下", 1, earlier - 2000);
		Phone.addSms("13700137000", "好的", 2, earlier - 1000);
		open(3);

		assertEquals("共3个会话", count());
		String first = rowText(0);
		assertTrue(first, first.startsWith("张三\n (2)\n"));
		assertTrue(first, first.contains(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(today - 30000))));
		assertTrue(first, first.contains("TA: 明天见"));
		assertFalse(first, first.contains("[草稿]"));
		String second = rowText(1);
		assertTrue(second, second.startsWith("13900139000\n"));
		assertFalse(second, second.contains("("));
		assertTrue(second, second.contains(new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA).format(new Date(earlier + 1000))));
		assertTrue(second, second.contains("[草稿]"));
		assertTrue(rowText(2), rowText(2).startsWith("13700137000\n"));

		Screens.clickRow(mView, 0);
		MessageListActivity thread = Screens.openStarted(mList, MessageListActivity.class);
		String shown = Screens.text(thread.getWindow().getDecorView());
		assertTrue(shown, shown.contains("张三") && shown.contains("13800138000"));

		// read there: back on the list, the count is gone
		Screens.back(thread);
		Screens.waitFor(() -> !rowText(0).contains("(2)"));
		assertTrue(rowText(0), rowText(0).startsWith("张三\n"));
	}

	@Test
	public void aContactSavedLaterNamesItsConversation() throws Exception {
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis());
		open(1);
		assertTrue(rowText(0), rowText(0).startsWith("13800138000\n"));
		Phone.addContact("张三", "13800138000");
		Screens.waitFor(() -> rowText(0).startsWith("张三\n"));
	}

	@Test
	public void a139MailNoticeIsNotOpened() throws Exception {
		Phone.addSms("1065813900001", "您有新邮件", 1, System.currentTimeMillis());
		open(1);
		Screens.clickRow(mView, 0);
		assertEquals("139邮箱信息", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(mList).getNextStartedActivity());
	}

	@Test
	public void unreadOnlyAndBackToAll() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "未读的", 1, now - 2000);
		Phone.addSms("13900139000", "发出的", 2, now - 1000);
		open(2);

		choose(3);
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == 1);
		assertEquals("1个会话有未读信息", count());
		assertTrue(rowText(0).contains("未读的"));
		assertFalse(menu().findItem(3).isVisible());

		choose(4);
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == 2);
		assertEquals("共2个会话", count());

		// back leaves the unread list first, and only then the screen
		choose(3);
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == 1);
		assertTrue(mList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == 2);
		assertFalse(mList.isFinishing());
	}

	@Test
	public void unreadOnlyIsOffWithNothingUnread() throws Exception {
		Phone.addSms("13900139000", "发出的", 2, System.currentTimeMillis());
		open(1);
		assertFalse(menu().findItem(3).isEnabled());
	}

	@Test
	public void deleteModeDeletesTheChosenConversations() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "一", 1, now - 3000);
		Phone.addSms("13900139000", "二", 1, now - 2000);
		Phone.addSms("13700137000", "三", 1, now - 1000);
		open(3);

		choose(1);
		assertEquals(View.VISIBLE, mList.findViewById(R.id.smslist_delete_bottom_bar).getVisibility());
		assertEquals(View.GONE, mList.findViewById(R.id.new_msg).getVisibility());
		assertEquals("已选择0个会话", count());

		// nothing chosen: delete just leaves the mode
		mList.findViewById(R.id.smslist_delete_selection).performClick();
		assertEquals(View.GONE, mList.findViewById(R.id.smslist_delete_bottom_bar).getVisibility());
		assertEquals("共3个会话", count());

		choose(1);
		mList.findViewById(R.id.smslist_delete_all_selection).performClick();
		assertEquals("已选择3个会话", count());
		mList.findViewById(R.id.smslist_delete_none_selection).performClick();
		assertEquals("已选择0个会话", count());
		Screens.clickRow(mView, 0);
		Screens.clickRow(mView, 2);
		assertEquals("已选择2个会话", count());

		// a cancelled confirmation deletes nothing
		mList.findViewById(R.id.smslist_delete_selection).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除这2条记录吗？", shadowOf(confirm).getMessage().toString());
		Screens.press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, threads());

		mList.findViewById(R.id.smslist_delete_selection).performClick();
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == 1);
		assertEquals(1, threads());
		assertTrue(rowText(0).contains("二"));
		assertEquals(View.GONE, mList.findViewById(R.id.smslist_delete_bottom_bar).getVisibility());
		assertEquals("共1个会话", count());
	}

	@Test
	public void longPressCallsDeletesAndBlackLists() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addContact("李四", "13800138000");
		Phone.addSms("13800138000", "一", 1, now - 2000);
		Phone.addSms("13900139000", "二", 1, now - 1000);
		open(2);

		Screens.longClickRow(mView, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拨打电话", menu.getListView().getAdapter().getItem(0));
		assertEquals("加入黑名单", menu.getListView().getAdapter().getItem(2));
		shadowOf(menu).clickOnItem(0);
		Intent call = shadowOf(mList).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://13800138000", call.getDataString());

		Screens.longClickRow(mView, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定将李四加入黑名单吗？", shadowOf(confirm).getMessage().toString());
		Screens.press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("已将李四加入黑名单", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BlackWhiteListDBManager.getBlackWhiteListByNumberAndName("13800138000", "李四", 0));

		// listed now: the menu offers to take it out again
		Screens.longClickRow(mView, 1);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("移出黑名单", again.getListView().getAdapter().getItem(2));
		shadowOf(again).clickOnItem(2);
		assertEquals("李四\t成功移除黑名单!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, BlackWhiteListDBManager.getBlackWhiteListByNumberAndName("13800138000", "李四", 0));

		Screens.longClickRow(mView, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(() -> mView.getAdapter().getCount() - mView.getHeaderViewsCount() == 1);
		assertEquals(1, threads());
		assertTrue(rowText(0).contains("李四"));
	}

	@Test
	public void groupConversationOffersDeleteOnly() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "一", 1, now - 1000);
		// a group SMS as the phone keeps it: one row for each recipient, in the thread of them all
		long thread = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(),
				new HashSet<String>(Arrays.asList("13900139000", "13700137000")));
		for (String number : new String[] { "13900139000", "13700137000" }) {
			ContentValues v = new ContentValues();
			v.put("address", number);
			v.put("body", "群发的");
			v.put("type", 2);
			v.put("date", now);
			v.put("thread_id", thread);
			Phone.resolver().insert(Telephony.Sms.CONTENT_URI, v);
		}
		open(2);

		String row = rowText(0);
		assertTrue(row, row.startsWith("13700137000,13...等2人\n") || row.startsWith("13900139000,13...等2人\n"));
		Screens.longClickRow(mView, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals("删除会话", menu.getListView().getAdapter().getItem(0));
	}
}
