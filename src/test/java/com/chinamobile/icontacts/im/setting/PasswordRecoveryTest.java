/*
 * Runs the forgotten-password flow against a test account server. The ask screen sends the number,
 * the server texts a code, the app reads the code from the incoming SMS and opens the reset screen
 * with it filled in, and the new password is sent with that code. askForCode builds the ask screen
 * and submits it, sure clears old toasts and waits for a dialog or a toast, and newPassword fills
 * both password fields and submits them. The other tests cover refused numbers, an unreachable
 * server, the one-minute SMS wait running out, and a code the server never sent.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.iContactStats;

import server.AccountServer;
import server.StandInServer;

/**
 * J26, a forgotten password: a reset code sent by SMS to the phone, which the app reads from the
 * incoming SMS, then the new password. The login screen's link opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

	private static final String NUMBER = "13800138000";

	/**
	 * The application context used to build the screens' intents.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Committed before Phone.launch, so the launch sees the stored state.
		usedBefore().commit();
		Phone.launch();
	}

	private Activity askForCode(String number) throws InterruptedException {
		Activity screen = Robolectric.buildActivity(GetPasswordBackActivity.class, GetPasswordBackActivity.createIntent(mApp))
				.setup().get();
		type(screen, R.id.phone_number, number);
		sure(screen);
		return screen;
	}

	/** taps 确定 and waits for the answer, which the server's reply may bring: the wait for the SMS, or a toast */
	private static void sure(Activity screen) throws InterruptedException {
		// Cleared first so that a toast from an earlier step cannot satisfy the wait below.
		ShadowToast.reset();
		click(screen, R.id.btn_sure);
		// Either answer ends the wait: a dialog while the app waits for the SMS, or a toast for a
		// refused number or a failed request.
		Phone.waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != null || ShadowToast.shownToastCount() > 0);
	}

	private static void newPassword(Activity screen, String password, String again) {
		type(screen, R.id.input_newpassword, password);
		type(screen, R.id.input_newpassword_again, again);
		click(screen, R.id.sure_button);
	}

	@Test
	public void fromTheLoginScreenCodeBySmsThenNewPassword() throws Exception {
		AccountServer.addAccount(NUMBER, "oldpass1");
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		click(login, R.id.forget_password);
		Activity ask = openStarted(login, GetPasswordBackActivity.class);
		type(ask, R.id.phone_number, NUMBER);
		sure(ask);
		assertEquals(1, AccountServer.sentSms().size());
		AccountServer.Sms sms = AccountServer.sentSms().get(0);
		assertEquals(NUMBER, sms.to);
		// Drops every non-digit, so the code is all the digits in the message text.
		String code = sms.text.replaceAll("\\D", "");

		Phone.receiveSms(AccountServer.SMS_NUMBER, sms.text);
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the intent; each poll takes the next started
		// activity.
		Phone.waitUntil("reset screen", () -> (next[0] = shadowOf(ask).getNextStartedActivity()) != null);
		assertEquals(ResetPasswordActivity.class.getName(), next[0].getComponent().getClassName());
		// The ask screen finishes itself once the code SMS arrives.
		assertTrue(ask.isFinishing());

		Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next[0]).setup().get();
		EditText codeField = (EditText) reset.findViewById(R.id.input_verification_code);
		assertEquals(code, codeField.getText().toString());
		// The code field is filled from the SMS and disabled, so it cannot be edited.
		assertFalse(codeField.isEnabled());
		newPassword(reset, "newpass1", "newpass1");
		Phone.waitUntil("reset", reset::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// The server keeps the MD5 of the password, so the expected value is hashed the same way.
		assertEquals(iContactStats.CreateMD5Str("newpass1"), AccountServer.password(NUMBER));
		// Logging in with the new password on the same login screen shows that the reset took
		// effect.
		logIn(login, NUMBER, "newpass1");
	}

	@Test
	public void numberChecksAndNoCode() throws Exception {
		askForCode("");
		assertEquals("请输入您的手机号码", ShadowToast.getTextOfLatestToast());
		askForCode("1380013800");
		// "1380013800" has ten digits and gets the length message; "1380013800a" has eleven
		// characters with a letter and gets the format message.
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		askForCode("1380013800a");
		assertEquals("电话号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(0, AccountServer.sentSms().size());

		// the server is out of reach
		StandInServer.handle("203.0.113.35", "/139api.php", request -> null);
		// With the handler returning null, the request gets no usable reply and the screen shows
		// the code-timeout toast.
		askForCode(NUMBER);
		assertEquals("验证码超时", ShadowToast.getTextOfLatestToast());

		// the SMS never comes: after a minute the wait ends
		AccountServer.install();
		// AccountServer is installed again before this request, so an SMS is sent but the phone
		// never receives it.
		Activity ask = askForCode(NUMBER);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Advances the main looper by 61 seconds, just past the one-minute wait, so the wait
		// dialog closes with its timeout toast.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("获取验证码超时，请重新发送", ShadowToast.getTextOfLatestToast());
		// a late SMS no longer leads anywhere
		Phone.receiveSms(AccountServer.SMS_NUMBER, AccountServer.sentSms().get(0).text);
		// After the timeout the SMS is ignored, and no reset screen starts.
		assertNull(shadowOf(ask).getNextStartedActivity());
	}

	@Test
	public void newPasswordChecksAndWrongCode() throws Exception {
		askForCode(NUMBER);
		String sent = AccountServer.sentSms().get(0).text.replaceAll("\\D", "");
		// Changes only the first digit, 0 to 1 and anything else to 0, so the code keeps its
		// length but differs from the one sent.
		String wrong = (sent.charAt(0) == '0' ? "1" : "0") + sent.substring(1);
		Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
				ResetPasswordActivity.createIntent(mApp, wrong, NUMBER)).setup().get();
		// "short" has five characters, one below the six-character minimum.
		newPassword(reset, "short", "short");
		assertEquals("新密码不能少于6位", ShadowToast.getTextOfLatestToast());
		newPassword(reset, "newpass1", "newpass2");
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

		// a code that the server did not send
		newPassword(reset, "newpass1", "newpass1");
		Phone.waitUntil("answer", () -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the reset screen stays open.
		assertFalse(reset.isFinishing());
		// No account was added in this test, so the server holds no password for the number, and
		// the failed reset leaves it that way.
		assertNull(AccountServer.password(NUMBER));
	}
}
