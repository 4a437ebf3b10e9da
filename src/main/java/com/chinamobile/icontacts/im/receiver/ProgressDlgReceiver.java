/*
 * Forwards the "msg" string extra of each broadcast to the callback together with ReceiverName; a
 * missing extra arrives as null.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class ProgressDlgReceiver extends BaseReceiver{
	public static String ReceiverName = "ProgressDlgReceiver";
	public static String Action = "com.chinamobile.icontacts.im.ProgressDlgReceiver";
	
	/**
	 * The callback must be non-null, because onReceive calls it without a check.
	 */
	public ProgressDlgReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("msg");
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
