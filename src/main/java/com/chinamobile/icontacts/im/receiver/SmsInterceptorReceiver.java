/*
 * Screens incoming SMS while the app's SMS notification setting is on. It joins all PDUs of the
 * broadcast into one body and checks the sender against the white or black list chosen in
 * settings. Messages that pass are stored in the app's own inbox through IContactIMAccessor. The
 * broadcast is then aborted, which keeps an ordered broadcast from lower-priority receivers; when
 * the setting is off, it returns before aborting.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony.TextBasedSmsColumns;
import android.telephony.SmsMessage;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.util.SettingManager;

import java.util.Date;

public class SmsInterceptorReceiver extends BroadcastReceiver {
	private String TAG = SmsInterceptorReceiver.class.getSimpleName();
	public static final String Action = "android.provider.Telephony.SMS_RECEIVED";
	
	private Context mContext;

	/**
	 * This stored context, not the one passed to onReceive, is the one used to read settings in
	 * smsInterceptor.
	 */
	public SmsInterceptorReceiver(Context context){
		mContext = context;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if(!SettingManager.getInstance().isOpenSmsNotification()){
			return;
		}
		if(null != bundle){
			String fromNumber=null;
			boolean isInterceptor=false;
			// Each PDU is one part of a message; the parts are appended in order to form the full
			// text.
			Object[] myOBJpdus = (Object[]) bundle.get("pdus"); 
			SmsMessage[] smsMessages = new SmsMessage[myOBJpdus.length];
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < myOBJpdus.length; i++) { 
				smsMessages[i] = SmsMessage.createFromPdu((byte[])myOBJpdus[i]);
				fromNumber = smsMessages[i].getDisplayOriginatingAddress();
				// Each pass overwrites the sender and verdict, so those from the last PDU decide
				// whether the message is stored.
				isInterceptor = smsInterceptor(fromNumber);
				body.append(smsMessages[i].getDisplayMessageBody());
			}
			if(!isInterceptor){
				insertDb(body.toString(), fromNumber);
			}
		}
		abortBroadcast();
	}
	
	/**
	 * Returns true to block: in white-list mode when the filtered number is unlisted (count 0),
	 * otherwise when the black list contains it.
	 */
	private boolean smsInterceptor(String address){
		boolean isInterceptor = false;
		address = MessageUtils.numberFilter(address);
		SharedPreferences mPerferences = mContext.getSharedPreferences( GlobalConfig.SETTING_NAME, 0);
		boolean white = mPerferences.getBoolean(GlobalConfig.SETTING_OPEN_WHITE, false);
		if(white){
			isInterceptor = (BlackWhiteListDBManager.checkWhiteByNumber(address) == 0) ? true : false;
		}else{
			isInterceptor = (BlackWhiteListDBManager.checkBlackByNumber(address) != 0) ? true : false;
		}
		return isInterceptor;
	}
	/**
	 * Stored as an inbox message stamped with the current time rather than any time carried in the
	 * PDU.
	 */
	private void insertDb(String body,String address){
		com.chinamobile.icontacts.im.message.model.SmsMessage message = new com.chinamobile.icontacts.im.message.model.SmsMessage();
		message.setBody(body);
		message.setFrom(address);
		message.setBoxType(TextBasedSmsColumns.MESSAGE_TYPE_INBOX);
		message.setDate(new Date());
		IContactIMAccessor.getInstance().insertSmsMessage(message, false);   
	}
}
