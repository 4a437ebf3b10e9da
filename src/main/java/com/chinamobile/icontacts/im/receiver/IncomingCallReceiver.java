/*
 * Reacts to phone-state and outgoing-call broadcasts. Outgoing numbers and permitted incoming
 * numbers get a location toast. A ringing call is ended when white-list mode is on and the number
 * is unlisted, or when that mode is off and the number is black-listed. The static flag isincoming
 * marks a call that was seen ringing; while it is set, each state change goes to the static
 * listeners, and the return to idle may open the add-to-black-list dialog. That dialog check reads
 * mStartTime and incomingNumber, which the ringing branch stores in static fields, like
 * isincoming.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.chinamobile.icontacts.im.app.AddBlackListDialog;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.jni.Jni;

import java.util.HashSet;

public class IncomingCallReceiver extends BaseReceiver {
	public static final String Action = "android.intent.action.PHONE_STATE";
	/**
	 * Shared by all instances and guarded by its own monitor in addListener, removeListener and
	 * callBack.
	 */
	private static HashSet<IncomingCallListener> mListeners = new HashSet<IncomingCallReceiver.IncomingCallListener>();
	private TelecomManager iTelephony;
	private Jni jniEngine = Jni.getInstance(); 
	private static SharedPreferences sp;
	/**
	 * Uptime in ms when ringing began; set to 0 after a call is ended, so the span measured at
	 * idle covers the whole uptime and normally exceeds the 3000 ms limit.
	 */
	private static long mStartTime = 0;
	/**
	 * Static so it carries over between broadcasts: set on ringing, cleared on an outgoing call,
	 * and never cleared on idle.
	 */
	private static boolean isincoming = false;
	private static String incomingNumber;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Settings are read again on every broadcast, so a change of list mode applies from the
		// next call.
		sp = context.getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		try {
			// Outgoing calls are not screened; they only clear the incoming flag and show the
			// location.
			if (intent.getAction().equals( "android.intent.action.NEW_OUTGOING_CALL" )) {
				isincoming = false;
				String EXTRA_PHONE_NUMBER = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);  
				Log.e("","ACTION_NEW_OUTGOING_CALL:PHONE_NUMBER="+EXTRA_PHONE_NUMBER);  
				showLocation(context, EXTRA_PHONE_NUMBER);
				return;
			}
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The state comes from TelephonyManager at the time of handling, not from the intent's
			// extras.
			switch (telephonyManager.getCallState()) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(isincoming) Log.e("","CALL_STATE_OFFHOOK:"+incomingNumber);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				isincoming = true;
				Log.e("","CALL_STATE_RINGING:"+incomingNumber);
				mStartTime = SystemClock.uptimeMillis();
				incomingNumber = intent.getStringExtra("incoming_number"); 
				try {
					iTelephony = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
					// Removes "+86" wherever it appears, so "+8612345" is looked up as "12345".
					incomingNumber = incomingNumber.replace("+86", "");
					boolean white = sp.getBoolean(GlobalConfig.SETTING_OPEN_WHITE, false);
					// White-list mode lets only listed numbers ring through; otherwise only
					// black-listed numbers are ended.
					if(white){
						if(BlackWhiteListDBManager.checkWhiteByNumber(incomingNumber.replace("+86", "")) > 0){
							showLocation(context, incomingNumber);
						}else if(iTelephony != null) { 
							iTelephony.endCall();
							// Reset so the idle branch does not offer the add-to-black-list dialog
							// for a call that was ended here.
							mStartTime = 0;
						}
					}else{
						if(BlackWhiteListDBManager.checkBlackByNumber(incomingNumber.replace("+86", "")) > 0){
							iTelephony.endCall();
							mStartTime = 0;
						}else{
							showLocation(context, incomingNumber);
						}
					}
				} catch (Exception e) {
					// Failures here are swallowed after isincoming is already set, so the listener
					// notification below still runs.
					e.printStackTrace();
				}
				break; 
			case TelephonyManager.CALL_STATE_IDLE:
				// Only calls that rang reach the dialog check.
				if(isincoming) {
					Log.e("","CALL_STATE_IDLE:"+incomingNumber);
					showAddBlackDialogIfNeeded(context);
				}
				break;
			}
			// The state is read again here, so listeners get the current state, which may differ
			// from the one handled above.
			if(isincoming){
				callBack(telephonyManager.getCallState());
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the set under the lock and notifies outside it, so a listener can add or remove
	 * listeners from onIncomingCall without a ConcurrentModificationException.
	 */
	private void callBack(int state){
		HashSet<IncomingCallListener> listeners = null;
		synchronized (mListeners) {
			listeners = (HashSet<IncomingCallListener>)mListeners.clone();
		}

		for(IncomingCallListener l : listeners)
			l.onIncomingCall(incomingNumber, state);
	}
	
	/**
	 * Offers the dialog only when ringing ended within 3000 ms, the number is non-empty and no
	 * contact matches it (contact id 0). For example, ringing at uptime 10000 and idle at 12000
	 * gives a span of 2000, which qualifies.
	 */
	private void showAddBlackDialogIfNeeded(Context context) {
		long timeSpan = SystemClock.uptimeMillis() - mStartTime;
		int id = IContactIMAccessor.getInstance().getContactInfoForPhoneNumber(incomingNumber).getContactId();
		if (timeSpan < 3000 && !TextUtils.isEmpty(incomingNumber) && id == 0) {
			AddBlackListDialog.open();
			context.startActivity(AddBlackListDialog.createIntent(context, incomingNumber));
			// Cleared so a later idle broadcast does not open the dialog again for this call.
			mStartTime = 0;
		}
	}
	
	public void showLocation(Context context, String number) {
		String str = Jni.findLoc(number);
		// Only locations containing the city character are shown, with the last character cut off
		if (!TextUtils.isEmpty(str) && str.contains("\u5e02")) {
			str = str.substring(0, str.length() - 1);
			Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
		}
	}
	
	public static void removeListener(IncomingCallListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public static void addListener(IncomingCallListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}
	
	/**
	 * state is a TelephonyManager CALL_STATE_* value; phoneNumber is the number stored from the
	 * ringing broadcast, with "+86" removed.
	 */
	public interface IncomingCallListener {
		public void onIncomingCall(String phoneNumber, int state);
	}
}
