/*
 * Shows a sync-failure alert whose Retry button maps the displayed failure text back to its sync
 * action and broadcasts that action to SyncActionReceiver.Action. Both buttons release the app's
 * wake lock if it is still held. The constructor builds the AlertDialog once, and each show
 * overload sets the message (and optionally the title) on that same dialog before showing it. The
 * text stored in msg is what Retry later compares.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.chinamobile.icontacts.im.IContactIMApp;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.receiver.SyncActionReceiver;

public class ErrorDialog1 extends BaseDialog{

    private Context mContext;
    private AlertDialog errorDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Text of the message last shown; Retry compares it against the failure strings, and Cancel
     * sets it back to null.
     */
    String msg;
    
    public ErrorDialog1(Context context){
    	mContext = context;
    	initVars();
    	initDialog();
    	
	}
    
    /**
     * The extra carries the action's string resource id as an int under "msg", not the resolved
     * text.
     */
    private void sendBroadcast(int msg) {
		Intent response_intent = new Intent(SyncActionReceiver.Action);
		response_intent.putExtra("msg", msg);
		mContext.sendBroadcast(response_intent);
		
	}

	@Override
	public void initDialog() {
		errorDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.sync_title)
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton ){

									// The wake lock is released first, so it is freed even when
									// the message matches none of the failure strings and nothing
									// is broadcast.
									if(IContactIMApp.getWakeLock() != null && IContactIMApp.getWakeLock().isHeld()){
										IContactIMApp.getWakeLock().release();
									}
									
									// The failure text is matched against the localized "_failed"
									// strings, so Retry only re-broadcasts when the dialog was
									// opened with one of those exact strings as its message.
									if(msg!=null){
										if (msg.equals(mContext.getString(R.string.synccontacts_failed))) {
											sendBroadcast(R.string.synccontacts);
											return ;
										} else if (msg.equals(mContext.getString(R.string.downloadcontacts_failed))) {
											sendBroadcast(R.string.downloadcontacts);
											return ;
										} else if (msg.equals(mContext.getString(R.string.uploadcontacts_failed))) {
											sendBroadcast(R.string.uploadcontacts);
											return ;
										} else if (msg.equals(mContext.getString(R.string.uploadsms_failed))) {
											sendBroadcast(R.string.uploadsms);
											return ;
										} else if (msg.equals(mContext.getString(R.string.downloadsms_failed))) {
											sendBroadcast(R.string.downloadsms);
											return ;
										} else if (msg.equals(mContext.getString(R.string.deletesms_failed))) {
											sendBroadcast(R.string.deletesms);
											return ;
										}
									
								}}

							})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								msg = null;
								if(IContactIMApp.getWakeLock() != null && IContactIMApp.getWakeLock().isHeld()){
									IContactIMApp.getWakeLock().release();
								}
							}
						}).create();
	}

	@Override
	public void initVars() {
		sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME,Context.MODE_PRIVATE); 
	}
	
	/*只有错误提示信息，没有标题*/
	public void show(int msg){
		// The resource id is resolved to text here so Retry can compare strings. The title is not
		// reset, so one set by an earlier show(int, int) call stays on the dialog.
		this.msg = mContext.getString(msg);
		errorDialog.setMessage(this.msg);
		errorDialog.show();
	}
	
	public void show (int title,int msg){
		errorDialog.setTitle(mContext.getString(title));
		this.msg = mContext.getString(msg);
		errorDialog.setMessage(this.msg);
		errorDialog.show();
	}
	
	@Override
	public void hide() {
		errorDialog.dismiss();
	}
	
	private void errorDlgClick(){
		
	}

	@Override
	public void show() {
		
	}
	/**
	 * A raw string reaches Retry unchanged, so Retry re-broadcasts only if it equals one of the
	 * localized failure strings exactly.
	 */
	public void show(String msg)
	{
		this.msg = msg;
		errorDialog.setMessage(msg);
		errorDialog.show();
	}

}
