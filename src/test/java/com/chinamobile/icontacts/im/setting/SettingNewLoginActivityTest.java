package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

import server.AccountServer;

/** J28: logging in to the 139 account from the sync tab, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingNewLoginActivityTest {

	private static final String NUMBER = "13800138000";

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The login screen as the sync tab's account label opens it. */
	private static SettingNewLoginActivity openLogin(Activity sync) {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		sync.findViewById(R.id.sync_txt_number).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingNewLoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingNewLoginActivity.class, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void dynamicPasswordBySmsLogsInAndMenuLogsOut() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		ActivityController<Activity> main = Phone.launch();
		Activity home = main.get();
		home.findViewById(R.id.tab_sync).performClick();
		Activity sync = ((ActivityGroup) home).getLocalActivityManager().getCurrentActivity();
		TextView account = (TextView) sync.findViewById(R.id.sync_txt_number);
		assertEquals("当前账号：未登录", account.getText().toString());

		SettingNewLoginActivity login = openLogin(sync);
		type(login, R.id.new_login_phone_edit, NUMBER);
		login.findViewById(R.id.getpassword_btn).performClick();
		await(() -> AccountServer.sentSms().size() == 1);
		AccountServer.Sms sms = AccountServer.sentSms().get(0);
		assertEquals(NUMBER, sms.to);
		// the network brings the server's SMS to the phone
		Phone.receiveSms(sms.from, sms.text);
		String password = ((EditText) login.findViewById(R.id.new_login_password_edit)).getText().toString();
		assertTrue(password.length() == 6 && sms.text.contains(password));
		login.findViewById(R.id.new_login_btn).performClick();
		await(login::isFinishing);
		assertEquals(login.getString(R.string.login_succeed), ShadowToast.getTextOfLatestToast());

		// back on the sync tab
		main.pause().resume();
		assertEquals("当前账号：" + NUMBER, account.getText().toString());
		assertTrue(sync.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));

		shadowOf(sync).clickMenuItem(com.chinamobile.icontacts.im.sync2.SyncActivity.MENU_ITEM_LOGIN_OUT_ID);
		assertEquals("当前账号：未登录", account.getText().toString());
		assertFalse(sync.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));
	}

	@Test
	public void dynamicPasswordNeedsAnOpenNumberAndTheSentPassword() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		login.findViewById(R.id.new_login_btn).performClick();
		assertEquals("请获取动态密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.new_login_phone_edit, "1380013800");
		login.findViewById(R.id.getpassword_btn).performClick();
		assertEquals(login.getString(R.string.please_input_phone_number), ShadowToast.getTextOfLatestToast());

		type(login, R.id.new_login_phone_edit, "13900139000");
		login.findViewById(R.id.getpassword_btn).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "该号码未开通139邮箱".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		type(login, R.id.new_login_phone_edit, NUMBER);
		login.findViewById(R.id.getpassword_btn).performClick();
		await(() -> AccountServer.sentSms().size() == 1);
		String sent = AccountServer.sentSms().get(0).text.replaceAll("\\D", "");
		type(login, R.id.new_login_password_edit, sent.equals("000000") ? "111111" : "000000");
		login.findViewById(R.id.new_login_btn).performClick();
		await(() -> "登录失败:动态密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(login.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));
	}

	@Test
	public void passwordLoginChecksThePassword() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class).setup().get();
		login.findViewById(R.id.new_login_btn_mobile).performClick();
		type(login, R.id.new_login_phone_edit, NUMBER);
		type(login, R.id.new_login_password_edit, "12345");
		login.findViewById(R.id.new_login_btn).performClick();
		assertEquals("请输入6-16位密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.new_login_password_edit, "secret67");
		login.findViewById(R.id.new_login_btn).performClick();
		await(() -> "登录失败:账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getBoolean("login", false));

		type(login, R.id.new_login_password_edit, "secret66");
		login.findViewById(R.id.new_login_btn).performClick();
		await(login::isFinishing);
		assertEquals(NUMBER, login.getSharedPreferences(GlobalConfig.SETTING_NAME, 0).getString("username1", ""));
	}
}
