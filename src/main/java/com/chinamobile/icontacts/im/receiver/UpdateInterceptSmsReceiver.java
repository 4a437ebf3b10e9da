/*
 * Forwards each broadcast's "msg" string extra, or null when it is absent, to the callback
 * together with ReceiverName, so a callback shared by several receivers can tell them apart.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class UpdateInterceptSmsReceiver extends BaseReceiver{
	public static String ReceiverName = "UpdateInterceptSmsReceiver";
	public static String Action = "com.chinamobile.icontacts.im.UpdateInterceptSmsReceiver";
	
	public UpdateInterceptSmsReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("msg");
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
