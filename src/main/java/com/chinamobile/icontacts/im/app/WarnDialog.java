/*
 * Asks about syncing contacts, with upload, sync and cancel buttons. Each show(int) call dismisses
 * the current dialog, builds a new one, adds buttons based on the resource id and sets one of two
 * messages. Upload and sync both lead to clickAction, which opens the main activity with a sync
 * extra when the "login" preference is true, or the login settings screen otherwise. Every button
 * press and the back key clear the data-dirty flag in iContactStats.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.receiver.SyncActionReceiver;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;
import com.chinamobile.icontacts.im.util.iContactStats;

public class WarnDialog extends BaseDialog {
	
	private AlertDialog firstdlg;
	private Context mContext;
	private SharedPreferences sharedPreferences;
	/**
	 * Set to the resource id of the action button that was pressed.
	 */
	private int syncActionType = -1;

	public WarnDialog(Context context) {
		this.mContext = context;
		this.initVars();
		this.initDialog();
	}

	@Override
	public void initVars() {
		sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void show(int resId) {
		// For the upload resource the upload button is not added; each show builds a fresh dialog
		// so buttons from an earlier show do not carry over.
		firstdlg.dismiss();
		initDialog();
		// For example, R.string.uploadcontacts leaves out the positive upload button, so only sync
		// and cancel appear.
		if (resId == R.string.uploadcontacts) {
			initbtn(false);
		} else {
			initbtn(true);
		}
		// Only first_dlg_msg_two gets its own message; any other id, uploadcontacts included,
		// shows first_dlg_msg.
		if (resId == R.string.first_dlg_msg_two) {
			firstdlg.setMessage(mContext
					.getString(R.string.first_dlg_msg_two));
		} else {
			firstdlg.setMessage(mContext
					.getString(R.string.first_dlg_msg));
		}
		
		firstdlg.show();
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
		// The dialog is created empty and configured directly; initbtn adds its buttons later.
		firstdlg = new AlertDialog.Builder(mContext).create();
		firstdlg.setTitle(R.string.sync_title);
		// Labels are cached for initbtn, so initbtn has to run after initDialog.
		btnStr1 = mContext.getString(R.string.first_dlg_upload);
		btnStr2 = mContext.getString(R.string.first_dlg_cancle);
		btnStr3 = mContext.getString(R.string.first_dlg_sync);
		firstdlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back clears the dirty flag but returns false, so default handling still
				// dismisses the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					iContactStats.getInstance(mContext).set_Data_Dirty(false);
				}
				return false;

			}
		});
	}
	
	/**
	 * The negative (cancel) button takes the default branch, but the dirty flag is still cleared
	 * for every button.
	 */
	DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: // 上传按钮
				syncActionType = R.string.uploadcontacts;
				clickAction();
				break;
			case DialogInterface.BUTTON_NEUTRAL: // 同步按钮
				syncActionType = R.string.synccontacts;
				clickAction();
				break;
			default:
				break;
			}
			iContactStats.getInstance(mContext).set_Data_Dirty(false);
		}
	};
	private String btnStr1;
	private String btnStr2;
	private String btnStr3;
	
	/**
	 * setButton, setButton3 and setButton2 map to the positive, neutral and negative buttons,
	 * matching the cases in buttonClick.
	 */
	private void initbtn(boolean boo) {
		if (boo) {
			firstdlg.setButton(btnStr1, buttonClick);// btnstr1 : 上传按钮
		}
		firstdlg.setButton3(btnStr3, buttonClick);
		firstdlg.setButton2(btnStr2, buttonClick);

	}
	
	private void clickAction() {
		// A missing "login" preference counts as logged out and leads to the login screen.
		if (sharedPreferences.getBoolean("login", false)) {
			Intent intent1 = new Intent();
			Bundle bundle = new Bundle();
			// Passes "syncactivity" = 3 to the main activity.
			bundle.putInt("syncactivity", 3);
			intent1.putExtras(bundle);
			intent1.setClass(mContext,IContactIMMain.class);
			mContext.startActivity(intent1);
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, SettingNewLoginActivity.class);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Broadcasts SyncActionReceiver.Action with the type as the int extra "msg".
	 */
	private void sendBroadcast(int type) {
		Intent response_intent = new Intent(SyncActionReceiver.Action);
		response_intent.putExtra("msg", type);
		mContext.sendBroadcast(response_intent);
	}
}
