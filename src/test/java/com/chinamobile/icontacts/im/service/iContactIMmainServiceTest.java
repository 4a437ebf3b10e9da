package com.chinamobile.icontacts.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.setting.UpgradeNoticeDialog;

import server.UpgradeServer;

/**
 * J30: the service that the app starts registers its receivers (the SMS one: IncomingSmsTest).
 * J25: its weekly upgrade check, with a notice when the app is in front, else the update
 * notification that leads to the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class iContactIMmainServiceTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application mApp;
	private SharedPreferences mPrefs;
	private NotificationManager mNotifications;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Screens.usedBefore().commit();
		UpgradeServer.publish("2.1", new byte[] { 1, 2, 3 },
				"{\"content_titled\":[{\"title\":\"联系人同步\",\"content\":\"更快\"}],\"content\":[\"新增皮肤\",\"修正问题\"],\"version\":\"2.1\"}");
	}

	/** what the phone shows in front: its home screen or this app */
	private void inFront(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Front");
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** the service's timer goes off */
	private static void timer() {
		Phone.service(iContactIMmainService.class).task.run();
	}

	@Test
	public void weeklyCheckNotifiesAndTheNotificationOpensTheNotice() throws Exception {
		mPrefs.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 8 * DAY).commit();
		ActivityController<Activity> main = Phone.launch();
		inFront("com.android.launcher");
		timer();
		Phone.waitUntil("update notification", () -> shadowOf(mNotifications).getNotification(123) != null);
		Notification notification = shadowOf(mNotifications).getNotification(123);
		assertEquals("共有3项更新", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(mPrefs.getBoolean("ifDeenNoticed", false));
		assertEquals(Arrays.asList("2.0"), UpgradeServer.checks());

		// the user taps it: the main screen comes to front and shows the notice
		notification.contentIntent.send();
		Intent tapped = shadowOf(mApp).getNextStartedActivity();
		assertEquals(IContactIMMain.class.getName(), tapped.getComponent().getClassName());
		main.newIntent(tapped);
		Intent notice = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(UpgradeNoticeDialog.class.getName(), notice.getComponent().getClassName());
		Robolectric.buildActivity(UpgradeNoticeDialog.class, notice).setup();
		assertFalse(mPrefs.getBoolean("ifDeenNoticed", true));
	}

	@Test
	public void weeklyCheckRules() throws Exception {
		// checked 6 days ago: the timer asks nothing
		mPrefs.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 6 * DAY).commit();
		Phone.launch();
		timer();
		Phone.waitUntil("timer", () -> true);
		assertEquals(0, UpgradeServer.checks().size());

		// a week on, with the app in front: the notice opens at once, no notification
		mPrefs.edit().putLong("lastUpdateTime", System.currentTimeMillis() - 7 * DAY - 1000).commit();
		inFront(mApp.getPackageName());
		timer();
		Phone.waitUntil("notice", () -> {
			Intent next = shadowOf(mApp).getNextStartedActivity();
			return next != null && UpgradeNoticeDialog.class.getName().equals(next.getComponent().getClassName());
		});
		assertNull(shadowOf(mNotifications).getNotification(123));
		assertTrue(mPrefs.getLong("lastUpdateTime", 0) > System.currentTimeMillis() - DAY);
	}

	@Test
	public void receiversOfTheServiceRun() throws Exception {
		Phone.launch();
		Context app = RuntimeEnvironment.getApplication();

		// an outgoing call shows where the number is from
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000011"), null);
		ShadowLooper.idleMainLooper();
		assertEquals("北京", ShadowToast.getTextOfLatestToast());

		// the upgrade notification's delete clears its flag
		SharedPreferences prefs = app.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("ifDeenNoticed", true).commit();
		app.sendBroadcast(new Intent("UpdateNotification"));
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("ifDeenNoticed", true));
	}
}
