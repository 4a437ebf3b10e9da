/*
 * Sets a first remote-delete password; the privacy screen opens it from the activate button when
 * the user is not logged in. The two entries must pass check. The protector is then activated with
 * the new password and the screen closes, and the privacy screen's onResume shows the activated
 * state.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.PrivacyProtector;

public class RemotePasswordSettingActivity extends Activity implements
		OnClickListener
{
	private Context mContext;
	private Button mBtnSure;
	private Button mBtnCancle;
	private EditText mNewPassword;
	private EditText mSecondNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_delete_password_setting);
		mContext = this;
		initControls();
	}

	private void initControls()
	{
		mNewPassword = (EditText) findViewById(R.id.edit_setting_new_password);
		mSecondNewPassword = (EditText) findViewById(R.id.edit_setting_second_password);
		mBtnSure = (Button) findViewById(R.id.btn_setting_sure);
		mBtnSure.setOnClickListener(this);
		mBtnCancle = (Button) findViewById(R.id.btn_setting_cancle);
		mBtnCancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btn_setting_sure:
			if (check())
			{
				String textStrNew = mNewPassword.getText().toString();
				// If the protector is already active, this leaves its password unchanged, yet the
				// success toast still shows and the screen still closes.
				if (!PrivacyProtector.getInstance().isActivated())
				{
					PrivacyProtector.getInstance().activatePrivacyProtector(textStrNew);
				}
				Toast.makeText(
						mContext,
						getString(R.string.setting_password_success),
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case R.id.btn_setting_cancle:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Both entries need at least 6 characters. Length is checked before equality, so a short pair
	 * such as "12345"/"12345" gets the length message. Returns true only when both tests pass.
	 */
	private boolean check()
	{
		boolean isCheck = false;
		String textStrNew = mNewPassword.getText().toString();
		String textStrSecondNew = mSecondNewPassword.getText().toString();
		if (textStrNew.length() < 6 || textStrSecondNew.length() < 6)
		{
			Toast.makeText(mContext,
					getString(R.string.new_password_not_empty_text),
					Toast.LENGTH_SHORT).show();
		} else if (!textStrNew.equals(textStrSecondNew))
		{
			Toast.makeText(mContext,
					getString(R.string.password_not_same_text),
					Toast.LENGTH_SHORT).show();
		} else
		{
			isCheck = true;
		}
		return isCheck;
	}

	public static Intent createIntent(Context from)
	{
		return new Intent(from, RemotePasswordSettingActivity.class);
	}
}
