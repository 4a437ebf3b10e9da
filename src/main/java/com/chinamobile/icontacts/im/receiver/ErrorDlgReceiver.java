/*
 * Relays error broadcasts to the callback in one of two ways, chosen by the integer "type" extra:
 * type 1 is repackaged and handed to the callback's onReceive, while any other value, including a
 * missing extra read as 0, goes to ReceiveResult with the "msg" string.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class ErrorDlgReceiver extends BaseReceiver{
    private static final String LOG_TAG = "ImportVCardActivity";
	public static String ReceiverName = "ErrorDlgReceiver";
	public static String Action = "com.chinamobile.icontacts.im.ErrorDlgReceiver";
	public static String Login = "login";
	
	public ErrorDlgReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("msg");
		int type = intent.getIntExtra("type", 0);
		if(type == 1){
		    // The new Intent carries only name, msg and type, so any other extras of the original
		    // broadcast are dropped.
		    Intent intent2= new Intent();
		    intent2.putExtra("name", ReceiverName);
	        intent2.putExtra("msg", msg);
	        intent2.putExtra("type", 1);
		    mCallback.onReceive(context, intent2);
		    return;
		}
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
