/*
 * Shows the remote-delete privacy settings screen and opens the screens that send the delete SMS,
 * set a first password or change it. The view switches to an activated state whenever the shared
 * PrivacyProtector singleton reports activation. In that state the activate button is hidden, the
 * modify button is shown, the state text changes and the red notice is hidden. The check runs in
 * onCreate, in onResume and after an activate tap. A logged-in user's protector is activated with
 * the login password, so no separate setup is needed; otherwise tapping activate opens the
 * password setup screen. A broadcast receiver, registered only between onResume and onPause, lets
 * other code trigger the activate tap.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.util.PrivacyProtector;
import com.chinamobile.icontacts.im.util.SettingManager;

public class PrivacyProtectionAcitvity extends Activity implements
		OnClickListener
{

	private Context mContext;
	private RelativeLayout sendDeleteSms;
	private Button mBtnActivate;
	private Button mBtnModification;
	private TextView mTextPasswordState;
	private TextView mRedNoticeText;
	
	private BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_privacy_protect);
		mContext = this;
		initControls();

		// A logged-in user gets the protector activated with the stored login password right away.
		// Activation is skipped if it is already on, so an existing password is not replaced.
		if (SettingManager.isLoginSuccess(mContext))
		{
			if (!PrivacyProtector.getInstance().isActivated())
			{
				PrivacyProtector.getInstance().activatePrivacyProtector(SettingManager.getLoginPassword(mContext));
			}
			mBtnActivate.setVisibility(View.GONE);
			mBtnModification.setVisibility(View.VISIBLE);
			mTextPasswordState.setText(R.string.activated_remote_password_text);
			mRedNoticeText.setVisibility(View.GONE);
		}

		// Covers the not-logged-in case where the protector was activated earlier, for example
		// with a password chosen on the setup screen.
		if (PrivacyProtector.getInstance().isActivated())
		{
			mBtnActivate.setVisibility(View.GONE);
			mBtnModification.setVisibility(View.VISIBLE);
			mTextPasswordState.setText(R.string.activated_remote_password_text);
			mRedNoticeText.setVisibility(View.GONE);
		}
		
		// Created here so it exists before onResume registers it. On receipt it runs the activate
		// button's click handler, the same path as a user tap.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e("", "*************");
				mBtnActivate.performClick();
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Listens for broadcasts whose action is the string "PrivacyProtectionAcitvity". The state
		// is checked again because a password may have been set on a screen opened from here.
		registerReceiver(broadcastReceiver, new IntentFilter("PrivacyProtectionAcitvity"));
		if (PrivacyProtector.getInstance().isActivated())
		{
			mBtnActivate.setVisibility(View.GONE);
			mBtnModification.setVisibility(View.VISIBLE);
			mTextPasswordState.setText(R.string.activated_remote_password_text);
			mRedNoticeText.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so each resume/pause cycle registers and
		// unregisters the receiver once.
		unregisterReceiver(broadcastReceiver);
	}

	private void initControls()
	{
		sendDeleteSms = (RelativeLayout) findViewById(R.id.send_delete_sms);
		sendDeleteSms.setOnClickListener(this);
		mTextPasswordState = (TextView) findViewById(R.id.text_delete_password_state);
		mRedNoticeText = (TextView) findViewById(R.id.red_notice_text);
		mBtnActivate = (Button) findViewById(R.id.btn_activate);
		mBtnActivate.setOnClickListener(this);
		mBtnModification = (Button) findViewById(R.id.btn_modification);
		mBtnModification.setOnClickListener(this);
	}

	public static Intent createIntent(Context from)
	{
		return new Intent(from, PrivacyProtectionAcitvity.class);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.send_delete_sms:
			startActivity(RemoteSenderAcitvity.createIntent(this));
			break;
		// When logged in, this activates the protector with the login password if needed and shows
		// a toast. When not logged in, it opens the setup screen, and onResume shows the result on
		// return.
		case R.id.btn_activate:
			if (SettingManager.isLoginSuccess(mContext))
			{
				if (!PrivacyProtector.getInstance().isActivated())
				{
					PrivacyProtector.getInstance().activatePrivacyProtector(SettingManager.getLoginPassword(mContext));
				}
				Toast.makeText(mContext, getString(R.string.set_remote_password_text), Toast.LENGTH_LONG).show();
				mBtnActivate.setVisibility(View.GONE);
				mBtnModification.setVisibility(View.VISIBLE);
				mTextPasswordState.setText(R.string.activated_remote_password_text);
				mRedNoticeText.setVisibility(View.GONE);
			} else
			{
				startActivity(RemotePasswordSettingActivity.createIntent(mContext));
			}
			break;
		case R.id.btn_modification:
			startActivity(RemotePasswordAlterActivity.createIntent(mContext));
			break;
		default:
			break;
		}
	}
}
