/*
 * Robolectric tests for a conversation's thread screen: its header and messages, replies and their
 * send results, the per-message menu, drafts, calling and contact actions, clearing the thread,
 * group threads, and threads of intercepted SMS. Threads are opened from the messages tab through
 * openThread, which reuses one tab per test. Outgoing SMS are read and answered through
 * Phone.sentSms and Phone.answerSentSms. Stored messages are checked as "type|address|body"
 * strings from Phone.storedSms, whose types follow Telephony.Sms: 1 inbox, 2 sent, 3 draft, 4
 * outbox, 5 failed.
 */
package com.chinamobile.icontacts.im.message;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import android.app.Activity;
import android.content.Intent;
import android.provider.BaseColumns;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.contact.ContactDetailActivity;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.setting.BlackWhiteListManagerActivity;

/** J9: a conversation's thread (MessageListActivity). */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

	/**
	 * Kept across openThread calls, so a test that opens a second thread goes back to the same
	 * tab.
	 */
	private ConversationListActivity mList;
	/**
	 * The thread screen under test, replaced by each openThread call.
	 */
	private MessageListActivity mThread;

	/** Opens the messages tab and taps the conversation at this position. */
	private void openThread(int position) throws Exception {
		// The tab is created only on the first call in a test.
		if (mList == null) {
			mList = messagesTab();
		}
		mThread = Screens.openThread(mList, position);
	}

	private String shown() {
		// Lays out the window first, so list rows exist when the text is read.
		layout(mThread.getWindow().getDecorView());
		return Phone.textOf(mThread.getWindow().getDecorView());
	}

	private String firstConversation() {
		return Phone.textOf(row((ListView) mList.findViewById(R.id.smsListView), 0));
	}

	/** Long-presses a message: its menu. */
	private void pressMessage(int position) {
		// The long press goes to the message_msg view inside the row, not the row itself.
		row(messages(mThread), position).findViewById(R.id.message_msg).performLongClick();
	}

	@Test
	public void threadShowsItsMessagesAndSendsAReply() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addContact("张三", "13800138000");
		// Oldest first: received, sent, then an MMS with subject 照片.
		Phone.addSms("13800138000", "你好", 1, now - 180000);
		Phone.addSms("13800138000", "在吗", 2, now - 120000);
		Phone.addMms("13800138000", "照片", null, "看看这个", now - 60000);
		openThread(0);

		String shown = shown();
		// The header shows the contact's name, then the number.
		assertTrue(shown, shown.startsWith("张三\n13800138000\n"));
		assertTrue(shown, shown.indexOf("你好") < shown.indexOf("在吗"));
		// An MMS is shown with its subject and content on separate labelled lines.
		assertTrue(shown, shown.contains("主题：照片\n内容：看看这个"));

		type(mThread, R.id.message_edit_msg_input, "回复的话");
		click(mThread, R.id.message_btn_send_msg);
		ShadowSmsManager.TextMultipartParams sms = Phone.sentSms();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(Arrays.asList("回复的话"), sms.getParts());
		// Before the send result arrives, the reply is stored as type 4, outbox.
		Phone.waitUntil("the reply in the outbox", () -> Phone.storedSms().contains("4|13800138000|回复的话"));

		// A successful result moves it to type 2, sent.
		Phone.answerSentSms(sms, Activity.RESULT_OK);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.storedSms().toString(), Phone.storedSms().contains("2|13800138000|回复的话"));
		Phone.waitUntil("the reply shown", () -> shown().contains("回复的话"));
		// After the send, the input is empty.
		assertEquals("", text(mThread, R.id.message_edit_msg_input));

		// the conversation list shows the reply as the newest
		back(mThread);
		// After back, the list row for this conversation shows the reply as its newest message.
		Phone.waitUntil("the reply in the list", () -> firstConversation().contains("回复的话"));
	}

	@Test
	public void failedReplyIsMarkedFailed() throws Exception {
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis());
		openThread(0);
		type(mThread, R.id.message_edit_msg_input, "发不出去");
		click(mThread, R.id.message_btn_send_msg);
		// A generic failure leaves the reply stored as type 5, failed.
		Phone.answerSentSms(Phone.sentSms(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.storedSms().toString(), Phone.storedSms().contains("5|13800138000|发不出去"));

		// its menu sends it again
		messages(mThread, 2);
		// Position 1 is the failed reply, below the received message.
		pressMessage(1);
		// For a failed message, menu item 1 resends it. For an ordinary one, item 1 copies it (see
		// aMessageCanBeCopiedAndDeleted).
		assertEquals("重新发送", items().get(1));
		choose(1);
		ShadowSmsManager.TextMultipartParams again = Phone.sentSms();
		assertEquals("13800138000", again.getDestinationAddress());
		assertEquals(Arrays.asList("发不出去"), again.getParts());
		Phone.answerSentSms(again, Activity.RESULT_OK);
		// Answering the resend with OK turns the same text into type 2.
		assertTrue(Phone.storedSms().toString(), Phone.storedSms().contains("2|13800138000|发不出去"));
	}

	@Test
	public void aMessageCanBeCopiedAndDeleted() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addSms("13800138000", "第一条", 1, now - 1000);
		Phone.addSms("13800138000", "第二条", 1, now);
		openThread(0);
		ListView messages = messages(mThread, 2);

		// An ordinary message's menu has three items. Item 1 copies the text to the older
		// android.text.ClipboardManager.
		pressMessage(0);
		assertEquals(3, items().size());
		choose(1);
		android.text.ClipboardManager clip = (android.text.ClipboardManager) mThread
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("第一条", clip.getText().toString());

		pressMessage(0);
		// Item 2 deletes the message after a confirmation dialog.
		choose(2);
		assertEquals("确定删除这条短信吗？", dialogMessage());
		ok();
		assertEquals(Arrays.asList("1|13800138000|第二条"), Phone.storedSms());
		assertEquals(1, messages.getAdapter().getCount());
		assertFalse(shown(), shown().contains("第一条"));
		// One message is left, so the thread stays open.
		assertFalse(mThread.isFinishing());
	}

	@Test
	public void draftIsKeptAndRestored() throws Exception {
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis());
		openThread(0);
		type(mThread, R.id.message_edit_msg_input, "还没写完");
		// Leaving with text in the input saves it as a draft, type 3, with a null address.
		back(mThread);
		assertEquals("已保存为草稿", ShadowToast.getTextOfLatestToast());
		assertTrue(Phone.storedSms().toString(), Phone.storedSms().contains("3|null|还没写完"));
		Phone.waitUntil("the draft mark", () -> firstConversation().contains("[草稿]"));

		openThread(0);
		// Reopening the thread puts the draft back in the input.
		assertEquals("还没写完", text(mThread, R.id.message_edit_msg_input));
		type(mThread, R.id.message_edit_msg_input, "");
		// Leaving with an empty input deletes the stored draft.
		back(mThread);
		assertEquals("草稿已删除", ShadowToast.getTextOfLatestToast());
		assertFalse(Phone.storedSms().toString(), Phone.storedSms().toString().contains("还没写完"));
		Phone.waitUntil("the draft mark gone", () -> !firstConversation().contains("[草稿]"));
	}

	@Test
	public void callAndContactMenu() throws Exception {
		// The raw contact id is compared later with the _ID extra of the detail screen's intent.
		long raw = Phone.addContact("张三", "13800138000");
		Phone.addSms("13800138000", "你好", 1, System.currentTimeMillis() - 1000);
		Phone.addSms("13900139000", "陌生人的", 1, System.currentTimeMillis());
		// 13800138000's message is older, so the contact's conversation is row 1.
		openThread(1);

		click(mThread, R.id.message_img_call);
		Intent call = shadowOf(mThread).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://13800138000", call.getDataString());

		// Menu item 1 is "view contact" for a known number and "save contact" for an unknown one.
		assertEquals("查看联系人", optionsMenu(mThread).findItem(1).getTitle().toString());
		shadowOf(mThread).clickMenuItem(1);
		Intent detail = shadowOf(mThread).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(raw, detail.getIntExtra(BaseColumns._ID, -1));

		openThread(0);
		assertEquals("保存联系人", optionsMenu(mThread).findItem(1).getTitle().toString());
		shadowOf(mThread).clickMenuItem(1);
		// Saving starts the contacts app for a result, with the number in its extras.
		Intent save = shadowOf(mThread).getNextStartedActivityForResult().intent;
		assertTrue(save.toString(), save.getExtras().toString().contains("13900139000"));

		// the contacts app saves it: the header names it, and the menu now offers to look at it
		Phone.addContact("李四", "13900139000");
		Phone.waitUntil("the name", () -> "李四".equals(text(mThread, R.id.message_txt_name)));
		Phone.waitUntil("the menu", () -> "查看联系人".equals(optionsMenu(mThread).findItem(1).getTitle().toString()));
	}

	@Test
	public void clearConversationAsksThenDeletesTheThread() throws Exception {
		Phone.addSms("13800138000", "一", 1, System.currentTimeMillis() - 1000);
		Phone.addSms("13800138000", "二", 2, System.currentTimeMillis());
		openThread(0);
		// Menu item 2 clears the whole conversation after a confirmation. Cancelling keeps both
		// messages.
		shadowOf(mThread).clickMenuItem(2);
		assertEquals("确定删除该会话中的全部信息吗？", dialogMessage());
		cancel();
		assertEquals(2, Phone.storedSms().size());

		shadowOf(mThread).clickMenuItem(2);
		ok();
		// After clearing, the screen closes itself.
		Phone.waitUntil("the thread to close", mThread::isFinishing);
		assertEquals(0, Phone.storedSms().size());
	}

	@Test
	public void groupThreadNamesEveryoneAndRepliesToEach() throws Exception {
		Phone.addContact("张三", "13800138000");
		long now = System.currentTimeMillis();
		Phone.addGroupSms("周五聚餐", now, "13800138000", "13900139000");
		openThread(0);
		// Group header: names (a contact's name where known) and numbers, each joined by commas.
		assertEquals("张三,13900139000", text(mThread, R.id.message_txt_name));
		assertEquals("13800138000,13900139000",
				text(mThread, R.id.message_txt_number));
		String shown = shown();
		assertTrue(shown, shown.contains("发给：张三") && shown.contains("发给：13900139000"));

		// a call asks whom to call
		click(mThread, R.id.message_img_call);
		// For a group, the call button first asks which member to call. A number with no contact
		// is listed as 陌生人.
		assertEquals("陌生人\t13900139000", items().get(1));
		choose(1);
		assertEquals("tel://13900139000", shadowOf(mThread).getNextStartedActivity().getDataString());

		assertEquals("查看联系人", optionsMenu(mThread).findItem(1).getTitle().toString());
		shadowOf(mThread).clickMenuItem(1);
		// For a group, item 1 shows a dialog listing every member instead of opening one contact.
		assertEquals("张三\t13800138000\n陌生人\t13900139000", dialogMessage());

		type(mThread, R.id.message_edit_msg_input, "改到周六");
		click(mThread, R.id.message_btn_send_msg);
		// The reply goes out as one SMS per member, each answered on its own.
		ShadowSmsManager.TextMultipartParams first = Phone.sentSms();
		Phone.answerSentSms(first, Activity.RESULT_OK);
		ShadowSmsManager.TextMultipartParams second = Phone.sentSms();
		Phone.answerSentSms(second, Activity.RESULT_OK);
		// Compared as sets, since the order of the two sends is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("13800138000", "13900139000")),
				new HashSet<String>(Arrays.asList(first.getDestinationAddress(), second.getDestinationAddress())));
		assertTrue(Phone.storedSms().containsAll(Arrays.asList("2|13800138000|改到周六", "2|13900139000|改到周六")));
	}

	@Test
	public void interceptedSmsOpenInTheirOwnMode() throws Exception {
		// a keyword set on the keyword page; an SMS holding it arrives and is intercepted
		KeyWordListDBManager.insertKeyWordList("中奖", KeyWordListDBManager.KEYWORD_TYPE);
		// The app is launched and past its intro before the SMS arrive.
		ActivityController<Activity> main = Phone.launch();
		leaveIntro(main.get());
		Phone.receiveSms("13700137000", "恭喜中奖了");
		Phone.waitUntil("the interception", () -> KeyWordListDBManager.getInterceptSmsCount() == 1);
		Phone.receiveSms("13700137000", "再次中奖");
		Phone.waitUntil("the interception", () -> KeyWordListDBManager.getInterceptSmsCount() == 2);
		// Intercepted messages are kept out of the SMS store.
		assertFalse(Phone.storedSms().toString().contains("恭喜中奖了"));

		// the intercept notification opens the intercepted list; a tap opens the sender's messages
		main.newIntent(new Intent(main.get(), main.get().getClass()).putExtra("tab_message", 3));
		BlackWhiteListManagerActivity lists = openStarted(main.get(), BlackWhiteListManagerActivity.class);
		// The intercepted list is a child activity kept under this id in the screen's
		// LocalActivityManager.
		Activity intercepted = lists.getLocalActivityManager().getActivity("MSG_INTERCEPT_LIST_GROUP");
		ListView list = (ListView) intercepted.findViewById(R.id.msgInterceptListView);
		clickRow(list, 0);
		// Tapping the sender's row opens a thread showing both intercepted messages.
		mThread = openStarted(intercepted, MessageListActivity.class);
		messages(mThread, 2);
		assertTrue(shown(), shown().contains("恭喜中奖了") && shown().contains("再次中奖"));

		// deleting one there deletes its intercepted copy
		pressMessage(0);
		// Deleting a message here removes its intercepted copy: the count drops from 2 to 1.
		choose(2);
		ok();
		assertEquals(1, KeyWordListDBManager.getInterceptSmsCount());

		// clearing the conversation clears the sender's intercepted SMS and closes the screen
		shadowOf(mThread).clickMenuItem(2);
		ok();
		Phone.waitUntil("the thread to close", mThread::isFinishing);
		assertEquals(0, KeyWordListDBManager.getInterceptSmsCount());
		assertFalse(Phone.storedSms().toString(), Phone.storedSms().toString().contains("中奖"));
	}
}
