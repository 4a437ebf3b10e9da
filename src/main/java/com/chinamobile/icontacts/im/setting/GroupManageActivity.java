/*
 * Shows one contact group's name, member count and ringtone, and lets the user change its members
 * and its ringtone. The group id arrives as an intent extra written by createIntent, and every
 * onStart reads the group again from the shared group-list cache and redraws the screen. Tapping
 * the member row opens the contact picker with this activity as its listener.
 * onContactsSelectFinish then removes the members that were not picked and adds the picked ones
 * through two background tasks. Tapping the ring row opens the ringtone picker, and the chosen
 * tone is saved for all members on a worker thread before the label is reloaded on the UI thread.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.SelectContactsActivity;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.RingToneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for its two rows and receives the picker's result through
 * OnContactsSelectedListener.
 */
public class GroupManageActivity extends Activity implements View.OnClickListener, 
		SelectContactsActivity.OnContactsSelectedListener{
	
	private final static String TAG = GroupManageActivity.class.getSimpleName();
	
	/**
	 * Extra key for the group id; createIntent writes it and initData reads it, and a missing
	 * extra reads as -1.
	 */
	private static final String GROUP_ID_KEY = "GROUP_ID_KEY";
	private Context mContext;
	
	private IContactIMAccessor mAccessor;
    private Group mGroup;
	private RelativeLayout mMemberCountLayout;
	private RelativeLayout mRingNameLayout;
	private TextView mRingName;
	private TextView mMemberCount;
	private TextView mGroupTitle;
	/**
	 * Label shown whenever loadRing cannot resolve a Ringtone for the group.
	 */
	private String defalutRingTitle = "默认铃声";

    /**
     * Request code for the ringtone picker, matched in onActivityResult.
     */
    public static final int RINGTONE_PICKED = 1;
    /**
     * Ringtone URI in string form; loadRing sets it from the first member and a picker result
     * replaces it; pickRingtone passes it along and updateRing saves it.
     */
    private String mCustomRingtone;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is chosen by platform level and applied before super.onCreate and before any
		// view is inflated.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setTheme(android.R.style.Theme_Light);
		} else {
			setTheme(android.R.style.Theme_Holo_Light);
		}		
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_manage_activity);
		initVar(this);
		initView();
		addListener();
	}
	
	private void initVar(Context context) {
		mContext = context;
		mAccessor = IContactIMAccessor.getInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Data is loaded in onStart and not in onCreate, so the title, count and ring are read
		// again each time the screen becomes visible, for example after returning from the contact
		// picker.
		initData();
	}

	private void initView() {
		mMemberCountLayout = (RelativeLayout) findViewById(R.id.group_manage_member_layout);
		mRingNameLayout = (RelativeLayout) findViewById(R.id.group_manage_ring_layout);
		mRingName = (TextView) findViewById(R.id.group_manage_ring_name);
		mMemberCount = (TextView) findViewById(R.id.group_manage_member_count);
		mGroupTitle = (TextView) findViewById(R.id.group_manage_title);
	}

	private void initData() {
		int id = getIntent().getIntExtra(GROUP_ID_KEY, -1);
		// mGroup can be null here, so the display, ring and picker paths each check it first.
		mGroup = ContactsShareData.getInstance().getGroupListCache().getById(id);
		displayTitleAndMemberCount();
		loadRing();
	}

	private void displayTitleAndMemberCount() {
		if (mGroup != null) {
			String title = mGroup.getName();
			mGroupTitle.setText(title);
            // When the group has no id list, the count view keeps its layout text.
            if (mGroup.getContactIdList() != null) {
                String count = getString(R.string.group_detail_member_count, mGroup.getContactIdList().size());
                mMemberCount.setText(count);
            }
        }
	}
	
	private void addListener() {
		mMemberCountLayout.setOnClickListener(this);
		mRingNameLayout.setOnClickListener(this);
	}
	
	// 供Activity外部调用的接口，用于创建对该Activity进行跳转的Intent
	public static Intent createIntent(Context context, int groupId) {
		Intent intent = new Intent(context, GroupManageActivity.class);
		intent.putExtra(GROUP_ID_KEY, groupId);
		return intent;
	}
	
	// 选择自定义铃声
	private void pickRingtone( ) {
        // mCustomRingtone is still null until loadRing or a pick has set it.
        startActivityForResult(RingToneUtils.createPickRingToneIntent(mCustomRingtone), RINGTONE_PICKED);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.group_manage_member_layout:
				startManageActivity();
				break;
			case R.id.group_manage_ring_layout:
				pickRingtone();
				break;
			default:
				break;
		}
	}
	
	private void startManageActivity() {
		if (mGroup != null && mGroup.getContactIdList() != null) {
			// This activity is passed as the listener, which is how onContactsSelectFinish gets
			// called; nothing opens without a group and its id list.
			Intent intent  = SelectContactsActivity.createIntentRaw(mContext, 2, mGroup.getContactIdList(), GroupManageActivity.this);
			startActivity(intent); 
		}
	}
	
	private void loadRing(){
		Ringtone ringtone = null;
		// Only the first member's ringtone is read, so an empty group, or a first member with no
		// URI, shows the default label.
		if(mGroup != null && mGroup.getContactIdList()!=null && mGroup.getContactIdList().size()>0){
			Uri ringtoneUri = IContactIMAccessor.getInstance().getRingtoneUri(mGroup.getContactIdList().get(0));
			if(ringtoneUri!=null) {
				mCustomRingtone = ringtoneUri.toString();
				ringtone = RingToneUtils.getRingTone(mContext, ringtoneUri);
			}
		}
		if (ringtone!=null) {
			mRingName.setText(ringtone.getTitle(mContext));
		} else {
			mRingName.setText(defalutRingTitle);
		}
	
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and unknown request codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RINGTONE_PICKED:
                Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                mCustomRingtone = RingToneUtils.getPickedRingTone(pickedUri);
				// Saving runs on a plain thread so the UI thread is not blocked by the write.
				new Thread(updateRing).start();
				break;
			default:
				break;
			}
		}
	}
	
	 /**
	  * Saves the chosen tone for every member id, then posts loadRing through a view so the label
	  * is updated on the UI thread, where views may be touched.
	  */
	 private Runnable updateRing = new Runnable() {
	        @Override
	        public void run() {
	            RingToneUtils.saveRingToneData(mCustomRingtone, mGroup.getContactIdList());
	            mRingName.post(new Runnable() {
		            @Override
		            public void run() {	
		            	loadRing();
		            }
		        });
	        }
	 };

	@Override
	public void onContactsSelectFinish(ArrayList<DetailContact> detailContactList) {
		for(int i=0;i<detailContactList.size();i++){
			Log.e(TAG, "name:"+detailContactList.get(i).getName()+"|rawId:"+detailContactList.get(i).getRawId());

		}
		deleteContactsInGroup(detailContactList);
		addContactsInGroup(detailContactList);
	}

	/**
	 * Every selected raw id is sent, existing members included; the group id goes in a second list
	 * because the task takes params[0] as contact ids and params[1] as group ids.
	 */
	private void addContactsInGroup(ArrayList<DetailContact> detailContactList) {
		if (mGroup.getContactIdList() != null) {
			ArrayList<Integer> addIds = new ArrayList<Integer>();
			for (DetailContact detailContact : detailContactList) {
				addIds.add(detailContact.getRawId());
				Log.e(TAG, "add:name:"+detailContact.getName()+"|rawId:"+detailContact.getRawId());
			}
		AddContactsIntoGroupTask task = new AddContactsIntoGroupTask();
		ArrayList<Integer> groupIds = new ArrayList<Integer>();
		groupIds.add(mGroup.getId());
		task.execute(addIds, groupIds);
        }
	}
	
	/**
	 * A member stays only if some selected contact has the same raw id. For example, members [3,
	 * 5, 7] with 5 and 9 selected give deletes [3, 7], and addContactsInGroup sends [5, 9].
	 */
	private void deleteContactsInGroup(ArrayList<DetailContact> detailContactList) {
		if (mGroup.getContactIdList() != null) {
			List<Integer> deleteIds = new ArrayList<Integer>();
			int i = 0;
			Log.e(TAG, "mGroup getContactIdList:"+mGroup.getContactIdList().toString());
			for (Integer id : mGroup.getContactIdList()) {
				if (!isContainRaw(id,detailContactList)) {
					deleteIds.add(id);
					Log.e(TAG, "delete:id:"+id);
				}
			i++;		
			}
		
		DeleteContactsFromGroupTask task = new DeleteContactsFromGroupTask();
		
		task.execute(deleteIds);
        }
	}
	
	/**
	 * Linear search over the selection, returning true on the first raw id that matches.
	 */
	private boolean isContainRaw(Integer id,
			ArrayList<DetailContact> detailContactList) {
		for (DetailContact detailContact : detailContactList) {
			if (id == detailContact.getRawId()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Adds params[0] to each group in params[1] through the shared cache while a dialog the user
	 * cannot cancel blocks the screen.
	 */
	private class AddContactsIntoGroupTask extends AsyncTask<ArrayList<Integer>, Integer, Void> {

		private ProgressDialog mWaittingDialog;
		@Override
		protected Void doInBackground(ArrayList<Integer>... params) {
			ArrayList<Integer> groupIds = params[1];
			for (Integer id : groupIds) {
				ContactsShareData.getInstance().getGroupListCache().addContactsIntoGroup(id, params[0]);
			}
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is made in onPreExecute, which runs on the UI thread before
            // doInBackground, so it exists here.
            mWaittingDialog.dismiss();
            Toast.makeText(mContext, "添加成功", 0).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWaittingDialog = ApplicationUtils.createWaittingDialog(mContext, "正在添加组成员...");
            mWaittingDialog.setCancelable(false);
            mWaittingDialog.show();
        }
	}
	
	/**
	 * Removes the given contact ids from the current group through the shared cache, showing a
	 * dialog the user cannot cancel until it ends.
	 */
	private class DeleteContactsFromGroupTask extends AsyncTask<List<Integer>, Integer, Void> {

		private ProgressDialog mWaittingDialog;
		@Override
		protected Void doInBackground(List<Integer>... params) {
			// The value the cache returns is only written to the log.
			int id = ContactsShareData.getInstance().getGroupListCache().deleteGroupContacts(mGroup.getId(), params[0]);
			Log.e(TAG, "DeleteContactsFromGroupTask--->doInBackground--finish:groupid:"+mGroup.getId()+"|ids:"+params[0]+"|return id:"+id);
            return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mWaittingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mWaittingDialog = ApplicationUtils.createWaittingDialog(mContext, "正在移出联系人...");
            mWaittingDialog.setCancelable(false);
            mWaittingDialog.show();
        }
	}

}
