package com.chinamobile.icontacts.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;

import java.util.ArrayList;

public class SmsObservable implements Callback, Runnable {
	private static SmsObservable sInstance;
	private Handler mHandler;

	private String address;
	private String body;
	private long messageId;
	private long delayMillis = 30L * 1000; // 30s

	private final ArrayList<SmsObserver> mObservers;
	private final Context mContext;
	private ContentObserver contentObserver;

	public SmsObservable(Context context) {
		mContext = context;
		mObservers = new ArrayList<SmsObserver>();
		// The handler is bound to the Looper of the thread that builds the instance, so init must
		// run on a thread that has one.
		mHandler = new Handler(this);
		// With a null handler, onChange runs on a binder thread; the handler message carries the
		// result back to the handler's thread.
		contentObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				getLastInboxSms(mContext);
			}
		};
		registerContentObserver();
	}

	public static void init(Context context) {
		sInstance = new SmsObservable(context) {
		};
	}

	public static SmsObservable getInstance() {
		return sInstance;
	}

	public String address() {
		return address;
	}

	public String message() {
		return body;
	}

	public void attach(SmsObserver observer) {
		mObservers.add(observer);
	}

	public void detach(SmsObserver observer) {
		// While notification is in progress, it walks a snapshot of the list, so removing
		// observer here avoids a ConcurrentModificationException.
		mObservers.remove(observer);
	}

	public void notifyObservers(boolean isSoTimeout) {
		if (!isSoTimeout) {
			// Cancelling the pending wait first means a message that arrives in time never also
			// produces soTimeout.
			removeCallbacks();
		}
		
		for (SmsObserver observer : new ArrayList<SmsObserver>(mObservers)) {
			// Skips observers detached by an earlier observer during this same pass.
			if (!mObservers.contains(observer)) {
				continue;
			}
			if (!isSoTimeout) {
				observer.update(this);
			} else {
				observer.soTimeout(this);
			}
		}

	}

	private void registerContentObserver() {
		mContext.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true,
				contentObserver);
	}

	private void unregisterContentObserver() {
		mContext.getContentResolver().unregisterContentObserver(
				contentObserver);
	}

	public void getLastInboxSms(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// The column order sets the cursor indexes used below: 0 id, 1 address, 2 body, 3 type.
		String projection[] = {"_id", "address", "body", "type"};
		Cursor cursor = contentResolver.query(Uri.parse("content://sms/"),
				projection, null, null, "date DESC LIMIT 1");
		if (cursor != null) {
			Message msg;
			try {
				// Only a newest message that lies in the inbox (type 1) is passed on as received.
				if (cursor.moveToFirst() && cursor.getInt(3) == 1) {
					// The three fields are written together under the instance lock.
					synchronized (this) {
						messageId = cursor.getLong(0);
						address = cursor.getString(1);
						body = cursor.getString(2);
					}
					msg = mHandler.obtainMessage();
					// message received
					msg.what = 3;
					msg.sendToTarget();
				}
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // timeout runnable fired
			{
				// Clears any copy of the runnable still queued before reporting the timeout.
				removeCallbacks();
				notifyObservers(true);
			}
			break;
		case 2: // message sending
			{
				removeCallbacks();
			}
			break;
		case 3: // message received
			{
				notifyObservers(false);
			}
		default:
			{
				
			}
			break;
		}
		return true;
	}

	public void postDelayed() {
		// Restarts rather than stacks the wait: a second call within 30 s moves the deadline to 30
		// s from that call.
		removeCallbacks();
		
		mHandler.postDelayed(this, delayMillis);
	}

	public void removeCallbacks() {
		mHandler.removeCallbacks(this);
	}
	@Override
	public void run() {
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
	}
}
