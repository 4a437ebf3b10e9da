/*
 * Forwards the "msg" string extra of each broadcast to the callback, tagged with ReceiverName so a
 * callback shared by several receivers can tell which one reported.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class ContactDownImageFrom139Receiver extends BaseReceiver{
	public static String ReceiverName = "ContactDownImageFrom139Receiver";
	public static String Action = "com.chinamobile.icontact.im.contact.ContactDownImageFrom139Receiver";
	
	public ContactDownImageFrom139Receiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Null when the sender put no "msg" extra; it is passed on as is.
		String msg = intent.getStringExtra("msg");
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
