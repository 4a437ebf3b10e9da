package com.chinamobile.icontacts.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.ContactDetailActivity;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.setting.BlackWhiteListManagerActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

	private ConversationListActivity mList;
	private MessageListActivity mThread;

	/** Opens the messages tab and taps the conversation at this position. */
	private MessageListActivity openThread(int position) throws Exception {
		if (mList == null) {
			mList = Screens.openMessagesTab();
		}
		ListView list = (ListView) mList.findViewById(R.id.smsListView);
		Screens.waitFor(() -> list.getAdapter().getCount() > position + list.getHeaderViewsCount());
		Screens.clickRow(list, position);
		mThread = Screens.openStarted(mList, MessageListActivity.class);
		ListView messages = (ListView) mThread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter() != null);
		return mThread;
	}

	private String shown() {
		Screens.layout(mThread.getWindow().getDecorView());
		return Screens.text(mThread.getWindow().getDecorView());
	}

	private void type(String text) {
		EditText input = (EditText) mThread.findViewById(R.id.message_edit_msg_input);
		input.setText(text);
	}

	/** Leaves the thread with the back key, as the user does. */
	private void leave() {
		Screens.back(mThread);
	}

	/** An MMS as the phone stores one it received: the message, its sender and a text part. */
	private static void addMms(String from, String subject, String text, long date) {
		long thread = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), from);
		ContentValues v = new ContentValues();
		v.put("thread_id", thread);
		v.put("date", date / 1000);
		v.put("msg_box", 1);
		v.put("m_type", 132);
		v.put("read", 1);
		// the phone keeps an encoded subject as its bytes read as ISO-8859-1, with their charset
		v.put("sub", new String(subject.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		v.put("sub_cs", 106);
		v.put("ct_t", "application/vnd.wap.multipart.related");
		v.put("v", 18);
		Uri mms = Phone.resolver().insert(Telephony.Mms.CONTENT_URI, v);
		ContentValues addr = new ContentValues();
		addr.put("address", from);
		addr.put("type", 137);
		addr.put("charset", 106);
		Phone.resolver().insert(Uri.withAppendedPath(mms, "addr"), addr);
		ContentValues part = new ContentValues();
		part.put("ct", "text/plain");
		part.put("chset", 106);
		part.put("cl", "text_0.txt");
		part.put("text", text);
		Phone.resolver().insert(Uri.withAppendedPath(mms, "part"), part);
	}

	@Test
	public void threadShowsItsMessagesAndSendsAReply() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addContact("张三", "13800138000");
		Phone.addSms("13800138000", "你好", 1, now - 180000);
		Phone.addSms("13800138000", "在吗", 2, now - 120000);
		addMms("13800138000", "照片", "看看这个", now - 60000);
		openThread(0);

		String shown = shown();
		assertTrue(shown, shown.startsWith("张三\n13800138000\n"));
		assertTrue(shown, shown.indexOf("你好") < shown.indexOf("在吗"));
		assertTrue(shown, shown.contains("主题：照片\n内容：看看这个"));

		type("回复的话");
		mThread.findViewById(R.id.message_btn_send_msg).performClick();
		ShadowSmsManager.TextMultipartParams sms = Screens.sentSms();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(Arrays.asList("回复的话"), sms.getParts());
		Screens.waitFor(() -> Screens.storedSms().contains("4|13800138000|回复的话"));

		Screens.answer(sms, Activity.RESULT_OK);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.storedSms().toString(), Screens.storedSms().contains("2|13800138000|回复的话"));
		Screens.waitFor(() -> shown().contains("回复的话"));
		assertEquals("", ((TextView) mThread.findViewById(R.id.message_edit_msg_input)).getText().toString());

		// the conversation list shows the reply as the newest
		leave();
		ListView list = (ListView) mList.findViewById(R.id.smsListView);
		Screens.waitFor(() -> Screens.text(Screens.row(list, 0)).contains("回复的话"));
	}

	@Test
	public void failedReplyIsMarkedFailed() throws Exception {
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis());
		openThread(0);
		type("发不出去");
		mThread.findViewById(R.id.message_btn_send_msg).performClick();
		Screens.answer(Screens.sentSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.storedSms().toString(), Screens.storedSms().contains("5|13800138000|发不出去"));

		// its menu sends it again
		ListView messages = (ListView) mThread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter().getCount() == 2);
		Screens.row(messages, 1).findViewById(R.id.message_msg).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("重新发送", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		ShadowSmsManager.TextMultipartParams again = Screens.sentSms();
		assertEquals("13800138000", again.getDestinationAddress());
		assertEquals(Arrays.asList("发不出去"), again.getParts());
		Screens.answer(again, Activity.RESULT_OK);
		assertTrue(Screens.storedSms().toString(), Screens.storedSms().contains("2|13800138000|发不出去"));
	}

	@Test
	public void aMessageCanBeCopiedAndDeleted() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "第一条", 1, now - 1000);
		Phone.addSms("13800138000", "第二条", 1, now);
		openThread(0);
		ListView messages = (ListView) mThread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter().getCount() == 2);

		Screens.row(messages, 0).findViewById(R.id.message_msg).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		android.text.ClipboardManager clip = (android.text.ClipboardManager) mThread
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("第一条", clip.getText().toString());

		Screens.row(messages, 0).findViewById(R.id.message_msg).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除这条短信吗？", shadowOf(confirm).getMessage().toString());
		Screens.press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1|13800138000|第二条"), Screens.storedSms());
		assertEquals(1, messages.getAdapter().getCount());
		assertFalse(shown(), shown().contains("第一条"));
		assertFalse(mThread.isFinishing());
	}

	@Test
	public void draftIsKeptAndRestored() throws Exception {
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis());
		openThread(0);
		type("还没写完");
		leave();
		assertEquals("已保存为草稿", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.storedSms().toString(), Screens.storedSms().contains("3|null|还没写完"));
		ListView list = (ListView) mList.findViewById(R.id.smsListView);
		Screens.waitFor(() -> Screens.text(Screens.row(list, 0)).contains("[草稿]"));

		openThread(0);
		assertEquals("还没写完", ((TextView) mThread.findViewById(R.id.message_edit_msg_input)).getText().toString());
		type("");
		leave();
		assertEquals("草稿已删除", ShadowToast.getTextOfLatestToast());
		assertFalse(Screens.storedSms().toString(), Screens.storedSms().toString().contains("还没写完"));
		Screens.waitFor(() -> !Screens.text(Screens.row(list, 0)).contains("[草稿]"));
	}

	@Test
	public void callAndContactMenu() throws Exception {
		long raw = Phone.addContact("张三", "13800138000");
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis() - 1000);
		Phone.addSms("13900139000", "陌生人的", 1, System.currentTimeMillis());
		openThread(1);

		mThread.findViewById(R.id.message_img_call).performClick();
		Intent call = shadowOf(mThread).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://13800138000", call.getDataString());

		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(mThread);
		mThread.onCreateOptionsMenu(menu);
		assertEquals("查看联系人", menu.findItem(1).getTitle().toString());
		shadowOf(mThread).clickMenuItem(1);
		Intent detail = shadowOf(mThread).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(raw, detail.getIntExtra(BaseColumns._ID, -1));

		openThread(0);
		menu = new org.robolectric.fakes.RoboMenu(mThread);
		mThread.onCreateOptionsMenu(menu);
		assertEquals("保存联系人", menu.findItem(1).getTitle().toString());
		shadowOf(mThread).clickMenuItem(1);
		Intent save = shadowOf(mThread).getNextStartedActivityForResult().intent;
		assertTrue(save.toString(), save.getExtras().toString().contains("13900139000"));

		// the contacts app saves it: the header names it, and the menu now offers to look at it
		Phone.addContact("李四", "13900139000");
		Screens.waitFor(() -> "李四".equals(((TextView) mThread.findViewById(R.id.message_txt_name)).getText().toString()));
		Screens.waitFor(() -> {
			org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(mThread);
			mThread.onCreateOptionsMenu(m);
			return "查看联系人".equals(m.findItem(1).getTitle().toString());
		});
	}

	@Test
	public void clearConversationAsksThenDeletesTheThread() throws Exception {
		Phone.addSms("13800138000", "一", 1, System.currentTimeMillis() - 1000);
		Phone.addSms("13800138000", "二", 2, System.currentTimeMillis());
		openThread(0);
		shadowOf(mThread).clickMenuItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除该会话中的全部信息吗？", shadowOf(confirm).getMessage().toString());
		Screens.press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, Screens.storedSms().size());

		shadowOf(mThread).clickMenuItem(2);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(() -> mThread.isFinishing());
		assertEquals(0, Screens.storedSms().size());
	}

	@Test
	public void groupThreadNamesEveryoneAndRepliesToEach() throws Exception {
		Phone.addContact("张三", "13800138000");
		long now = System.currentTimeMillis();
		long thread = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(),
				new HashSet<String>(Arrays.asList("13800138000", "13900139000")));
		for (String number : new String[] { "13800138000", "13900139000" }) {
			ContentValues v = new ContentValues();
			v.put("address", number);
			v.put("body", "周五聚餐");
			v.put("type", 2);
			v.put("date", now);
			v.put("thread_id", thread);
			Phone.resolver().insert(Telephony.Sms.CONTENT_URI, v);
		}
		openThread(0);
		assertEquals("张三,13900139000", ((TextView) mThread.findViewById(R.id.message_txt_name)).getText().toString());
		assertEquals("13800138000,13900139000",
				((TextView) mThread.findViewById(R.id.message_txt_number)).getText().toString());
		String shown = shown();
		assertTrue(shown, shown.contains("发给：张三") && shown.contains("发给：13900139000"));

		// a call asks whom to call
		mThread.findViewById(R.id.message_img_call).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("陌生人\t13900139000", choose.getListView().getAdapter().getItem(1));
		shadowOf(choose).clickOnItem(1);
		assertEquals("tel://13900139000", shadowOf(mThread).getNextStartedActivity().getDataString());

		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(mThread);
		mThread.onCreateOptionsMenu(menu);
		assertEquals("查看联系人", menu.findItem(1).getTitle().toString());
		shadowOf(mThread).clickMenuItem(1);
		assertEquals("张三\t13800138000\n陌生人\t13900139000",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type("改到周六");
		mThread.findViewById(R.id.message_btn_send_msg).performClick();
		ShadowSmsManager.TextMultipartParams first = Screens.sentSms();
		Screens.answer(first, Activity.RESULT_OK);
		ShadowSmsManager.TextMultipartParams second = Screens.sentSms();
		Screens.answer(second, Activity.RESULT_OK);
		assertEquals(new HashSet<String>(Arrays.asList("13800138000", "13900139000")),
				new HashSet<String>(Arrays.asList(first.getDestinationAddress(), second.getDestinationAddress())));
		assertTrue(Screens.storedSms().containsAll(Arrays.asList("2|13800138000|改到周六", "2|13900139000|改到周六")));
	}

	@Test
	public void interceptedSmsOpenInTheirOwnMode() throws Exception {
		// a keyword set on the keyword page; an SMS holding it arrives and is intercepted
		KeyWordListDBManager.insertKeyWordList("中奖", KeyWordListDBManager.KEYWORD_TYPE);
		ActivityController<Activity> main = Phone.launch();
		shadowOf(main.get()).getNextStartedActivity(); // the intro of a first start
		Phone.receiveSms("13700137000", "恭喜中奖了");
		Screens.waitFor(() -> KeyWordListDBManager.getInterceptSmsCount() == 1);
		Phone.receiveSms("13700137000", "再次中奖");
		Screens.waitFor(() -> KeyWordListDBManager.getInterceptSmsCount() == 2);
		assertFalse(Screens.storedSms().toString().contains("恭喜中奖了"));

		// the intercept notification opens the intercepted list; a tap opens the sender's messages
		main.newIntent(new Intent(main.get(), main.get().getClass()).putExtra("tab_message", 3));
		BlackWhiteListManagerActivity lists = Screens.openStarted(main.get(), BlackWhiteListManagerActivity.class);
		Activity intercepted = lists.getLocalActivityManager().getActivity("MSG_INTERCEPT_LIST_GROUP");
		ListView list = (ListView) intercepted.findViewById(R.id.msgInterceptListView);
		Screens.clickRow(list, 0);
		mThread = Screens.openStarted(intercepted, MessageListActivity.class);
		ListView messages = (ListView) mThread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
		assertTrue(shown(), shown().contains("恭喜中奖了") && shown().contains("再次中奖"));

		// deleting one there deletes its intercepted copy
		Screens.row(messages, 0).findViewById(R.id.message_msg).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, KeyWordListDBManager.getInterceptSmsCount());

		// clearing the conversation clears the sender's intercepted SMS and closes the screen
		shadowOf(mThread).clickMenuItem(2);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(() -> mThread.isFinishing());
		assertEquals(0, KeyWordListDBManager.getInterceptSmsCount());
		assertFalse(Screens.storedSms().toString(), Screens.storedSms().toString().contains("中奖"));
	}
}
