/*
 * Posts a version-update notification under the fixed id 123 with a fixed title. The notification
 * clears itself when tapped and then opens the main activity with action "update_notification".
 * Swiping it away broadcasts action "UpdateNotification". The pending intents are built first
 * because initNotificationPro copies them into the notification.
 */
package com.chinamobile.icontacts.im.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;

/**
 * 版本更新通知
 */

public class UpdateNotification extends Notification {

	PendingIntent contentIntent;
	PendingIntent deleteIntent;
	Notification notification = new Notification();
	NotificationManager mNotificationManager;
	RemoteViews view;
	Context mContext;

	public UpdateNotification(Context context) {
		this.mContext = context;
		initNotificationIntent();
		// Order matters: swapping these calls would copy null pending intents into the
		// notification.
		initNotificationPro();
	}

	private void initNotificationPro() {
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.icon_android4;
		notification.when = System.currentTimeMillis();
		notification.contentIntent = contentIntent;
		notification.deleteIntent = deleteIntent;

	}

	private void initNotificationIntent() {
		Intent notificationIntent = new Intent(mContext, IContactIMMain.class);
		notificationIntent.setAction("update_notification");
		contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		Intent deleteItent = new Intent("UpdateNotification");
		// Fired as a broadcast when the user clears the notification.
		deleteIntent = PendingIntent.getBroadcast(mContext, 0, deleteItent, 0);
	}

	/**
	 * 通知栏显示
	 * 
	 */

	public void showNoProNotification(String msg) {
		String title = "移动通信录版本更新";
		notification.setLatestEventInfo(mContext, title, msg, contentIntent);
		// The fixed id makes a later call replace the earlier notification.
		mNotificationManager.notify(123, notification);
	}

}
