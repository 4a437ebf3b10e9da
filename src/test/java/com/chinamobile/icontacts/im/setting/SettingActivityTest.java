/*
 * Opens the settings hub, taps its rows and checks either the switched checkbox and SettingManager
 * value or the intent the row started. tap clicks a row and returns the next started activity, so
 * a null result shows the row only switched a setting. Tests put state in place first, such as a
 * SIM contact, login preferences or a release published on UpgradeServer, then build the started
 * screens from their intents to check what they show. The white-mode test relies on the hub
 * rechecking the white list when it resumes.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.util.SettingManager;

import server.UpgradeServer;

/**
 * The settings hub (J18): its rows switch settings or open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Taps a row and gives the screen it opened, null if none. */
	private static Intent tap(Activity settings, int row) {
		click(settings, row);
		return shadowOf(settings).getNextStartedActivity();
	}

	private static boolean checked(Activity settings, int box) {
		return ((CheckBox) settings.findViewById(box)).isChecked();
	}

	@Test
	public void rowsSwitchTheirSettingsAndOpenTheirScreens() throws Exception {
		Phone.addSimContact("李四", "13700137000");
		Activity settings = openSettings();
		// The SIM contact count is filled in later than setup, so the test waits for the label
		// text.
		Phone.waitUntil("the SIM count", () -> text(settings, R.id.contacts_amount).equals("SIM卡联系人：1个"));

		// SMS alerts start on; one tap switches both the checkbox and SettingManager off.
		assertTrue(checked(settings, R.id.sms_alert_btn_setting));
		assertNull(tap(settings, R.id.setting_smsalert_item));
		assertFalse(checked(settings, R.id.sms_alert_btn_setting));
		assertFalse(SettingManager.getInstance().isOpenSmsNotification());

		// The SIM contacts setting starts off and is switched on the same way.
		assertFalse(checked(settings, R.id.contacts_btn_setting));
		assertNull(tap(settings, R.id.setting_contacts_item));
		assertTrue(checked(settings, R.id.contacts_btn_setting));
		assertTrue(SettingManager.getInstance().isOpenSimContacts());

		Intent share = tap(settings, R.id.setting_share_item);
		// The share row starts the compose screen with the share text already in it.
		Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, share).setup().get();
		assertTrue(Phone.textOf(compose.getWindow().getDecorView()).contains(settings.getString(R.string.setting_share_txt)));

		Intent about = tap(settings, R.id.setting_about_item);
		Activity aboutScreen = Robolectric.buildActivity(AboutAcitvity.class, about).setup().get();
		Spanned link = (Spanned) ((TextView) aboutScreen.findViewById(R.id.about_gotoWeb)).getText();
		assertEquals("访问移动通信录", link.toString());
		// Calls the first URLSpan's onClick directly, as a tap on the link would, and checks that
		// it starts a VIEW intent for the portal address.
		link.getSpans(0, link.length(), URLSpan.class)[0].onClick(aboutScreen.findViewById(R.id.about_gotoWeb));
		Intent web = shadowOf(aboutScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://portal.example/", web.getDataString());

		// the groups row: GroupManageTest

		// the free-SMS quota needs a login
		assertNull(tap(settings, R.id.check_freesms));
		// Without a login the row only toasts and starts nothing.
		assertEquals("请登录后再操作", ShadowToast.getTextOfLatestToast());

		// no duplicates
		assertNull(tap(settings, R.id.setting_repeat_item));
		// With no duplicates the scan only toasts, so tap returns null.
		Phone.waitUntil("the scan", () -> "没有重复的联系人".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void whiteModeNeedsAWhiteListFirst() throws Exception {
		SettingActivity screen = openSettings();
		// Keeps the hub's controller so the hub can be paused and resumed later.
		ActivityController<SettingActivity> settings = controllerOf(screen);

		// no white list: the row opens the white page, and coming back turns white mode on
		Intent lists = tap(screen, R.id.setting_white_name_item);
		assertEquals(BlackWhiteListManagerActivity.class.getName(), lists.getComponent().getClassName());
		ActivityController<BlackWhiteListManagerActivity> page = Robolectric.buildActivity(
				BlackWhiteListManagerActivity.class, lists).setup();
		// The list page hosts its tabs as child activities, and the white tab is taken by its id
		// from the local activity manager.
		Activity white = page.get().getLocalActivityManager().getActivity("WHITE_LIST_GROUP");
		assertTrue(white.getWindow().getDecorView().isShown());
		// Adds one number through the white tab, so a white list now exists.
		type(white, R.id.text_black, "13900139000");
		click(white, R.id.btn_blackphone);
		// Pauses the page, returns its result to the hub for the intent that opened it, then
		// resumes the hub, which then switches white mode on.
		page.pause();
		returnResult(screen, lists, page.get());
		settings.resume();
		assertTrue(checked(screen, R.id.white_name_btn_setting));
		assertTrue(SettingManager.getInstance().isOpenWhiteList());

		// with a white list the row switches the mode off and on
		assertNull(tap(screen, R.id.setting_white_name_item));
		assertFalse(SettingManager.getInstance().isOpenWhiteList());
		assertNull(tap(screen, R.id.setting_white_name_item));
		assertTrue(SettingManager.getInstance().isOpenWhiteList());
		// Switching white mode back on toasts the notice.
		assertEquals(screen.getString(R.string.white_open_notice), ShadowToast.getTextOfLatestToast());

		// the list emptied elsewhere: white mode goes off when the hub shows again
		BlackWhiteListDBManager.deleteBlackWhiteListByFlag(1);
		// Only a resume makes the hub notice the emptied list.
		settings.pause().resume();
		assertFalse(checked(screen, R.id.white_name_btn_setting));
		assertFalse(SettingManager.getInstance().isOpenWhiteList());
	}

	@Test
	public void theShareOfALoggedInUserCarriesTheirNumber() throws Exception {
		// Login flag and user name are written before the hub opens, and the shared text then ends
		// with the number as a pn query parameter.
		RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("login", true).putString("username1", "13900139000").commit();
		Activity settings = openSettings();
		Intent share = tap(settings, R.id.setting_share_item);
		Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, share).setup().get();
		assertTrue(Phone.textOf(compose.getWindow().getDecorView())
				.contains(settings.getString(R.string.setting_share_txt) + "?pn=13900139000"));
	}

	@Test
	public void theUpgradeRowAsksTheServer() throws Exception {
		// With 2.0 published the row reports the newest-version message; publishing 2.1 makes it
		// start the notice screen instead.
		UpgradeServer.publish("2.0", new byte[] { 1 }, "{\"content\":[\"修正问题\"],\"version\":\"2.0\"}");
		Activity settings = openSettings();
		click(settings, R.id.setting_upgrade_item);
		String newest = settings.getString(R.string.setting_latest_version_text);
		// String.valueOf keeps the comparison from failing on a null toast text before any toast
		// has appeared.
		Phone.waitUntil("the answer", () -> newest.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		UpgradeServer.publish("2.1", new byte[] { 1 }, "{\"content\":[\"新增皮肤\"],\"version\":\"2.1\"}");
		click(settings, R.id.setting_upgrade_item);
		// Peeks rather than takes the started intent, so openStarted can still take it afterwards.
		Phone.waitUntil("the notice", () -> shadowOf(settings).peekNextStartedActivity() != null);
		Activity notice = openStarted(settings, UpgradeNoticeDialog.class);
		assertTrue(Phone.textOf(notice.getWindow().getDecorView()).contains("新版本：2.1"));
	}
}
