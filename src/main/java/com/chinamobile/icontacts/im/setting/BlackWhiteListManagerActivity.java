/*
 * Hosts three list pages (black list, white list and intercepted messages) as child activities of
 * an ActivityGroup, each started through the local activity manager with its decor view added to a
 * ViewFlipper in PAGES order, so flipper index and PAGES index match. The intent's TYPE extra
 * picks the first page. The tab buttons then flip pages, telling the outgoing page onViewHide and
 * the incoming page onViewShow through ViewLifeCycle, which every child activity must implement.
 * Resuming suppresses intercept notifications and pausing reopens them, and finishing returns
 * RESULT_OK with a count from BlackWhiteListDBManager.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.util.MessageNotification;

public class BlackWhiteListManagerActivity extends ActivityGroup implements OnClickListener{
    private Button mBlackButton;
    private Button mWhiteButton;
    private Button mMsgInterceptButton; 
    private ViewFlipper mFlipper;
    private Context mContext;
    private int type = 0;
    private String TAG=BlackWhiteListManagerActivity.class.getSimpleName();
    /**
     * Holds the count last read in finish(); being static, it is shared by every instance of this
     * activity.
     */
    private static int whiteContactSize;
    /** the ids under which the flipper's pages are started, in page order */
    private static final String[] PAGES = { "BLACK_LIST_GROUP", "WHITE_LIST_GROUP", "MSG_INTERCEPT_LIST_GROUP" };
    @Override
    protected void onCreate(Bundle icicle) {
        // The theme has to be set before super.onCreate and setContentView inflate any views;
        // below API 14 the older light theme is used.
        if (Build.VERSION.SDK_INT < 14) {
            setTheme(android.R.style.Theme_Light);
          } else {
            setTheme(android.R.style.Theme_Holo_Light);
          }
        super.onCreate(icicle);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.black_white_group_list);
        // Order matters: initView uses mContext to build the child intents, and addListener needs
        // the buttons that initView looks up.
        initVar(this);
        initView();
        addListener();
        
    }
    
    private void initVar(Context context) {
        mContext = context;
    }

    private void initView() {
        mBlackButton = (Button) this.findViewById(R.id.btn_black_group);
        mWhiteButton = (Button) this.findViewById(R.id.btn_white_group);
        mMsgInterceptButton = (Button) this.findViewById(R.id.btn_msg_intercept_group);
        mFlipper = (ViewFlipper) this.findViewById(R.id.ViewFlipper);
        // Each startActivity id must equal the PAGES entry at the same position, because getPage
        // looks activities up by PAGES[index] while the flipper is indexed by add order.
        mFlipper.addView(getLocalActivityManager().startActivity("BLACK_LIST_GROUP", BlackListManagerActivity.createIntent(mContext)).getDecorView());
        mFlipper.addView(getLocalActivityManager().startActivity("WHITE_LIST_GROUP", WhiteListManagerActivity.createIntent(mContext)).getDecorView());
        mFlipper.addView(getLocalActivityManager().startActivity("MSG_INTERCEPT_LIST_GROUP", MsgInterceptListManagerActivity.createIntent(mContext)).getDecorView());
        // TYPE 1 shows flipper page 2, TYPE 2 page 0, and 0, a missing extra or any other value
        // page 1.
        type = this.getIntent().getIntExtra("TYPE", 0);
        // Unlike onClick, these branches leave every button enabled, so the first press of the
        // already selected button still runs the hide and show sequence for the same page.
        if(type == 1){
        	mFlipper.setDisplayedChild(2);
    		mWhiteButton.setTextColor(Color.GRAY);
	        mBlackButton.setTextColor(Color.GRAY);
	        mMsgInterceptButton.setTextColor(Color.BLACK);
	        mMsgInterceptButton.setSelected(true);
	        // Only this branch clears the extra, so a later getIntExtra("TYPE", 0) on this intent
	        // yields 0 and the white list page.
	        this.getIntent().removeExtra("TYPE");
	    }else if(type == 2){
	        mFlipper.setDisplayedChild(0);
	        mBlackButton.setTextColor(Color.BLACK);
	        mWhiteButton.setTextColor(Color.GRAY);
	        mMsgInterceptButton.setTextColor(Color.GRAY);
	        mBlackButton.setSelected(true);
	    }else{
	        mFlipper.setDisplayedChild(1);
	        mWhiteButton.setTextColor(Color.BLACK);
	        mBlackButton.setTextColor(Color.GRAY);
	        mMsgInterceptButton.setTextColor(Color.GRAY);
	        mWhiteButton.setSelected(true);
	    }
    }

    private void addListener() {
        mBlackButton.setOnClickListener(this);
        mWhiteButton.setOnClickListener(this);
        mMsgInterceptButton.setOnClickListener(this);
    }

	/**
	 * The activity shown as the flipper's page at index.
	 */
	private ViewLifeCycle getPage(int index) {
		// The cast requires each child activity to implement ViewLifeCycle; an index outside 0 to
		// 2 throws ArrayIndexOutOfBoundsException.
		return (ViewLifeCycle) getLocalActivityManager().getActivity(PAGES[index]);
	}

	/**
	 * TYPE i: 1 opens the intercepted messages, 2 the black list, any other the white list.
	 */
	public static Intent createIntent(Context context, int i) {
		Intent intent = new Intent(context, BlackWhiteListManagerActivity.class);
		intent.putExtra("TYPE", i);
		return intent;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Intercept notifications are cleared and closed while this screen is visible; onPause
		// reopens them, so the two methods must stay paired.
		MessageNotification.getInstance().interceptorSmsCancelNotify();
		MessageNotification.getInstance().closeInterceptNotification();
		ViewLifeCycle vlc = getPage(mFlipper.getDisplayedChild());
		vlc.onViewHide();
	}
    @Override
    public void onClick(View view) {
    	ViewLifeCycle vlc= null;
        // Every case keeps the same order: hide the displayed page, flip, update the buttons, then
        // show the new page; the pressed button is disabled so it cannot be pressed again while
        // its page is showing.
        switch (view.getId()) {
            case R.id.btn_black_group:
            	vlc = getPage(mFlipper.getDisplayedChild());
            	vlc.onViewHide();
                mFlipper.setDisplayedChild(0);
                mWhiteButton.setSelected(false);
                mMsgInterceptButton.setSelected(false);
                mBlackButton.setSelected(true);
                mBlackButton.setEnabled(false);
                mWhiteButton.setEnabled(true);
                mMsgInterceptButton.setEnabled(true);
                mBlackButton.setTextColor(Color.BLACK);
                mWhiteButton.setTextColor(Color.GRAY);
                mMsgInterceptButton.setTextColor(Color.GRAY);
                vlc = getPage(0);
                vlc.onViewShow();
                break;
            
            case R.id.btn_white_group:
            	vlc = getPage(mFlipper.getDisplayedChild());
            	vlc.onViewHide();
                mFlipper.setDisplayedChild(1);
                mBlackButton.setSelected(false);
                mWhiteButton.setSelected(true);
                mMsgInterceptButton.setSelected(false);
                mWhiteButton.setEnabled(false);
                mBlackButton.setEnabled(true);
                mMsgInterceptButton.setEnabled(true);
                mBlackButton.setTextColor(Color.GRAY);
                mWhiteButton.setTextColor(Color.BLACK);
                mMsgInterceptButton.setTextColor(Color.GRAY);
                vlc = getPage(1);
                vlc.onViewShow();
                break;
            case R.id.btn_msg_intercept_group:
            	// Only the intercept tab calls setUpdateReadField, and it does so before the
            	// current page is hidden.
            	MessageNotification.getInstance().setUpdateReadField();
            	vlc = getPage(mFlipper.getDisplayedChild());
            	vlc.onViewHide();
                mFlipper.setDisplayedChild(2);
                mBlackButton.setSelected(false);
                mWhiteButton.setSelected(false);
                mMsgInterceptButton.setSelected(true);
                mMsgInterceptButton.setEnabled(false);
                mWhiteButton.setEnabled(true);
                mBlackButton.setEnabled(true);
                mBlackButton.setTextColor(Color.GRAY);
                mWhiteButton.setTextColor(Color.GRAY);
                mMsgInterceptButton.setTextColor(Color.BLACK);  
                vlc = getPage(2);
                vlc.onViewShow();
                break;
        }
    }

	@Override
	protected void onPause() {
		MessageNotification.getInstance().openInterceptNotification();
		super.onPause();
	}

	@Override
	public void finish() {
		// The count is read again on every finish, so the result always carries the current value
		// under "acount"; setResult must run before super.finish() for the caller to receive it.
		whiteContactSize = BlackWhiteListDBManager.getBlackWhiteListSize(1);
		Intent data = new Intent();
		data.putExtra("acount", whiteContactSize);
		this.setResult(RESULT_OK, data);
		Log.d(TAG, "data1 **********--->"+whiteContactSize);
		super.finish();
	}
}
