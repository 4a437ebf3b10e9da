/*
 * Checks a server for a newer client build, downloads its APK in the background with a progress
 * notification, and hands the file to the system installer. checkVersion calls getNewestVersion,
 * which posts to the upgrade URL and parses the reply into fields holding the newest version code,
 * APK URL, version name and upgrade notes; later getters reuse those fields or fetch again while
 * they are empty. downloadNewestVersionApkAndInstall runs DownloadApkTask, which opens the cached
 * URL, streams the APK to a fixed path and records the downloaded version code in shared
 * preferences. The same preferences hold the last check time and a day span that
 * isUpgradeVersionNow compares to decide whether another check is due. getInstance shares one
 * instance.
 */
package com.chinamobile.icontacts.im.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.setting.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
	private final String TAG = VersionManager.class.getSimpleName();
	/**
	 * Download Version Code
	 */
	private final String Download_Version_Code = "Download_Version_Code";

	/**
	 * Preference key for the time in milliseconds that initUpgradeDate last stored.
	 */
	private final String Last_Upgrade_Date = "Last_Upgrade_Date";

	/**
	 * Preference key for the number of days between checks; defaultSpan is used while it is unset.
	 */
	private final String Upgrade_Date_Span = "Upgrade_Date_Span";

	private File mApkFile;

	private final String mApkName = "iContactIM.apk";

	private static final int NOTIFY_ID = 13579000;

	private final int mNid = NOTIFY_ID;

	private final String mFilePath = GlobalConfig.APK_FILE_PATH;

	private int defaultSpan = 7;

	private boolean isDownloading = false;

	public boolean isDownloading() {
		return isDownloading;
	}

	private static VersionManager versionManager = null;

	private SharedPreferences mPerferences;

	private final boolean DEBUG = false;

	private Context mContext;

	private NotificationManager mNotificationManager;

	private RemoteViews mView;

	public final static String NEWEST_VERSION = "NEWEST_VERSION";

	public final static String OLD_VERSION = "OLD_VERSION";

	public final static String ERROR = "ERROR";

	/**
	 * Total byte count for the progress bar; starts at 1 so the percentage division in
	 * initNotification never divides by zero before a content length is known.
	 */
	private int max = 1;

	/**
	 * Bytes written so far in the current download; onPostExecute resets it to 0 so the next
	 * download starts from zero.
	 */
	private int count = 0;

	private HttpURLConnection mHttpConnection = null;

	private URL mApkURL = null;

	private String mVersion;

	private String mVersionCode = "";

	private String mNewestVersionCode = null;

	private List<String> mUpgradeInfoText = null;

	/**
	 * The context passed on the first call is kept for the life of the instance; contexts passed
	 * on later calls are ignored.
	 */
	public static synchronized VersionManager getInstance(Context ctx) {
		if (versionManager == null) {
			versionManager = new VersionManager(ctx);
		}
		return versionManager;
	}

	private VersionManager(Context ctx) {
		mContext = ctx;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mVersionCode = mContext.getString(R.string.iContact_version);
		mPerferences = ctx.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Clears the stored downloaded version code when no readable APK is present, so
	 * getApkFileVersionCode then returns an empty string.
	 */
	public void checkApkFile() {
		mApkFile = getLocalApkFile();
		if (mApkFile == null || !mApkFile.exists()) {
			saveDownloadVersionCode("");
		}
	}

	/**
	 * Check version
	 * 
	 * @return NEWEST_VERSION, OLD_VERSION or ERROR
	 */
	public String checkVersion() {

		// Either the parsed version string, null when the reply held no matching block, or ERROR.
		mNewestVersionCode = getNewestVersion();

		if (mNewestVersionCode != null && mNewestVersionCode.equals(ERROR)) {
			return ERROR;
		}

		try {
			// Versions are compared as floats, e.g. current "2.1" and newest "2.3" give a
			// difference of about 0.2 and so OLD_VERSION. A null or non-numeric code throws here
			// and is turned into ERROR.
			float current = Float.parseFloat(mVersionCode);
			float newest = Float.parseFloat(mNewestVersionCode);
			float dif = newest - current;
			// A successful comparison stamps the check time either way, which resets the interval
			// used by isUpgradeVersionNow.
			if (dif <= 0) {
				initUpgradeDate();
				return NEWEST_VERSION;
			} else if (dif > 0) {
				initUpgradeDate();
				return OLD_VERSION;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR;
		}
		return ERROR;
	}

	/**
	 * get the newest version
	 * 
	 * @return the newest version code, or null if unknown
	 */
	public String getNewestVersionLocal() {
		if (mNewestVersionCode == null || mNewestVersionCode.equals(ERROR)) {
			return null;
		} else {
			return mNewestVersionCode;
		}
	}

	/**
	 * get the newest version from the server
	 * 
	 * @return the newest version code, or ERROR
	 */
	public String getNewestVersion() {
		String urlstr = GlobalConfig.serverUrl("http://203.0.113.35/upgrade.php?client_id=04&version="
				+ getCurrentVersion());
		try {
			String strResult = NetworkUtilities.doPost(mContext, urlstr);

			// Any reply containing the text "error" anywhere is treated as a failure before
			// parsing.
			if (strResult.contains("error")) {
				return ERROR;
			}

			parseResultEntity(strResult);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
			return ERROR;
		} catch (JSONException e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
			return ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
			return ERROR;
		}
		// When the reply had no matching block this returns whatever mNewestVersionCode held
		// before, possibly null.
		return mNewestVersionCode;
	}

	private void parseResultEntity(String input) throws MalformedURLException, JSONException {
		String title;
		String content;
		String info;
		String versioncode;
		String url;
		String content1 = null;
		Pattern p = Pattern.compile("(?ms)version:(.*)\nurl: (.*)\ninfo:(.*)");
		Matcher m = p.matcher(input);
		while (m.find()) {
			versioncode = m.group(1);
			url = m.group(2);
			info = m.group(3);
			JSONObject object = new JSONObject(info);
			JSONArray titleArray = object.optJSONArray("content_titled");
			// Only the last titled entry whose title and content are both non-empty is kept,
			// joined with an underscore, e.g. "New" and "Fixes" give "New_Fixes".
			if (titleArray != null) {
				for (int i = 0; i < titleArray.length(); i++) {
					JSONObject obj = titleArray.getJSONObject(i);
					title = obj.getString("title");
					content = obj.getString("content");
					if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
						content1 = title + "_" + content;
					}
				}
			}
			JSONArray contentArray = object.optJSONArray("content");
			if (contentArray != null) {
				// The notes list is replaced only when a "content" array exists; its first element
				// is the titled text, which may be null, followed by each content line in order.
				mUpgradeInfoText = new ArrayList<String>();
				mUpgradeInfoText.add(content1);
				for (int i = 0; i < contentArray.length(); i++) {
					mUpgradeInfoText.add(contentArray.getString(i));
				}
			}

			// A malformed URL throws here before the version fields are updated, so the previous
			// version name and code stay in place.
			mApkURL = new URL(url);
			mVersion = object.optString("version");
			mNewestVersionCode = versioncode;
		}
	}

	public List<String> getUpgradeInfoText() {
		if (mUpgradeInfoText == null) {
			// Triggers a network request when no notes are cached; this blocks the calling thread.
			getNewestVersion();
		}
		return mUpgradeInfoText;
	}

	public String getCurrentVersion() {
		return mVersionCode;
	}

	/**
	 * Return the newest version apk url
	 * 
	 * @return the apk url
	 */
	public URL getNewestVersionApkURL() {
		// Fetches from the server on demand when no URL is cached, so the download task can run
		// without an earlier checkVersion.
		if (mApkURL == null) {
			getNewestVersion();
		}
		return mApkURL;
	}

	/**
	 * Create folder
	 * 
	 * @throws SecurityException
	 */
	private void createFloder() throws SecurityException {
		File floder = new File(mFilePath);
		if (!floder.isDirectory()) {
			floder.mkdirs();
		}
	}

	/**
	 * Downloads the latest version apk.@see{@link DownloadApkTask}
	 * 
	 */
	public void downloadNewestVersionApkAndInstall() {
		DownloadApkTask task = new DownloadApkTask();
		task.execute();
	}

	/**
	 * Inner class for downloading apk file
	 */
	private class DownloadApkTask extends AsyncTask<Void, Integer, File> {

		@Override
		protected File doInBackground(Void... arg0) {
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				createFloder();
				// The download always overwrites the same file; deleting and recreating it first
				// means a failed transfer never leaves a previous build mixed into the new one.
				mApkFile = new File(mFilePath + mApkName);
				File theFile = mApkFile;
				theFile.delete();
				theFile.createNewFile();
				if (!theFile.canWrite()) {
					return null;
				}

				mHttpConnection = getConnection();

				if (mHttpConnection != null) {
					is = mHttpConnection.getInputStream();
					// Content length of the response; becomes the progress bar maximum.
					max = mHttpConnection.getContentLength();
					fos = new FileOutputStream(theFile);
					// available() may be 0 before data arrives, so keep a minimum size
					byte[] buf = new byte[Math.max(is.available(), 4096)];
					mHttpConnection.connect();
					if (mHttpConnection.getResponseCode() == 200) {
						int c;
						// Each chunk rebuilds and reposts the progress notification before
						// writing, e.g. 2048 of 8192 bytes shows 25%.
						while ((c = is.read(buf)) != -1) {
							count += c;
							initNotification();
							fos.write(buf, 0, c);
						}
						// The version code is recorded only after the whole body was written, so a
						// stored code implies a complete file.
						saveDownloadVersionCode(mNewestVersionCode);
					} else {
						return null;
					}
					mHttpConnection.disconnect();
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogCat.getInstance().log(e);
				// On any failure the partial file is deleted and mApkFile cleared, so the method
				// returns null and onPostExecute shows the failure notification.
				mNotificationManager.cancel(mNid);
				if (mApkFile != null) {
					mApkFile.delete();
					mApkFile = null;
				}
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						LogCat.getInstance().log(e);
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogCat.getInstance().log(e);
					}
				}
				// The connection is disconnected here as well, covering the early returns and
				// exceptions that skip the disconnect inside the try.
				if (mHttpConnection != null) {
					mHttpConnection.disconnect();
				}
			}
			return mApkFile;
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// Resets progress state on the UI thread so a later download starts with a fresh bar
			// and percentage.
			count = 0;
			max = 1;
			mNotificationManager.cancel(mNid);
			isDownloading = false;
			try {
				if (result != null) successNotification();
				else failureNotification();
			} catch (Exception e) {
				e.printStackTrace();
				LogCat.getInstance().log(e);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work starts, so isDownloading reports
			// true for the whole transfer.
			isDownloading = true;
			try {
				initNotification();
			} catch (Exception e) {
				e.printStackTrace();
				LogCat.getInstance().log(e);
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Opens the system package installer for the file. FLAG_ACTIVITY_NEW_TASK is needed because
	 * the stored context may not be an Activity. Nothing happens when the file is null or
	 * unreadable.
	 */
	public void installApk(File myfile) {

		if (myfile != null && myfile.canRead()) {
			// cancel the notification.
			mNotificationManager.cancel(mNid);

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(myfile), type);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Return connection
	 * 
	 * @return the connection to the apk url, or null
	 */
	private HttpURLConnection getConnection() {
		HttpURLConnection conn;
		// May trigger a blocking fetch of the upgrade info; this runs on the background thread of
		// DownloadApkTask.
		mApkURL = getNewestVersionApkURL();
		try {
			conn = (HttpURLConnection) mApkURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Only the connect timeout is set; reads use the connection's default.
			conn.setConnectTimeout(15 * 1000);
			return conn;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Return the file that a downloaded version apk.
	 * 
	 * @return the apk file, or null if it cannot be read
	 */
	public File getLocalApkFile() {
		// Lazily points at the fixed download path, then returns null whenever that file cannot be
		// read, including when it does not exist.
		if (mApkFile == null) {
			mApkFile = new File(mFilePath + mApkName);
		}
		if (!mApkFile.canRead()) {
			return null;
		}
		return mApkFile;
	}

	/**
	 * Get the VersionCode of the Downloaded APK.
	 * 
	 * @return VersionCode of the apk.
	 */
	public String getApkFileVersionCode() {
		return mPerferences.getString(Download_Version_Code, "");
	}

	/**
	 * Save the newest versionCode that have been downloaded.
	 * 
	 * @param code
	 */
	private void saveDownloadVersionCode(String code) {
		SharedPreferences.Editor editor = mPerferences.edit();
		editor.putString(Download_Version_Code, code);
		editor.commit();
	}

	public boolean isUpgradeVersionNow() {
		long lastDate = getLastUpgradeDate();
		long nowDate = System.currentTimeMillis();
		int span = getUpgradeDaySpan();
		return dateDiff(lastDate, nowDate, span);
	}

	/**
	 * Whole days are counted by integer division, so fractions are dropped and the span must be
	 * strictly exceeded: 8.5 days against a span of 7 gives 8 > 7, true, while 7.9 days gives 7,
	 * false.
	 */
	private boolean dateDiff(long startTime, long endTime, int spanDay) {
		long mSpan = endTime - startTime;
		boolean isOutOfDate = (mSpan / (1000 * 60 * 60 * 24)) > spanDay;

		return isOutOfDate;
	}

	public void setUpgradeDaySpan(int daySpan) {
		SharedPreferences.Editor editor = mPerferences.edit();
		editor.putInt(Upgrade_Date_Span, daySpan);
		editor.commit();
	}

	public int getUpgradeDaySpan() {
		int span = mPerferences.getInt(Upgrade_Date_Span, defaultSpan);
		return span;
	}

	public long initUpgradeDate() {
		long now = System.currentTimeMillis();
		SharedPreferences.Editor editor = mPerferences.edit();
		editor.putLong(Last_Upgrade_Date, now);
		editor.commit();
		return now;
	}

	public long getLastUpgradeDate() {
		// With no stored date the current time is saved and returned, so the first call to
		// isUpgradeVersionNow reports false.
		long date = mPerferences.getLong(Last_Upgrade_Date, -1);
		if (date == -1) {
			date = initUpgradeDate();
		}
		return date;
	}

	public String getUpdateVersion() {
		return mVersion;
	}

	/** init the Notification **/
	private void initNotification() {
		Notification notification = getNotification();
		notification.icon = R.drawable.icon_android4;
		notification.when = System.currentTimeMillis();
		// Progress notifications cannot be swiped away while the download runs; onPostExecute
		// cancels them by the shared id.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		mView = new RemoteViews(mContext.getPackageName(), R.layout.upgrade_dialog);
		mView.setProgressBar(R.id.download_bar, max, count, false);
		// Percent is computed in integer arithmetic, truncating, e.g. 3000 of 8192 bytes gives 36.
		int d = (int) (count * 100 / max);
		notification.tickerText = mContext.getString(R.string.version_manager_download_text);
		mView.setTextViewText(R.id.download_tv, mContext.getString(R.string.version_manager_download_text) + " " + d
				+ "%");
		notification.contentView = mView;
		Intent notificationIntent = new Intent(mContext, IContactIMMain.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		mNotificationManager.notify(mNid, notification);
	}

	/**
	 * Replaces the progress notification under the same id; tapping it opens the installer for the
	 * downloaded file.
	 */
	private void successNotification() {
		Notification notification = getNotificationHasSound();
		notification.tickerText = mContext.getString(R.string.version_manager_download_finish);
		Intent notificationIntent = new Intent();
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		notificationIntent.setDataAndType(Uri.fromFile(mApkFile), type);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.version_manager_download_tips),
				mContext.getString(R.string.version_manager_install), contentIntent);
		mNotificationManager.notify(mNid, notification);
	}

	/**
	 * Tapping the failure notice opens the settings screen, where the user can start again.
	 */
	private void failureNotification() {
		Notification notification = getNotificationHasSound();
		notification.tickerText = mContext.getString(R.string.version_manager_download_falure);
		Intent notificationIntent = new Intent(mContext, SettingActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, mContext.getString(R.string.version_manager_download_tips),
				mContext.getString(R.string.version_manager_download_falure), contentIntent);
		mNotificationManager.notify(mNid, notification);
	}

	private Notification getNotification() {
		Notification notification = new Notification();
		notification.icon = R.drawable.icon_android4;
		notification.when = System.currentTimeMillis();
		// Auto-cancel lets the finish and failure notices disappear once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	private Notification getNotificationHasSound() {
		Notification notification = getNotification();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		return notification;
	}

}
