/*
 * Queries free SMS usage for the number stored under "username1" and shows the sent, usable and
 * remaining counts. initView must run first in onCreate because it assigns sharedPreferences. A
 * GetInfoDataTask then fetches three counts from SSOUtils behind a non-cancelable spinner and
 * writes them to the text views. When no number is stored, no task runs and the views keep their
 * layout text.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.message.util.SSOUtils;

public class FreeSmsCheckInfoActivity extends Activity {
	private Context mContext;
	private SSOUtils sso;
	private TextView mTextAlready;
	private TextView mTextCan;
	private TextView mTextRemain;
	private ProgressDialog waittingDataDialog;
	private SharedPreferences sharedPreferences;
	private int mSendCount;
	private int mCanCount;
	private int mAllFreeCount;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_sms_check_view);
		mContext = this;
		initView();
		String number = sharedPreferences.getString("username1", "");
		if(!TextUtils.isEmpty(number)){
			GetInfoDataTask gdTask = new GetInfoDataTask(number);
			gdTask.execute();
		}
	}
	
	
	private void initView(){
		sso = SSOUtils.getInstance(this);
		sharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
		mTextAlready = (TextView) findViewById(R.id.txtalreadyNum);
		mTextCan = (TextView) findViewById(R.id.txtcanNum);
		mTextRemain = (TextView) findViewById(R.id.txtremainNum);
	}
     private void initwaittingDialog(String msg){
    	waittingDataDialog = new ProgressDialog(mContext);
		waittingDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waittingDataDialog.setMessage(msg);
		waittingDataDialog.setIndeterminate(false);
		waittingDataDialog.setCancelable(false);
	}
     
     @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class GetInfoDataTask extends AsyncTask<Void, Void, Object>{
		String mNumber;
		
		private GetInfoDataTask(String number) {
			mNumber = number;
		}

		@Override
		protected Object doInBackground(Void... params) {
			// These fields are written on the worker thread and read in onPostExecute, which
			// AsyncTask makes safe to see; mCanCount is the monthly quota minus sent, for example
			// 50 - 20 = 30, and is not clamped, so it can go negative.
			mSendCount = sso.getSentCount(mNumber);
			mCanCount = sso.getMonthCount(mNumber) - mSendCount;
			mAllFreeCount = sso.getAllFreeCount(mNumber);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			mTextAlready.setText(mSendCount+"条");
			mTextCan.setText(mCanCount+"条");
			int count = mAllFreeCount - mSendCount;
			// Remaining is clamped at zero: 100 free with 120 sent shows 0 rather than -20.
			if(count < 0 ) count = 0;
			mTextRemain.setText(count+"条");
			// The spinner cannot be cancelled by the user, so it stays up until this line runs.
			waittingDataDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			initwaittingDialog("正在查询数据...");
			waittingDataDialog.show();
		}
		
		
	}
	
	

}
