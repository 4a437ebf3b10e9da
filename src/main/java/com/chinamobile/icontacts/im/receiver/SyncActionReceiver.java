/*
 * Forwards the integer "msg" extra of each broadcast to the callback under ReceiverName, using -1
 * when it is absent. The string constants name sync operations, but onReceive does not read them.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class SyncActionReceiver extends BaseReceiver{
	public static String ReceiverName = "SyncActionReceiver";
	public static String Action = "com.chinamobile.icontacts.im.SyncActionReceiver";
	public static String Login = "login";
	public static String SyncContact = "synccontact";
	public static String UploadContact = "uploadcontact";
	public static String DownloadContact = "downloadcontact";
	public static String UploadSms = "uploadsms";
	public static String DownloadSms = "downloadsms";
	public static String SyncHistory = "synchistory";
	
	public SyncActionReceiver(ReceiverCallBack callbackObject){
		mCallback = callbackObject;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Unlike the sibling receivers, "msg" is read as an int, so a sender that puts a String
		// gets -1 here.
		int msg = intent.getIntExtra("msg", -1);
		mCallback.ReceiveResult(msg, ReceiverName);
	}

}
