/*
 * Robolectric tests of the main activity's tabs, driven through Phone, which fills the phone's
 * stores and starts services, and Screens, which acts as the user. The tests read and seed the
 * app's settings file, where LAST_TABLE holds the tab (1 contacts, 2 messages, as asserted), along
 * with "version" and "is_first_action". Lists and notifications appear only after background work,
 * so each check polls with Phone.waitUntil, which gives up after 10 seconds.
 */
package com.chinamobile.icontacts.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * J1: the tab bar, the intro of a first start or an upgrade, the last tab and the intents that
 * open the messages tab.
 */
@RunWith(RobolectricTestRunner.class)
public class IContactIMMainTest {

	/**
	 * The settings file that the app writes its last tab and intro state to, so the tests can
	 * check or seed those values.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only TextViews that are shown count, so the text of a tab that is hidden never matches.
	 */
	private static String screen(Activity main) {
		return Phone.textOf(main.findViewById(R.id.tabcontent));
	}

	@Test
	public void tabsSwitchTheScreenAndTheLastTabOpensTheNextStart() throws Exception {
		Phone.addContact("Zhang San", "13800000001");
		Phone.addSms("13800000002", "hello there", 1, System.currentTimeMillis());
		Activity main = Phone.launch().get();
		// The settings start empty, so this is a first start; the tabs can only be checked once
		// the intro has been left.
		assertTrue(Screens.leaveIntro(main));
		assertTrue(main.findViewById(R.id.tab_contact).isSelected());
		Phone.waitUntil("Zhang San", () -> screen(main).contains("Zhang San"));

		Screens.click(main, R.id.tab_mms);
		assertTrue(main.findViewById(R.id.tab_mms).isSelected());
		Phone.waitUntil("hello there", () -> screen(main).contains("hello there"));
		assertFalse(screen(main).contains("Zhang San"));
		// Picking the messages tab saves 2 as the last tab, and the next start reads that value.
		assertEquals(2, prefs().getInt(GlobalConfig.LAST_TABLE, -1));

		// the next start opens the messages tab, without the intro
		Activity next = Robolectric.buildActivity(IContactIMMain.class).setup().get();
		// No activity started for a result means the intro was not shown again.
		assertNull(shadowOf(next).getNextStartedActivityForResult());
		assertTrue(next.findViewById(R.id.tab_mms).isSelected());
		Phone.waitUntil("hello there", () -> screen(next).contains("hello there"));
	}

	@Test
	public void smsNotifiesOutsideTheMessagesTabAndItsNotificationOpensIt() throws Exception {
		// The controller is kept so that the notification's intent can later be delivered to this
		// same activity through newIntent.
		ActivityController<Activity> controller = Phone.launch();
		Activity main = controller.get();
		assertTrue(Screens.leaveIntro(main));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		long now = System.currentTimeMillis();

		// on the contacts tab two new messages give one notification for the unread list
		Phone.addSms("13800000003", "first", 1, now);
		Phone.addSms("13800000004", "second", 1, now + 1000);
		// Two unread messages give a single notification, not one for each message.
		Phone.waitUntil("a notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		// The notification's PendingIntent is unwrapped to the intent it carries, then handed to
		// the running activity as the phone would.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		controller.newIntent(open);
		assertTrue(main.findViewById(R.id.tab_mms).isSelected());
		Phone.waitUntil("second", () -> screen(main).contains("second"));
		// Opening the messages tab from the notification removes it.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// the messages tab on screen shows a new message itself
		Phone.addSms("13800000005", "third", 1, now + 2000);
		Phone.waitUntil("third", () -> screen(main).contains("third"));
		// While the messages tab is on screen, a new message is shown in the list and posts no
		// notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// back on the contacts tab the next one notifies again
		Screens.click(main, R.id.tab_contact);
		Phone.addSms("13800000006", "fourth", 1, now + 3000);
		// The list is empty after the earlier clear, so a size of 1 means this message notified.
		Phone.waitUntil("a notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
	}

	@Test
	public void aNotificationOpensTheMessagesTabAtStart() throws Exception {
		// The settings are committed as for an app used before, so this start skips the intro.
		Screens.usedBefore().commit();
		Phone.addSms("13800000007", "waiting", 1, System.currentTimeMillis());
		// The activity is built directly rather than through Phone.launch, so the services that
		// the app asked for are started here.
		Phone.startServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IContactIMMain.class)
				.setAction("smslist_action").putExtra("tab_message", 2);
		// The action and the tab_message extra of 2 must make the activity open on the messages
		// tab at creation.
		Activity main = Robolectric.buildActivity(IContactIMMain.class, intent).setup().get();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(main.findViewById(R.id.tab_mms).isSelected());
		Phone.waitUntil("waiting", () -> screen(main).contains("waiting"));
	}

	@Test
	public void anUpgradeShowsTheIntroAgainAndStartsOnContacts() throws Exception {
		// Seeds the settings of a user of version 1.0 who already saw the intro and last left the
		// app on the messages tab.
		prefs().edit().putFloat("version", 1.0f).putBoolean("is_first_action", false)
				.putInt(GlobalConfig.LAST_TABLE, 2).commit();
		Activity main = Phone.launch().get();
		assertTrue(Screens.leaveIntro(main));
		assertTrue(main.findViewById(R.id.tab_contact).isSelected());
		// After the intro the stored version becomes 2.0 and the last tab is reset to 1, contacts,
		// instead of the saved 2.
		assertEquals(2.0f, prefs().getFloat("version", 0), 0);
		assertEquals(1, prefs().getInt(GlobalConfig.LAST_TABLE, -1));
	}
}
