/*
 * Robolectric tests for the upgrade flow: the check at launch, governed by Last_Upgrade_Date; the
 * notice activity built from the server's JSON; the download into GlobalConfig.APK_FILE_PATH,
 * reported by a notification; and the install intent. setUp marks the app as used before and
 * mounts external storage. nextStarted polls an activity's started intents until one targets a
 * given class, and apkFile is where the download is expected to land. Each test sets the version,
 * package bytes and info with UpgradeServer.publish, and UpgradeServer.checks lists the versions
 * the app reported when it checked.
 */
package com.chinamobile.icontacts.im.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.Screens;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.setting.UpgradeNoticeDialog;

import server.UpgradeServer;

/**
 * J25: the upgrade check at start (at most once a week), the upgrade notice, the download and the
 * install.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final byte[] APK = "PK new version of the app".getBytes();
	/**
	 * content_titled gives the headline block of title and content, content gives the numbered
	 * notes, and version is compared with the installed one.
	 */
	private static final String INFO = "{\"content_titled\":[{\"title\":\"联系人同步\",\"content\":\"更快更稳定\"}],"
			+ "\"content\":[\"新增皮肤\",\"修正若干问题\"],\"version\":\"2.1\"}";

	private Application mApp;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		// the app has been used before (no intro), and the phone has an SD card
		Screens.usedBefore().commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Intent nextStarted(Activity activity, Class<?> cls) throws InterruptedException {
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] found = new Intent[1];
		Phone.waitUntil(cls.getSimpleName(), () -> {
			// getNextStartedActivity removes the intent it returns, so intents for other classes
			// are used up while waiting.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static File apkFile() {
		return new File(GlobalConfig.APK_FILE_PATH + "iContactIM.apk");
	}

	@Test
	public void newVersionFoundAtStartIsShownDownloadedAndInstalled() throws Exception {
		UpgradeServer.publish("2.1", APK, INFO);
		// Eight days ago is past the weekly limit, so the launch checks.
		mPrefs.edit().putLong("Last_Upgrade_Date", System.currentTimeMillis() - 8 * DAY).commit();
		Activity main = Phone.launch().get();

		Intent notice = nextStarted(main, UpgradeNoticeDialog.class);
		// The single check reports the installed version, 2.0.
		assertEquals(Arrays.asList("2.0"), UpgradeServer.checks());
		Activity dialog = Robolectric.buildActivity(UpgradeNoticeDialog.class, notice).setup().get();
		String text = Phone.textOf(dialog.getWindow().getDecorView());
		assertTrue(text, text.contains("新版本：2.1"));
		assertTrue(text, text.contains("联系人同步\n更快更稳定\n"));
		// Numbering starts at 2 because the headline block takes 1, and the notes are separated by
		// a blank line.
		assertTrue(text, text.contains("2、新增皮肤\n\n3、修正若干问题"));

		dialog.findViewById(R.id.btn_upgrade).performClick();
		assertTrue(dialog.isFinishing());
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent becomes the install view once the download is done, so
		// its action marks the end of the download.
		Phone.waitUntil("download", () -> {
			Notification n = shadowOf(nm).getNotification(13579000);
			return n != null && n.contentIntent != null && Intent.ACTION_VIEW.equals(shadowOf(n.contentIntent).getSavedIntent().getAction());
		});
		assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));

		// the user taps "download finished, tap to install"
		shadowOf(nm).getNotification(13579000).contentIntent.send();
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The package-archive MIME type goes with a file Uri pointing at the downloaded package.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apkFile()), install.getData());
	}

	@Test
	public void downloadedNewestVersionIsOfferedForInstall() throws Exception {
		UpgradeServer.publish("2.1", APK, INFO);
		apkFile().getParentFile().mkdirs();
		// The package already on disk, with Download_Version_Code matching the published version,
		// makes the app ask to install instead of downloading again.
		Files.write(apkFile().toPath(), APK);
		mPrefs.edit().putLong("Last_Upgrade_Date", System.currentTimeMillis() - 8 * DAY)
				.putString("Download_Version_Code", "2.1").commit();
		Activity main = Phone.launch().get();

		Phone.waitUntil("install question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.upgrade_text1), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apkFile()), install.getData());
	}

	@Test
	public void noCheckWithinAWeekOfTheLast() throws Exception {
		UpgradeServer.publish("2.1", APK, INFO);
		// Six days is within the week, so no check reaches the server and nothing is started.
		mPrefs.edit().putLong("Last_Upgrade_Date", System.currentTimeMillis() - 6 * DAY).commit();
		Activity main = Phone.launch().get();
		assertEquals(0, UpgradeServer.checks().size());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sameVersionOnServerShowsNoNotice() throws Exception {
		UpgradeServer.publish("2.0", APK, INFO);
		mPrefs.edit().putLong("Last_Upgrade_Date", System.currentTimeMillis() - 8 * DAY).commit();
		Activity main = Phone.launch().get();
		// the check is noted: the next one is a week away
		Phone.waitUntil("check noted", () -> mPrefs.getLong("Last_Upgrade_Date", 0) > System.currentTimeMillis() - DAY);
		assertEquals(1, UpgradeServer.checks().size());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void noticeWithoutSdCardOnlyTellsSo() throws Exception {
		UpgradeServer.publish("2.1", APK, "{\"content\":[\"新增皮肤\"],\"version\":\"2.1\"}");
		// The direct check stores the version info that the notice reads; storage is removed only
		// after it so the notice finds no SD card.
		VersionManager.getInstance(mApp).checkVersion();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity dialog = Robolectric.buildActivity(UpgradeNoticeDialog.class).setup().get();
		// no headline: its picture and block are hidden, the notes are numbered from 1
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.first_update_content_layout).getVisibility());
		assertTrue(Phone.textOf(dialog.getWindow().getDecorView()).contains("1、新增皮肤"));
		dialog.findViewById(R.id.btn_upgrade).performClick();
		// Without storage the upgrade button only shows a toast, and no file is written.
		assertEquals(dialog.getString(R.string.upgrade_sdcard_tips), ShadowToast.getTextOfLatestToast());
		assertTrue(!apkFile().exists());
	}
}
