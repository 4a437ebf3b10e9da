/*
 * Shows group-sending progress as a bar plus a "sent/total" label. create builds the view and adds
 * it to a layout; setMaxValue resets the bar to zero against a new total, and updateProgressBar
 * moves it.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;

public class MessageGroupSendingView extends BaseView{
	
	private ProgressBar mGroupSendingBar;
	private TextView mGroup_sending_number;

	private int mMax;
	private int mProgress;
	private String mGroupSendingText;
	
	private MessageGroupSendingView(Context context) {
		super(context, R.layout.message_group_sending_view);
	}
	
	/**
	 * The only way to construct the view, as the constructor is private; the given layout becomes
	 * its parent at once.
	 */
	public static MessageGroupSendingView create(Context context,ViewGroup layout) {
		MessageGroupSendingView view = new MessageGroupSendingView(context);
		layout.addView(view);
		return view;
	}

	public void setMaxValue(int max) {
		mMax = max;
		mGroupSendingBar.setMax(max);
		mGroupSendingBar.setProgress(0);
		// The label restarts at zero, e.g. "0/20" for a max of 20.
		mGroupSendingText = "0" + "/" + mMax; 
		mGroup_sending_number.setText(mGroupSendingText);
	}

	public void updateProgressBar(int progress) {
		mProgress = progress;
		mGroupSendingBar.setProgress(progress);
		// Uses the stored mMax, so setMaxValue should come first; progress 3 with max 10 shows
		// "3/10".
		mGroupSendingText = new StringBuilder().append(mProgress).append("/").append(mMax).toString();
		mGroup_sending_number.setText(mGroupSendingText);
	}

	@Override
	protected void initVar(Context context) {
	}

	@Override
	protected void initView() {
		mGroupSendingBar = (ProgressBar)findViewById(R.id.progress_horizontal);
		mGroup_sending_number = (TextView)findViewById(R.id.group_sending_number);
	}
}
