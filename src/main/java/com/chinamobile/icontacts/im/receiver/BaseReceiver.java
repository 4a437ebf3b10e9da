/*
 * Holds the ReceiverCallBack that subclasses assign in their constructors; the base onReceive does
 * nothing with any broadcast.
 */
package com.chinamobile.icontacts.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;

public class BaseReceiver extends BroadcastReceiver {
	protected ReceiverCallBack mCallback;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
