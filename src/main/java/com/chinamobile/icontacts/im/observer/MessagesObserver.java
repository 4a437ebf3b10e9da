/*
 * Singleton observer of the combined SMS/MMS URI that reports MESSAGE_DB_OBSERVER to listeners.
 * init sets the delay to 0, so each change posts its own callback with no debounce wait;
 * getObserver throws until init has run.
 */
package com.chinamobile.icontacts.im.observer;

import android.content.Context;

import android.provider.Telephony;

public class MessagesObserver extends BaseContentObserver {


	@SuppressWarnings("unused")
	private static String TAG = MessagesObserver.class.getSimpleName();	
	public boolean isRecover = false;
	public MessagesObserver(Context context) {
		super(context);
	}

	@Override
	public void registerContentObserver() {
		// Registers the static instance, not this, so init must have run.
		mContext.getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, observer);
	}

	private static MessagesObserver observer;

	public synchronized static MessagesObserver getObserver() {

		if (observer == null) {
			throw new NullPointerException("没有初始化 MessagesObserver，你确定调用了 init ？");
		}
		return observer;
	}
	public static void init(Context context){
		if (observer == null) {
			observer = new MessagesObserver(context);
			observer.setObserverDelayed(0);
		}
	}

	@Override
	protected void onEveryChange() {
		super.onEveryChange();
	}
	
	@Override
	protected int getDbObserver() {
		return MESSAGE_DB_OBSERVER;
	}

}
