/*
 * Shows and edits the stored setting for whether SIM contacts are visible, and displays how many
 * SIM contacts exist. The toggle starts from the stored value, or false when unset. Each tap
 * writes the new value with a synchronous commit, updates the label and signals a content change
 * through ContactsObserver. The SIM count is fetched off the main thread on every resume.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.observer.ContactsObserver;

public class ContacsAlertActivity extends Activity implements OnClickListener{
	private ToggleButton isOffContactsBtn;
	private SharedPreferences mSharedPreferences;
	private TextView mCount;
	private boolean isOff ;
	private TextView isVisibleSimContact;
	Editor editor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before setContentView, since window features must be requested before content is
		// set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_contacts_alert);
		initControls();
	}
	private void initControls() {
		mSharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, MODE_PRIVATE);
		editor = mSharedPreferences.edit();
		isOffContactsBtn = (ToggleButton)findViewById(R.id.contacts_alert_btn_setting);
		isOffContactsBtn.setOnClickListener(this);
		isOffContactsBtn.setChecked(mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS,false));
		mCount = (TextView)findViewById(R.id.contacts_count);
		isVisibleSimContact = (TextView)findViewById(R.id.isvisible_sim_contact);
		// The label follows the stored state: unchecked shows the text for hidden SIM contacts.
		if(!isOffContactsBtn.isChecked()){
			isVisibleSimContact.setText(R.string.unvisible_sim_contact);
		}else{
			isVisibleSimContact.setText(R.string.visible_sim_contact);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Counting runs in doInBackground to keep the accessor's query off the main thread;
		// onPostExecute then fills the format string on the main thread, so a result of 5 becomes
		// sim_count_string with 5 as its only argument.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... params) {
				int ret = 0;
				IContactIMAccessor iaccessor = IContactIMAccessor.getInstance();
				ret = iaccessor.getSimContactCount();
				return ret;
			}
			@Override
			protected void onPostExecute(Integer result) {				
				Object[] obs = new Object[1];
				obs[0] = result;
				mCount.setText(getString(R.string.sim_count_string, obs));
			}        	
        };
        task.execute();
	}
	public static Intent createIntent(Context context) {
		return new Intent(context,ContacsAlertActivity.class);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_alert_btn_setting:
            // By the time onClick runs, the ToggleButton has already flipped its checked state, so
            // isChecked() here is the new value and the setChecked calls below only restate it.
            Log.e("","isChecked"+isOffContactsBtn.isChecked());
            Log.e("","mSharedPreferences"+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS,true));
			if(isOffContactsBtn.isChecked()){
				setContactsAlertValue(true);
				isOffContactsBtn.setChecked(true);
				isVisibleSimContact.setText(R.string.visible_sim_contact);
			}else{
				setContactsAlertValue(false);
				isOffContactsBtn.setChecked(false);
				isVisibleSimContact.setText(R.string.unvisible_sim_contact);
			}
            ContactsObserver.getObserver().notifyContentChange();
            Log.e("","isChecked"+isOffContactsBtn.isChecked());
            Log.e("","mSharedPreferences"+mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS,true));
			break;
		default:
			break;
		}
	}

	private void setContactsAlertValue(boolean check) {
		SharedPreferences.Editor editor =  mSharedPreferences.edit();
		editor.putBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS,check);
		// commit writes synchronously, so the value is stored before notifyContentChange lets
		// observers read it again.
		editor.commit();
	}
}
