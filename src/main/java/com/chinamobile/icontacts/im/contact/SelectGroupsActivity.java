/*
 * Shows the cached group list in one of two modes chosen by FLAG_KEY. Selection mode shows
 * checkboxes and an OK button that sends the checked group ids to a static listener set by
 * createIntent. Manage mode hides OK/Cancel and the add button. In both modes, tapping a group
 * opens GroupManageActivity for it. onDestroy clears the listener.
 */
package com.chinamobile.icontacts.im.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.view.GroupListView;
import com.chinamobile.icontacts.im.setting.GroupManageActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupsActivity extends Activity implements View.OnClickListener,GroupListView.OnGroupListMenuClickListener
, GroupListView.OnGroupItemClickListener,GroupListView.OnGroupItemSelectedListener{
	
	private final String TAG = SelectGroupsActivity.class.getSimpleName();
	
	/**
	 * MANAGE_STATE is 0 and SELECT_STATE is 1; any other value makes initView skip both mode
	 * branches.
	 */
	private static final String FLAG_KEY = "FLAG_KEY";
	public static final int SELECT_STATE = 1;
	public static final int MANAGE_STATE = 0;
	private Context mContext;
	private int mFlag = SELECT_STATE;
	
	private GroupListView mGroupListView;
	private LinearLayout mOkCancelLayout;

	private Button mBtnGroupOk;
	private Button mBtnGroupCancel;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Build.VERSION.SDK_INT < 14){            
            setTheme(android.R.style.Theme_Light);
        }else{
            setTheme(android.R.style.Theme_Holo_Light);
        }
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selection_group_activity);
		// initVar must run first, because initView reads mFlag.
		initVar(this);
		initView();
		addListener();
	}
	
	private void addListener() {
		mBtnGroupOk.setOnClickListener(this);
		mBtnGroupCancel.setOnClickListener(this);
		
		mGroupListView.setOnMenuClickListener(this);
		mGroupListView.setOnGroupItemClickListener(this);
		mGroupListView.setOnGroupItemSelectedListener(this);
	}

	private void initVar(Context context) {
		mContext = context;
		mFlag = getIntent().getIntExtra(FLAG_KEY, SELECT_STATE);
	}
	
	private void initView() {
		mGroupListView = GroupListView.create(
				mContext, ContactsShareData.getInstance().getGroupListCache(), 
				((LinearLayout)findViewById(R.id.selection_group_layout)));
		mGroupListView.setHeaderItemHidden();
		
		mOkCancelLayout = (LinearLayout)findViewById(R.id.selection_ok_cancel_layout);
		mBtnGroupOk = (Button)findViewById(R.id.btn_group_ok);
		mBtnGroupCancel = (Button)findViewById(R.id.btn_group_cancel);
		
		// OK starts disabled; only onGroupItemSelected turns it on, and only while at least one
		// group is checked.
		setBtnGroupOkEnabled(false);
		if(mFlag == SELECT_STATE)
		{
			mGroupListView.setDisplaySelectState(true);
		}
		else if(mFlag == MANAGE_STATE)
		{
			mGroupListView.setDisplayManageState(true);
			// In manage mode a long press does not also act as a click.
			mGroupListView.setOnItemLongClickDoOnItemClick(false);
			mGroupListView.setAddGroupButtonVisibility(View.GONE);
			mOkCancelLayout.setVisibility(View.GONE);
		}
	}
	
	public static Intent createIntent(Context context,int flag,OnGroupsSelectedListener listener)
	{
		// Static, so each call replaces the listener of any earlier Intent.
		mListener = listener;
		Intent intent = new Intent(context, SelectGroupsActivity.class);
		intent.putExtra(FLAG_KEY, flag);
		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_group_ok:
			finishSelection();
			finish();
			break;
		case R.id.btn_group_cancel:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void finishSelection()
	{
		if(mListener != null)
		{
			// Every key in the selection states is returned in SparseBooleanArray key order
			// (ascending); the boolean values are not read.
			SparseBooleanArray statesArray = mGroupListView.getSelectionStates();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for(int i = 0;i<statesArray.size();i++)
			{
				ids.add(statesArray.keyAt(i));
			}
			mListener.onGroupsSelectFinish(ids);	
		}
	}
	
	@Override
	public void onGroupListMenuClick(int id, int position, int flag) {
		
	}

	@Override
	public void onGroupItemClick(int groupId, int position, List<Integer> ids) {
		// Fires in both modes and opens the manage screen for the tapped group.
		startActivity(GroupManageActivity.createIntent(mContext,groupId));
	}

	@Override
	public void onGroupHeaderItemClick(int position) {}
	
	private void setBtnGroupOkEnabled(boolean isEnabled) {
		mBtnGroupOk.setEnabled(isEnabled);
	}
	@Override
	public void onGroupItemSelected(int postion,
			SparseBooleanArray selectedStates) {
		// The OK button is enabled for a count of 1 or more and disabled at 0.
		if(selectedStates.size() > 0)
		{
			setBtnGroupOkEnabled(true);
		}
		else
		{
			setBtnGroupOkEnabled(false);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static listener means a later finishSelection without a new createIntent
		// delivers nothing.
		mListener = null;
	}
	public interface OnGroupsSelectedListener
	{
		public void onGroupsSelectFinish(ArrayList<Integer> selectedIds);
	}
	
	private static OnGroupsSelectedListener mListener;

	@Override
	public void onGroupItemLongClick(int groupId, int position) {
		
	}

}
