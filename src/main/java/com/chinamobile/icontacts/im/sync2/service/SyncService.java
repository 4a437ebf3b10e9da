/*
 * Background service that watches the contacts table and the phone's call state, and runs a
 * once-a-minute timer that shows a toast while the auto-sync setting is on. onStart registers the
 * call listener and a contacts observer and starts the timer; onDestroy takes them down. A
 * contacts change right after a ringing or off-hook call is treated as a call-log change and only
 * logged. Any other change goes through afterContactChanged, which queues a delayed message on the
 * timer handler. The call listener and the observer share the isJustCalled flag.
 */
package com.chinamobile.icontacts.im.sync2.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.util.LogCat;

public class SyncService extends Service{
	private Handler handler;
	private boolean isJustCalled = false;
	private Message msg;
	private SharedPreferences mSharedPreferences;
	private ContentObserver mObserver;
	private SmartSearchHandler mSmartSearchHandler = new SmartSearchHandler(); 
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	 public void onCreate() {
		 // Loaded before any message can reach SmartSearchHandler, which reads the auto-sync flag
		 // from these preferences.
		 mSharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		super.onCreate();
	 }
	 
	 public void onDestroy() {
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Must run before the listener field is cleared below, because listen needs the same
		// instance that was registered.
		phoneMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if(mObserver != null) getContentResolver().unregisterContentObserver(mObserver);
		mPhoneStateListener = null;
		mSmartSearchHandler.removeMessages(0);
		mSmartSearchHandler.removeMessages(1);
		super.onDestroy();
	 }
  
    public void onStart(Intent intent, int startId) { 
    	initSync();
		// Clearing any queued tick first keeps repeated starts from running several one-minute
		// loops side by side. The local msg here shadows the field that afterContactChanged uses.
		mSmartSearchHandler.removeMessages(1);
		Message msg = mSmartSearchHandler.obtainMessage(1);
		msg.what = 1;
		//60s
		mSmartSearchHandler.sendMessageDelayed(msg, 60000); 
        super.onStart(intent, startId);  
    }
    
	/******************自动同步******************/
	public void initSync(){
		//电话记录监听
		TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		phoneMgr.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE); 
		//联系人库监听
		if(mObserver != null) getContentResolver().unregisterContentObserver(mObserver);
		mObserver = new MyContentObserver(SyncService.this, null);
		// Passing false leaves out notifications sent for URIs below the contacts URI. The
		// observer was given no handler, so its onChange posts to handler instead of doing the
		// work itself.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mObserver);
		//处理handler：电话记录变动处理，联系人库变动处理
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					CharSequence text = "联系人数据库变动@@@@@@";
					Log.i("app","text=="+text);
					afterContactChanged();
					break;
				case 2:
					text = "电话日志变动";
					Log.i("app","text=="+text);
					break;

				}
			};
		};
	}
	/**
	 * 联系人数据库变动后进行的处理。
	 */
	public void afterContactChanged(){
		if(msg != null)Log.e("定时", String.valueOf((SystemClock.uptimeMillis()-msg.getWhen())));
		// msg holds the last queued change message, and its when is the uptime at which it is due.
		// A change at uptime 0 queues a message due at 60000. A second change at 10000 gives 10000
		// - 60000 = -50000, which is under 30000, so the pending message is removed and a new one
		// due at 70000 replaces it.
		if(msg != null && SystemClock.uptimeMillis()-msg.getWhen() < 30000)
			mSmartSearchHandler.removeMessages(0);
		msg = mSmartSearchHandler.obtainMessage(0);
		mSmartSearchHandler.sendMessageDelayed(msg, 60000); //延迟1分钟
	}
    /**
     * 电话监听器
     */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			System.out.println("onCallStateChanged=" + state);
			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("app", "PhoneStateListener::onCallStateChanged CALL_STATE_IDLE");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("app", "PhoneStateListener::onCallStateChanged CALL_STATE_RINGING");
				setJustCalled(true);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("app", "PhoneStateListener::onCallStateChanged CALL_STATE_OFFHOOK");
				setJustCalled(true);
				break;
			default:
				Log.i("app", "PhoneStateListener::onCallStateChanged default");
			}
		}
	};
	/**
	 * 设置从通话中返回。
	 */
	public void setJustCalled(boolean calling){
		this.isJustCalled = calling;
	}
	/**
	 * 返回是否刚从通话中退出。
	 */
	public boolean isJustCalled(){
		return this.isJustCalled;
	}
	/**
	 * 数据库联系人表的监听器。
	 */
	class MyContentObserver extends ContentObserver{
		Context mContext;
		public MyContentObserver(Context context, Handler handler) {
			super(handler);
			this.mContext = context;
		}
		@Override
		public void onChange(boolean selfChange) {
			/**
			 * 通话后的第一次变动按电话记录变动处理，其余变动按联系人数据库变动处理。
			 */
			Message message;
			super.onChange(selfChange);
			Log.i("app","isJustCalled=="+isJustCalled);
			// Only the first change after a call counts as a call-log change; the flag is cleared
			// here so that later changes count as contact changes.
			if(isJustCalled()){
				setJustCalled(false);
				//电话记录变动
				message = handler.obtainMessage();
				message.what = 2;
				message.sendToTarget();
			}else{
				//联系人数据库变动
				message = handler.obtainMessage();
				message.what = 1;
				message.sendToTarget();
			}
		}
	}
	
	/******************自动同步******************/
	
	
	/**
	 * 延迟处理自动同步消息，每分钟重新排队一次。
	 */
	public class SmartSearchHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				boolean autoSync = mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_AUTOSYNC, false);
				// Only what 1 is acted on here. It reposts itself 60 s later whatever the setting
				// is, so the loop keeps running until onDestroy removes it.
				if(msg.what==1){
						if(autoSync) Toast.makeText(SyncService.this, "正在自动同步", Toast.LENGTH_SHORT).show();
						Message message = mSmartSearchHandler.obtainMessage();
						message.what = 1;
						mSmartSearchHandler.sendMessageDelayed(message, 60000); // 每分钟一次
				}
			} catch (Exception e) {
				LogCat.getInstance().log(e);
			}
		}
	}
}
