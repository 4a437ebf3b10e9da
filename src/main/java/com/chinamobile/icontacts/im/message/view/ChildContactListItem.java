/*
 * Shows one contact in an expandable selection list, with its name, photo and a checkbox. The
 * checkbox mirrors a sparse selection map owned by the hosting activity and keyed by raw contact
 * id. bind stores the contact and then fills the name, photo and checkbox from it. Checking the
 * box adds the id to the map, unchecking removes it, and each change updates the activity's
 * selected-count title. The context must be an ExpandableSelectionActivity, because every read and
 * write of the selection goes through that cast.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.message.ExpandableSelectionActivity;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

public class ChildContactListItem extends BaseItem<SimpleContact>{
	 private TextView nameTextView;
	 private ImageView mIconView;
	 private CheckBox checkBox;
	 private SimpleContact mContact;
	 private int groupId;
	 
	public ChildContactListItem(Context context){
		   super(context, R.layout.contact_list_item);
	}
	        
	        @Override
	        protected void initView() {
	         
	         nameTextView=(TextView) findViewById(R.id.contact_name);
	         mIconView = (ImageView) this.findViewById(R.id.contact_icon);
	         checkBox=(CheckBox) findViewById(R.id.contact_check);
	         checkBox.setVisibility(View.VISIBLE);
	        }
	        
	        @Override
	        public void bind(final SimpleContact model, int position) {
	         this.mContact = model;
	         this.groupId = position;
	         
	         displayData();
	        }
	        
	        private void displayData(){
	        	 displayName();
	 	         displayContactPhoto();
	 	         displayCheckBox();
	        }
	        
	        /**
	         * Checking puts rawId with true and unchecking deletes the key, so the map holds only
	         * selected ids and its size is the selected count. For example, two contacts checked
	         * and one then unchecked leaves size 1 in the title.
	         */
	        CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                       boolean isChecked) {
 	                	
 	                     if(isChecked){
 	                    	((ExpandableSelectionActivity) mContext).getSparseContactsId().put(mContact.getRawId(), isChecked);
 	            	   }else{
 	            		  ((ExpandableSelectionActivity) mContext).getSparseContactsId().delete(mContact.getRawId());
 	            	   }
 	                     ((ExpandableSelectionActivity) mContext).setSelectedCountTitle(((ExpandableSelectionActivity) mContext).getSparseContactsId().size());
	            	}
	        	};
	        
	        //显示是否选中
	        private void displayCheckBox(){
	        	// The listener is attached before setChecked, so a state change made while binding
	        	// writes the same state back to the map and leaves it unchanged. An id missing
	        	// from the map reads as false, so the box is unchecked.
	        	checkBox.setOnCheckedChangeListener(checkListener);
	        	boolean isCheck=((ExpandableSelectionActivity) mContext).getSparseContactsId().get(mContact.getRawId());
	        	checkBox.setChecked(isCheck);
	        }
	        
	        //显示联系人姓名
	        private void displayName(){
	        	nameTextView.setText(mContact.getName());
	        }
	        //显示联系人头像
	        private void displayContactPhoto(){
	        	// SIM contacts get a fixed placeholder with id 0, and mobile contacts load their
	        	// photo by contact id. Any other account type loads nothing here, and
	        	// getAccountType must not be null.
	        	if(mContact.getAccountType().equals("SIM_CONTACT")) {
	        		//加载卡中联系人头像
	        		ContactPhotoLoader.getInstance().loadPhoto(mIconView, 0L, R.drawable.sim_contact_icon);
	        	}else if(mContact.getAccountType().equals("MOBILE_CONTACT")){
	        		//加载普通联系人头像
	        		ContactPhotoLoader.getInstance().loadPhoto(mIconView, mContact.getId());
	        	}
	        }
	        //点击checkbox并刷新列表
	        public void clickCheckBox(){
	        	// performClick toggles the box and fires checkListener, which updates the map
	        	// before the adapter refresh redraws every row.
	        	checkBox.performClick();
	        	((ExpandableSelectionActivity)mContext).getExpandableContactsView().getExpandableAdapter().notifyDataSetChanged();
	        }
	        @Override
	        public void unbind() {
	        }
	}
