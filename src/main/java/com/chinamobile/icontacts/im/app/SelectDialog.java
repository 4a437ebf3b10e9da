/*
 * Wraps a three-button AlertDialog that is built once in the constructor and forwards each button
 * press to the ButtonInterface given there. show(int) and show(String) set the message on that
 * reused dialog and display it; the other BaseDialog methods do nothing.
 */
package com.chinamobile.icontacts.im.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.chinamobile.icontacts.im.R;

public class SelectDialog extends BaseDialog {

	private AlertDialog selectDialog;
	private Context mContext;
	private ButtonInterface buttonInterface;

	public SelectDialog(Context context, ButtonInterface buttonInterface) {
		this.mContext = context;
		// Must be non-null, since every button handler calls it directly.
		this.buttonInterface = buttonInterface;
		initDialog();
	}

	@Override
	public void initVars() {
		
	}

	@Override
	public void show(int resId) {
		// The dialog is reused, so each call overwrites the previous message.
		selectDialog.setMessage(mContext.getString(resId));
		selectDialog.show();
	}

	@Override
	public void show(String msg) {
		selectDialog.setMessage(msg);
		selectDialog.show();
	}

	@Override
	public void show() {
		
	}

	@Override
	public void hide() {
		
	}

	@Override
	public void initDialog() {
		selectDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.sync_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buttonInterface.PositiveButtonClick();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				buttonInterface.NegativeButtonClick();
			}
		}).setNeutralButton(R.string.app_name, new DialogInterface.OnClickListener() {

			// The neutral button is labelled with the app_name string.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buttonInterface.NeutralButtonClick();
				
			}
		}).create();
	}

	/**
	 * Each method is called once per press of the matching button, on the dialog's click callback.
	 */
	public interface ButtonInterface {

		public void PositiveButtonClick();

		public void NegativeButtonClick();

		public void NeutralButtonClick();
	}
}
