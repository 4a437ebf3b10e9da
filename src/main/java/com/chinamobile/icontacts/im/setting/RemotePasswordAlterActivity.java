/*
 * Lets the user replace the remote-delete password held by the PrivacyProtector singleton. The
 * form takes the old password and the new one typed twice. check validates them in a fixed order
 * and shows one toast for the first failure. Only a passing check leads to modifyPassword, a
 * confirmation toast and closing the screen. onStart hides the current-password row depending on
 * whether the login password verifies against the protector.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.PrivacyProtector;
import com.chinamobile.icontacts.im.util.SettingManager;

public class RemotePasswordAlterActivity extends Activity implements
		OnClickListener
{

	private Context mContext;
	private Button mRemoteSure;
	private Button mRemoteCancle;
	private EditText mOldPassword;
	private LinearLayout mCurrentPassword;
	private EditText mNewPassword;
	private EditText mSecondNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alter_remote_delete_password);
		mContext = this;
		initControls();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start. The row is hidden when the stored login password fails
		// verification, and nothing in this class makes it visible again.
		if (!PrivacyProtector.getInstance().verifyPassword(SettingManager.getLoginPassword(mContext)))
		{
			mCurrentPassword.setVisibility(View.GONE);
		}
	}

	private void initControls()
	{
		mOldPassword = (EditText) findViewById(R.id.edit_old_password);
		mNewPassword = (EditText) findViewById(R.id.edit_new_password);
		mSecondNewPassword = (EditText) findViewById(R.id.edit_second_new_password);
		mCurrentPassword = (LinearLayout) findViewById(R.id.text_current_password);

		mRemoteSure = (Button) findViewById(R.id.btn_remote_sure);
		mRemoteSure.setOnClickListener(this);
		mRemoteCancle = (Button) findViewById(R.id.btn_remote_cancle);
		mRemoteCancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btn_remote_sure:
			// Read before check(), so the values passed to modifyPassword are the same text that
			// check validates; nothing changes the fields between the two reads on the main
			// thread.
			String textStrOld = mOldPassword.getText().toString();
			String textStrNew = mNewPassword.getText().toString();
			if (check())
			{
				PrivacyProtector.getInstance().modifyPassword(textStrOld, textStrNew);
				Toast.makeText(mContext,
						getString(R.string.alert_remote_password_text),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case R.id.btn_remote_cancle:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Tests in a fixed order and stops at the first failure: old password empty, either new entry
	 * shorter than 6 characters, entries differ, then old password rejected by the protector. For
	 * example, new entries "qwerty" and "qwerty1" fail the match test, so the protector is never
	 * asked. Returns true only when all four tests pass.
	 */
	private boolean check()
	{
		boolean isChecked = false;
		String textStrOld = mOldPassword.getText().toString();
		String textStrNew = mNewPassword.getText().toString();
		String textStrSecondNew = mSecondNewPassword.getText().toString();
		if (TextUtils.isEmpty(textStrOld))
		{
			Toast.makeText(mContext,
					getString(R.string.input_old_password_text),
					Toast.LENGTH_SHORT).show();
		} else if (textStrNew.length() < 6 || textStrSecondNew.length() < 6)
		{
			Toast.makeText(mContext,
					getString(R.string.new_password_not_empty_text),
					Toast.LENGTH_SHORT).show();
		} else if (!textStrNew.equals(textStrSecondNew))
		{
			Toast.makeText(mContext,
					getString(R.string.password_not_same_text),
					Toast.LENGTH_SHORT).show();
		} else if (!PrivacyProtector.getInstance().verifyPassword(textStrOld))
		{
			Toast.makeText(mContext,
					getString(R.string.wrong_old_password_text),
					Toast.LENGTH_SHORT).show();
		} else
		{
			isChecked = true;
		}
		return isChecked;
	}

	public static Intent createIntent(Context from)
	{
		return new Intent(from, RemotePasswordAlterActivity.class);
	}
}
