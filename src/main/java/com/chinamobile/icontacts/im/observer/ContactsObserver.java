/*
 * Singleton observer of the system contacts table that, before listeners hear of a change, clears
 * the contact cache and the photo loader and marks stats data dirty. init must run before
 * getObserver, which throws otherwise. It must also run before registerContentObserver, which
 * registers the static instance rather than this.
 */
package com.chinamobile.icontacts.im.observer;

import android.content.Context;
import android.provider.ContactsContract;

import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.iContactStats;

public class ContactsObserver extends BaseContentObserver {

	@SuppressWarnings("unused")
	private static String TAG = ContactsObserver.class.getSimpleName();

	private ContactsObserver(Context context) {
		super(context);
	}
	

	private static ContactsObserver observer;

	@Override
	public void registerContentObserver() {
		mContext.getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI, true, observer);
	}

	public synchronized static ContactsObserver getObserver() {
		if (observer == null) {
			throw new NullPointerException("没有初始化 ContactsObserver，你确定调用了 init ？");
		}
		return observer;
	}
	
	/**
	 * Not synchronized; a second call keeps the first instance and its Context.
	 */
	public static void init(Context context) {
		if (observer == null) {
			observer = new ContactsObserver(context);
		}
	}
	
	@Override
	protected void beforeCallBack() {
		super.beforeCallBack();
		Contact.invalidateCache();
		ContactPhotoLoader.getInstance().clear();
		iContactStats.getInstance(mContext).set_Data_Dirty(true);
	}
	
	@Override
	protected int getDbObserver() {
		return CONTACT_DB_OBSERVER;
	}

}
