/*
 * Wraps one AlertDialog with an OK button. The constructor builds it once after initVars, and
 * every show call reuses it. The show variants set the message, or the title and message, from
 * resources or plain text before showing. A title set this way persists into later shows. Pressing
 * OK releases the app's wake lock when it is held.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.chinamobile.icontacts.im.IContactIMApp;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

public class ErrorDialog extends BaseDialog {
	
    private Context mContext;
	private SharedPreferences sharedPreferences;
	private AlertDialog errorDialog;
	
	public ErrorDialog(Context context) {
		this.mContext = context;
		initVars();
		initDialog();
	}
	
	public void setTitle(int id) {
		errorDialog.setTitle(mContext.getString(id));
	}
	
	public void initDialog()
    {
        // The title stays sync_title until setTitle or show(int, int) replaces it.
        errorDialog = new AlertDialog.Builder(this.mContext).setTitle(
				R.string.sync_title).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						errorDlgClick();
					}
				}).create();
    }
	
	public void initVars()
    {
		sharedPreferences = this.mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
    }
	
	public void show(int id) {
		errorDialog.setMessage(mContext.getString(id));
		errorDialog.show();
	}
	
	public void show(int alert, int msg) {
	    errorDialog.setTitle(mContext.getString(alert));
        errorDialog.setMessage(mContext.getString(msg));
        errorDialog.show();
    }
	
	public void hide() {
		errorDialog.dismiss();
	}
	
	public boolean isShowing() {
		return errorDialog.isShowing();
	}
	
	private void errorDlgClick(){
	    // Both checks must pass before release is called, so release only acts on a lock that
	    // exists and is held.
	    if(IContactIMApp.getWakeLock() != null && IContactIMApp.getWakeLock().isHeld()){
	        IContactIMApp.getWakeLock().release();
	    }
	}

	public void show() {
		errorDialog.show();
	}

    public void show(String msg) {
        // Failures while showing are caught and only printed. The title set after show also
        // persists into later shows.
        try {
            
            errorDialog.setMessage(msg);
            errorDialog.show();
            errorDialog.setTitle("提示");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
