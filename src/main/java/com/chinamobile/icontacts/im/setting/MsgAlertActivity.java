/*
 * Shows four toggle switches for message alert settings and keeps each toggle's checked state as a
 * boolean in the private shared preferences file named by GlobalConfig.SETTING_NAME. onCreate
 * builds a title-less screen and calls initControls. That method opens the preferences and one
 * shared editor, binds the views, makes the activity the click listener for every toggle, and
 * restores each toggle from its key. On each tap, onClick writes the toggle's current state
 * through the matching set...AlertValue method, which commits at once. For three of the toggles it
 * also switches the label beside them.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;

public class MsgAlertActivity extends Activity implements View.OnClickListener {
	/**
	 * Each toggle mirrors one boolean key: checked is stored as true, unchecked as false.
	 */
	private ToggleButton isOffSmsBtn,// 是否关闭新短信提示
			isOffFmsBtn,// 是否关闭飞信提示
			isOffWmsBtn,// 是否关闭微博短信提示
			isOffYmsBtn;// 是否关闭邮箱短信提示
	
	/**
	 * Labels for three of the toggles; the plain SMS toggle has none.
	 */
	private TextView fTextView;
	private TextView wTextView;
	private TextView yTextView;
	private SharedPreferences mSharedPreferences;
	/**
	 * Created once in initControls and reused by every setter; each put is followed by commit, so
	 * the value is written before the click handler returns.
	 */
	SharedPreferences.Editor editor;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_msg_alert);
		
		// Must follow setContentView, because findViewById only finds views in the inflated
		// layout.
		initControls();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化控件
	 */
	private void initControls()
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		mSharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
		editor = mSharedPreferences.edit();
		
		isOffSmsBtn = (ToggleButton)findViewById(R.id.sms_alert_btn_setting);
		isOffFmsBtn = (ToggleButton)findViewById(R.id.feixin_sms_alert_btn_setting);
		isOffWmsBtn = (ToggleButton)findViewById(R.id.weibo_sms_alert_btn_setting);
		isOffYmsBtn = (ToggleButton)findViewById(R.id.yx_sms_alert_btn_setting);
		
		fTextView = (TextView) findViewById(R.id.text_open_feixin);
		wTextView = (TextView) findViewById(R.id.text_open_weibo);
		yTextView = (TextView) findViewById(R.id.text_open_mail);
		
		isOffSmsBtn.setOnClickListener(this);
		isOffFmsBtn.setOnClickListener(this);
		isOffWmsBtn.setOnClickListener(this);
		isOffYmsBtn.setOnClickListener(this);
		
		//读取上次保存数据
		isOffSmsBtn.setChecked(mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SMSALERT, true));
		// A missing key reads as true, so on first launch all four toggles start checked.
		isOffFmsBtn.setChecked(mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_FMSALERT, true));
		isOffWmsBtn.setChecked(mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_WMSALERT, true));
		isOffYmsBtn.setChecked(mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_YMSALERT, true));
		fTextView.setText(isOffFmsBtn.isChecked() ? R.string.open_feixin : R.string.shut_feixin);
		wTextView.setText(isOffWmsBtn.isChecked() ? R.string.open_weibo : R.string.shut_weibo);
		yTextView.setText(isOffYmsBtn.isChecked() ? R.string.open_mail : R.string.shut_mail);
	}

	@Override
	public void onClick(View v) {
		// A ToggleButton flips its own checked state before its click listener runs, so
		// isChecked() here already gives the state the user just chose.
		switch (v.getId()) {
		case R.id.sms_alert_btn_setting:
		{
			Log.e("","isChecked="+isOffSmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SMSALERT, true));
			
			// Example: a checked toggle is tapped and becomes unchecked, so false is written under
			// SETTING_OPEN_SMSALERT, and later reads return false instead of the true default.
			if (!isOffSmsBtn.isChecked()) {
				setSmsAlertValue(false);
				isOffSmsBtn.setChecked(false);
			}else {
				setSmsAlertValue(true);
				isOffSmsBtn.setChecked(true);
			}
			Log.e("","isChecked="+isOffSmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SMSALERT, true));
		}
		break;
		case R.id.feixin_sms_alert_btn_setting:
		{
			Log.e("","isChecked="+isOffFmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_FMSALERT, true));
			
			// Unchecked writes false and shows shut_feixin; checked writes true and shows
			// open_feixin. initControls sets this label from the restored state.
			if (!isOffFmsBtn.isChecked()) {
				setFmsAlertValue(false);
				isOffFmsBtn.setChecked(false);
				fTextView.setText(R.string.shut_feixin);
			}else{
				setFmsAlertValue(true);
				isOffFmsBtn.setChecked(true);
				fTextView.setText(R.string.open_feixin);
			}
			Log.e("","isChecked="+isOffFmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_FMSALERT, true));
		}
		break;
		case R.id.weibo_sms_alert_btn_setting:
		{
			Log.e("","isChecked="+isOffWmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_WMSALERT, true));
			
			if (!isOffWmsBtn.isChecked()) {
				setWmsAlertValue(false);
				isOffWmsBtn.setChecked(false);
				wTextView.setText(R.string.shut_weibo);
			}else{
				setWmsAlertValue(true);
				isOffWmsBtn.setChecked(true);
				wTextView.setText(R.string.open_weibo);
			}
			Log.e("","isChecked="+isOffWmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_WMSALERT, true));
		}
		break;
		case R.id.yx_sms_alert_btn_setting:
		{
			Log.e("","isChecked="+isOffYmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_YMSALERT, true));
			
			if (!isOffYmsBtn.isChecked()) {
				setYmsAlertValue(false);
				isOffYmsBtn.setChecked(false);
				yTextView.setText(R.string.shut_mail);
			}else {
				setYmsAlertValue(true);
				isOffYmsBtn.setChecked(true);
				yTextView.setText(R.string.open_mail);
			}
			Log.e("","isChecked="+isOffYmsBtn.isChecked());
			Log.e("","mSharedPreferences="+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_YMSALERT, true));
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Boolean is unboxed for putBoolean; every caller here passes a literal true or false.
	 */
	private void setSmsAlertValue(Boolean check)
	{
		editor.putBoolean(GlobalConfig.SETTING_OPEN_SMSALERT,check);
		editor.commit();
	}
	
	private void setFmsAlertValue(Boolean check)
	{
		editor.putBoolean(GlobalConfig.SETTING_OPEN_FMSALERT, check);
		editor.commit();
	}
	
	private void setWmsAlertValue(Boolean check)
	{
		editor.putBoolean(GlobalConfig.SETTING_OPEN_WMSALERT, check);
		editor.commit();
	}
	private void setYmsAlertValue(Boolean check)
	{
		editor.putBoolean(GlobalConfig.SETTING_OPEN_YMSALERT, check);
		editor.commit();
	}

	/**
	 * The intent carries no extras; the screen reads everything it shows from preferences.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, MsgAlertActivity.class);
	}
}
