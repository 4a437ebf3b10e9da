/*
 * Runs once when the application process starts, before any of its activities or services are
 * created. It calls each singleton's init with the application context in a fixed sequence and
 * starts the main background service only after all of them have returned. It also offers a static
 * accessor for a wake lock field.
 */
package com.chinamobile.icontacts.im;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.data.DatabaseHelper;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.jni.Jni;
import com.chinamobile.icontacts.im.message.util.MessageNotification;
import com.chinamobile.icontacts.im.message.util.MessageReceiver;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.observer.GroupsObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.recent.CallLogLoader;
import com.chinamobile.icontacts.im.recent.ContactsLoader;
import com.chinamobile.icontacts.im.service.iContactIMmainService;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.PrivacyProtector;
import com.chinamobile.icontacts.im.util.SettingManager;
import com.chinamobile.icontacts.im.util.SkinManager;
import com.chinamobile.icontracts.im.sync.platform.ContactManager;

/**
 * Creates, on the main thread and in dependency order, the singletons that the rest of the
 * application reaches through getInstance().
 */
public class IContactIMApp extends Application {

	private static PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		// The database helper is set up first and the accessor follows the settings, so moving
		// these calls changes which singletons already exist when the later ones initialise.
		DatabaseHelper.init(this);
		SettingManager.init(this);
		IContactIMAccessor.init(this);
		MessagesObserver.init(this);
		ContactsObserver.init(this);
		GroupsObserver.init(this);
		MessageReceiver.init(this);
		MessageNotification.init(this);
		MessageSenderQueue.init(this);
		ContactsShareData.init(this);
		ContactManager.init(this);
		SkinManager.init(this);
		CallLogLoader.init(this);
		ContactsLoader.init(this);
		Jni.init(this);
		ContactPhotoLoader.init(this);
		PrivacyProtector.init(this);
		// startService only queues the start, and the service's onCreate runs later on the main
		// thread, after this method returns, so every init above has finished by then.
		startService(new Intent(this, iContactIMmainService.class));
	}

	/**
	 * The application's wake lock; null while nothing holds one.
	 */
	public static PowerManager.WakeLock getWakeLock() {
		return mWakeLock;
	}
}
