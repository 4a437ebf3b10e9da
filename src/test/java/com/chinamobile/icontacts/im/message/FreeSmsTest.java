package com.chinamobile.icontacts.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;

import server.AccountServer;
import server.SmsPlatformServer;
import server.SsoServer;

/**
 * J14: the fast (free) send through the 139 mailbox: the login and mailbox check it needs, the
 * registration, the limits, the SMS platform's answer, the featured templates.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeSmsTest {

	private static final String NUMBER = "13800138000";
	private static final String PASSWORD = "secret66";

	private ComposeMessageActivity mCompose;

	private void openCompose() throws Exception {
		ConversationListActivity list = Screens.openMessagesTab();
		list.findViewById(R.id.new_msg).performClick();
		mCompose = Screens.openStarted(list, ComposeMessageActivity.class);
	}

	private void addRecipient(String number) {
		((EditText) mCompose.findViewById(R.id.newmessage_txt_number)).setText(number);
		ShadowLooper.idleMainLooper();
		mCompose.findViewById(R.id.sms_commit_number).performClick();
	}

	private void type(String text) {
		((EditText) mCompose.findViewById(R.id.message_edit_msg_input)).setText(text);
	}

	private void send() {
		mCompose.findViewById(R.id.message_btn_send_msg).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The send-type row, then its "fast" button. */
	private void chooseFast() {
		mCompose.findViewById(R.id.free_sms_show).performClick();
		mCompose.findViewById(R.id.free_sms_fast_btn).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Whether the screen is in fast mode (the featured-SMS icon shows only there). */
	private boolean isFast() {
		return mCompose.findViewById(R.id.wonderful_sms).getVisibility() == View.VISIBLE;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return Screens.text(dialog.getWindow().getDecorView());
	}

	/** The next screen started for a result (screens started without one are passed over), or null. */
	private static ShadowActivity.IntentForResult startedForResult(Activity from) {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(from).getNextStartedActivityForResult()) != null && started.requestCode < 0) {
		}
		return started;
	}

	/** The login screen that the compose screen opened for its result, used with the password. */
	private void logInThroughTheLoginScreen() throws Exception {
		ShadowActivity.IntentForResult started = startedForResult(mCompose);
		assertEquals(SettingNewLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(ComposeMessageActivity.FREE_SMS_RESULTCODE, started.requestCode);
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class, started.intent)
				.setup().get();
		login.findViewById(R.id.new_login_btn_mobile).performClick();
		((EditText) login.findViewById(R.id.new_login_phone_edit)).setText(NUMBER);
		((EditText) login.findViewById(R.id.new_login_password_edit)).setText(PASSWORD);
		login.findViewById(R.id.new_login_btn).performClick();
		Phone.waitUntil("the login", login::isFinishing);
		shadowOf(mCompose).receiveResult(started.intent, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fastSendLogsInChecksTheMailboxAndSendsThroughThePlatform() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		openCompose();
		addRecipient("13900139000");
		addRecipient("13700137000");
		type("周末聚餐");

		chooseFast();
		AlertDialog explain = dialog();
		assertTrue(message(explain), message(explain).contains(mCompose.getString(R.string.freesmsdialog_content1)));
		((CheckBox) explain.findViewById(R.id.freedlg_checkbox)).setChecked(true);
		Screens.press(explain, AlertDialog.BUTTON_POSITIVE);
		logInThroughTheLoginScreen();
		Phone.waitUntil("the mailbox check", this::isFast);

		send();
		Phone.waitUntil("the platform's answer", () -> mCompose.isFinishing());
		assertEquals("短信发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SmsPlatformServer.sent().size());
		SmsPlatformServer.Sms sms = SmsPlatformServer.sent().get(0);
		assertEquals(NUMBER, sms.from);
		assertEquals(Arrays.asList("13900139000", "13700137000"), sms.to);
		assertEquals("周末聚餐", sms.content);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertTrue(Screens.storedSms().isEmpty());
		assertFalse(mCompose.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE)
				.getBoolean("freesms_dialog__show", true));
	}
	/** Waits for the free send's success toast (the client asks the platform for its status after the send). */
	private static void waitForTheSendToEnd() throws InterruptedException {
		Phone.waitUntil("the end of the free send", () -> "短信发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		ShadowToast.reset();
	}

	/** A logged-in user in fast mode, the explanation no longer shown. */
	private void openFastCompose() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		openCompose();
		chooseFast();
		((CheckBox) dialog().findViewById(R.id.freedlg_checkbox)).setChecked(true);
		Screens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		logInThroughTheLoginScreen();
		Phone.waitUntil("the mailbox check", this::isFast);
	}

	@Test
	public void aNumberWithoutMailboxIsRegisteredWithOneTap() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		openCompose();
		chooseFast();
		Screens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		logInThroughTheLoginScreen();
		Phone.waitUntil("the registration offer", () -> message(dialog()).contains(mCompose.getString(R.string.regist_139)));
		assertFalse(isFast());
		Screens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(NUMBER), SsoServer.registered());
		assertEquals("已注册成功", ShadowToast.getTextOfLatestToast());
		Phone.waitUntil("the mailbox check", this::isFast);

		// the explanation was not ticked away: it shows again
		mCompose.findViewById(R.id.free_sms_default_btn).performClick();
		assertFalse(isFast());
		mCompose.findViewById(R.id.free_sms_fast_btn).performClick();
		assertTrue(message(dialog()).contains(mCompose.getString(R.string.freesmsdialog_content1)));
	}

	@Test
	public void numbersOfOtherNetworksGoAsSmsWhenTicked() throws Exception {
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		openFastCompose();
		addRecipient("13900139000");
		addRecipient("13300133000");
		addRecipient("18000180000");
		type("开会");
		send();
		AlertDialog illegal = dialog();
		assertTrue(message(illegal), message(illegal).contains(mCompose.getString(R.string.illegal_user)));
		android.widget.ListView rows = (android.widget.ListView) illegal.findViewById(R.id.illegal_user_list);
		assertEquals(2, rows.getAdapter().getCount());
		// one of them unticked: it is dropped
		Screens.layout(illegal.getWindow().getDecorView());
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (Screens.text(row).contains("18000180000")) {
				((CheckBox) row.findViewById(R.id.illegal_checkbox)).setChecked(false);
			}
		}
		Screens.press(illegal, AlertDialog.BUTTON_POSITIVE);

		assertEquals("13300133000", Screens.sentSms().getDestinationAddress());
		Phone.waitUntil("the free SMS", () -> SmsPlatformServer.sent().size() == 1);
		assertEquals(Arrays.asList("13900139000"), SmsPlatformServer.sent().get(0).to);
		assertEquals("开会", SmsPlatformServer.sent().get(0).content);
		waitForTheSendToEnd();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void moreNumbersThanTheDayOrMonthAllowsGoPartlyAsSms() throws Exception {
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		openFastCompose();
		for (String number : new String[] { "13900139001", "13900139002", "13900139003" }) {
			addRecipient(number);
		}
		type("三个人");
		send();
		AlertDialog day = dialog();
		assertTrue(message(day), message(day).contains(mCompose.getString(R.string.full_sms_today, "1")));
		Screens.press(day, AlertDialog.BUTTON_POSITIVE);
		assertTrue(mCompose.isFinishing());
		Screens.close(mCompose);
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms = Screens.sentSms();
		assertEquals("13900139003", sms.getDestinationAddress());
		Screens.answer(sms, Activity.RESULT_OK);
		Phone.waitUntil("the free SMS", () -> SmsPlatformServer.sent().size() == 1);
		assertEquals(Arrays.asList("13900139001", "13900139002"), SmsPlatformServer.sent().get(0).to);
		waitForTheSendToEnd();

		// five numbers: four go free this month, the fifth as an SMS
		openCompose();
		chooseFast();
		Phone.waitUntil("the mailbox check", this::isFast);
		for (int i = 4; i <= 8; i++) {
			addRecipient("1390013900" + i);
		}
		type("五个人");
		send();
		AlertDialog month = dialog();
		assertTrue(message(month), message(month).contains(mCompose.getString(R.string.freesms_out_month_limit, "1")));
		Screens.press(month, AlertDialog.BUTTON_POSITIVE);
		assertEquals("13900139008", Screens.sentSms().getDestinationAddress());
		Phone.waitUntil("the free SMS", () -> SmsPlatformServer.sent().size() == 2);
		assertEquals(Arrays.asList("13900139004", "13900139005", "13900139006", "13900139007"),
				SmsPlatformServer.sent().get(1).to);
		waitForTheSendToEnd();
	}

	@Test
	public void thePlatformRefusesWhatTheQuotaDoesNotCover() throws Exception {
		SmsPlatformServer.setQuota(NUMBER, 100, 1, 10);
		openFastCompose();
		addRecipient("13900139001");
		addRecipient("13900139002");
		type("两个人");
		send();
		Phone.waitUntil("the platform's answer", () -> dialog() != null && message(dialog()).contains("本月免费短信条数不足"));
		assertFalse(mCompose.isFinishing());
		assertTrue(SmsPlatformServer.sent().isEmpty());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}
	/** The featured-SMS screen that a screen started for its result, opened as the phone would. */
	private static WonderfulSmsActivity openTemplates(Activity from, ShadowActivity.IntentForResult[] started)
			throws Exception {
		Phone.waitUntil("the template categories", () -> (started[0] = startedForResult(from)) != null);
		assertEquals(WonderfulSmsActivity.class.getName(), started[0].intent.getComponent().getClassName());
		assertEquals(8765, started[0].requestCode);
		return Robolectric.buildActivity(WonderfulSmsActivity.class, started[0].intent).setup().get();
	}

	private static String rows(WonderfulSmsActivity templates) {
		android.widget.ListView list = (android.widget.ListView) templates.findViewById(R.id.wonderful_sms_listview);
		Screens.layout(templates.getWindow().getDecorView());
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.append(Screens.text(list.getChildAt(i)));
		}
		return out.toString();
	}

	@Test
	public void aFeaturedTemplateFillsTheMessage() throws Exception {
		SmsPlatformServer.addTemplate("节日祝福", "春节", "新春快乐，万事如意！");
		SmsPlatformServer.addTemplate("节日祝福", "春节", "恭喜发财");
		SmsPlatformServer.addTemplate("节日祝福", "中秋", "月圆人团圆");
		SmsPlatformServer.addTemplate("生日祝福", null, "生日快乐！");
		openFastCompose();
		mCompose.findViewById(R.id.wonderful_sms).performClick();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		WonderfulSmsActivity templates = openTemplates(mCompose, started);
		android.widget.ListView list = (android.widget.ListView) templates.findViewById(R.id.wonderful_sms_listview);
		assertEquals("节日祝福\n生日祝福\n", rows(templates));
		Screens.clickRow(list, 0);
		assertEquals("春节\n中秋\n", rows(templates));
		Screens.clickRow(list, 0);
		Phone.waitUntil("the templates", () -> rows(templates).equals("新春快乐，万事如意！\n恭喜发财\n"));
		// back goes up a level; a category without sub-categories lists its templates at once
		Screens.back(templates);
		assertEquals("春节\n中秋\n", rows(templates));
		Screens.back(templates);
		Screens.clickRow(list, 1);
		Phone.waitUntil("the templates", () -> rows(templates).equals("生日快乐！\n"));
		Screens.back(templates);
		Screens.clickRow(list, 0);
		Screens.clickRow(list, 0);
		Phone.waitUntil("the templates", () -> rows(templates).contains("恭喜发财"));
		Screens.clickRow(list, 1);
		assertTrue(templates.isFinishing());

		shadowOf(mCompose).receiveResult(started[0].intent, shadowOf(templates).getResultCode(),
				shadowOf(templates).getResultIntent());
		assertEquals("恭喜发财", ((EditText) mCompose.findViewById(R.id.message_edit_msg_input)).getText().toString());
	}

	@Test
	public void theThreadsFeaturedButtonLogsInAndRegisters() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SmsPlatformServer.addTemplate("生日祝福", null, "生日快乐！");
		Phone.addSms("13900139000", "你好", 1, System.currentTimeMillis());
		ConversationListActivity list = Screens.openMessagesTab();
		android.widget.ListView conversations = (android.widget.ListView) list.findViewById(R.id.smsListView);
		Screens.waitFor(() -> conversations.getAdapter().getCount() > conversations.getHeaderViewsCount());
		Screens.clickRow(conversations, 0);
		MessageListActivity thread = Screens.openStarted(list, MessageListActivity.class);
		mCompose = null;

		thread.findViewById(R.id.message_img_face_input).performClick();
		thread.findViewById(R.id.wonderful_sms_btn).performClick();
		ShadowActivity.IntentForResult started = startedForResult(thread);
		assertEquals(SettingNewLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class, started.intent)
				.setup().get();
		login.findViewById(R.id.new_login_btn_mobile).performClick();
		((EditText) login.findViewById(R.id.new_login_phone_edit)).setText(NUMBER);
		((EditText) login.findViewById(R.id.new_login_password_edit)).setText(PASSWORD);
		login.findViewById(R.id.new_login_btn).performClick();
		Phone.waitUntil("the login", login::isFinishing);
		shadowOf(thread).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// no mailbox yet: no templates
		Phone.waitUntil("the platform's refusal",
				() -> "网络异常，请切换至GPRS环境。".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(startedForResult(thread));

		thread.findViewById(R.id.message_img_face_input).performClick();
		thread.findViewById(R.id.wonderful_sms_btn).performClick();
		Phone.waitUntil("the registration offer",
				() -> dialog() != null && message(dialog()).contains(thread.getString(R.string.regist_139)));
		Screens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(NUMBER), SsoServer.registered());
		assertEquals("已注册成功", ShadowToast.getTextOfLatestToast());

		thread.findViewById(R.id.message_img_face_input).performClick();
		thread.findViewById(R.id.wonderful_sms_btn).performClick();
		WonderfulSmsActivity templates = openTemplates(thread, new ShadowActivity.IntentForResult[1]);
		assertEquals("生日祝福\n", rows(templates));
	}
	@Test
	public void theFeaturedButtonLogsInThenOpensTheTemplates() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		SmsPlatformServer.addTemplate("生日祝福", null, "生日快乐！");
		openCompose();
		mCompose.findViewById(R.id.message_img_face_input).performClick();
		mCompose.findViewById(R.id.wonderful_sms_btn).performClick();
		logInThroughTheLoginScreen();
		WonderfulSmsActivity templates = openTemplates(mCompose, new ShadowActivity.IntentForResult[1]);
		assertEquals("生日祝福\n", rows(templates));
		assertFalse(isFast());
	}
	@Test
	public void theFastButtonSwitchesModeAfterAFeaturedLoginWasGivenUp() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		openCompose();
		mCompose.findViewById(R.id.message_img_face_input).performClick();
		mCompose.findViewById(R.id.wonderful_sms_btn).performClick();
		ShadowActivity.IntentForResult started = startedForResult(mCompose);
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class, started.intent)
				.setup().get();
		login.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		shadowOf(mCompose).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
		ShadowLooper.idleMainLooper();

		chooseFast();
		Screens.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		logInThroughTheLoginScreen();
		Phone.waitUntil("the mailbox check", this::isFast);
		assertNull(startedForResult(mCompose));
	}
}
