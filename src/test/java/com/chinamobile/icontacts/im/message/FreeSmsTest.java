/*
 * Tests the compose screen's free "fast" send and the featured-template screen, against fake
 * account, SSO and SMS platform servers that each test seeds. chooseFast shows an explanation
 * dialog. Accepting it starts the login screen for a result. logInThroughTheLoginScreen builds
 * that screen from the recorded intent, logs in and returns its result. The compose screen then
 * checks the mailbox, and isFast shows when it has switched mode. openFastCompose bundles these
 * steps. The tests then send and compare what reached the platform, what went out through the
 * SmsManager shadow and what Phone stored. openTemplates opens the featured-template screen in the
 * same way.
 */
package com.chinamobile.icontacts.im.message;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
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

	/**
	 * Each test registers this number and password on the fake servers and types them into the
	 * login screen. The number is also the platform sender.
	 */
	private static final String NUMBER = "13800138000";
	private static final String PASSWORD = "secret66";

	/**
	 * The compose screen being driven, set by newMessage in each test and read by the helpers.
	 */
	private ComposeMessageActivity mCompose;

	private void send() {
		click(mCompose, R.id.message_btn_send_msg);
	}

	/** The send-type row, then its "fast" button. */
	private void chooseFast() {
		click(mCompose, R.id.free_sms_show);
		click(mCompose, R.id.free_sms_fast_btn);
	}

	/** Whether the screen is in fast mode (the featured-SMS icon shows only there). */
	private boolean isFast() {
		// Any visibility other than VISIBLE, gone or invisible, counts as default mode.
		return mCompose.findViewById(R.id.wonderful_sms).getVisibility() == View.VISIBLE;
	}

	private static String message(AlertDialog dialog) {
		// The dialog's whole window text, title and buttons included, so callers check it with
		// contains rather than equals.
		return Phone.textOf(dialog.getWindow().getDecorView());
	}

	/** The next screen started for a result (screens started without one are passed over), or null. */
	private static ShadowActivity.IntentForResult startedForResult(Activity from) {
		ShadowActivity.IntentForResult started;
		// Android's plain startActivity goes through startActivityForResult with code -1, so
		// entries with a negative code are skipped. The empty body is intended: the condition does
		// the work, and the loop stops with null when the queue is empty.
		while ((started = shadowOf(from).getNextStartedActivityForResult()) != null && started.requestCode < 0) {
		}
		return started;
	}

	/** The login screen that the compose screen opened for its result, used with the password. */
	private void logInThroughTheLoginScreen() throws Exception {
		ShadowActivity.IntentForResult started = startedForResult(mCompose);
		// The fast button must start the login screen with FREE_SMS_RESULTCODE, or the compose
		// screen would not act on the result.
		assertEquals(SettingNewLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(ComposeMessageActivity.FREE_SMS_RESULTCODE, started.requestCode);
		// Built from the recorded intent, as the system would start it, so the login screen sees
		// the same extras.
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class, started.intent)
				.setup().get();
		logIn(login, NUMBER, PASSWORD);
		// Hands the login screen's result back to the compose screen, which then goes on to the
		// mailbox check.
		returnResult(mCompose, started.intent, login);
	}

	@Test
	public void fastSendLogsInChecksTheMailboxAndSendsThroughThePlatform() throws Exception {
		// The account exists and the number has a mailbox, so fast mode is reached without a
		// registration step.
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		// The quota leaves room for both recipients to go free.
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		mCompose = newMessage();
		addRecipient(mCompose, "13900139000");
		addRecipient(mCompose, "13700137000");
		type(mCompose, R.id.message_edit_msg_input, "周末聚餐");

		chooseFast();
		AlertDialog explain = dialog();
		assertTrue(message(explain), message(explain).contains(mCompose.getString(R.string.freesmsdialog_content1)));
		((CheckBox) explain.findViewById(R.id.freedlg_checkbox)).setChecked(true);
		press(explain, AlertDialog.BUTTON_POSITIVE);
		logInThroughTheLoginScreen();
		// Fast mode comes only after the login result and the asynchronous mailbox check.
		Phone.waitUntil("the mailbox check", this::isFast);

		send();
		// The screen closes once the platform has answered the send.
		Phone.waitUntil("the platform's answer", () -> mCompose.isFinishing());
		assertEquals("短信发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SmsPlatformServer.sent().size());
		SmsPlatformServer.Sms sms = SmsPlatformServer.sent().get(0);
		assertEquals(NUMBER, sms.from);
		assertEquals(Arrays.asList("13900139000", "13700137000"), sms.to);
		assertEquals("周末聚餐", sms.content);
		// Nothing went out as an ordinary SMS and nothing was stored locally: the fast send used
		// only the platform.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertTrue(Phone.storedSms().isEmpty());
		// The ticked box set this preference to false. The default of true means an unset key
		// would fail the check.
		assertFalse(mCompose.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE)
				.getBoolean("freesms_dialog__show", true));
	}

	/** Waits for the free send's success toast (the client asks the platform for its status after the send). */
	private static void waitForTheSendToEnd() throws InterruptedException {
		// Waits for the success toast, which the client shows only after asking the platform for
		// the send's status.
		Phone.waitUntil("the end of the free send", () -> "短信发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Clears the toast, so a later wait in the same test cannot pass on this same toast.
		ShadowToast.reset();
	}

	/** A logged-in user in fast mode, the explanation no longer shown. */
	private void openFastCompose() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		mCompose = newMessage();
		chooseFast();
		((CheckBox) dialog().findViewById(R.id.freedlg_checkbox)).setChecked(true);
		ok();
		logInThroughTheLoginScreen();
		Phone.waitUntil("the mailbox check", this::isFast);
	}

	@Test
	public void aNumberWithoutMailboxIsRegisteredWithOneTap() throws Exception {
		// No SsoServer.addUser, so the number has no mailbox and the mailbox check leads to the
		// registration offer.
		AccountServer.addAccount(NUMBER, PASSWORD);
		mCompose = newMessage();
		chooseFast();
		// Accepted without ticking the box, which is why the explanation shows again at the end.
		ok();
		logInThroughTheLoginScreen();
		Phone.waitUntil("the registration offer", () -> message(dialog()).contains(mCompose.getString(R.string.regist_139)));
		assertFalse(isFast());
		ok();
		// One tap registers exactly this number with the SSO server.
		assertEquals(Arrays.asList(NUMBER), SsoServer.registered());
		assertEquals("已注册成功", ShadowToast.getTextOfLatestToast());
		Phone.waitUntil("the mailbox check", this::isFast);

		// the explanation was not ticked away: it shows again
		click(mCompose, R.id.free_sms_default_btn);
		assertFalse(isFast());
		click(mCompose, R.id.free_sms_fast_btn);
		assertTrue(message(dialog()).contains(mCompose.getString(R.string.freesmsdialog_content1)));
	}

	@Test
	public void numbersOfOtherNetworksGoAsSmsWhenTicked() throws Exception {
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		openFastCompose();
		addRecipient(mCompose, "13900139000");
		// Two of the three numbers are expected in the dialog of numbers that cannot go free.
		// 13900139000 goes through the platform.
		addRecipient(mCompose, "13300133000");
		addRecipient(mCompose, "18000180000");
		type(mCompose, R.id.message_edit_msg_input, "开会");
		send();
		AlertDialog illegal = dialog();
		assertTrue(message(illegal), message(illegal).contains(mCompose.getString(R.string.illegal_user)));
		ListView rows = (ListView) illegal.findViewById(R.id.illegal_user_list);
		assertEquals(2, rows.getAdapter().getCount());
		// one of them unticked: it is dropped
		layout(illegal.getWindow().getDecorView());
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (Phone.textOf(row).contains("18000180000")) {
				((CheckBox) row.findViewById(R.id.illegal_checkbox)).setChecked(false);
				// the row built anew (as on scrolling) still shows it unticked
				View rebuilt = rows.getAdapter().getView(i, null, rows);
				assertFalse(((CheckBox) rebuilt.findViewById(R.id.illegal_checkbox)).isChecked());
			}
		}
		// Confirming sends the ticked 13300133000 as an ordinary SMS, drops the unticked
		// 18000180000 and sends 13900139000 through the platform.
		press(illegal, AlertDialog.BUTTON_POSITIVE);

		assertEquals("13300133000", Phone.sentSms().getDestinationAddress());
		Phone.waitUntil("the free SMS", () -> SmsPlatformServer.sent().size() == 1);
		assertEquals(Arrays.asList("13900139000"), SmsPlatformServer.sent().get(0).to);
		assertEquals("开会", SmsPlatformServer.sent().get(0).content);
		waitForTheSendToEnd();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void moreNumbersThanTheDayOrMonthAllowsGoPartlyAsSms() throws Exception {
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		// Same quota as above, three recipients.
		openFastCompose();
		for (String number : new String[] { "13900139001", "13900139002", "13900139003" }) {
			addRecipient(mCompose, number);
		}
		type(mCompose, R.id.message_edit_msg_input, "三个人");
		send();
		AlertDialog day = dialog();
		// The "today" limit message with "1": one number over today's allowance.
		assertTrue(message(day), message(day).contains(mCompose.getString(R.string.full_sms_today, "1")));
		press(day, AlertDialog.BUTTON_POSITIVE);
		// The compose screen closes as soon as the choice is made, before either send finishes, so
		// it is closed here explicitly.
		assertTrue(mCompose.isFinishing());
		close(mCompose);
		ShadowSmsManager.TextMultipartParams sms = Phone.sentSms();
		// The number past today's allowance is the last one added, 13900139003. It goes as an SMS.
		assertEquals("13900139003", sms.getDestinationAddress());
		// Answers the SMS as sent, then waits for the first two numbers to reach the platform.
		Phone.answerSentSms(sms, Activity.RESULT_OK);
		Phone.waitUntil("the free SMS", () -> SmsPlatformServer.sent().size() == 1);
		assertEquals(Arrays.asList("13900139001", "13900139002"), SmsPlatformServer.sent().get(0).to);
		waitForTheSendToEnd();

		// five numbers: four go free this month, the fifth as an SMS
		mCompose = newMessage();
		chooseFast();
		Phone.waitUntil("the mailbox check", this::isFast);
		for (int i = 4; i <= 8; i++) {
			// The string concatenation gives 13900139004 to 13900139008: five numbers.
			addRecipient(mCompose, "1390013900" + i);
		}
		type(mCompose, R.id.message_edit_msg_input, "五个人");
		send();
		AlertDialog month = dialog();
		assertTrue(message(month), message(month).contains(mCompose.getString(R.string.freesms_out_month_limit, "1")));
		press(month, AlertDialog.BUTTON_POSITIVE);
		// The fifth number, 13900139008, goes as an ordinary SMS and the other four go free.
		assertEquals("13900139008", Phone.sentSms().getDestinationAddress());
		Phone.waitUntil("the free SMS", () -> SmsPlatformServer.sent().size() == 2);
		assertEquals(Arrays.asList("13900139004", "13900139005", "13900139006", "13900139007"),
				SmsPlatformServer.sent().get(1).to);
		waitForTheSendToEnd();
	}

	@Test
	public void thePlatformRefusesWhatTheQuotaDoesNotCover() throws Exception {
		// Only the middle quota value differs from the other tests (1 instead of 30). With it the
		// platform refuses the two-number send.
		SmsPlatformServer.setQuota(NUMBER, 100, 1, 10);
		openFastCompose();
		addRecipient(mCompose, "13900139001");
		addRecipient(mCompose, "13900139002");
		type(mCompose, R.id.message_edit_msg_input, "两个人");
		send();
		// The refusal arrives as a dialog after the platform answers, so the wait checks for both
		// the dialog and its text.
		Phone.waitUntil("the platform's answer", () -> dialog() != null && message(dialog()).contains("本月免费短信条数不足"));
		// After the refusal the screen stays open and nothing is sent by either route.
		assertFalse(mCompose.isFinishing());
		assertTrue(SmsPlatformServer.sent().isEmpty());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	/** The featured-SMS screen that a screen started for its result, opened as the phone would. */
	private static WonderfulSmsActivity openTemplates(Activity from, ShadowActivity.IntentForResult[] started)
			throws Exception {
		// The started intent goes into the caller's array, so the caller can later return this
		// screen's result with it. The loop waits until a for-result start appears.
		Phone.waitUntil("the template categories", () -> (started[0] = startedForResult(from)) != null);
		assertEquals(WonderfulSmsActivity.class.getName(), started[0].intent.getComponent().getClassName());
		// The template screen must be started with this request code, and the test expects exactly
		// this value.
		assertEquals(8765, started[0].requestCode);
		// Built from the recorded intent, as the system would open it.
		return Robolectric.buildActivity(WonderfulSmsActivity.class, started[0].intent).setup().get();
	}

	private static List<String> rowsOf(WonderfulSmsActivity templates) {
		return rows((ListView) templates.findViewById(R.id.wonderful_sms_listview));
	}

	@Test
	public void aFeaturedTemplateFillsTheMessage() throws Exception {
		// Arguments are category, sub-category and text. 节日祝福 has two sub-categories; 生日祝福 has
		// none (null).
		SmsPlatformServer.addTemplate("节日祝福", "春节", "新春快乐，万事如意！");
		SmsPlatformServer.addTemplate("节日祝福", "春节", "恭喜发财");
		SmsPlatformServer.addTemplate("节日祝福", "中秋", "月圆人团圆");
		SmsPlatformServer.addTemplate("生日祝福", null, "生日快乐！");
		openFastCompose();
		click(mCompose, R.id.wonderful_sms);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		WonderfulSmsActivity templates = openTemplates(mCompose, started);
		ListView list = (ListView) templates.findViewById(R.id.wonderful_sms_listview);
		// The first level lists categories in the order they were added.
		assertEquals(Arrays.asList("节日祝福", "生日祝福"), rowsOf(templates));
		clickRow(list, 0);
		assertEquals(Arrays.asList("春节", "中秋"), rowsOf(templates));
		// Sub-category tap: templates load asynchronously, hence the wait below.
		clickRow(list, 0);
		Phone.waitUntil("the templates", () -> rowsOf(templates).equals(Arrays.asList("新春快乐，万事如意！", "恭喜发财")));
		// back goes up a level; a category without sub-categories lists its templates at once
		back(templates);
		assertEquals(Arrays.asList("春节", "中秋"), rowsOf(templates));
		back(templates);
		// Row 1 is 生日祝福, which has no sub-categories, so its templates show at once.
		clickRow(list, 1);
		Phone.waitUntil("the templates", () -> rowsOf(templates).equals(Arrays.asList("生日快乐！")));
		back(templates);
		clickRow(list, 0);
		clickRow(list, 0);
		Phone.waitUntil("the templates", () -> rowsOf(templates).contains("恭喜发财"));
		// Tapping a template chooses it and closes the screen.
		clickRow(list, 1);
		assertTrue(templates.isFinishing());

		// The screen's result puts the chosen template into the message input.
		returnResult(mCompose, started[0].intent, templates);
		assertEquals("恭喜发财", text(mCompose, R.id.message_edit_msg_input));
	}

	@Test
	public void theThreadsFeaturedButtonLogsInAndRegisters() throws Exception {
		// No SsoServer.addUser here: the account can log in but has no mailbox.
		AccountServer.addAccount(NUMBER, PASSWORD);
		SmsPlatformServer.addTemplate("生日祝福", null, "生日快乐！");
		Phone.addSms("13900139000", "你好", 1, System.currentTimeMillis());
		// The featured button is reached from a conversation thread this time, not from a new
		// message.
		MessageListActivity thread = openThread(messagesTab(), 0);

		// The face-input button reveals the featured-SMS button, so both clicks are needed each
		// time.
		click(thread, R.id.message_img_face_input);
		click(thread, R.id.wonderful_sms_btn);
		ShadowActivity.IntentForResult started = startedForResult(thread);
		assertEquals(SettingNewLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class, started.intent)
				.setup().get();
		logIn(login, NUMBER, PASSWORD);
		returnResult(thread, started.intent, login);
		// no mailbox yet: no templates
		Phone.waitUntil("the platform's refusal",
				() -> "网络异常，请切换至GPRS环境。".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(startedForResult(thread));

		click(thread, R.id.message_img_face_input);
		click(thread, R.id.wonderful_sms_btn);
		// The second try offers registration instead.
		Phone.waitUntil("the registration offer",
				() -> dialog() != null && message(dialog()).contains(thread.getString(R.string.regist_139)));
		ok();
		assertEquals(Arrays.asList(NUMBER), SsoServer.registered());
		assertEquals("已注册成功", ShadowToast.getTextOfLatestToast());

		click(thread, R.id.message_img_face_input);
		click(thread, R.id.wonderful_sms_btn);
		// Once registered, the third try opens the templates.
		WonderfulSmsActivity templates = openTemplates(thread, new ShadowActivity.IntentForResult[1]);
		assertEquals(Arrays.asList("生日祝福"), rowsOf(templates));
	}

	@Test
	public void theFeaturedButtonLogsInThenOpensTheTemplates() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		SmsPlatformServer.addTemplate("生日祝福", null, "生日快乐！");
		mCompose = newMessage();
		click(mCompose, R.id.message_img_face_input);
		click(mCompose, R.id.wonderful_sms_btn);
		// With a mailbox, the featured button logs in and then goes straight to the templates.
		logInThroughTheLoginScreen();
		WonderfulSmsActivity templates = openTemplates(mCompose, new ShadowActivity.IntentForResult[1]);
		assertEquals(Arrays.asList("生日祝福"), rowsOf(templates));
		// Logging in for templates does not switch the screen to fast mode.
		assertFalse(isFast());
	}

	@Test
	public void theFastButtonSwitchesModeAfterAFeaturedLoginWasGivenUp() throws Exception {
		AccountServer.addAccount(NUMBER, PASSWORD);
		SsoServer.addUser(NUMBER);
		mCompose = newMessage();
		click(mCompose, R.id.message_img_face_input);
		click(mCompose, R.id.wonderful_sms_btn);
		ShadowActivity.IntentForResult started = startedForResult(mCompose);
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class, started.intent)
				.setup().get();
		// Back gives up the login, and that result goes back to the compose screen.
		back(login);
		assertTrue(login.isFinishing());
		returnResult(mCompose, started.intent, login);

		// The fast button must still show its dialog and log in, even though an earlier login for
		// templates was abandoned.
		chooseFast();
		ok();
		logInThroughTheLoginScreen();
		Phone.waitUntil("the mailbox check", this::isFast);
		// The abandoned template request must not come back: no template screen starts after this
		// login.
		assertNull(startedForResult(mCompose));
	}
}
