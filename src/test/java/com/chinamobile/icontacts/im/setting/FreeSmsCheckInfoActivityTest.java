package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

import server.AccountServer;
import server.SmsPlatformServer;
import server.SsoServer;

/** J14: the free-SMS quota screen, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class FreeSmsCheckInfoActivityTest {

	private static final String NUMBER = "13800138000";

	private Application mApp;
	private Activity mMain;

	/** Messages tab, menu "settings", the free-SMS row; returns the screen it opens, or null. */
	private FreeSmsCheckInfoActivity openQuota() {
		mMain.findViewById(R.id.tab_mms).performClick();
		Activity messages = ((ActivityGroup) mMain).getLocalActivityManager().getCurrentActivity();
		shadowOf(messages).clickMenuItem(5);
		Activity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(mApp).getNextStartedActivity())
				.setup().get();
		settings.findViewById(R.id.check_freesms).performClick();
		Intent quota = shadowOf(mApp).getNextStartedActivity();
		return quota == null ? null : Robolectric.buildActivity(FreeSmsCheckInfoActivity.class, quota).setup().get();
	}

	/** Logs in with the password on the login screen that the sync tab's account label opens. */
	private void logIn() throws Exception {
		mMain.findViewById(R.id.tab_sync).performClick();
		Activity sync = ((ActivityGroup) mMain).getLocalActivityManager().getCurrentActivity();
		shadowOf(mApp).clearNextStartedActivities();
		sync.findViewById(R.id.sync_txt_number).performClick();
		SettingNewLoginActivity login = Robolectric.buildActivity(SettingNewLoginActivity.class,
				shadowOf(mApp).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.new_login_btn_mobile).performClick();
		((EditText) login.findViewById(R.id.new_login_phone_edit)).setText(NUMBER);
		((EditText) login.findViewById(R.id.new_login_password_edit)).setText("secret66");
		login.findViewById(R.id.new_login_btn).performClick();
		Phone.waitUntil("the login", login::isFinishing);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsWhatWasSentAndWhatIsLeftOnceLoggedIn() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		AccountServer.addAccount(NUMBER, "secret66");
		SsoServer.addUser(NUMBER);
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		SmsPlatformServer.addSent(NUMBER, "你好", "13900139000", "13700137000", "13600136000");
		mMain = Phone.launch().get();
		ShadowLooper.idleMainLooper();
		shadowOf(mApp).clearNextStartedActivities();

		assertNull(openQuota());
		assertEquals("请登录后再操作", ShadowToast.getTextOfLatestToast());

		logIn();
		FreeSmsCheckInfoActivity quota = openQuota();
		Phone.waitUntil("the quota", () -> text(quota, R.id.txtalreadyNum).length() > 0);
		assertEquals("3条", text(quota, R.id.txtalreadyNum));
		assertEquals("27条", text(quota, R.id.txtcanNum));
		assertEquals("97条", text(quota, R.id.txtremainNum));

		// more sent than the package holds: nothing remains
		SmsPlatformServer.setQuota(NUMBER, 2, 30, 10);
		FreeSmsCheckInfoActivity again = openQuota();
		Phone.waitUntil("the quota", () -> text(again, R.id.txtalreadyNum).length() > 0);
		assertEquals("0条", text(again, R.id.txtremainNum));
	}
}
