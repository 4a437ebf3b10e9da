/*
 * Passes the "msg" string extra of each broadcast to the callback, tagged with ReceiverName; the
 * Register constant is not read here.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class SyncRegisterReceiver extends BaseReceiver{
	public static String ReceiverName = "SyncRegisterReceiver";
	public static String Action = "com.chinamobile.icontacts.im.SyncRegisterReceiver";
	public static String Register = "register";
	
	public SyncRegisterReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Read as a string; a missing extra reaches the callback as null.
		String msg = intent.getStringExtra("msg");
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
