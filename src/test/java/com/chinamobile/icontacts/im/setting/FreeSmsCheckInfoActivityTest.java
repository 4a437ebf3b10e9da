/*
 * Logs in against test servers seeded with an account, an SSO user, a quota, and one message sent
 * to three recipients. It then opens the free-SMS quota screen from the settings and reads the
 * sent, allowed and remaining counts. A second opening, after the quota is lowered, checks that
 * the remaining count stops at zero.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;

import server.AccountServer;
import server.SmsPlatformServer;
import server.SsoServer;

/** J14: the free-SMS quota screen, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class FreeSmsCheckInfoActivityTest {

	private static final String NUMBER = "13800138000";

	/**
	 * The launched main activity; openQuota needs it, so it must be set before openQuota is
	 * called.
	 */
	private Activity mMain;

	/** Messages tab, menu "settings", the free-SMS row (without a login: SettingActivityTest). */
	private FreeSmsCheckInfoActivity openQuota() {
		SettingActivity settings = openSettings(mMain);
		click(settings, R.id.check_freesms);
		return openStarted(settings, FreeSmsCheckInfoActivity.class);
	}

	@Test
	public void showsWhatWasSentAndWhatIsLeftOnceLoggedIn() throws Exception {
		AccountServer.addAccount(NUMBER, "secret66");
		SsoServer.addUser(NUMBER);
		SmsPlatformServer.setQuota(NUMBER, 100, 30, 10);
		SmsPlatformServer.addSent(NUMBER, "你好", "13900139000", "13700137000", "13600136000");
		mMain = Phone.launch().get();
		logIn(openLogin(openTab(mMain, R.id.tab_sync)), NUMBER, "secret66");
		FreeSmsCheckInfoActivity quota = openQuota();
		// The figures come from the server after the screen opens, so the test waits until the
		// sent field has text.
		Phone.waitUntil("the quota", () -> text(quota, R.id.txtalreadyNum).length() > 0);
		// One message to three recipients counts as 3 sent, and 27 and 97 are the quota's 30 and
		// 100 less those 3.
		assertEquals("3条", text(quota, R.id.txtalreadyNum));
		assertEquals("27条", text(quota, R.id.txtcanNum));
		assertEquals("97条", text(quota, R.id.txtremainNum));

		// more sent than the package holds: nothing remains
		SmsPlatformServer.setQuota(NUMBER, 2, 30, 10);
		FreeSmsCheckInfoActivity again = openQuota();
		Phone.waitUntil("the quota", () -> text(again, R.id.txtalreadyNum).length() > 0);
		// With the first quota figure at 2, taking away the 3 sent would go negative, and the
		// screen shows 0 instead.
		assertEquals("0条", text(again, R.id.txtremainNum));
	}
}
