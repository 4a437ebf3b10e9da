/*
 * Confirmation dialog shown before a contact sync. It inflates the syncactiondlg layout into a
 * non-cancelable AlertDialog built once in the constructor. show(type, listener) stores both
 * values, fills the message for types 2 to 5 and displays the dialog. OK passes the stored
 * listener to the ContactManager singleton to start syncing; Cancel may reset the SHARE_GROUP
 * preference. initVars must run before initDialog, because initDialog commits a flag to the
 * preferences it opens.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontracts.im.sync.platform.ContactManager;

public class SyncDialog extends BaseDialog {

	private Context mContext;
	private AlertDialog syncActionDialog;
	private SharedPreferences sharedPreferences;
	private TextView tv_message;
	private TextView tv_message_notice;
	private ContactManager.SyncListener listener;
	/**
	 * -1 until show(type, listener) stores a type; the Cancel handler compares against it.
	 */
	private int syncActionType = -1;

	public SyncDialog(Context context) {
		this.mContext = context;
		this.initVars();
		this.initDialog();
	}

	@Override
	public void initVars() {
		// Must be set before initDialog, which writes to these preferences.
		sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void show(int resId) {

	}

	@Override
	public void show(String msg) {

	}

	/**
	 * 显示弹出框
	 * 
	 * @param type
	 *            同步类型
	 * @param listener
	 *            同步监听器
	 */
	public void show(int type, ContactManager.SyncListener listener) {
		this.syncActionType = type;
		this.listener = listener;

		// On API 14 and above the message text is forced to black.
		if (Build.VERSION.SDK_INT >= 14) {
			tv_message.setTextColor(mContext.getResources().getColor(R.color.black));
		}

		// Types 5, 2 and 3 set the message and hide the notice. Type 4 does the same and also
		// recolors the notice. Any other type hides the notice and leaves tv_message as an earlier
		// call or the layout left it.
		if (type == 5
				|| type == 2
				|| type == 3) {
			setMessage(syncActionType);
			tv_message_notice.setVisibility(View.GONE);
		} else if (type == 4) {
			setMessage(syncActionType);
			tv_message_notice.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT >= 14) {
				tv_message_notice.setTextColor(mContext.getResources().getColor(R.color.black));
			}
		} else {
			tv_message_notice.setVisibility(View.GONE);
		}

		syncActionDialog.show();
	}

	private void clickAction() {
		// Uses the listener stored by the most recent show(type, listener) call.
		ContactManager.getInstance().syncContacts(listener);
	}

	@Override
	public void show() {
		
	}

	@Override
	public void hide() {
		syncActionDialog.dismiss();
	}

	@Override
	public void initDialog() {
		View syncActionView = LayoutInflater.from(mContext).inflate(R.layout.syncactiondlg, null);
		// setCancelable(false) stops outside touches from closing it; the back key is handled by
		// the key listener below.
		syncActionDialog = new AlertDialog.Builder(mContext).setTitle(R.string.sync_title).setCancelable(false).setView(syncActionView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				clickAction();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Compares the stored type with a resource id, so this matches only when the
				// caller passed that id as the type.
				if (syncActionType == R.string.share_group_update) {
					sharedPreferences.edit().putInt(GlobalConfig.SHARE_GROUP, -1).commit();
				}
			}
		}).create();
		// Back dismisses the dialog and consumes the key, so neither button callback runs.
		syncActionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					syncActionDialog.dismiss();
					return true;
				}
				return false;
			}
		});
		tv_message = (TextView) syncActionView.findViewById(R.id.tv_message);
		tv_message_notice = (TextView) syncActionView.findViewById(R.id.tv_message_notice);
		// Every construction resets "isdownloadimage" to false with a synchronous commit.
		sharedPreferences.edit().putBoolean("isdownloadimage", false).commit();
	}

	/**
	 * 设置显示信息
	 * 
	 * @param msg
	 */
	private void setMessage(String msg) {
		// Parses msg as HTML, so markup in it is rendered rather than shown literally.
		tv_message.setText(Html.fromHtml(msg));
	}

	/**
	 * 设置显示信息
	 * 
	 * @param id
	 */
	private void setMessage(int id) {
		// Sets the HTML text first; types 2, 4 and 5 then replace it with a plain resource string,
		// and other ids keep the HTML text.
		tv_message.setText(Html.fromHtml("<font size=\"18\"  color=\"red\">\u5c06\u624b\u673a\u4e0a\u7684\u901a\u8baf\u5f55\u4e0a\u4f20\u5230\u7f51\u7edc\u4e2d \uff0c\u8986\u76d6\u7f51\u7edc\u4e0a\u7684\u901a\u8baf\u5f55\uff0c\u5e76\u628a\u76f8\u540c\u7684\u8054\u7cfb\u4eba\u5408\u5e76\u3002\u786e\u8ba4\u4e0a\u4f20\u5417\uff1f</font><br/><font size=\"4\">\uff08\u5982\u679c\u4f60\u4e0a\u4f20\u7684\u8054\u7cfb\u4eba\u59d3\u540d\u53ca\u53f7\u7801\u5b8c\u5168\u76f8\u540c\uff0c\u5c06\u5bf9\u5176\u8fdb\u884c\u5408\u5e76\uff09</font>"));
		switch (id) {
		case 2:
			tv_message.setText(mContext.getString(R.string.synccontacts));
			break;
		case 4:
			tv_message.setText(mContext.getString(R.string.uploadcontacts));
			break;
		case 5:
			tv_message.setText(mContext.getString(R.string.downloadcontacts));
			break;
		default:
			break;
		}
	}
}
