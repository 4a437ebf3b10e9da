/*
 * Checks that the four message-alert toggles start on, turn off when clicked, and write their
 * state to the settings preferences. Each toggle is clicked once and the Weibo toggle a second
 * time, so the stored and redisplayed state is off, off, on, off. A fresh alert screen and the
 * settings hub are then built to check that they read back the same values.
 */
package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * The message-alert switches (J18): SMS, Fetion, Weibo and mail alerts, kept in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgAlertActivityTest {

	private static boolean on(Activity screen, int toggle) {
		// Reads the checked state straight from the view, so it reflects a click without any
		// looper idling.
		return ((ToggleButton) screen.findViewById(toggle)).isChecked();
	}

	@Test
	public void switchesAreKeptAndShownAgain() throws Exception {
		Activity settings = Screens.openSettings();
		Activity alerts = Robolectric.buildActivity(MsgAlertActivity.class, MsgAlertActivity.createIntent(settings))
				.setup().get();
		int[] toggles = { R.id.sms_alert_btn_setting, R.id.feixin_sms_alert_btn_setting,
				R.id.weibo_sms_alert_btn_setting, R.id.yx_sms_alert_btn_setting };
		// All four toggles start checked on a fresh setup, and one click turns each one off.
		for (int toggle : toggles) {
			assertTrue(on(alerts, toggle));
			alerts.findViewById(toggle).performClick();
			assertFalse(on(alerts, toggle));
		}
		// Only the Fetion, Weibo and mail rows have status texts checked here; each follows its
		// toggle.
		assertEquals("飞信消息提醒已关闭", Screens.text(alerts, R.id.text_open_feixin));
		assertEquals("微博消息提醒已关闭", Screens.text(alerts, R.id.text_open_weibo));
		assertEquals("邮件提醒已关闭", Screens.text(alerts, R.id.text_open_mail));
		alerts.findViewById(R.id.weibo_sms_alert_btn_setting).performClick();
		assertEquals("微博消息提醒已开启", Screens.text(alerts, R.id.text_open_weibo));

		SharedPreferences prefs = settings.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		// Each preference is read with the default opposite to the expected value, so a key that
		// was never written fails the check.
		assertFalse(prefs.getBoolean(GlobalConfig.SETTING_OPEN_SMSALERT, true));
		assertFalse(prefs.getBoolean(GlobalConfig.SETTING_OPEN_FMSALERT, true));
		assertTrue(prefs.getBoolean(GlobalConfig.SETTING_OPEN_WMSALERT, false));
		assertFalse(prefs.getBoolean(GlobalConfig.SETTING_OPEN_YMSALERT, true));

		// A new screen built from the same context must take its states from the preferences,
		// since it shares no views with the first screen.
		Activity again = Robolectric.buildActivity(MsgAlertActivity.class, MsgAlertActivity.createIntent(settings))
				.setup().get();
		assertFalse(on(again, R.id.sms_alert_btn_setting));
		assertFalse(on(again, R.id.feixin_sms_alert_btn_setting));
		assertTrue(on(again, R.id.weibo_sms_alert_btn_setting));
		assertFalse(on(again, R.id.yx_sms_alert_btn_setting));
		// the hub's SMS alert row shows the same setting
		Activity hub = Robolectric.buildActivity(SettingActivity.class, SettingActivity.createIntent(settings)).setup().get();
		// The hub's row is a CheckBox rather than a ToggleButton, though it has the same id.
		assertFalse(((CheckBox) hub.findViewById(R.id.sms_alert_btn_setting)).isChecked());
	}
}
