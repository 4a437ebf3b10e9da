/*
 * Checks the SIM-contacts setting screen against the running main screen. Two SIM contacts and one
 * phone contact are seeded, the contacts tab is read through screen(), and the setting screen is
 * built separately from an intent made with the main activity group. Clicking the switch flips its
 * label, writes the SIM-contacts preference and makes the contacts tab list the SIM entries; a
 * second click restores both the label and the preference.
 */
package com.chinamobile.icontacts.im.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * The SIM-contacts setting (J18): the SIM's count and the switch that shows SIM contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContacsAlertActivityTest {

	private static String screen(Activity activity) {
		// Joins all the text under the window's root view, so a contains check finds a name
		// anywhere on the contacts tab.
		return Phone.textOf(activity.getWindow().getDecorView());
	}

	@Test
	public void showsTheSimCountAndItsSwitchPutsSimContactsInTheList() throws Exception {
		Phone.addSimContact("李四", "13700137000");
		Phone.addSimContact("王五", "13600136000");
		Phone.addContact("张三", "13800138000");
		ActivityGroup main = (ActivityGroup) Phone.launch().get();
		Activity contacts = main.getLocalActivityManager().getCurrentActivity();
		// Contacts load asynchronously, so the wait lets the phone contact appear before the test
		// checks that SIM contacts are absent by default.
		Phone.waitUntil("the contacts", () -> screen(contacts).contains("张三"));
		assertFalse(screen(contacts).contains("李四"));
		Activity alert = Robolectric.buildActivity(ContacsAlertActivity.class,
				ContacsAlertActivity.createIntent(main)).setup().get();
		// The count is filled in after setup, so the test polls until the SIM count of 2 appears.
		Phone.waitUntil("the SIM count", () -> Screens.text(alert, R.id.contacts_count).contains("2"));
		assertEquals("SIM卡联系人：2个", Screens.text(alert, R.id.contacts_count));
		assertEquals("不显示SIM卡联系人", Screens.text(alert, R.id.isvisible_sim_contact));

		Screens.click(alert, R.id.contacts_alert_btn_setting);
		assertEquals("显示SIM卡联系人", Screens.text(alert, R.id.isvisible_sim_contact));
		// Each check reads the preference with the opposite default, false here and true further
		// down, so a key that was never written fails either assertion.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE)
				.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS, false));
		// The contacts tab reloads after the switch, so the test waits for the SIM names instead
		// of checking them at once.
		Phone.waitUntil("the SIM contacts", () -> screen(contacts).contains("李四"));
		assertTrue(screen(contacts).contains("王五") && screen(contacts).contains("张三"));

		alert.findViewById(R.id.contacts_alert_btn_setting).performClick();
		assertEquals("不显示SIM卡联系人", Screens.text(alert, R.id.isvisible_sim_contact));
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE)
				.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS, true));
	}
}
