/*
 * Drives SettingNewLoginActivity against the AccountServer test server: login with a dynamic
 * password sent by SMS, login with a fixed password, refusals and a trip to the background.
 * AccountServer records the SMS it would send; the test delivers each one with Phone.receiveSms,
 * and the login screen fills the password field from the incoming message. A successful login
 * finishes the screen and writes the login flag and username1 into the settings preferences, which
 * the sync tab reads when it resumes and the logout menu clears.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

import server.AccountServer;

/** J28: logging in to the 139 account from the sync tab, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingNewLoginActivityTest {

	private static final String NUMBER = "13800138000";

	@Test
	public void dynamicPasswordBySmsLogsInAndMenuLogsOut() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		ActivityController<Activity> main = Phone.launch();
		Activity sync = openTab(main.get(), R.id.tab_sync);
		// The account label is kept so it can be read before login, after login and after logout.
		TextView account = (TextView) sync.findViewById(R.id.sync_txt_number);
		assertEquals("当前账号：未登录", account.getText().toString());

		SettingNewLoginActivity login = openLogin(sync);
		type(login, R.id.new_login_phone_edit, NUMBER);
		click(login, R.id.getpassword_btn);
		// The request to the server finishes later than the click, so the test polls for the
		// recorded SMS.
		Phone.waitUntil("the SMS from the server", () -> AccountServer.sentSms().size() == 1);
		AccountServer.Sms sms = AccountServer.sentSms().get(0);
		assertEquals(NUMBER, sms.to);
		// the network brings the server's SMS to the phone
		Phone.receiveSms(sms.from, sms.text);
		String password = ((EditText) login.findViewById(R.id.new_login_password_edit)).getText().toString();
		// The field now holds six characters that appear in the SMS body, so the screen took the
		// password from the message.
		assertTrue(password.length() == 6 && sms.text.contains(password));
		click(login, R.id.new_login_btn);
		Phone.waitUntil("the login", login::isFinishing);
		assertEquals(login.getString(R.string.login_succeed), ShadowToast.getTextOfLatestToast());

		// back on the sync tab
		main.pause().resume();
		// The label changes only after the main screen has been paused and resumed.
		assertEquals("当前账号：" + NUMBER, account.getText().toString());
		assertTrue(sync.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));

		// Logout from the menu updates the label and clears the login flag at once, without a
		// resume.
		shadowOf(sync).clickMenuItem(com.chinamobile.icontacts.im.sync2.SyncActivity.MENU_ITEM_LOGIN_OUT_ID);
		assertEquals("当前账号：未登录", account.getText().toString());
		assertFalse(sync.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));
	}

	@Test
	public void dynamicPasswordIsFilledInThoughAnSmsIsSentWhileWaiting() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		SettingNewLoginActivity login = openLogin(openTab(Phone.launch().get(), R.id.tab_sync));
		type(login, R.id.new_login_phone_edit, NUMBER);
		click(login, R.id.getpassword_btn);
		Phone.waitUntil("the SMS from the server", () -> AccountServer.sentSms().size() == 1);
		// while waiting, the phone stores an SMS that the user sends to a friend
		Phone.addSms("13900139000", "马上到", 2, System.currentTimeMillis() - 1000);
		AccountServer.Sms sms = AccountServer.sentSms().get(0);
		Phone.receiveSms(sms.from, sms.text);
		String password = text(login, R.id.new_login_password_edit);
		assertTrue("password field: " + password, password.length() == 6 && sms.text.contains(password));
	}

	@Test
	public void loginScreenStaysOpenWhenTheUserLeavesAndComesBack() throws Exception {
		// Built on its own, without the sync tab, since only the lifecycle matters here.
		ActivityController<SettingNewLoginActivity> login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup();
		type(login.get(), R.id.new_login_phone_edit, NUMBER);
		// the user switches to the messages app to read the password, then comes back
		login.pause().stop().restart().start().resume();
		assertFalse("the login screen closed", login.get().isFinishing());
		assertEquals(NUMBER, text(login.get(), R.id.new_login_phone_edit));
	}

	@Test
	public void dynamicPasswordNeedsAnOpenNumberAndTheSentPassword() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		// Logging in before any password was requested is refused with a toast.
		click(login, R.id.new_login_btn);
		assertEquals("请获取动态密码", ShadowToast.getTextOfLatestToast());

		// Ten digits are refused locally, before any request is made.
		type(login, R.id.new_login_phone_edit, "1380013800");
		click(login, R.id.getpassword_btn);
		assertEquals(login.getString(R.string.please_input_phone_number), ShadowToast.getTextOfLatestToast());

		type(login, R.id.new_login_phone_edit, "13900139000");
		click(login, R.id.getpassword_btn);
		// A number with no account is refused by the server, shown in a dialog.
		Phone.waitUntil("the refusal", () -> dialog() != null && "该号码未开通139邮箱".equals(dialogMessage()));

		// A fresh screen, so the earlier refusal leaves nothing behind.
		login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		type(login, R.id.new_login_phone_edit, NUMBER);
		click(login, R.id.getpassword_btn);
		Phone.waitUntil("the SMS from the server", () -> AccountServer.sentSms().size() == 1);
		// Removing non-digits from the SMS gives the sent code; the code typed is 000000 unless
		// that is the sent one, then 111111, so it never matches.
		String sent = AccountServer.sentSms().get(0).text.replaceAll("\\D", "");
		type(login, R.id.new_login_password_edit, sent.equals("000000") ? "111111" : "000000");
		click(login, R.id.new_login_btn);
		Phone.waitUntil("the refusal", () -> "登录失败:动态密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code keeps the screen open and sets no login flag.
		assertFalse(login.isFinishing());
		assertFalse(login.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));
	}

	@Test
	public void passwordLoginChecksThePassword() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		// Switches the screen to fixed-password login.
		click(login, R.id.new_login_btn_mobile);
		type(login, R.id.new_login_phone_edit, NUMBER);
		// Five characters fall below the required six to sixteen and are refused locally.
		type(login, R.id.new_login_password_edit, "12345");
		click(login, R.id.new_login_btn);
		assertEquals("请输入6-16位密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.new_login_password_edit, "secret67");
		click(login, R.id.new_login_btn);
		// A wrong password of valid length is refused by the server, and the login flag stays
		// false.
		Phone.waitUntil("the refusal", () -> "登录失败:账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));

		type(login, R.id.new_login_password_edit, "secret66");
		click(login, R.id.new_login_btn);
		Phone.waitUntil("the login", login::isFinishing);
		// The correct password finishes the screen and stores the number as username1.
		assertEquals(NUMBER, login.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getString("username1", ""));
	}
}
