/*
 * Robolectric tests for the feedback screen reached from settings. Each test starts with the
 * used-before flag set and external storage mounted. openFeedback opens settings, clicks the
 * feedback row and returns the started SuggestionResponseActivity; fill types the number and text,
 * sets the log checkbox and presses send. Results are observed through toasts, the screen's
 * finishing state and FeedbackServer.received(). There a suggestion and a log upload arrive as
 * separate entries, told apart by whether text is null.
 */
package com.chinamobile.icontacts.im.setting;

import static com.chinamobile.icontacts.im.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.chinamobile.icontacts.im.Phone;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

import server.FeedbackServer;
import server.StandInServer;
import server.UpgradeServer;

/**
 * J24: feedback from the settings: a suggestion and the log file sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionResponseTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		usedBefore().commit();
		// The log file is measured and read in the external storage directory, so storage must be
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** messages tab, menu "settings", the feedback row */
	private Activity openFeedback() throws Exception {
		SettingActivity settings = openSettings(Phone.launch().get());
		click(settings, R.id.setting_response_item);
		return openStarted(settings, SuggestionResponseActivity.class);
	}

	/**
	 * Every call ends by pressing send, so each call is one send attempt whose outcome shows in
	 * the latest toast or on the server.
	 */
	private static void fill(Activity screen, String number, String text, boolean log) {
		type(screen, R.id.setting_response_phonenumber_text, number);
		type(screen, R.id.setting_response_suggest_text, text);
		((CheckBox) screen.findViewById(R.id.setting_response_checkbox)).setChecked(log);
		click(screen, R.id.setting_response_send_msg);
	}

	@Test
	public void suggestionAndTheLoggedErrorReachTheServer() throws Exception {
		// the check for a new version gets an answer that it cannot read, and the app logs why
		usedBefore().putLong("Last_Upgrade_Date", System.currentTimeMillis()).commit();
		// The published info is not JSON, so parsing fails; the test later expects log1.txt to
		// start with org.json.JSONException.
		UpgradeServer.publish("2.1", new byte[] { 1 }, "not json");
		SettingActivity settings = openSettings(Phone.launch().get());
		click(settings, R.id.setting_upgrade_item);
		// Waiting for the error toast lets the log be written before the feedback screen measures
		// it.
		Phone.waitUntil("the error", () -> "异常错误".equals(ShadowToast.getTextOfLatestToast()));
		click(settings, R.id.setting_response_item);
		Activity screen = openStarted(settings, SuggestionResponseActivity.class);
		long length = new File(Environment.getExternalStorageDirectory(), "log1.txt").length();
		assertTrue(length > 0);
		// The size is shown in kilobytes as an unrounded float: a 512-byte file shows (0.5KB).
		assertEquals("(" + length / 1024f + "KB)", text(screen, R.id.setting_response_log_total));

		fill(screen, "13800138000", "希望增加夜间模式", true);
		// Two uploads are expected, the suggestion and the zipped log, with the screen finishing
		// after them; their order on the server is not relied on.
		Phone.waitUntil("both sent", () -> FeedbackServer.received().size() == 2 && screen.isFinishing());
		FeedbackServer.Feedback suggestion = null, log = null;
		for (FeedbackServer.Feedback f : FeedbackServer.received()) {
			if (f.text != null) {
				suggestion = f;
			} else {
				log = f;
			}
		}
		assertEquals("13800138000", suggestion.mobile);
		assertEquals("希望增加夜间模式", suggestion.text);
		assertEquals("13800138000", log.mobile);
		// The log arrives as a zip whose first entry carries the log file's own name.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(log.zip));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("log1.txt", entry.getName());
		assertTrue(new String(zip.readAllBytes(), "UTF-8").startsWith("org.json.JSONException"));
	}

	@Test
	public void inputChecksAndFailures() throws Exception {
		Activity screen = openFeedback();
		// The checks run in order: empty number, then a 10-digit number, then empty text; none of
		// them reaches the server.
		fill(screen, "", "建议", false);
		assertEquals("号码不能为空，请输入您的手机号", ShadowToast.getTextOfLatestToast());
		fill(screen, "1380013800", "建议", false);
		assertEquals("号码错误，请重新输入手机号", ShadowToast.getTextOfLatestToast());
		fill(screen, "13800138000", "", false);
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		assertEquals(0, FeedbackServer.received().size());

		// no log file to send: the upload fails, the screen stays
		fill(screen, "13800138000", "", true);
		Phone.waitUntil("log failed", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());

		// the server does not answer with its thanks: the screen says so and stays
		StandInServer.handle("203.0.113.10", "/thanks.php", request -> null);
		fill(screen, "13800138000", "建议", false);
		// This toast has a custom view, so its text is read from R.id.toast_text rather than
		// through getTextOfLatestToast.
		Phone.waitUntil("failure shown", () -> ShadowToast.shownToastCount() > 0 && ShadowToast.getLatestToast().getView() != null);
		assertEquals("网络异常，发送失败，请重试",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
		assertFalse(screen.isFinishing());
		assertEquals(0, FeedbackServer.received().size());
	}

	@Test
	public void loggedInNumberIsFilledAndLocked() throws Exception {
		// A stored username1/password1 pair counts as logged in: the number field is filled from
		// username1 and disabled.
		mApp.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE).edit()
				.putString("username1", "13900139000").putString("password1", "secret1").commit();
		Activity screen = openFeedback();
		EditText number = (EditText) screen.findViewById(R.id.setting_response_phonenumber_text);
		assertEquals("13900139000", number.getText().toString());
		assertFalse(number.isEnabled());
	}
}
