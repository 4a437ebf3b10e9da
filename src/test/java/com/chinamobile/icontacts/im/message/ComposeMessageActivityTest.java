package com.chinamobile.icontacts.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {

	private ConversationListActivity mList;
	private ComposeMessageActivity mCompose;

	/** The messages tab, then its "new message" button. */
	private void openCompose() throws Exception {
		mList = Screens.openMessagesTab();
		mList.findViewById(R.id.new_msg).performClick();
		mCompose = Screens.openStarted(mList, ComposeMessageActivity.class);
	}

	private void typeRecipient(String text) {
		((EditText) mCompose.findViewById(R.id.newmessage_txt_number)).setText(text);
		ShadowLooper.idleMainLooper();
	}

	private void typeBody(String text) {
		((EditText) mCompose.findViewById(R.id.message_edit_msg_input)).setText(text);
	}

	private void send() {
		mCompose.findViewById(R.id.message_btn_send_msg).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The recipient chips on the screen. */
	private String chips() {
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
		return Screens.text(mCompose.findViewById(R.id.compose_group_sending_bar_layout));
	}

	/** Opens the compose screen that the phone picks for an intent from another app. */
	private static ComposeMessageActivity share(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(ComposeMessageActivity.class.getName(), info.activityInfo.name);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return compose;
	}

	@Test
	public void sendsToATypedNumberAndOpensItsThread() throws Exception {
		openCompose();
		typeRecipient("13800138000");
		assertEquals(View.VISIBLE, mCompose.findViewById(R.id.sms_commit_number).getVisibility());
		mCompose.findViewById(R.id.sms_commit_number).performClick();
		assertEquals("13800138000;", chips());
		typeBody("你好");
		send();

		Screens.waitFor(() -> mCompose.isFinishing());
		MessageListActivity thread = Screens.openStarted(mCompose, MessageListActivity.class);
		Screens.close(mCompose);
		assertEquals("13800138000", thread.getIntent().getStringExtra("NUMBER_KEY"));
		ShadowSmsManager.TextMultipartParams sms = Screens.sentSms();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(Arrays.asList("你好"), sms.getParts());
		Screens.answer(sms, Activity.RESULT_OK);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("2|13800138000|你好"), Screens.storedSms());
		ListView messages = (ListView) thread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		assertTrue(Screens.text(Screens.row(messages, 0)).contains("你好"));
	}

	@Test
	public void refusesToSendWithoutAValidRecipientOrText() throws Exception {
		openCompose();
		typeBody("你好");
		send();
		assertEquals("收件人不能为空!", ShadowToast.getTextOfLatestToast());

		// what is not a number is dropped from the box before the send
		typeRecipient("abc");
		send();
		assertEquals("", ((EditText) mCompose.findViewById(R.id.newmessage_txt_number)).getText().toString());
		assertEquals("", chips());

		typeRecipient("13800138000");
		mCompose.findViewById(R.id.sms_commit_number).performClick();
		typeRecipient("13800138000");
		mCompose.findViewById(R.id.sms_commit_number).performClick();
		assertEquals("13800138000\t号码已存在！", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000;", chips());

		typeBody("");
		send();
		assertEquals("内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(mCompose.isFinishing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertTrue(Screens.storedSms().isEmpty());
	}

	@Test
	public void groupSendShowsProgressAndResendsTheFailedNumber() throws Exception {
		Phone.addContact("张三", "13800138000");
		openCompose();
		typeRecipient("张");
		ListView list = (ListView) mCompose.findViewById(R.id.newmessage_List);
		assertEquals("张三\n", Screens.text(Screens.row(list, 0)));
		Screens.clickRow(list, 0);
		typeRecipient("13900139000");
		mCompose.findViewById(R.id.sms_commit_number).performClick();
		assertEquals("张三;13900139000;", chips());
		typeBody("开会");
		send();

		Screens.waitFor(() -> progress().equals("正在群发\n0/2\n"));
		ShadowSmsManager.TextMultipartParams first = Screens.sentSms();
		Screens.answer(first, Activity.RESULT_OK);
		assertEquals("正在群发\n1/2\n", progress());
		ShadowSmsManager.TextMultipartParams second = Screens.sentSms();
		assertFalse(first.getDestinationAddress().equals(second.getDestinationAddress()));
		Screens.answer(second, SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("信息暂时没法发送,请稍后再重发", ShadowToast.getTextOfLatestToast());
		assertEquals("", progress());
		assertEquals(View.VISIBLE, mCompose.findViewById(R.id.sms_result_sending).getVisibility());
		String failed = second.getDestinationAddress();
		assertTrue(chips(), chips().endsWith(("13900139000".equals(failed) ? "13900139000" : "张三") + ";"));
		assertTrue(Screens.storedSms().toString(), Screens.storedSms().contains("5|" + failed + "|开会"));

		mCompose.findViewById(R.id.btn_resend).performClick();
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextMultipartParams again = Screens.sentSms();
		assertEquals(failed, again.getDestinationAddress());
		assertEquals(Arrays.asList("开会"), again.getParts());
		Screens.answer(again, Activity.RESULT_OK);
		Screens.waitFor(() -> mCompose.isFinishing());
		// the group's thread opens, with the resent message in it
		MessageListActivity thread = Screens.openStarted(mCompose, MessageListActivity.class);
		assertEquals("13800138000,13900139000", ((TextView) thread.findViewById(R.id.message_txt_number)).getText()
				.toString());
		ListView messages = (ListView) thread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 3);
		assertTrue(Screens.storedSms().toString(), Screens.storedSms().contains("2|" + failed + "|开会"));
	}

	@Test
	public void aContactWithSeveralNumbersAsksWhichOnes() throws Exception {
		Phone.addContact("王五", "13800138000", "13900139000");
		openCompose();
		typeRecipient("王");
		ListView list = (ListView) mCompose.findViewById(R.id.newmessage_List);
		Screens.clickRow(list, 0);
		AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, which.getListView().getAdapter().getCount());
		assertEquals("王五 13900139000", which.getListView().getAdapter().getItem(1));
		shadowOf(which).clickOnItem(1);
		Screens.press(which, AlertDialog.BUTTON_POSITIVE);
		assertEquals("王五;", chips());

		typeBody("你好");
		send();
		assertEquals("13900139000", Screens.sentSms().getDestinationAddress());
	}

	@Test
	public void pickedContactsBecomeRecipients() throws Exception {
		Phone.addContact("张三", "13800138000");
		Phone.addContact("李四", "13900139000");
		openCompose();
		mCompose.findViewById(R.id.newmessage_add_contact).performClick();
		ExpandableSelectionActivity picker = Screens.openStarted(mCompose, ExpandableSelectionActivity.class);
		ViewFlipper pages = (ViewFlipper) picker.findViewById(R.id.view_flippr);
		ListView all = Screens.find(pages.getCurrentView(), ListView.class);
		Screens.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() - all.getHeaderViewsCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (Screens.text(Screens.row(all, i)).contains("李四")) {
				Screens.clickRow(all, i);
			}
		}
		picker.findViewById(R.id.selection_ok).performClick();
		assertTrue(picker.isFinishing());
		assertEquals("李四;", chips());

		typeBody("你好");
		send();
		assertEquals("13900139000", Screens.sentSms().getDestinationAddress());
	}

	@Test
	public void backAsksBeforeDroppingWhatIsWritten() throws Exception {
		openCompose();
		typeBody("写了一半");
		Screens.back(mCompose);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要放弃当前操作吗?", shadowOf(ask).getMessage().toString());
		assertFalse(mCompose.isFinishing());
		Screens.press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(mCompose.isFinishing());

		Screens.back(mCompose);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(mCompose.isFinishing());

		// nothing written: back just leaves
		mList.findViewById(R.id.new_msg).performClick();
		mCompose = Screens.openStarted(mList, ComposeMessageActivity.class);
		Screens.back(mCompose);
		assertTrue(mCompose.isFinishing());
	}

	@Test
	public void forwardFillsTheNewMessageWithTheText() throws Exception {
		Phone.addSms("13800138000", "转给你看", 1, System.currentTimeMillis());
		mList = Screens.openMessagesTab();
		ListView list = (ListView) mList.findViewById(R.id.smsListView);
		Screens.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		Screens.clickRow(list, 0);
		MessageListActivity thread = Screens.openStarted(mList, MessageListActivity.class);
		ListView messages = (ListView) thread.findViewById(R.id.message_List);
		Screens.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		Screens.row(messages, 0).findViewById(R.id.message_msg).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("转发", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		assertTrue(thread.isFinishing());

		mCompose = Screens.openStarted(thread, ComposeMessageActivity.class);
		assertEquals("转给你看", ((EditText) mCompose.findViewById(R.id.message_edit_msg_input)).getText().toString());
		assertEquals("", chips());
	}

	@Test
	public void sharedTextAndSmsLinksFillTheMessage() throws Exception {
		Phone.addContact("张三", "13800138000");
		Phone.launch();
		mCompose = share(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:13800138000")).putExtra("sms_body", "见面聊"));
		assertEquals("张三;", chips());
		assertEquals("见面聊", ((EditText) mCompose.findViewById(R.id.message_edit_msg_input)).getText().toString());

		mCompose = share(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:13900139000")));
		assertEquals("13900139000;", chips());

		mCompose = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
				"http://example.com/a"));
		assertEquals("", chips());
		assertEquals("http://example.com/a", ((EditText) mCompose.findViewById(R.id.message_edit_msg_input)).getText()
				.toString());
	}
}
