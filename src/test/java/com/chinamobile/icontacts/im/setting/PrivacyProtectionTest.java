/*
 * Walks the privacy-protection screens the way a user would, with Robolectric, and checks the
 * outcome in the PrivacyProtector singleton, in toasts and in the shadow SmsManager. Each test
 * enters through openPrivacy and reaches the set, alter and sender screens by clicking buttons on
 * the protection screen. The first test runs one chain in order: set a password, change it, send
 * the clear command to another number, then deliver that command to this phone. The second test
 * writes a logged-in user into the settings preferences before the screen opens, so the login
 * password serves as the remote password until it is changed. The third feeds rejected input and
 * checks that nothing is stored or sent.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.util.PrivacyProtector;

/**
 * Privacy protection (J21): the remote password, set and changed on its screens, and the remote
 * clear command sent to a lost phone. (The wipe that the command sets off is the service's test.)
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyProtectionTest {

	/**
	 * Opens the hub and taps its privacy row, so the protection screen starts from whatever state
	 * the test has already put in place; any preferences a test relies on must be written before
	 * this call.
	 */
	private static PrivacyProtectionAcitvity openPrivacy() throws Exception {
		SettingActivity settings = openSettings();
		click(settings, R.id.setting_privacy_protect_item);
		return openStarted(settings, PrivacyProtectionAcitvity.class);
	}

	@Test
	public void passwordIsSetAndChangedAndTheCommandIsSentToTheLostPhone() throws Exception {
		PrivacyProtectionAcitvity privacy = openPrivacy();
		// With no password stored, the state text shows the not-set message and the modify button
		// is hidden, so activating is the only way forward.
		assertEquals("尚未设置远程删除密码", text(privacy, R.id.text_delete_password_state));
		assertFalse(privacy.findViewById(R.id.btn_modification).isShown());

		click(privacy, R.id.btn_activate);
		Activity set = openStarted(privacy, RemotePasswordSettingActivity.class);
		type(set, R.id.edit_setting_new_password, "secret1");
		type(set, R.id.edit_setting_second_password, "secret1");
		click(set, R.id.btn_setting_sure);
		assertEquals("远程密码设置成功", ShadowToast.getTextOfLatestToast());
		// Two equal entries of at least six characters both toast success and finish the set
		// screen; the rejected cases in passwordsAndNumbersAreChecked leave it open.
		assertTrue(set.isFinishing());
		// The protection screen rereads its state only on resume, so it is paused and resumed
		// through its controller after the set screen has finished.
		controllerOf(privacy).pause().resume();
		assertEquals("远程保护已激活", text(privacy, R.id.text_delete_password_state));
		assertFalse(privacy.findViewById(R.id.btn_activate).isShown());
		// Checks the stored password in PrivacyProtector itself, not only the label on screen.
		assertTrue(PrivacyProtector.getInstance().verifyPassword("secret1"));

		click(privacy, R.id.btn_modification);
		Activity alter = openStarted(privacy, RemotePasswordAlterActivity.class);
		// the remote password is not the login password, and the screen does not say it is
		assertFalse(alter.findViewById(R.id.text_current_password).isShown());
		type(alter, R.id.edit_old_password, "secret1");
		type(alter, R.id.edit_new_password, "secret2");
		type(alter, R.id.edit_second_new_password, "secret2");
		click(alter, R.id.btn_remote_sure);
		assertEquals("远程密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(alter.isFinishing());
		// After the change the old password fails and the new one passes, so the alter screen
		// replaces the password rather than adding a second one.
		assertFalse(PrivacyProtector.getInstance().verifyPassword("secret1"));
		assertTrue(PrivacyProtector.getInstance().verifyPassword("secret2"));

		// this phone sends the command to a lost one, whose password is secret2 as well
		click(privacy, R.id.send_delete_sms);
		Activity sender = openStarted(privacy, RemoteSenderAcitvity.class);
		type(sender, R.id.remote_delete__phone_number, "13900139000");
		type(sender, R.id.remote_delete_password, "secret2");
		click(sender, R.id.btn_remote_sms_sure);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The shadow SmsManager records the last text sent, so the destination and body are read
		// back here instead of going through any network.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900139000", sent.getDestinationAddress());
		String command = sent.getText();
		// The body must not contain the password in plain form, yet matchCommand still accepts it
		// for the number passed as its second argument.
		assertFalse(command.contains("secret2"));
		assertTrue(PrivacyProtector.getInstance().matchCommand(command, "13800138000"));

		// the lost phone takes it in silence
		Phone.receiveSms("13800138000", command);
		// A matched command must post no notification, so an empty notification list on this phone
		// is the pass condition.
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aLoggedInUsersLoginPasswordIsTheRemotePasswordUntilChanged() throws Exception {
		// Sets the login flag, user name and login password in the settings preferences with
		// commit, so they are written before openPrivacy reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("login", true).putString("username1", "13800138000").putString("password1", "login123")
				.commit();
		Activity privacy = openPrivacy();
		// The screen reports protection as active even though no password was ever set through it.
		assertEquals("远程保护已激活", text(privacy, R.id.text_delete_password_state));
		assertFalse(privacy.findViewById(R.id.btn_activate).isShown());
		// The login password is accepted by verifyPassword.
		assertTrue(PrivacyProtector.getInstance().verifyPassword("login123"));

		click(privacy, R.id.btn_modification);
		Activity alter = openStarted(privacy, RemotePasswordAlterActivity.class);
		// While the login password is still in use, the alter screen shows a notice line saying
		// so.
		assertTrue(alter.findViewById(R.id.text_current_password).isShown());
		assertTrue(Phone.textOf(alter.getWindow().getDecorView()).contains("当前远程密码为您的登录密码"));
		type(alter, R.id.edit_old_password, "login123");
		type(alter, R.id.edit_new_password, "remote1");
		type(alter, R.id.edit_second_new_password, "remote1");
		click(alter, R.id.btn_remote_sure);
		assertTrue(PrivacyProtector.getInstance().verifyPassword("remote1"));
		// Reopens the alter screen after the change; the notice is now hidden, so it follows
		// whether a separate remote password exists, not the login flag alone.
		click(privacy, R.id.btn_modification);
		assertFalse(openStarted(privacy, RemotePasswordAlterActivity.class).findViewById(R.id.text_current_password).isShown());
	}

	@Test
	public void passwordsAndNumbersAreChecked() throws Exception {
		Activity privacy = openPrivacy();
		click(privacy, R.id.btn_activate);
		Activity set = openStarted(privacy, RemotePasswordSettingActivity.class);
		// Each row is new password, confirmation, expected toast: five characters is under the
		// six-character minimum, and the second row's entries differ only in their last digit.
		String[][] setCases = { { "12345", "12345", "新密码不能少于6位" }, { "123456", "123457", "两次输入的新密码不一致" } };
		for (String[] c : setCases) {
			type(set, R.id.edit_setting_new_password, c[0]);
			type(set, R.id.edit_setting_second_password, c[1]);
			click(set, R.id.btn_setting_sure);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// Neither rejection finishes the screen or activates protection.
		assertFalse(set.isFinishing());
		assertFalse(PrivacyProtector.getInstance().isActivated());
		// Stores a password directly so the alter and sender checks below have one to compare
		// against.
		PrivacyProtector.getInstance().activatePrivacyProtector("secret1");

		click(privacy, R.id.btn_modification);
		Activity alter = openStarted(privacy, RemotePasswordAlterActivity.class);
		// Rows are old password, new, confirmation, expected toast; each row breaks one rule while
		// the rest hold, so the last row reaches the old-password check only because its new
		// values are valid.
		String[][] alterCases = { { "", "secret2", "secret2", "请输入原密码" },
				{ "secret1", "short", "short", "新密码不能少于6位" },
				{ "secret1", "secret2", "secret3", "两次输入的新密码不一致" },
				{ "secret9", "secret2", "secret2", "原密码错误" } };
		for (String[] c : alterCases) {
			type(alter, R.id.edit_old_password, c[0]);
			type(alter, R.id.edit_new_password, c[1]);
			type(alter, R.id.edit_second_new_password, c[2]);
			click(alter, R.id.btn_remote_sure);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(alter.isFinishing());
		// After every rejection the stored password is still the one activated above.
		assertTrue(PrivacyProtector.getInstance().verifyPassword("secret1"));

		click(privacy, R.id.send_delete_sms);
		Activity sender = openStarted(privacy, RemoteSenderAcitvity.class);
		// Rows are number, password, expected toast: an empty number, ten digits where eleven are
		// required, and a five-character password.
		String[][] sendCases = { { "", "secret1", "请输入手机号码" }, { "1390013900", "secret1", "请输入11位手机号码" },
				{ "13900139000", "12345", "请输入至少6位的远程密码" } };
		for (String[] c : sendCases) {
			type(sender, R.id.remote_delete__phone_number, c[0]);
			type(sender, R.id.remote_delete_password, c[1]);
			click(sender, R.id.btn_remote_sms_sure);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the rejected attempts sent any SMS, so the shadow has no last message.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}
}
