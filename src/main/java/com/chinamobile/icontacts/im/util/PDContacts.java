/*
 * Finds contacts that share a display name, loads each one's details, and hands the grouped
 * results to a callback. processDuplicateContacts first reads every contact name and id, sorted by
 * name, and collects the names seen more than once. For each such name it looks up matching raw
 * contact ids in the Data table and builds a CapacityContact for each through
 * getCapacityContactById1. It then sorts them by set equality into repeats and candidates and
 * passes three maps to handle.onPostExecute. getRawContact reads the same Data columns into a
 * RawContact, but nothing in this class calls it.
 */
package com.chinamobile.icontacts.im.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.chinamobile.icontacts.im.interfaces.HandleDuplicateContacts;
import com.chinamobile.icontacts.im.model.CapacityContact;
import com.chinamobile.icontacts.im.model.RawContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PDContacts {
	public static void processDuplicateContacts(ContentResolver cr,HandleDuplicateContacts handle){
		long agentTime = System.currentTimeMillis();
		String DISPLAY_NAME = "display_name";
		String _ID = "_id";
		Cursor cur = null;
		// The manufacturer string picks the provider: the ContactsContract tables for the one
		// match, and the older android.provider.Contacts People table for every other device. The
		// column-name variables are reassigned so the loop below reads the right columns either
		// way.
		if (ApplicationUtils.getMobileManufacturer().contains("SONY ERICSSON"))
        {
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME }, null, null,
							ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
			DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
			_ID = ContactsContract.Contacts._ID;
        }
        else
        {
        	cur = cr.query(android.provider.Contacts.People.CONTENT_URI, new String[]{android.provider.Contacts.People._ID, 
            		android.provider.Contacts.People.DISPLAY_NAME}, null, null, android.provider.Contacts.People.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
        	DISPLAY_NAME = android.provider.Contacts.People.DISPLAY_NAME;
        	_ID = android.provider.Contacts.People._ID;
     	}
		
		HashSet<String> set = new HashSet<String>();
		HashSet<String> mData = new HashSet<String>();
		// tempid keeps the first id per name; filter collects the ids of later rows with the same
		// name. Example: rows A(1), B(2), A(3), A(4) leave filter as A=[3,4], and the next loop
		// appends 1 to give [3,4,1].
		HashMap<String, Long> tempid = new HashMap<String, Long>();
		HashMap<String,List<Long>> filter = new HashMap<String,List<Long>>();
		if (cur != null && cur.moveToFirst()) {
			do {
				String name = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
				long id = cur.getLong(cur.getColumnIndex(_ID));
				if (!tempid.containsKey(name)) {
					tempid.put(name, id);// 只保留重复联系人中的第一个id
				}
				// A null name is never added to set, so it can never be a repeat, although tempid
				// may still hold a null key.
				if (name != null && !set.add(name)) {
					List<Long> ids = filter.get(name);
					if (ids != null) {
						ids.add(id);
					} else {
						ids = new ArrayList<Long>();
						ids.add(id);
					}
					mData.add(name);
					filter.put(name, ids);
					System.out.println("repeat name -------" + name);
				}
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}

		// Below this point only the keys of filter are used; the id lists feed only the printout.
		for (String contactName : filter.keySet()) {
			if (tempid.containsKey(contactName)) {
				List<Long> ids = filter.get(contactName);
				ids.add(tempid.get(contactName));
				filter.put(contactName, ids);
			}
		}

		for (String contactName : filter.keySet()) {
			List<Long> ids = filter.get(contactName);
			System.out.println("----------------repeat people------------------");
			System.out.println("---------------------" + contactName + "-----------------------");
			for (int i = 0; i < ids.size(); i++) {
				System.out.println("------------------repeat id----" + String.valueOf(ids.get(i)) + "-----------------");
			}
		}
		tempid.clear();

		HashMap<String, List<RawContact>> mData1 = new HashMap<String, List<RawContact>>();
		HashMap<String, RawContact> mData2 = new HashMap<String, RawContact>();
		HashMap<String, List<Long>> mData3 = new HashMap<String, List<Long>>();
		// The three result maps are filled per repeated name: mData1 holds candidate lists, mData2
		// holds each repeat keyed by name plus loop index (for example "Alice2"), and mData3 holds
		// the raw ids flagged for that name.
		for (String destroyRepeatName : filter.keySet()) {
			CapacityContact ccTemp = null;
			CapacityContact ccTemp2 = null;
			HashMap<CapacityContact, Long> tempFirstId = new HashMap<CapacityContact, Long>();
			HashSet<RawContact> contactsSet = new HashSet<RawContact>();
			List<RawContact> contactsList = new ArrayList<RawContact>();
			List<CapacityContact> tempList = new ArrayList<CapacityContact>();
			List<Long> dirtyIds = new ArrayList<Long>();

			List<Long> rawContactIds = new ArrayList<Long>();
			// This matches any Data row whose DATA1 equals the name, whatever its mimetype, so one
			// raw contact id can be listed more than once.
			cur = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.DATA1 + "=?", new String[] { destroyRepeatName }, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					long rawContactId = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
					rawContactIds.add(rawContactId);
				} while (cur.moveToNext());
				cur.close();

				int size = rawContactIds.size();
				for (int i = 0; i < size; i++) {
					CapacityContact cc;
					long rawContactId = rawContactIds.get(i);
					if (!ApplicationUtils.getMobileManufacturer().contains("OPHONE")) {
						cur = cr.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + "= ?",
								new String[] { String.valueOf(rawContactId) }, null);
						System.out.println(cur.moveToFirst()+"========================================");
						if (cur.moveToFirst()) {
							cur.getLong(cur.getColumnIndex(RawContacts.CONTACT_ID));
						} 
						cur.close();
						cc = getCapacityContactById1(cr, destroyRepeatName, rawContactId);
					} else {
						cc = getCapacityContactById1(cr, destroyRepeatName, rawContactId);
					}
					// After the loop, ccTemp is the last contact that carries photo data.
					if(cc.getData() != null){
						ccTemp = cc;
					}
					if (rawContactId != -1) {
						// The key is the CapacityContact itself, so equality decides this.
						// tempFirstId records the raw id of the first instance of each group of
						// equal contacts.
						if(!contactsSet.contains(cc)){
							tempFirstId.put(cc, cc.getRawContactId());
						}
						if(!contactsSet.add(cc)){//如果list中有相同的联系人
							mData2.put(destroyRepeatName + i, cc);
							ccTemp2 = cc;
							dirtyIds.add(cc.getRawContactId()); //标记问题所在行
						}
						else{
							tempList.add(cc); //标记为可能要做删除的联系人name要做唯一性指认
						}	
					}

				}
				// set still holds every display name from the first pass. If any candidate's
				// structured name is already there, the whole tempList becomes the candidate list.
				for(int i = 0;i<tempList.size();i++){
					if(!set.add(tempList.get(i).getName())){
						contactsList.addAll(tempList);
						break;                             //如果集合中有重复的name就将这些联系人纳入到可能的重复数据中
					}
				}

			} else if (cur != null) {
				cur.close();
			}
			// Example: raw ids 10 and 11 compare equal and only 11 has a photo. dirtyIds is [11],
			// 10 is appended as the first id of that group, and then 11 is removed, leaving [10].
			if(ccTemp != null && dirtyIds.size()>0){
				dirtyIds.add(tempFirstId.get(ccTemp2));
				dirtyIds.remove(ccTemp.getRawContactId());	
			}
			if (!contactsList.isEmpty()) {
				mData1.put(destroyRepeatName, contactsList);
			}
			if (!dirtyIds.isEmpty()) {
				mData3.put(destroyRepeatName, dirtyIds);
			}
		}
		
		set.clear();
		agentTime = System.currentTimeMillis() - agentTime;
		System.out.println("getContacts:" + agentTime + "ms");
		// All three maps are handed over at once after every name is processed. Names with nothing
		// found are absent from the maps, not present with empty values.
		handle.onPostExecute(mData1, mData2, mData3);
	}
		
		
	/**
	 * Returns null when the raw contact has no Data rows. Otherwise each row is sorted by
	 * mimetype, and the phone, email and group sets are only set when they are non-empty.
	 */
	public static RawContact getRawContact(ContentResolver cr,long rawContactId) {
		Cursor cur = cr.query(Data.CONTENT_URI,
				new String[] { Data._ID, RawContacts.SOURCE_ID, Data.MIMETYPE,
				Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA15, Data.SYNC1},
				Data.RAW_CONTACT_ID + "=?", new String[] { String
						.valueOf(rawContactId)}, null);
		HashSet<String> mobile = null;
		HashSet<String> email = null;
		HashSet<String> groups = null;
		RawContact contact = null;
		if (cur != null && cur.moveToFirst()) {
			mobile = new HashSet<String>();
			email = new HashSet<String>();
			groups = new HashSet<String>();
			contact = new RawContact();
			contact.setRawContactId(rawContactId);
			int mmtype = cur.getColumnIndex(Data.MIMETYPE);
			int index = cur.getColumnIndex(Data.DATA1);
			do {
				String mt = cur.getString(mmtype);
				if (mt.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					contact.setName(cur.getString(index));
				} else if (mt.equals(Phone.CONTENT_ITEM_TYPE)) {
					// Dashes are stripped so that numbers differing only in formatting fall into
					// one set entry.
					mobile.add(cur.getString(index).replace("-", ""));
				} else if (mt.equals(Email.CONTENT_ITEM_TYPE)) {
					email.add(cur.getString(index));
				} else if (mt.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
					groups.add(cur.getString(index));
				} else if (mt.equals(Photo.CONTENT_ITEM_TYPE)){
					contact.setHasPhoto(1);
					// Photo.PHOTO names the DATA15 column, which is why DATA15 is in the
					// projection.
					contact.setData(cur.getBlob(cur.getColumnIndex(Photo.PHOTO)));
				}
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		if(contact != null){
			if (mobile != null&&!mobile.isEmpty()) {
				contact.setMobile(mobile);
			}
			if (email != null&&!email.isEmpty()) {
				contact.setEmail(email);
			}
			if (groups != null&&!groups.isEmpty()) {
				contact.setGroups(groups);
			}
		}
		return contact;
	}
	
	/**
	 * The id is matched as the raw contact id of the phone table, as the person id of the old
	 * phones table, and as a raw contact id in the Data query below. The display name and phone
	 * arrays are set only when the phone query returns a cursor.
	 */
	public static CapacityContact getCapacityContactById1(ContentResolver cr ,String name,long rawContactId){
		CapacityContact cc = new CapacityContact();
		Cursor cur = null;
		if (ApplicationUtils.getMobileManufacturer().contains("SONY ERICSSON"))
        {
            // The phone cursor is read from before its first row by moveToNext. The arrays are
            // sized by getCount, so a contact without phones gets empty, non-null arrays.
            cur = cr.query(Phone.CONTENT_URI, null, Phone.RAW_CONTACT_ID+" = ?",new String []{String.valueOf(rawContactId)},null);
            if(cur != null){
				int i = 0;
				int count = cur.getCount();
				String[] phoneNum = new String[count];
				String[] phoneType =new String[count];
				while(cur.moveToNext()){
					phoneNum[i] = cur.getString(cur.getColumnIndex(Phone.NUMBER));
					// TYPE is read as a string, so the stored array holds the type code as text.
					phoneType[i] = cur.getString(cur.getColumnIndex(Phone.TYPE));
					i++;
				}
				cc.setDisplayName(name);
				cc.setPhoneType(phoneType);
				cc.setPhoneNumber(phoneNum);
				cur.close();
			}
        }
        else
        {
        	// On devices other than the matched manufacturer, the old Phones table is queried by
        	// person id, using the same id value.
        	cur = cr.query(android.provider.Contacts.Phones.CONTENT_URI, null, android.provider.Contacts.Phones.PERSON_ID+" = ?"
        		,new String []{String.valueOf(rawContactId)},null);
        	if(cur != null){
				int i = 0;
				int count = cur.getCount();
				String[] phoneNum = new String[count];
				String[] phoneType =new String[count];
				while(cur.moveToNext()){
					phoneNum[i] = cur.getString(cur.getColumnIndex(android.provider.Contacts.Phones.NUMBER));
					phoneType[i] = cur.getString(cur.getColumnIndex(android.provider.Contacts.Phones.TYPE));
					i++;
				}
				cc.setDisplayName(name);
				cc.setPhoneType(phoneType);
				cc.setPhoneNumber(phoneNum);
				cur.close();
			}
     	}
		cur = cr.query(Data.CONTENT_URI,
				new String[] { Data._ID, RawContacts.SOURCE_ID, Data.MIMETYPE,
				Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA15, Data.SYNC1},
				Data.RAW_CONTACT_ID + "=?", new String[] { String
						.valueOf(rawContactId)}, null);
		HashSet<String> mobile = null;
		HashSet<String> email = null;
		HashSet<String> groups = null;
		if (cur != null && cur.moveToFirst()) {
			mobile = new HashSet<String>();
			email = new HashSet<String>();
			groups = new HashSet<String>();
			// The raw contact id is stored only when Data rows exist. With no rows, the object
			// keeps whatever default CapacityContact gives it.
			cc.setRawContactId(rawContactId);
			int mmtype = cur.getColumnIndex(Data.MIMETYPE);
			int index = cur.getColumnIndex(Data.DATA1);
			do {
				String mt = cur.getString(mmtype);
				if (mt.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					cc.setName(cur.getString(index));
				} else if (mt.equals(Phone.CONTENT_ITEM_TYPE)) {
					// Phone rows from the Data table are gathered separately from the phone arrays
					// above, with dashes removed, so the two can differ in format.
					mobile.add(cur.getString(index).replace("-", ""));
				} else if (mt.equals(Email.CONTENT_ITEM_TYPE)) {
					email.add(cur.getString(index));
				} else if (mt.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
					groups.add(cur.getString(index));
				}else if (mt.equals(Photo.CONTENT_ITEM_TYPE)){
					cc.setHasPhoto(1);
					cc.setData(cur.getBlob(cur.getColumnIndex(Photo.PHOTO)));
				}
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
			// As in getRawContact, empty sets are left unset rather than stored.
			if (mobile != null&&!mobile.isEmpty()) {
				cc.setMobile(mobile);
			}
			if (email != null&&!email.isEmpty()) {
				cc.setEmail(email);
			}
			if (groups != null&&!groups.isEmpty()) {
				cc.setGroups(groups);
			}
		return cc;
	}
	
}
