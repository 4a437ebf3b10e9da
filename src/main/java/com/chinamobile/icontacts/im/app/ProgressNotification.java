/*
 * Posts and updates a single status-bar notification under SyncNotificationId; tapping it opens
 * the main activity with action "sync_action". showNotification splits a message on "/": "Syncing
 * /3/10" yields a progress bar at 3 of 10 with text "Syncing 3/10", while text without "/" is
 * posted as a plain message. The class extends Notification but posts its own inner notification
 * field, and cancel removes it by the same id.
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

public class ProgressNotification extends Notification {

	PendingIntent contentIntent;
	Notification notification = new Notification();
	NotificationManager mNotificationManager;
	RemoteViews view;
	Context mContext;

	public ProgressNotification(Context context) {
		this.mContext = context;
		initNotificationIntent();
		initNotificationPro();
	}

	private void initNotificationPro() {
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.icon = R.drawable.icon_android4;
		notification.when = System.currentTimeMillis();
		notification.contentIntent = contentIntent;

	}

	private void initNotificationIntent() {
		Intent notificationIntent = new Intent(mContext, IContactIMMain.class);
		notificationIntent.setAction("sync_action");
		// Request code 0 and flags 0; both this and initNotificationView attach the resulting
		// intent.
		contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
	}

	/**
	 * 通知栏显示进度
	 * 
	 */
	public void showNotification(String msg) {
		// Any message containing "/" must split into at least three parts, with integers in the
		// second and third, or the indexing or Integer.valueOf throws.
		if (msg.indexOf("/") != -1) {
			String[] result = msg.split("/");
			showNotification(result);
		} else {
			showNoProNotification(msg);
		}
	}

	private void initNotificationView() {
		// A fresh RemoteViews is built on every progress update and replaces the notification's
		// content view.
		view = new RemoteViews(mContext.getPackageName(), R.layout.custom_dialog);
		view.setImageViewResource(R.id.image, R.drawable.icon_small);
		notification.contentView = view;
		notification.contentIntent = contentIntent;
	}

	private void showNotification(String[] result) {
		initNotificationView();
		// The argument order is max then progress, so result[2] is the total and result[1] is the
		// current count.
		view.setProgressBar(R.id.pb, Integer.valueOf(result[2]), Integer.valueOf(result[1]), false);
		view.setTextViewText(R.id.tv, new StringBuilder().append(result[0]).append(result[1]).append("/").append(result[2]).toString());
		// Reposting under the same id replaces the earlier notification instead of adding another.
		mNotificationManager.notify(SyncNotificationId, notification);
	}

	/**
	 * A public, non-final id shared by the notify and cancel calls.
	 */
	public static int SyncNotificationId = 777777777;

	private void showNoProNotification(String msg) {
		String title = mContext.getString(R.string.app_name);
		notification.setLatestEventInfo(mContext, title, msg, contentIntent);
		mNotificationManager.notify(SyncNotificationId, notification);
	}

	public void cancel() {
		mNotificationManager.cancel(SyncNotificationId);
	}
}
