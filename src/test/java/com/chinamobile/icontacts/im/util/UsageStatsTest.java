package com.chinamobile.icontacts.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.ProgressNotification;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;

import server.StandInServer;
import server.StatsServer;

/**
 * J27: what the main screen does with the usage statistics at start: the usage report, the sync
 * reminder and the prompt when changed contacts have waited days for a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

	/**
	 * One day in milliseconds, used to set stored times a number of days back from
	 * System.currentTimeMillis(); for example, 31 * DAY puts last_stats_time just over a month
	 * back.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application mApp;
	private SharedPreferences mPrefs;
	private NotificationManager mNotifications;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void firstStartUploadsTheUsageReport() throws Exception {
		Phone.launch();
		// The report arrives asynchronously, so the test waits until exactly one is recorded
		// instead of reading the list right after launch.
		Phone.waitUntil("report", () -> StatsServer.reports().size() == 1);
		Map<String, String> report = StatsServer.reports().get(0);
		assertEquals("04", report.get("client_id"));
		assertEquals("2.0", report.get("version"));
		assertEquals("139default", report.get("from"));
		assertEquals("1", report.get("is_new"));
		// the server took it: the counts start again, the user is no longer new
		Phone.waitUntil("counts cleared", () -> mPrefs.getInt("has_upload", 0) == 1);
		// The first-operate count is back to 0 once has_upload is 1, while in
		// failedUploadKeepsTheCounts it stays 1, so the reset follows only an accepted upload.
		assertEquals(0, iContactStats.getInstance(mApp).get_First_Operate());
		// a first start neither reminds of a sync nor asks for one
		assertNull(shadowOf(mNotifications).getNotification(ProgressNotification.SyncNotificationId));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reportIsSentAgainAfterAMonthWithTheCounts() throws Exception {
		// first_operate 0 gives is_new "0", contact_operate 4 comes back as contacts "4", and a
		// last report 31 days ago is past the month after which the report is sent again.
		Screens.usedBefore().putInt("first_operate", 0).putInt("contact_operate", 4)
				.putLong("last_stats_time", System.currentTimeMillis() - 31 * DAY).commit();
		Phone.launch();
		Phone.waitUntil("report", () -> StatsServer.reports().size() == 1);
		assertEquals("0", StatsServer.reports().get(0).get("is_new"));
		assertEquals("4", StatsServer.reports().get(0).get("contacts"));
		Phone.waitUntil("counts cleared", () -> mPrefs.getInt("contact_operate", -1) == 0);
	}

	@Test
	public void failedUploadKeepsTheCounts() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// Every upload request to this path is counted and answered with null by the handler, so
		// the upload fails while the test can still see that it was tried.
		StandInServer.handle("203.0.113.10", "/client_log.php", request -> {
			tries.incrementAndGet();
			return null;
		});
		Screens.usedBefore().putInt("contact_operate", 4).commit();
		Phone.launch();
		Phone.waitUntil("upload tried", () -> tries.get() == 1);
		// Gives the app time to act on the failed answer; without it the checks below could pass
		// before a wrong reset of the counts had landed.
		Thread.sleep(200);
		// contact_operate keeps its 4, first-operate stays 1 and has_upload is never written, the
		// opposite of the outcome after an accepted upload.
		assertEquals(4, mPrefs.getInt("contact_operate", -1));
		assertEquals(1, iContactStats.getInstance(mApp).get_First_Operate());
		assertFalse(mPrefs.contains("has_upload"));
	}

	@Test
	public void syncReminderAfterFifteenDays() throws Exception {
		// changed contacts, but only 3 days ago: no prompt yet
		Screens.usedBefore().putLong("last_sync_time", System.currentTimeMillis() - 16 * DAY)
				.putBoolean("data_dirty", true).putLong("data_dirty_time", System.currentTimeMillis() - 3 * DAY).commit();
		// A last sync 16 days back is past the 15-day limit, so launch posts the reminder under
		// SyncNotificationId and moves last_sync_time to within the last day.
		Phone.launch();
		Notification reminder = shadowOf(mNotifications).getNotification(ProgressNotification.SyncNotificationId);
		assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
		Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(IContactIMMain.class.getName(), tap.getComponent().getClassName());
		assertEquals("sync_action", tap.getAction());
		assertTrue(mPrefs.getLong("last_sync_time", 0) > System.currentTimeMillis() - DAY);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void contactsChangedAWeekAgoPromptASync() throws Exception {
		Screens.usedBefore().putBoolean("login", true).putBoolean("data_dirty", true)
				.putLong("data_dirty_time", System.currentTimeMillis() - 7 * DAY).commit();
		// Data dirty for 7 days brings up the prompt with upload, sync and cancel buttons; login
		// is set here, unlike in syncPromptAsksToLogInFirst.
		Activity main = Phone.launch().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(main.getString(R.string.first_dlg_msg), shadowOf(prompt).getMessage().toString());
		assertEquals(main.getString(R.string.first_dlg_upload), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(main.getString(R.string.first_dlg_sync), prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals(main.getString(R.string.first_dlg_cancle), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// The upload button starts the main screen with syncactivity 3 and clears the dirty flag
		// both in iContactStats and in preferences, which are read with default true so that a
		// missing key fails.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the started intent is read.
		ShadowLooper.idleMainLooper();
		Intent sync = shadowOf(main).getNextStartedActivity();
		assertEquals(IContactIMMain.class.getName(), sync.getComponent().getClassName());
		assertEquals(3, sync.getIntExtra("syncactivity", -1));
		assertFalse(iContactStats.getInstance(mApp).get_Data_Dirty());
		assertFalse(mPrefs.getBoolean("data_dirty", true));
	}

	@Test
	public void syncPromptAsksToLogInFirst() throws Exception {
		// Without login set, the sync button of the same prompt opens SettingNewLoginActivity
		// instead of starting a sync.
		Screens.usedBefore().putBoolean("data_dirty", true).putLong("data_dirty_time", System.currentTimeMillis() - 7 * DAY).commit();
		Activity main = Phone.launch().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SettingNewLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
