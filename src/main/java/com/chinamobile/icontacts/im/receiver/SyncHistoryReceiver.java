/*
 * Passes the "msg" string extra of each broadcast to the callback, tagged with ReceiverName. The
 * Login constant is not read in this receiver.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class SyncHistoryReceiver extends BaseReceiver{
	public static String ReceiverName = "SyncHistoryReceiver";
	public static String Action = "com.chinamobile.icontacts.im.SyncHistoryReceiver";
	public static String Login = "login";
	
	public SyncHistoryReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null if the sender put no "msg" extra.
		String msg = intent.getStringExtra("msg");
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
