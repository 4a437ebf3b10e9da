/*
 * Builds a non-cancelable network-error AlertDialog once in the constructor, with one button that
 * opens a system settings screen and one that cancels. Only show(int) displays it, after setting
 * the message from a string resource; the other BaseDialog methods do nothing.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.ApplicationUtils;

public class NetworkWarnDialog extends BaseDialog {

	private Context mContext;
	private AlertDialog NetWorkDialog;
	private String msg;

	public NetworkWarnDialog(Context context) {
		this.mContext = context;
		initDialog();
	}

	@Override
	public void initVars() {
		
	}

	@Override
	public void show(int resId) {
		// The same dialog instance is reused, so each call replaces the previous message.
		NetWorkDialog.setMessage(mContext.getString(resId));
		NetWorkDialog.show();
	}

	@Override
	public void show(String msg) {
		
	}

	@Override
	public void show() {
		
	}

	@Override
	public void hide() {
		
	}

	@Override
	public void initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// setCancelable(false) means the back key does not close it; the user has to press one of
		// the two buttons.
		builder.setTitle(R.string.networkerrortitle).setMessage(msg).setCancelable(false).setPositiveButton("进入设置", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The ApplicationUtils device check chooses between the general settings screen
				// and the wireless settings screen.
				if (ApplicationUtils.isOphone()) {
					mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
				} else {
					mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		NetWorkDialog = builder.create();
	}

}
