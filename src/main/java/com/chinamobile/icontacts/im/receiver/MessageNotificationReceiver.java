/*
 * Reads the integer extra keyed "MessageNotificationReceiver" and forwards it, boxed, to the
 * callback's three-argument ReceiveResult under ReceiverName; -1 is passed when the extra is
 * absent.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class MessageNotificationReceiver extends BaseReceiver {
	public static final String TAG = MessageNotificationReceiver.class.getSimpleName();
	public static String Command_All = "all";
	public static String ReceiverName = "MessageNotification";
	public static String Action = "com.chinamobile.icontact.im.message.receive.notification";
	
	public MessageNotificationReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Integer msgNotification =  intent.getIntExtra("MessageNotificationReceiver",  -1);
		// The first argument is the literal "msg", not a value taken from the intent.
		mCallback.ReceiveResult("msg", ReceiverName, msgNotification);
	}

}
