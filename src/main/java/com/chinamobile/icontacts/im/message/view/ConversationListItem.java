/*
 * Draws one conversation row with participant names, unread badge, last-message preview, date,
 * draft and attachment markers, contact photo and a delete-selection checkbox. bind stores the
 * data, registers the row for contact updates and renders every part. unbind removes that
 * registration. Contact updates are posted to a Handler and re-render only the title. The checkbox
 * state lives in the activity's selection map, keyed by thread id, so the context must be a
 * ConversationListActivity.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.message.ConversationListActivity;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.ContactList;
import com.chinamobile.icontacts.im.message.data.ConversationItemData;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

import java.util.List;

public class ConversationListItem extends BaseItem<ConversationItemData> implements Contact.UpdateListener,CompoundButton.OnCheckedChangeListener {
	
	private final String TAG = ConversationListItem.class.getSimpleName();	
    private TextView mTitle;
    private TextView mNoReadCount;
    private ImageView mAttachment;
    private TextView mInfo;
    private TextView mTime;
    private ImageView mPersonImg;
    private CheckBox mDeleteSelected;
    private TextView mDraftTxt;
    /**
     * Created on the thread that builds the row, so Runnables posted from onUpdate run on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private ConversationItemData mConvData;
    private boolean isDebug = false;
    private int mPosition;
  

    public ConversationListItem(Context context) {
        super(context, R.layout.conversation_list_item);
    }
    
    public ConversationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
    
    /**
     * Child views are looked up here, once inflation of the layout has finished.
     */
    @Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		initMyView();
	  }
    @Override
    protected void initVar(Context context) {
    	super.initVar(context);	
    }
    
    protected void initMyView(){
    	mPersonImg = (ImageView) findViewById(R.id.person_img);
    	mDraftTxt = (TextView) findViewById(R.id.has_draft_txt);
    	mAttachment = (ImageView) findViewById(R.id.attachment_txt);
    	mTitle = (TextView)findViewById(R.id.title);
    	mTitle.setEllipsize(TextUtils.TruncateAt.END);
    	mNoReadCount = (TextView) findViewById(R.id.red_word);
    	mInfo = (TextView)findViewById(R.id.info);
    	mInfo.setSingleLine(true);
    	mInfo.setEllipsize(TextUtils.TruncateAt.END);
    	mTime = (TextView)findViewById(R.id.time);
    	mDeleteSelected = (CheckBox)findViewById(R.id.message_main_list_cbox_delete);
    }

	/**
	 * With more than one number, each entry adds the contact's name or, if that is empty, its
	 * number, joined with commas. If the result passes 14 chars, it is cut to 14 plus "..." and
	 * "等N人" is added. For example, three 11-digit numbers join to 35 chars and show as the first
	 * 14, then "...等3人". Two five-digit numbers join to 11 chars and are shown whole.
	 */
	private void displayContactName(){	
		ContactList cl = mConvData.getContacts();
		List<String> numbers = null;
		if(cl != null)
		{
			numbers = cl.getNumberArrayList();
		}
		if(numbers != null && numbers.size() > 1)
		{
			StringBuilder builder = new StringBuilder();
			for(int i=0;i<numbers.size();i++)
			{
				// Index i into the contacts assumes they line up one-to-one with the numbers list.
				String aname = mConvData.getContacts().get(i).getName();
				if(!TextUtils.isEmpty(aname))
				{
					builder.append(aname);
					if(isDebug)Log.d(TAG, "aname--->"+aname);
				}
				else
				{
					builder.append(numbers.get(i));
					if(isDebug)Log.d(TAG, "number--->"+numbers.get(i));
				}
				if(numbers.size()-1 != i)
				{
					builder.append(",");
				}
			}	
			if(builder.toString().length() > 14)
			{
				mTitle.setText(subStringByLength(builder.toString(), 14)+"等"+numbers.size()+"人");
			}
			else
			{
				mTitle.setText(builder.toString());
			}
		}
		else
		{	
			// With one participant or none, the name is preferred, then the number, and each is
			// cut to 14 chars. "未知" is shown when neither is available.
			String number = null;
			String name = null;		
			if (mConvData.isHasContact()) {
				number = mConvData.getContacts().get(0).getNumber();
				name = mConvData.getContacts().get(0).getName();
			}

			if(!TextUtils.isEmpty(name))
			{
				mTitle.setText(subStringByLength(name, 14));
			}
			else if(!TextUtils.isEmpty(number))
			{	
				mTitle.setText(subStringByLength(number, 14));
			}
			else
			{
				mTitle.setText("未知");
			}

			if(isDebug) Log.d(TAG, "map-name--->"+name);
			if(isDebug) Log.d(TAG, "map-number--->"+number);
			if(isDebug) Log.d(TAG, "getBody--->"+mConvData.getBody());
		}
		
	}
	private void displayUnreadCount(){
		int sms_count = mConvData.getUnReadCount();
		// A zero or negative count hides the badge, and a positive count shows it as " (n)".
		if(sms_count <= 0)
		{	
			mNoReadCount.setVisibility(View.GONE);
		}
		else
		{
			mNoReadCount.setVisibility(View.VISIBLE);
			String word = " (" + sms_count + ")";
			mNoReadCount.setText(word);
		}
		
	}

	private void displayContent()
	{
		int type = mConvData.getType();
		String body = "";
		// A sender prefix is added only for non-MMS messages whose body is not "[无主题]" and whose
		// type is nonzero. Type 1 gets "TA: " and type 2 or higher gets "我: ". getBody must not be
		// null, since equals is called on it.
		if(!mConvData.isMms() && !mConvData.getBody().equals("[无主题]") && type != 0)
		{
			if(type < 2)
				body = "TA: " + mConvData.getBody();
			else
				body = "我: " + mConvData.getBody();
		}
		else
		{
			body = mConvData.getBody();
		}
		
		mInfo.setText(body);
	}
	
	private void displayDate(){
		
		mTime.setText(mConvData.getDate());
		
	}   
	
	private void displayAttachment(){
		// Uses the same condition that suppresses the sender prefix, so MMS and "[无主题]" rows show
		// the attachment icon instead.
		if(mConvData.isMms() || mConvData.getBody().equals("[无主题]"))
		{
			mAttachment.setVisibility(View.VISIBLE);
		}
		else
		{
			mAttachment.setVisibility(View.GONE);
		}
	}
	//显示是否选中
    private void displayCheckBox() {
    	// The listener is attached only in delete state. setChecked below still runs in both
    	// states, so a hidden box still shows the stored selection.
    	if(((ConversationListActivity) mContext).isDisplayDeleteState())
    	{
    		mDeleteSelected.setVisibility(View.VISIBLE);
    		mDeleteSelected.setOnCheckedChangeListener(this);
    	}
    	else
    	{
    		mDeleteSelected.setVisibility(View.GONE);
    	}
    	
			// A thread id missing from the selection map reads as false.
			boolean isCheck = ((ConversationListActivity) mContext).getSelectionStates().get(mConvData.getThreadId());
			mDeleteSelected.setChecked(isCheck);
    }
	
	private void displayData()
	{
		displayContactName();
		displayUnreadCount();
		displayContent();
		displayDate();
		displayCheckBox();
		displayPersonImg();
		displayAttachment();
		displayDraft();
		
			
	}
	
	private void displayDraft() {
		
		if(mConvData.hasDraft()) {		
			mDraftTxt.setText(mContext.getString(R.string.conv_draft));				
			mDraftTxt.setVisibility(View.VISIBLE);
		}
		else {
			mDraftTxt.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Null becomes "". Longer text keeps the first lengthLimit chars plus "...", so the result can
	 * be lengthLimit + 3 long. For example, a 17-char string with limit 14 becomes 14 chars plus
	 * "...".
	 */
	private String subStringByLength(String str,int lengthLimit) {
		if(str==null) {
			str="";
		}else if(str.length() > lengthLimit) {
			str = str.substring(0,lengthLimit)+"..."; 	
		}
		return str;
	}
	
	private void displayPersonImg(){
		// Stays 0 when there is no contact. On OPhone the raw contact id is used, otherwise the
		// contact id.
		int contactId = 0;
		if(mConvData.isHasContact())
		{
			if(ApplicationUtils.isOphone()) {
				contactId = mConvData.getContacts().get(0).getRawContactId();
			}else {
				contactId = mConvData.getContacts().get(0).getContactId();
			}
		    
			if(isDebug)	Log.d(TAG, "Uri--->"+mConvData.getContacts().get(0).getUri());

		}
		
		ContactPhotoLoader.getInstance().loadPhoto(mPersonImg, contactId);	         

	}
	

	/**
	 * The updated contact is ignored, so every registered row redraws its title. Posting moves the
	 * view change onto the Handler's thread.
	 */
	@Override
	public void onUpdate(Contact updated) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				updateFromView();
			}
		});
	}
	private void updateFromView(){
		displayContactName();
	}

	   @Override
	    public void bind(ConversationItemData convData, int position) {
	       mConvData = convData;
	       mPosition = position;
	       // Registration goes through a static Contact method, so unbind has to remove it to stop
	       // further updates reaching this row.
	       Contact.addListener(this);
	       displayData();
		}
	   
	   @Override
	    public void unbind() {

	    	Contact.removeListener(this);
	    }
	   
	   //点击删除选择框
       public void clickCheckBox(){
		  if(isDebug)Log.d(TAG, "clickCheckBox--->getThreadId--->"+mConvData.getThreadId());
  	      // The map is updated only if displayCheckBox attached the listener, which happens in
  	      // delete state.
  	      mDeleteSelected.performClick();
  	      
      }
       
       public ConversationItemData getConversationData() {
    	   return mConvData;
       }
       
   	@Override
   	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) { 
   	
		// Put on check and delete on uncheck, so the map holds only selected thread ids.
		if(isChecked){    			
			((ConversationListActivity) mContext).getSelectionStates().put(mConvData.getThreadId(), isChecked);
    	}else{       		
    		((ConversationListActivity) mContext).getSelectionStates().delete(mConvData.getThreadId());
    	}
		
	}	
}
