/*
 * Static, stateless helpers that read build fields or system services on each call. They report
 * device facts (build strings, network, external storage, the front task) and close cursors. They
 * also build a waiting dialog, pack a host's IPv4 address into an int and broadcast a home-screen
 * shortcut request.
 */
package com.chinamobile.icontacts.im.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.chinamobile.icontacts.im.R;

/**
 * Small helpers about the phone the application runs on.
 */
public class ApplicationUtils {

	public static void closeCursor(Cursor cursor) {
		// Null and already-closed cursors are both skipped, so it may be called twice or from a
		// finally block.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * 是否是OPhone平台
	 */
	public static boolean isOphone() {
		// Upper-cased first so the match ignores case; for example "oms-build" matches by its
		// prefix.
		String display = Build.DISPLAY.toUpperCase();
		return display.contains("OPHONE") || display.startsWith("OMS");
	}

	public static String getMobileManufacturer() {
		return Build.MANUFACTURER.toUpperCase();
	}

	public static String getMobileModel() {
		return Build.MODEL;
	}

	/**
	 * An indeterminate waiting dialog, not yet shown.
	 */
	public static ProgressDialog createWaittingDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable; a network that exists but is
		// not connected is also false.
		return info != null && info.isConnected();
	}

	/**
	 * The IPv4 address of a host packed as ConnectivityManager.requestRouteToHost takes it, -1
	 * when the host is unknown.
	 */
	public static int lookupHost(String host) {
		try {
			// Resolving a name may block on a DNS lookup, so this belongs off the main thread.
			byte[] addr = InetAddress.getByName(host).getAddress();
			// IPv6 results (16 bytes) give -1, because the packed int holds only four bytes.
			if (addr.length != 4) {
				return -1;
			}
			return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
		} catch (UnknownHostException e) {
			return -1;
		}
	}

	/**
	 * Whether the activity in front is the home screen.
	 */
	public static boolean isOnHomeActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		String top = tasks.get(0).topActivity.getPackageName();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Every installed home app is checked, so any launcher in front counts, not only the
		// default one.
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
			if (info.activityInfo.packageName.equals(top)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the launcher to put a shortcut to the package's main screen on the home screen.
	 */
	public static void addShortcut(Context context, String packageName) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package with no launchable activity gets no shortcut and no error.
		if (launch == null) {
			return;
		}
		ComponentName component = launch.getComponent();
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		context.sendBroadcast(shortcut);
	}
}
