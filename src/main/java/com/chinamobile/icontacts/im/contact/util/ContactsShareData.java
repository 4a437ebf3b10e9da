/*
 * A process-wide holder for the contact and group lists that screens share. init must be called
 * before getInstance returns anything but null. Getters create empty lists when none is loaded,
 * and the load methods replace them with data from IContactIMAccessor. The setter and clear
 * methods empty the old list in place, so every other holder of that list sees it become empty.
 */
package com.chinamobile.icontacts.im.contact.util;

import android.content.Context;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;

public class ContactsShareData {
	
	private static ContactsShareData mShareData;
	private ContactList mOriginContactListCache;
	private GroupList mOriginGroupListCache;
	private Context mContext;
	
	private ContactsShareData(Context context){
		mContext = context;
	}
	
	/**
	 * Only the first call creates the instance. Later calls, and their contexts, are ignored.
	 */
	public static void init(Context context){
		if(mShareData == null){
			mShareData = new ContactsShareData(context);
		}
	}
	
	public static ContactsShareData getInstance(){
		return mShareData;
	}
		
	/**
	 * true rebuilds the header flags and lookup caches for the current order. It does not re-sort.
	 */
	public ContactList getContactListCache(boolean isRefreshInnerCache){
		if(mOriginContactListCache == null){
			mOriginContactListCache = new ContactList();
		}
		if(isRefreshInnerCache){
			if(mOriginContactListCache != null){
				mOriginContactListCache.createCache();
			}			
		}		
		return mOriginContactListCache;
	}

	
	/**
	 * Replaces the reference without clearing the old list, so lists already handed out keep their
	 * contents.
	 */
	public void loadExpandContactListCache(){
		mOriginContactListCache = IContactIMAccessor.getInstance().getContactList();
	}
	
	public void loadGroupListCache(){
		mOriginGroupListCache = IContactIMAccessor.getInstance().getGroupList(false);
	}
	
	
	/**
	 * A different list causes the old one to be emptied first. Passing the same instance keeps it
	 * untouched.
	 */
	public void setContactListCache(ContactList contactList){
		if(mOriginContactListCache != contactList){
			clearContactCache();
		}
		mOriginContactListCache = contactList;
	}
	
	public GroupList getGroupListCache(){
		if(mOriginGroupListCache == null){
			mOriginGroupListCache = new GroupList();
		}
		return mOriginGroupListCache;
	}
	public void setGroupListCache(GroupList groupList){
		if(mOriginGroupListCache != groupList){
			clearGroupCache();
		}
		mOriginGroupListCache = groupList;
	}
	
	/**
	 * 清除所有缓存
	 */
	public void clearAllData(){
		clearContactCache();
		clearGroupCache();
	}
	
	/**
	 * Emptied before being dropped, so shared references see an empty list. The next getter call
	 * creates a fresh one.
	 */
	public void clearGroupCache(){
		if(mOriginGroupListCache != null){
			mOriginGroupListCache.clear();
			mOriginGroupListCache = null;		
		}		
	}
	
	public void clearContactCache(){
		if(mOriginContactListCache != null){
			mOriginContactListCache.clear();
			mOriginContactListCache = null;
		}		
	}

}
