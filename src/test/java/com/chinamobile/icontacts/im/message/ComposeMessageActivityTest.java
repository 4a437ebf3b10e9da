/*
 * Checks the compose screen: typing recipients into chips, refusing a bad send, and group sends
 * with progress and resend. It also checks a contact with several numbers, the back confirmation,
 * forwarding, and intents shared from other apps. Sends go through Robolectric's SmsManager
 * shadow: Phone.sentSms reads the last send, and Phone.answerSentSms feeds back its result code.
 * Phone.storedSms gives "type|address|body" strings, where 2 is the Telephony sent type and 5 the
 * failed type.
 */
package com.chinamobile.icontacts.im.message;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

/** J10: the compose screen, from the messages tab or shared to by other apps. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {

	/**
	 * Set at the start of each test by newMessage, share or openStarted; typeBody, send, chips and
	 * progress act on it.
	 */
	private ComposeMessageActivity mCompose;

	private void typeBody(String text) {
		type(mCompose, R.id.message_edit_msg_input, text);
	}

	private void send() {
		click(mCompose, R.id.message_btn_send_msg);
	}

	/** The recipient chips on the screen. */
	private String chips() {
		// Only visible TextView children count as chips, each followed by ';'. So "" means no
		// recipient, and "张三;13900139000;" means two.
		LinearLayout chips = (LinearLayout) mCompose.findViewById(R.id.newmessage_add_contacts);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < chips.getChildCount(); i++) {
			View chip = chips.getChildAt(i);
			if (chip instanceof TextView && chip.getVisibility() == View.VISIBLE) {
				out.append(((TextView) chip).getText()).append(';');
			}
		}
		return out.toString();
	}

	/** The group-send progress bar's text, empty once it is gone. */
	private String progress() {
		// Reads every text in the group-send bar, one line each, so a hidden bar gives "".
		return Phone.textOf(mCompose.findViewById(R.id.compose_group_sending_bar_layout));
	}

	/** Opens the compose screen that the phone picks for an intent from another app. */
	private static ComposeMessageActivity share(Intent intent) throws ClassNotFoundException {
		// The cast expects the intent to resolve to ComposeMessageActivity.
		return (ComposeMessageActivity) openFromAnotherApp(intent);
	}

	@Test
	public void sendsToATypedNumberAndOpensItsThread() throws Exception {
		mCompose = newMessage();
		// A typed number shows the commit button, and committing it turns the number into a chip.
		type(mCompose, R.id.newmessage_txt_number, "13800138000");
		assertEquals(View.VISIBLE, mCompose.findViewById(R.id.sms_commit_number).getVisibility());
		click(mCompose, R.id.sms_commit_number);
		assertEquals("13800138000;", chips());
		typeBody("你好");
		send();

		// The send opens the number's thread. The SMS goes out as one part, and RESULT_OK then
		// gives the success toast and a stored type 2 row.
		MessageListActivity thread = threadAfterTheSend(mCompose);
		assertEquals("13800138000", thread.getIntent().getStringExtra("NUMBER_KEY"));
		ShadowSmsManager.TextMultipartParams sms = Phone.sentSms();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(Arrays.asList("你好"), sms.getParts());
		Phone.answerSentSms(sms, Activity.RESULT_OK);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("2|13800138000|你好"), Phone.storedSms());
		assertTrue(Phone.textOf(row(messages(thread, 1), 0)).contains("你好"));
	}

	@Test
	public void refusesToSendWithoutAValidRecipientOrText() throws Exception {
		mCompose = newMessage();
		typeBody("你好");
		send();
		assertEquals("收件人不能为空!", ShadowToast.getTextOfLatestToast());

		// what is not a number is dropped from the box before the send
		type(mCompose, R.id.newmessage_txt_number, "abc");
		// The send fails with no recipient, and the box ends up cleared with no chip.
		send();
		assertEquals("", text(mCompose, R.id.newmessage_txt_number));
		assertEquals("", chips());

		// The same number added twice gives a toast and keeps a single chip.
		addRecipient(mCompose, "13800138000");
		addRecipient(mCompose, "13800138000");
		assertEquals("13800138000\t号码已存在！", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000;", chips());

		// An empty body is refused: the screen stays, nothing is sent and nothing is stored.
		typeBody("");
		send();
		assertEquals("内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(mCompose.isFinishing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertTrue(Phone.storedSms().isEmpty());
	}

	@Test
	public void groupSendShowsProgressAndResendsTheFailedNumber() throws Exception {
		Phone.addContact("张三", "13800138000");
		mCompose = newMessage();
		// Typing part of a name lists matching contacts, and tapping the first row adds the
		// contact's chip.
		type(mCompose, R.id.newmessage_txt_number, "张");
		ListView list = (ListView) mCompose.findViewById(R.id.newmessage_List);
		assertEquals("张三\n", Phone.textOf(row(list, 0)));
		clickRow(list, 0);
		addRecipient(mCompose, "13900139000");
		assertEquals("张三;13900139000;", chips());
		typeBody("开会");
		send();

		// The bar starts at 0/2 and the numbers go out one at a time: answering the first starts
		// the second and moves the bar to 1/2. The order of the two addresses is not fixed, so the
		// failed one is read from the second send.
		Phone.waitUntil("the progress", () -> progress().equals("正在群发\n0/2\n"));
		ShadowSmsManager.TextMultipartParams first = Phone.sentSms();
		Phone.answerSentSms(first, Activity.RESULT_OK);
		assertEquals("正在群发\n1/2\n", progress());
		ShadowSmsManager.TextMultipartParams second = Phone.sentSms();
		assertFalse(first.getDestinationAddress().equals(second.getDestinationAddress()));
		// A no-service result gives the retry toast, hides the bar, shows the resend area, leaves
		// the failed recipient's chip last and stores it as type 5.
		Phone.answerSentSms(second, SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("信息暂时没法发送,请稍后再重发", ShadowToast.getTextOfLatestToast());
		assertEquals("", progress());
		assertEquals(View.VISIBLE, mCompose.findViewById(R.id.sms_result_sending).getVisibility());
		String failed = second.getDestinationAddress();
		assertTrue(chips(), chips().endsWith(("13900139000".equals(failed) ? "13900139000" : "张三") + ";"));
		assertTrue(Phone.storedSms().toString(), Phone.storedSms().contains("5|" + failed + "|开会"));
		// the list shows the sent message; tapping it leaves the screen as it is
		assertTrue(Phone.textOf(row(list, 0)).contains("开会"));
		clickRow(list, 0);

		// Resend sends only to the failed number, with the same body. On success the group thread
		// opens with both numbers joined by a comma, is expected to show three messages, and the
		// number is stored again as type 2.
		click(mCompose, R.id.btn_resend);
		ShadowSmsManager.TextMultipartParams again = Phone.sentSms();
		assertEquals(failed, again.getDestinationAddress());
		assertEquals(Arrays.asList("开会"), again.getParts());
		Phone.answerSentSms(again, Activity.RESULT_OK);
		// the group's thread opens, with the resent message in it
		MessageListActivity thread = threadAfterTheSend(mCompose);
		assertEquals("13800138000,13900139000", text(thread, R.id.message_txt_number));
		messages(thread, 3);
		assertTrue(Phone.storedSms().toString(), Phone.storedSms().contains("2|" + failed + "|开会"));
	}

	@Test
	public void aContactWithSeveralNumbersAsksWhichOnes() throws Exception {
		Phone.addContact("王五", "13800138000", "13900139000");
		mCompose = newMessage();
		type(mCompose, R.id.newmessage_txt_number, "王");
		ListView list = (ListView) mCompose.findViewById(R.id.newmessage_List);
		// A contact with two numbers lists one "name number" item each. Item 1 plus ok gives a
		// chip with only the name, but the send goes to the second number.
		clickRow(list, 0);
		assertEquals(Arrays.asList("王五 13800138000", "王五 13900139000"), items());
		choose(1);
		ok();
		assertEquals("王五;", chips());

		typeBody("你好");
		send();
		assertEquals("13900139000", Phone.sentSms().getDestinationAddress());
	}

	@Test
	public void backAsksBeforeDroppingWhatIsWritten() throws Exception {
		mCompose = newMessage();
		typeBody("写了一半");
		// With text written, back asks first: the negative button keeps the screen and ok closes
		// it. With nothing written, back closes at once.
		back(mCompose);
		AlertDialog ask = dialog();
		assertEquals("确定要放弃当前操作吗?", shadowOf(ask).getMessage().toString());
		assertFalse(mCompose.isFinishing());
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(mCompose.isFinishing());

		back(mCompose);
		ok();
		assertTrue(mCompose.isFinishing());

		// nothing written: back just leaves
		mCompose = newMessage();
		back(mCompose);
		assertTrue(mCompose.isFinishing());
	}

	@Test
	public void forwardFillsTheNewMessageWithTheText() throws Exception {
		Phone.addSms("13800138000", "转给你看", 1, System.currentTimeMillis());
		MessageListActivity thread = openThread(messagesTab(), 0);
		// A long press on the message opens its menu, where item 0 is forward. The thread closes,
		// and the compose screen opens with the body filled and no recipient.
		row(messages(thread, 1), 0).findViewById(R.id.message_msg).performLongClick();
		assertEquals("转发", items().get(0));
		choose(0);
		assertTrue(thread.isFinishing());

		mCompose = openStarted(thread, ComposeMessageActivity.class);
		assertEquals("转给你看", text(mCompose, R.id.message_edit_msg_input));
		assertEquals("", chips());
	}

	@Test
	public void sharedTextAndSmsLinksFillTheMessage() throws Exception {
		Phone.addContact("张三", "13800138000");
		// The app is launched first; each share then opens a new compose screen in mCompose.
		Phone.launch();
		// An smsto: link with sms_body fills both, and the number shows as the contact's name. An
		// sms: link fills a bare number, and an ACTION_SEND of plain text fills only the body.
		mCompose = share(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:13800138000")).putExtra("sms_body", "见面聊"));
		assertEquals("张三;", chips());
		assertEquals("见面聊", text(mCompose, R.id.message_edit_msg_input));

		mCompose = share(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:13900139000")));
		assertEquals("13900139000;", chips());

		mCompose = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
				"http://example.com/a"));
		assertEquals("", chips());
		assertEquals("http://example.com/a", text(mCompose, R.id.message_edit_msg_input));
	}
}
