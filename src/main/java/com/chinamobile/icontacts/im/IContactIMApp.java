package com.chinamobile.icontacts.im;

import android.app.Application;
import android.os.PowerManager;

import com.chinamobile.icontacts.im.util.SettingManager;
import com.chinamobile.icontacts.im.util.SkinManager;

/**
 * Creates, on the main thread and in dependency order, the singletons that the rest of the
 * application reaches through getInstance().
 */
public class IContactIMApp extends Application {

	private static PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		SettingManager.init(this);
		SkinManager.init(this);
	}

	/**
	 * The application's wake lock; null while nothing holds one.
	 */
	public static PowerManager.WakeLock getWakeLock() {
		return mWakeLock;
	}
}
