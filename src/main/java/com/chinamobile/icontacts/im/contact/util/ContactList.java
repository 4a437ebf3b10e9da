/*
 * An ArrayList of contacts with three lookup maps that createCache rebuilds. One maps each
 * upper-cased index key to the position that starts its run, one maps contact id to position, and
 * one maps raw id to position. createCache also sets each contact's header flag so that only the
 * first contact in a run of equal keys shows a header, so callers sort first; sortAndCreateCache
 * does both steps. Search methods return new, separately indexed lists. addContact, editContact
 * and deleteContacts go through IContactIMAccessor and then re-sort.
 */
package com.chinamobile.icontacts.im.contact.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactList extends ArrayList<SimpleContact>{
	
	private static final long serialVersionUID = 1L;
	private static String TAG = ContactList.class.getSimpleName();
	private Context mContext;
	/**
	 * The key is upper-cased when stored, so getIndexPosition must be given upper-case letters.
	 */
	private final Map<String, Integer> mIndexCache = new HashMap<String, Integer>();
	/**
	 * The stored positions go stale after any add, remove or sort until createCache runs again. If
	 * an id appears twice, the later position wins.
	 */
	private final Map<Integer, Integer> mIdPositionCache = new HashMap<Integer, Integer>();
	private final boolean DEBUG = false;
	private final Map<Integer, Integer> mRawIdPositionCache = new HashMap<Integer, Integer>();
	private IContactIMAccessor mAccessor;
	
	public ContactList(){
		mAccessor = IContactIMAccessor.getInstance();
	}
	
	/**
	 * Example: keys a, A, B at positions 0..2 give flags true, false, true and mIndexCache {A:0,
	 * B:2}. If a key appears again later without being next to its run, that later position
	 * overwrites the earlier one.
	 */
	public void createCache(){
		clearContactIndexKey();
		mIndexCache.clear();
		mIdPositionCache.clear();
		mRawIdPositionCache.clear();
		
		SimpleContact lastContact = null;		
		synchronized(this){
			for(int i = 0; i < this.size(); i++){
				if (isShowIndexKey(this.get(i), lastContact)) {
					mIndexCache.put(this.get(i).getPingyin().getIndexKey().toUpperCase(), i);
				}
				lastContact = this.get(i);				
				
				
				mIdPositionCache.put(this.get(i).getId(), i);
				mRawIdPositionCache.put(this.get(i).getRawId(), i);
			}
		}
	}
	
	/**
	 * Sets the header flag on contact as a side effect. The first contact always gets a header.
	 * Keys are compared ignoring case, so "a" then "A" counts as one run.
	 */
	private boolean isShowIndexKey(SimpleContact contact, SimpleContact lastPeople){
		boolean result = false;
		if(lastPeople == null){
			contact.setShowIndexKey(true);				
			result = true;
		}else{
			if(!contact.getPingyin().getIndexKey().equalsIgnoreCase(lastPeople.getPingyin().getIndexKey())){
				contact.setShowIndexKey(true);
				result = true;
			}else{
				contact.setShowIndexKey(false);
			}
		}
		return result;
	}
	/**
	 * 根据条件筛选联系人列表
	 */
	public ContactList searchContact(String conditions){
		// For a null or empty condition, a shallow clone of this whole list is returned without
		// calling createCache on it. Otherwise, a condition containing any Chinese character is
		// matched against the display name, and any other condition is turned to pinyin and
		// matched against the short pinyin first and then the full pinyin string. Matches keep
		// this list's order and get their own caches.
		long startTime = SystemClock.uptimeMillis();
		ContactList searchResult = null;
		if(!TextUtils.isEmpty(conditions)){
			String conditionPingyin = PinyinUtils.getInstance().getPinyins(conditions);
			searchResult = new ContactList();
			for (int i = 0; i < this.size(); i++) {
				SimpleContact contact =  this.get(i);
				if(ContactUtils.isContainChinese(conditions)){
					if(contact.getName().contains(conditions) || contact.getName().contains(conditions)){
						searchResult.add(contact);
					}
				}else{
					if(contact.getPingyin().getSamplePingyin().contains(conditionPingyin)){
						searchResult.add(contact);
					}else if(contact.getPingyin().getPingyinString().contains(conditionPingyin)){
						searchResult.add(contact);
					}						
				}
				
			}
			searchResult.createCache();
		}else{
			searchResult = (ContactList)this.clone();
		}
		long endtime = SystemClock.uptimeMillis() - startTime;
		return searchResult;
	}
	/**
	 * Looks contacts up through the id-position cache, so createCache must have run since this
	 * list last changed. Ids that are missing or not MOBILE_CONTACT are skipped. The result is
	 * sorted and indexed.
	 */
	public ContactList searchContact(List<Integer> contactIds){
		long startTime = SystemClock.uptimeMillis();
		ContactList searchResult = new ContactList();
		if(contactIds != null){
			for (int i = 0; i < contactIds.size(); i++) {
				SimpleContact contact = getByIdPosition(contactIds.get(i));
				if(contact != null)
					searchResult.add(contact);
			}
			searchResult.sortAndCreateCache();
		}
		long endtime = SystemClock.uptimeMillis() - startTime;
		return searchResult;
	}
	/**
	 * The same as the id search, but keyed by raw id through mRawIdPositionCache.
	 */
	public ContactList searchContactRaw(List<Integer> contactIds){
		long startTime = SystemClock.uptimeMillis();
		ContactList searchResult = new ContactList();
		if(contactIds != null){
			for (int i = 0; i < contactIds.size(); i++) {
				SimpleContact contact = getByRawIdPosition(contactIds.get(i));
				if(contact != null)
					searchResult.add(contact);
			}
			searchResult.sortAndCreateCache();
		}
		long endtime = SystemClock.uptimeMillis() - startTime;
		return searchResult;
	}
	
	private SimpleContact getByRawIdPosition(Integer id){
		Integer position = mRawIdPositionCache.get(id);
		if(position != null){
			SimpleContact contact = get(position);
			if(contact.getAccountType().equals("MOBILE_CONTACT")){
				return contact;
			}			
		}
		return null;
	}
	
	
	
	/**
	 * Resets every contact's header flag so that createCache starts from a known state.
	 */
	public void clearContactIndexKey(){
		for (int i = 0; i < size(); i++) {
			get(i).setShowIndexKey(false);
		}
	}
	
	/**
	 * Sorts with ContactComparator, then rebuilds the flags and caches. This is the order the
	 * header flags depend on.
	 */
	synchronized
	public void sortAndCreateCache(){
		long startTime = SystemClock.uptimeMillis();
		Collections.sort(this, new ContactUtils.ContactComparator());
		createCache();
		long endtime = SystemClock.uptimeMillis() - startTime;
	}
	
	
	synchronized public void sort(){
		Collections.sort(this, new ContactUtils.ContactComparator());
	}

	/**
	 * Returns null when the caches are empty or the key has no run.
	 */
	public Integer getIndexPosition(String word){
		if(!mIndexCache.isEmpty()){
			return mIndexCache.get(word);
		}
		return null;
	}
	
	/**
	 * Reloads the contact from the accessor and turns an "other" first character into "#". If the
	 * contact is already listed, its name and pinyin are updated in place; if not, it is appended.
	 * Re-sorting then puts it in order.
	 */
	synchronized public void addContact(int id){
		SimpleContact tempContact = mAccessor.getSimpleContact(id);
		ContactUtils.updateIndexKey(tempContact);
		SimpleContact mContact = getById(id);
		if (null == mContact) {
			// 添加新联系人时
			add(tempContact);
		} else {
			mContact.setName(tempContact.getName());
			mContact.setPingyin(tempContact.getPingyin());
		}
		sortAndCreateCache();
	}
	/**
	 * Matches by raw id with a linear scan. Ids that are not found make remove(null), which
	 * changes nothing. The list is re-indexed before the contacts are deleted from storage.
	 */
	synchronized public void deleteContacts(List<Integer> contactsId){
		for (int i = 0; i < contactsId.size(); i++) {
			remove(getByRawId(contactsId.get(i)));
		}
		sortAndCreateCache();
		mAccessor.deleteContacts(contactsId);
	}
	
	/**
	 * The contact must already be in the list, because the result of getById is used without a
	 * null check.
	 */
	public void editContact(int id){
		SimpleContact tempContact = mAccessor.getSimpleContact(id);
		ContactUtils.updateIndexKey(tempContact);
		SimpleContact mContact = getById(id);
		mContact.setName(tempContact.getName());
		mContact.setPingyin(tempContact.getPingyin());
		sortAndCreateCache();
	}
	
	/**
	 * A linear scan that does not use the caches, so it stays correct even while they are stale.
	 * It only matches MOBILE_CONTACT entries.
	 */
	public SimpleContact getById(int contactId){
		Iterator<SimpleContact> it = this.iterator();
		while(it.hasNext()){
			SimpleContact mContact = it.next();
			if(mContact.getId() == contactId && mContact.getAccountType().equals("MOBILE_CONTACT")){
				return mContact;
			}
		}
		return null;		
	}
	
	public SimpleContact getByRawId(int contactId){
		Iterator<SimpleContact> it = this.iterator();
		while(it.hasNext()){
			SimpleContact mContact = it.next();
			if(mContact.getRawId() == contactId && mContact.getAccountType().equals("MOBILE_CONTACT")){
				return mContact;
			}
		}
		return null;		
	}
	
	/**
	 * A constant-time lookup through mIdPositionCache. It is only correct after createCache has
	 * run on the current order.
	 */
	public SimpleContact getByIdPosition(int id){
		Integer position = mIdPositionCache.get(id);
		if(position != null){
			SimpleContact contact = get(position);
			if(contact.getAccountType().equals("MOBILE_CONTACT")){
				return contact;
			}			
		}
		
		
		return null;
	}
	
	
	/**
	 * The result keeps this list's order but has no caches built. Each contact's account type must
	 * be non-null.
	 */
	public ContactList getAccountContacts(String accoutType){
		ContactList list = new ContactList();
		for(int i = 0; i < this.size(); i++){
			if(this.get(i).getAccountType().equals(accoutType)){
				list.add(this.get(i));
			}
		}
		return list;
	}
}
