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

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * J1: the tab bar, the intro of a first start or an upgrade, the last tab and the intents that
 * open the messages tab.
 */
@RunWith(RobolectricTestRunner.class)
public class IContactIMMainTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	/** Follows the intro to its end, as the user does, and hands its result back. */
	private static void finishIntro(Activity main) {
		ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(IContactLeader.class.getName(), intro.intent.getComponent().getClassName());
		IContactLeader leader = Robolectric.buildActivity(IContactLeader.class, intro.intent).setup().get();
		leader.onBackPressed();
		shadowOf(main).receiveResult(intro.intent, shadowOf(leader).getResultCode(), null);
	}

	private static String screen(Activity main) {
		return Phone.textOf(main.findViewById(R.id.tabcontent));
	}

	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return done.getAsBoolean();
	}

	@Test
	public void tabsSwitchTheScreenAndTheLastTabOpensTheNextStart() throws Exception {
		Phone.addContact("Zhang San", "13800000001");
		Phone.addSms("13800000002", "hello there", 1, System.currentTimeMillis());
		Activity main = Phone.launch().get();
		finishIntro(main);
		assertTrue(main.findViewById(R.id.tab_contact).isSelected());
		assertTrue(waitFor(() -> screen(main).contains("Zhang San")));

		main.findViewById(R.id.tab_mms).performClick();
		assertTrue(main.findViewById(R.id.tab_mms).isSelected());
		assertTrue(waitFor(() -> screen(main).contains("hello there")));
		assertFalse(screen(main).contains("Zhang San"));
		assertEquals(2, prefs().getInt(GlobalConfig.LAST_TABLE, -1));

		// the next start opens the messages tab, without the intro
		Activity next = Robolectric.buildActivity(IContactIMMain.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivityForResult());
		assertTrue(next.findViewById(R.id.tab_mms).isSelected());
		assertTrue(waitFor(() -> screen(next).contains("hello there")));
	}

	@Test
	public void smsNotifiesOutsideTheMessagesTabAndItsNotificationOpensIt() throws Exception {
		ActivityController<Activity> controller = Phone.launch();
		Activity main = controller.get();
		finishIntro(main);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		long now = System.currentTimeMillis();

		// on the contacts tab two new messages give one notification for the unread list
		Phone.addSms("13800000003", "first", 1, now);
		Phone.addSms("13800000004", "second", 1, now + 1000);
		assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		controller.newIntent(open);
		assertTrue(main.findViewById(R.id.tab_mms).isSelected());
		assertTrue(waitFor(() -> screen(main).contains("second")));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// the messages tab on screen shows a new message itself
		Phone.addSms("13800000005", "third", 1, now + 2000);
		assertTrue(waitFor(() -> screen(main).contains("third")));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// back on the contacts tab the next one notifies again
		main.findViewById(R.id.tab_contact).performClick();
		Phone.addSms("13800000006", "fourth", 1, now + 3000);
		assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
	}

	@Test
	public void aNotificationOpensTheMessagesTabAtStart() throws Exception {
		prefs().edit().putFloat("version", 2.0f).putBoolean("is_first_action", false).commit();
		Phone.addSms("13800000007", "waiting", 1, System.currentTimeMillis());
		Phone.startServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IContactIMMain.class)
				.setAction("smslist_action").putExtra("tab_message", 2);
		Activity main = Robolectric.buildActivity(IContactIMMain.class, intent).setup().get();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(main.findViewById(R.id.tab_mms).isSelected());
		assertTrue(waitFor(() -> screen(main).contains("waiting")));
	}

	@Test
	public void anUpgradeShowsTheIntroAgainAndStartsOnContacts() throws Exception {
		prefs().edit().putFloat("version", 1.0f).putBoolean("is_first_action", false)
				.putInt(GlobalConfig.LAST_TABLE, 2).commit();
		Activity main = Phone.launch().get();
		finishIntro(main);
		assertTrue(main.findViewById(R.id.tab_contact).isSelected());
		assertEquals(2.0f, prefs().getFloat("version", 0), 0);
		assertEquals(1, prefs().getInt(GlobalConfig.LAST_TABLE, -1));
	}
}
