/*
 * Carries message status reports: createIntent builds a broadcast holding a message id, a type and
 * optionally a status code, and onReceive turns it into a MessageState for the callback. Types 0
 * and 2 take the code from STATUS_CODE_KEY, defaulting to 0, while type 1 uses getResultCode(),
 * the broadcast's result code.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class MessageStateReceiver extends BaseReceiver {
	public static final String TAG = MessageStateReceiver.class.getSimpleName();
	public static String Command_All = "all";
	public static String ReceiverName = "SmsStatus";
	public static String Action = "com.chinamobile.icontact.im.sms.send.status";
	
	public MessageStateReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 marks a missing id or type.
		int messageId = intent.getIntExtra("MESSAGE_ID_KEY", -1);
		int messageType = intent.getIntExtra("MESSAGE_TYPE_KEY", -1);
		
		MessageState status = new MessageState();
		status.messageId = messageId;
		status.messageType = messageType;
		
		// Any other type, including -1, leaves StateCode at 0.
		switch(messageType){
		case 0:
			status.StateCode = intent.getIntExtra("STATUS_CODE_KEY", 0);
			break;
		case 1:
			status.StateCode = getResultCode();
			break;
		case 2:
			status.StateCode = intent.getIntExtra("STATUS_CODE_KEY", 0);
			break;
		}
		mCallback.ReceiveResult("msg", ReceiverName, status);
	}
	
	/**
	 * Note the argument order: createIntent(5, 2, 0) sets id 5, status 2 and type 0, which
	 * onReceive reports as StateCode 2.
	 */
	public static Intent createIntent(int messageId,int ststeCode,int messageType) {
		Intent intent = createIntent(messageId, messageType);
		intent.putExtra("STATUS_CODE_KEY", ststeCode);
	    return intent;
	}
	public static Intent createIntent(int messageId, int messageType) {
	    Intent intent = new Intent(Action);
	    intent.putExtra("MESSAGE_ID_KEY", messageId);
	    intent.putExtra("MESSAGE_TYPE_KEY", messageType);
	    return intent;
	}
	
	/**
	 * An inner non-static class, so each instance holds a reference to a MessageStateReceiver.
	 */
	public class MessageState{
		public int messageId;
		public int StateCode;
		public int messageType;
	}
}
