/*
 * Turns bursts of content-provider change callbacks into one delayed notification to registered
 * listeners. Unless mIsClose is set, onChange schedules a MESSAGE_WHAT message on mHandler
 * DELAY_TIME ms ahead, and drops a still-pending one first. When that message fires,
 * beforeCallBack runs and then each listener receives getDbObserver(). notifyContentChange sends
 * MESSAGE_NOTIFY at once, which skips beforeCallBack and ignores mIsClose. Subclasses supply the
 * watched URI, the type code and the optional hooks.
 */
package com.chinamobile.icontacts.im.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashSet;

public abstract class BaseContentObserver extends ContentObserver {
	
	private static String   TAG = BaseContentObserver.class.getSimpleName();	
	
	public static final int CONTACT_DB_OBSERVER = 1;

	public static final int GROUP_DB_OBSERVER = 2;

	public static final int MESSAGE_DB_OBSERVER = 3;
	
	protected boolean mIsClose = false;	
    
	protected final boolean DEBUG = false;
	
	protected Context mContext;
	
	protected final int MESSAGE_WHAT = 1;
	
	protected final int MESSAGE_NOTIFY = 2;
	
	protected Message mMessage;
	
	protected final HashSet<OnContentChangeListener> mListeners = new HashSet<OnContentChangeListener>();

	/**
	 * Debounce window in milliseconds; 0 makes every change post its callback with no wait.
	 */
	private long DELAY_TIME = 500;

	/**
	 * Created with no Looper argument, so it dispatches on the Looper of the thread that
	 * constructs the observer; cases 1 and 2 are MESSAGE_WHAT and MESSAGE_NOTIFY.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				beforeCallBack();
				callBackContentChange();
				break;
			case 2:
				callBackContentChange();
				break;
			default:
				break;
			}
		};
	};
	
	public void setObserverDelayed(long delayed) {
		DELAY_TIME = delayed;
	}
	public BaseContentObserver(Context context) {
		super(new Handler());
		mContext = context;
	}

	/**
	 * 注册 内容观察者 , 子类实现, 在子类初始化方法中 registerContentObserver
	 */
	public abstract void registerContentObserver();

	/**
	 * 增加 on content change listener
	 * 
	 * @param l
	 */
	public void addOnContentChangeListener(OnContentChangeListener l) {
		synchronized (mListeners) {
			mListeners.add(l);
		}
	}

	public void removeOnContentChangeListener(OnContentChangeListener l) {
		synchronized (mListeners) {
			mListeners.remove(l);
		}
	}

	/**
	 * 关闭内容监听者, 其实就是不回应通知中间人了，自后再打开
	 */
	public void closeObserver() {
		mIsClose = true;
	}

	/**
	 * 打开内容监听者
	 */
	public void openObserver() {
		mIsClose = false;
	}

	/**
	 * Reopening happens on mHandler's thread after the delay; changes arriving before then are
	 * ignored.
	 */
	public void openObserver(long delayed) {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mIsClose = false;				
			}
		}, delayed);
		
	}
	/**
	 * 主动通知内容改变
	 */
	public void notifyContentChange() {
		mMessage = mHandler.obtainMessage(MESSAGE_NOTIFY);
		mMessage.sendToTarget();
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		if (!mIsClose) {
			// A pending message carries a future getWhen(), so the difference is negative and it
			// is removed. With DELAY_TIME 500, changes at t=0 and t=200 leave one callback at
			// t=700.
			if (mMessage != null
					&& SystemClock.uptimeMillis() - mMessage.getWhen() < DELAY_TIME) {
				mHandler.removeMessages(MESSAGE_WHAT);
			}
			mMessage = mHandler.obtainMessage(MESSAGE_WHAT);
			mHandler.sendMessageDelayed(mMessage, DELAY_TIME);
			onEveryChange();
		}

	}
	/**
	 * 每次数据改变时调用
	 */
	protected void onEveryChange() {
		
	}
	private void callBackContentChange() {
		HashSet<OnContentChangeListener> __listener;
		synchronized (mListeners) {
			// Listeners are copied under the lock so callbacks run unlocked and may add or remove
			// listeners without breaking the loop.
			__listener = (HashSet<OnContentChangeListener>) mListeners.clone();
		}
		for (OnContentChangeListener l : __listener) {
			l.onContentChange(getDbObserver());
		}
	}

	protected void beforeCallBack() {

	}
	protected abstract int getDbObserver();

	public interface OnContentChangeListener {
		public void onContentChange(int type);
	}

}
