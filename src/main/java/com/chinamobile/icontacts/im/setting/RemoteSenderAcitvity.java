/*
 * Collects a target phone number and the remote-delete password and hands them to
 * PrivacyProtector.sendRemoteClearCommand. The number is validated first, then the password, and
 * each shows a toast on failure, so at most one message appears per tap. On success a toast is
 * shown and the screen closes.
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
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.PrivacyProtector;

public class RemoteSenderAcitvity extends Activity implements OnClickListener
{
	private Button remoteSure;
	private Button remoteCancle;
	private EditText remotePhoneNumber;
	private EditText remotePassword;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_remote_delete_sms);
		mContext = this;
		initControls();
	}

	private void initControls()
	{
		remoteSure = (Button) findViewById(R.id.btn_remote_sms_sure);
		remoteCancle = (Button) findViewById(R.id.btn_remote_sms_cancle);
		remoteSure.setOnClickListener(this);
		remoteCancle.setOnClickListener(this);
		remotePhoneNumber = (EditText) findViewById(R.id.remote_delete__phone_number);
		remotePassword = (EditText) findViewById(R.id.remote_delete_password);
	}

	public static Intent createIntent(Context from)
	{
		return new Intent(from, RemoteSenderAcitvity.class);
	}

	/**
	 * An empty number gets its own message. Otherwise the number must be exactly 11 characters
	 * long, so "1380013800" with 10 is rejected. Only the length is tested, not which characters
	 * are used.
	 */
	private boolean check()
	{
		boolean isChecked = false;
		String textStrPhoneNumber = remotePhoneNumber.getText().toString();
		if (TextUtils.isEmpty(textStrPhoneNumber))
		{
			showToast(R.string.input_your_phone_number);
		} else if (textStrPhoneNumber.length() != 11)
		{
			showToast(R.string.wrong_phone_number);
		} else
		{
			isChecked = true;
		}
		return isChecked;
	}

	/**
	 * Any text of 6 or more characters passes. Shorter text, including an empty field, shows the
	 * password prompt.
	 */
	private boolean checkPassword()
	{
		boolean isChecked = false;
		String textStrPassword = remotePassword.getText().toString();
		if (textStrPassword.length() < 6)
		{
			showToast(R.string.input_your_password_text);
		} else
		{
			isChecked = true;
		}
		return isChecked;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btn_remote_sms_sure:
			if (check())
			{
				// Runs only after the number passed, so a bad number never produces a second toast
				// about the password.
				if (checkPassword())
				{
					String textStrPhoneNumber = remotePhoneNumber.getText().toString();
					String textStrPassword = remotePassword.getText().toString();
					// The argument order is password first, then phone number.
					PrivacyProtector.getInstance().sendRemoteClearCommand(textStrPassword, textStrPhoneNumber);
					Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			break;
		case R.id.btn_remote_sms_cancle:
			finish();
			break;
		default:
			break;
		}
	}

	private void showToast(int msg)
	{
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
