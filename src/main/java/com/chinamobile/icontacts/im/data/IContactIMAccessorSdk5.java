/*
 * Reads and writes the Android contacts provider through ContactsContract: it lists raw contacts
 * as SimpleContact entries, looks up their phone numbers, emails and photos, builds insert and
 * edit intents, and manages group membership in batches. Most reads share the SELECTION field,
 * which skips deleted raw contacts and four account types taken from the superclass.
 * getContactList and getExpandContactList both resolve a name per raw contact, fill pinyin and
 * index keys, then call sortAndCreateCache once after every entry is added. Writes go through
 * ContentResolver inserts or applyBatch, and batch failures are logged and swallowed.
 */
package com.chinamobile.icontacts.im.data;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BaseAddress;
import com.chinamobile.icontacts.im.model.ContactsSource;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Email;
import com.chinamobile.icontacts.im.model.PingYin;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.PinyinUtils;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IContactIMAccessorSdk5 extends IContactIMAccessor {

	private final String TAG = "IContactIMAccessorSdk5";

	private final boolean DEBUG = false;
	
	private static final String[] SIMPLE_RAW_CONTACT_PROJECTION =
		new String[] {
			RawContacts._ID,
			RawContacts.SOURCE_ID,
			RawContacts.DIRTY,
			RawContacts.DELETED,
			RawContacts.VERSION,
			RawContacts.ACCOUNT_TYPE,
			RawContacts.ACCOUNT_NAME,
			RawContacts.DISPLAY_NAME_PRIMARY,
			RawContacts.CONTACT_ID
	};

	public IContactIMAccessorSdk5() {
		// contactUri is inherited; the intent builders below use it, so it must be set before they
		// are called.
		contactUri = Contacts.CONTENT_URI;
	}

	@Override
	public ContactList getContactList() {
		long startTime = SystemClock.uptimeMillis();
		ContactList list = new ContactList();
		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
				null, SELECTION, null, null);
		if (c != null) {
			int rawIdColumn = c.getColumnIndex(RawContacts._ID);
			int contactIdColum = c.getColumnIndex(RawContacts.CONTACT_ID);
			int nameColumn = c.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
			int ACCOUNT_TYPEColum = c.getColumnIndex(RawContacts.ACCOUNT_TYPE);
			while (c.moveToNext()) {
				String acountType = c.getString(ACCOUNT_TYPEColum);
				SimpleContact contact = new SimpleContact();
				contact.setId(c.getInt(contactIdColum));
				contact.setRawId(c.getInt(rawIdColumn));
				
				//从多个数据表中获取联系人
				if(nameColumn == -1){
					Cursor c1 = mContext.getContentResolver().query(
							Data.CONTENT_URI, 
							new String[]{Data.DATA1}, 
							RawContactsEntity.RAW_CONTACT_ID+"=? AND "
							+ Data.MIMETYPE + " = ? ", 
							new String[]{String.valueOf(contact.getRawId()), StructuredName.CONTENT_ITEM_TYPE},
							null	
					);
					String name = null;
					if(c1!=null&&c1.moveToFirst()){
						name = c1.getString(c1.getColumnIndex(StructuredName.DISPLAY_NAME));
					}
					
					if (!TextUtils.isEmpty(name)) {
						contact.setName(name);
					}else{
						contact.setName("未命名");
					}
					closeCursor(c1);
				}else{
					contact.setAccountType("MOBILE_CONTACT");
					String strName = c.getString(nameColumn);
					if (!TextUtils.isEmpty(strName)) {
						contact.setName(c.getString(nameColumn));
					}else{
						contact.setName("未命名");
					}
				}
				// Pinyin must be set before updateIndexKey, which is given the finished contact.
				contact.setPingyin(new PingYin(contact.getName()));
				
				ContactUtils.updateIndexKey(contact);
				list.add(contact);
			}
		}
		long costTime = SystemClock.uptimeMillis() - startTime;
		startTime = SystemClock.uptimeMillis();
		
		// Sorting runs once, after the cursor is drained, so the cache covers every entry.
		list.sortAndCreateCache();

		costTime = SystemClock.uptimeMillis() - startTime;
		closeCursor(c);
		return list;
	}
	
	/**
	 * The id is a raw contact id, because it is appended to RawContacts.CONTENT_URI, not to
	 * Contacts.
	 */
	public Intent getEditContactIntent(int id) {
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		return intent;
	}
	
	/**
	 * 创建通讯录联系人Intent
	 * @param baseAddresList 联系人对应的手机号码或者email地址
	 */
	public Intent getCreateContactIntent(List<BaseAddress> baseAddresList) {
		//数据统计
		iContactStats.getInstance(mContext).set_Contact_Operate();				
		Intent intent = new Intent(Intent.ACTION_INSERT, contactUri);
		// Intent.setType clears the data URI, so a non-empty list yields an insert intent keyed by
		// type alone. An empty or null list keeps contactUri as the data.
		if(baseAddresList != null && baseAddresList.size() > 0){
			intent.setType(Contacts.CONTENT_ITEM_TYPE);
			// Every Address writes the same PHONE extra keys and every Email the same EMAIL keys.
			// With two numbers in the list, only the last one stays in the intent.
			for(BaseAddress baseAddress : baseAddresList){
				if(baseAddress instanceof Address){
					intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE, baseAddress.getValue());


					intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE_TYPE, baseAddress.getType());
				}else if( baseAddress instanceof Email ){
					intent.putExtra(android.provider.Contacts.Intents.Insert.EMAIL,baseAddress.getValue());
					intent.putExtra(android.provider.Contacts.Intents.Insert.EMAIL_TYPE,baseAddress.getType());
					
				}
			}
		}
		return intent;
	}

	/**
	 * Returns the phone numbers of one raw contact, each passed through numberFilter. Order of
	 * first appearance is kept. A null cursor gives an empty list.
	 */
	public List<Address> getContactAddress(int rawId) {
		final String[] ADDRESS_PROJECTION = new String[] { Data._ID, Phone.NUMBER, Phone.TYPE };
		String where =
			Data.RAW_CONTACT_ID + "=?";
		String[] whereArgs = new String [] {String.valueOf(rawId)};
	
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				ADDRESS_PROJECTION, where, whereArgs, null);		
	
		List <Address> addressList = new ArrayList<Address>();
		while (c != null && c.moveToNext())
		{		
			Address address = new Address();
			
			address.setValue(numberFilter(c.getString(c.getColumnIndexOrThrow(Phone.NUMBER))));
		
			address.setType(c.getInt(c.getColumnIndexOrThrow(Phone.TYPE)));
			
			// A number is added only if isContainValue does not find it in the list, so repeats of
			// the same number collapse into the first entry.
			if (!isContainValue(address.getValue(),addressList)) {
				addressList.add(address);
			}
		}
		closeCursor(c);
		return addressList;
		
	}
	/**
	 * Same pattern as getContactAddress, for email rows. Values are stored as read, with no
	 * filter.
	 */
	public List<Email> getContactEmail(int rawId) {
		final String[] EMAIL_PROJECTION = new String[] {ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE };
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=?";
		String[] whereArgs = new String [] {String.valueOf(rawId)};
	
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				EMAIL_PROJECTION, where, whereArgs, null);		
	
		List <Email> emailList = new ArrayList<Email>();
		while (c != null && c.moveToNext())
		{		
			Email email = new Email();
			
			email.setValue(c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
		
			email.setType(c.getInt(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE)));
			
			if (!isContainValue(email.getValue(),emailList)) {
				emailList.add(email);
			}
		}
		closeCursor(c);
		return emailList;
	}
	
	@Override
	public DetailContact getDetailContact(int rawId) {
		// null when no raw contact has this id, as the other accessors give
		SimpleContact contact = getSimpleContact(rawId);
		if (contact == null) {
			return null;
		}
		DetailContact detailContact = new DetailContact();
		detailContact.fillFromSimpleContact(contact);
		return detailContact;
	}
	
	/**
	 * The local SELECTION shadows the field and matches on _ID alone, so a deleted raw contact or
	 * one from an excluded account is still returned. Returns null if no row matches.
	 */
	public SimpleContact getSimpleContact(int rawId) {
		String SELECTION = RawContacts._ID + "= ?" ;
		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
				null, SELECTION, new String[]{String.valueOf(rawId)}, null);
		SimpleContact contact = null;
		if (c != null) {
			if(c.moveToFirst()) {
				contact = new SimpleContact();
				int nameColumn = c.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
				int id = c.getInt(c.getColumnIndex(RawContacts.CONTACT_ID));
				contact.setRawId(rawId);
				contact.setId(id);
				// Unlike getContactList, the account type here is "MOBILE_CONTACT" whichever
				// branch resolves the name.
				contact.setAccountType("MOBILE_CONTACT");
				//从多个数据表中获取联系人
				if(nameColumn == -1){
					Cursor c1 = mContext.getContentResolver().query(
							Data.CONTENT_URI, 
							new String[]{Data.DATA1}, 
							RawContactsEntity.RAW_CONTACT_ID+"=? AND "
							+ Data.MIMETYPE + " = ? ", 
							new String[]{String.valueOf(contact.getRawId()), StructuredName.CONTENT_ITEM_TYPE},
							null	
					);
					String name = null;
					if(c1!=null&&c1.moveToFirst()){
						name = c1.getString(c1.getColumnIndex(StructuredName.DISPLAY_NAME));
					}
					
					if (!TextUtils.isEmpty(name)) {
						contact.setName(name);
					}else{
						contact.setName("未命名");
					}
					closeCursor(c1);
				}else{
					String strName = c.getString(nameColumn);
					if (!TextUtils.isEmpty(strName)) {
						contact.setName(c.getString(nameColumn));
					}else{
						contact.setName("未命名");
					}
				}
					
				
				
				contact.setPingyin(new PingYin(contact.getName()));
			}
		}
	
		closeCursor(c);
		return contact;
	}
	
	/**
	 * 新建一个通讯录分组。
	 */
	@Override
	public int createNewGroup(String name){
		ContentValues values = new ContentValues();
		String mobile = ApplicationUtils.getMobileManufacturer();
		// The manufacturer string picks the account that owns the group: HTC and LG devices get
		// fixed account name and type pairs, and all others insert the group with no account.
		if(mobile.contains("HTC")){//针对HTC手机的特殊处理
			values.put(Groups.TITLE, name);
			values.put(Groups.ACCOUNT_NAME, "pcsc");
			values.put(Groups.ACCOUNT_TYPE, "com.htc.android.pcsc");
		}else if(mobile.contains("LG")){
			values.put(Groups.TITLE, name);
			values.put(Groups.ACCOUNT_NAME, "LG PC Suite");
			values.put(Groups.ACCOUNT_TYPE, "com.mobileleader.sync");
		}else{
			values.put(Groups.TITLE, name);
		}
		values.put(Groups.GROUP_VISIBLE, 1);
		Uri groupUri = mContext.getContentResolver().insert(Groups.CONTENT_URI, values);
		// Returns the new group's row id, parsed from the inserted URI and narrowed to int, or 0
		// when the insert returns null.
		return groupUri != null ? (int)ContentUris.parseId(groupUri):0;
	}
	
	/**
	 * 插入网络联系人头像
	 */
	@Override
	public void insertNetworkImage(int contactId,String filepath)
			throws Exception {

				// A file that cannot be decoded throws before anything is deleted, so the existing
				// photo stays.
				Bitmap bitMap= BitmapFactory.decodeFile(filepath);
				if (bitMap == null) {
					throw new Exception("Cannot decode image: " + filepath);
				}
				Uri uri = Data.CONTENT_URI;
				// The contactId is matched against raw_contact_id, so callers pass a raw contact
				// id. Existing photo rows are removed first, which leaves a single photo row after
				// the insert.
				String where = Data.MIMETYPE
						+ "= 'vnd.android.cursor.item/photo'"
						+ "and raw_contact_id=" + contactId;
				mContext.getContentResolver().delete(uri, where, null);

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 0 is ignored by Bitmap.compress.
				bitMap.compress(Bitmap.CompressFormat.PNG, 0, os);

				byte[] bittArray = os.toByteArray();
				ContentValues initialValues = new ContentValues();
				// DATA15 is the column Photo.PHOTO names, holding the image bytes.
				// IS_SUPER_PRIMARY marks this row as the default photo of the aggregate contact.
				initialValues.put(ContactsContract.Data.DATA15, bittArray);
				initialValues.put(ContactsContract.Data.MIMETYPE,
						Photo.CONTENT_ITEM_TYPE);
				initialValues.put(ContactsContract.Data.RAW_CONTACT_ID,
						contactId);
				initialValues.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
				mContext.getContentResolver().insert(
						ContactsContract.Data.CONTENT_URI, initialValues);
				initialValues.clear();
				bittArray = null;
				os = null;
		
	}
	
	/**
	 * The id is an aggregate contact id, because it is appended to Contacts.CONTENT_URI. Returns
	 * null when the contact has no photo, and the stream is closed whether or not decoding
	 * succeeds.
	 */
	public Bitmap loadContactPhoto(long id) {
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
				mContext.getContentResolver(), 
				ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 读取姓名和号码数据，同一raw contact的行合并为一个联系人
	 */
	public ArrayList<ContactsSource> loadContacts(Context context){
		// pinyinUtil is a superclass field. It is set here before the loop, which calls getPinyins
		// on each named contact.
		pinyinUtil=PinyinUtils.getInstance();
		ArrayList<ContactsSource> dirtyContacts = new ArrayList<ContactsSource>();
		// Keeps name and phone rows of raw contacts that are not deleted and whose account type is
		// null or differs from all four excluded values. The first two selection args fill the
		// MIME placeholders, the next four fill the account exclusions.
		String SELECTION ="("+Data.MIMETYPE+"=?"+" OR "+Data.MIMETYPE+"=?)"
		+ " AND "+Data.RAW_CONTACT_ID+" IN ("
				+ "SELECT "+RawContacts._ID
				+ " FROM raw_contacts"
				+ " WHERE deleted=0 AND ("
				+ RawContacts.ACCOUNT_TYPE + " IS NULL OR ("
				+ RawContacts.ACCOUNT_TYPE + "<>? AND "
				+ RawContacts.ACCOUNT_TYPE + "<>? AND "
				+ RawContacts.ACCOUNT_TYPE + "<>? AND "
				+ RawContacts.ACCOUNT_TYPE + "<>?)))";
		// Sorting by raw contact id keeps all rows of one raw contact next to each other, which
		// the change-detection loop below depends on.
		String sortOrder = Data.RAW_CONTACT_ID+" ASC";		
		Cursor c = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[]{RawContacts.CONTACT_ID,
						     ContactsContract.Data.RAW_CONTACT_ID,
							 Data.DATA1,
							 Data.MIMETYPE}, 
							 SELECTION,
				new String[]{
						StructuredName.CONTENT_ITEM_TYPE,
						Phone.CONTENT_ITEM_TYPE,
						"com.anddroid.contacts.sim",
						"DeviceOnly",
						"com.card.contacts",
						"vnd.sec.contact.sim"
						},
				sortOrder
				);
		if(c != null && c.moveToFirst()){
			ContactsSource contact = null;
			// These fixed indexes match the order of the four projection columns.
			int contactIdColumn = 0;
			int rawContactIdColumn = 1;
			int data1Column = 2;
			int mimetypeColumn = 3;
			long lID=-1;
			do {
				String mimeType = c.getString(mimetypeColumn);				
				long contactId = c.getLong(contactIdColumn);				
				long rawContactId = c.getLong(rawContactIdColumn);
				// A new ContactsSource starts whenever the raw contact id changes. For example,
				// rows (5, name "A"), (5, phone "123"), (7, phone "456") give two sources: raw 5
				// with name A and number 123, and raw 7 with no name and number 456.
				if(contact==null||lID!=rawContactId){
					contact = new ContactsSource();
					contact.setContactId(contactId);
					contact.setRawcContactId(rawContactId);
					dirtyContacts.add(contact);		
				}						
				if(mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)){
					String displayName = c.getString(data1Column);
					contact.setName(displayName);
				    // Pinyin is computed right after the name is set, because getPinyins takes the
				    // whole contact.
				    pinyinUtil.getPinyins(contact);
				}else if(mimeType.equals(Phone.CONTENT_ITEM_TYPE)){
					String number =  c.getString(data1Column);
					contact.getNumbers().add(number);
				}
				lID=rawContactId;
			} while (c.moveToNext());
			System.out.println(dirtyContacts.size());
		}
		closeCursor(c);
	    return dirtyContacts;
	}
	/**
	 * 批量删除联系人，每250条提交一次
	 * 
	 * @param ids 要删除的raw contact id列表
	 * @return 始终返回0
	 */
	public int deleteContacts(List<Integer> ids) {
		// Operations are flushed every 250. For example, 600 ids give batches of 250, 250 and a
		// final 100.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (null != ids) {
			for(int j = 0;j < ids.size();j++){
				int rawContactId = ids.get(j);						
				Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
				// With CALLER_IS_SYNCADAPTER set to true, the provider removes the raw contact
				// outright instead of only flagging it deleted.
				ops.add(ContentProviderOperation
						.newDelete(
								uri.buildUpon()
										.appendQueryParameter(
												ContactsContract.CALLER_IS_SYNCADAPTER,
												"true").build()).build());
								
			if (ops.size() >= 250){
				try {
					mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clearing in finally means a failed batch is dropped and the next one starts
					// empty. Its ids are not retried.
					ops.clear();
				}
			}
				
			}
			// The final call sends whatever is left after the last full batch.
			try {
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ops.clear();
			}			
		}
		return 0;
	}
	
	@Override
	public Map<Integer, Boolean> isExistContactsInGroup(int groupId, List<Integer> rawContactIds) {
		Map<Integer, Boolean> existMap = new HashMap<Integer, Boolean>();
		String[] CONTACT_ID_PROJECTION = new String[] { Data.RAW_CONTACT_ID };
		StringBuilder contactIdsArg = new StringBuilder();
		// Ids are joined with commas into the IN list. For example, [3, 8] becomes "(3,8)".
		for (int i = 0; i < rawContactIds.size(); i++) {
			contactIdsArg.append(rawContactIds.get(i));
			if (i != rawContactIds.size() - 1) {
				contactIdsArg.append(",");
			}
		}
		// For group membership rows, DATA1 holds the group row id, so the group id is bound to it.
		String where = Data.DATA1 + "=?" + " and " + Data.MIMETYPE + "='vnd.android.cursor.item/group_membership'"
				+ " and " + Data.RAW_CONTACT_ID + " in " + "(" + contactIdsArg + ") ";
		String[] whereArgs = new String[] { String.valueOf(groupId) };
		Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, CONTACT_ID_PROJECTION, where,
				whereArgs, null);
		while (c != null && c.moveToNext()) {
			int id = c.getInt(c.getColumnIndexOrThrow(Data.RAW_CONTACT_ID));
			existMap.put(id, true);
		}
		closeCursor(c);
		return existMap;
	}

	/**
	 * Same extras as getCreateContactIntent, but the type is always set and a null list is
	 * allowed. Later entries of the same kind overwrite earlier ones.
	 */
	public Intent getInsertOrEditContactIntent(List<BaseAddress> baseAddresList) {
		//数据统计
		iContactStats.getInstance(mContext).set_Contact_Operate();
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, contactUri);
		intent.setType(Contacts.CONTENT_ITEM_TYPE);
		if(baseAddresList != null){
			for(BaseAddress baseAddress : baseAddresList){
				if(baseAddress instanceof Address){
					intent.putExtra(android.provider.Contacts.Intents.Insert.PHONE, baseAddress.getValue());

					intent.putExtra(android.provider.Contacts.Intents.
					Insert.PHONE_TYPE,baseAddress.getType());
				}else if( baseAddress instanceof Email ){
					intent.putExtra(android.provider.Contacts.Intents.Insert.EMAIL, baseAddress.getValue());
					intent.putExtra(android.provider.Contacts.Intents.
							Insert.EMAIL_TYPE,baseAddress.getType());
				}
			}
		}
		return intent;
	}
	
	@Override
	public List<Integer> getGroupMembers(int id) {
		String where =  GroupMembership.GROUP_ROW_ID + "=" + id + " AND " +GroupMembership.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
		String[] projection = { GroupMembership.CONTACT_ID, GroupMembership.RAW_CONTACT_ID };
		Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, projection, where, null, 
				RawContacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC");		
		
		List<Integer> cIds = new ArrayList<Integer>();
		while (cursor != null && cursor.moveToNext()) {
			Integer contactId = new Integer(cursor.getInt(cursor.getColumnIndexOrThrow(GroupMembership.RAW_CONTACT_ID)));
			cIds.add(contactId);	 
		}	
		closeCursor(cursor);
		return cIds;
	}

	@SuppressWarnings("finally")
	@Override
	public int addContactsIntoGroup(int groupId, List<Integer> rawContactIds) {
		// times counts operations queued since the last apply, not counting the one just added. A
		// batch is applied when it reaches 400, so each full batch holds 401 operations. For
		// example, 1000 ids go out as 401, 401 and 198.
		int done = 0;
		int times = 0;
		// The caller's list is copied, so removing ids below does not change it.
		List<Integer> rawIdList = new ArrayList<Integer>(rawContactIds);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		try {
			while (rawIdList.size() != 0) {
				// Ids are taken from the end of the list. This emptying of the list is what ends
				// the loop, so the copy of the given ids is consumed.
				int rawContactsId = rawIdList.remove(rawIdList.size()-1);				
				android.content.ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				ContentValues cv = new ContentValues();
				cv.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				cv.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactsId);
				cv.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
				builder.withValues(cv);
				ops.add(builder.build());
				if (times == 400) {
					mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					done += ops.size();
					ops.clear();
					times = 0;
				} else if(rawIdList.size() == 0) {	
					mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					done += ops.size();
				} else {
					times ++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
		} finally {
			ops.clear();
		}
		// done counts only operations whose batch was applied. If a batch throws, its ids are
		// not counted.
		return done;
	}

	@SuppressWarnings("finally")
	@Override
	public int deleteContactsFromGroup(int groupId, List<Integer> rawContactIds) {		
		// Here times is incremented before the check, so full batches hold exactly 400 deletes.
		// For example, 900 ids go out as 400, 400 and 100.
		int times = 0;
		int i = 0;
		List<Integer> rawIdList = new ArrayList<Integer>(rawContactIds);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Each delete matches the membership row whose DATA1 equals the group id for one raw
		// contact, so a contact's other group memberships stay.
		String where = Data.DATA1 + "=?" + " and " + Data.MIMETYPE + "='vnd.android.cursor.item/group_membership' AND raw_contact_id = ? ";
		try {			
			while (rawIdList.size() != 0) {
				times++;
				int rawContactId = rawIdList.remove(rawIdList.size()-1);				
				String[] args = new String[]{String.valueOf(groupId), String.valueOf(rawContactId)};
				ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(where, args).build());
				if(times == 400){
					mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					ops.clear();
					times = 0;
				}else if(rawIdList.size() == 0){		
					mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);						
				}
				// i counts loop passes that finished. If a batch throws, the id being handled is
				// not counted, so the result counts ids queued, not rows deleted. An empty list
				// returns 0 with no batch.
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
		} finally {
			ops.clear();
		}
		return i;
	}

	
	/**
	 * Instance field, built when the object is created from four superclass account_type values.
	 * getContactList, getRawContactIds and getExpandContactList all filter with it.
	 */
	String SELECTION = "deleted=0 AND ("
		+ RawContacts.ACCOUNT_TYPE + " IS NULL OR ("
		+ RawContacts.ACCOUNT_TYPE + "<>'" + account_type1 + "' AND "
		+ RawContacts.ACCOUNT_TYPE + "<>'" + account_type2 + "' AND "
		+ RawContacts.ACCOUNT_TYPE + "<>'" + account_type3 + "' AND "
		+ RawContacts.ACCOUNT_TYPE + "<>'" + account_type4 + "'))";

	
	@Override
	public List<Integer> getRawContactIds() {
		
		long lStartTime=0;
		long lEndTime=0;
		lStartTime =SystemClock.uptimeMillis();
		List<Integer> rawIds = new ArrayList<Integer>();
		final String[] CONTACT_ID_PROJECTION = new String[] { RawContacts._ID };
		Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
				CONTACT_ID_PROJECTION, SELECTION, null,null);
		if (cursor != null) {
			final int idColumn = cursor.getColumnIndex(RawContacts._ID);
					
			for (; cursor.moveToNext();) {
				int id = cursor.getInt(idColumn);
			
				rawIds.add(id);
				
			}
			cursor.close();
		}
		lEndTime=SystemClock.uptimeMillis();
		return rawIds;
	}

	@Override
	public ContactList getExpandContactList() {
		long startTime = SystemClock.uptimeMillis();
		ContactList list = new ContactList();
		Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
				null, SELECTION, null, null);
		if (c != null) {
			int rawIdColumn = c.getColumnIndex(RawContacts._ID);
			int contactIdColum = c.getColumnIndex(RawContacts.CONTACT_ID);
			int nameColumn = c.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY);
			int ACCOUNT_TYPEColum = c.getColumnIndex(RawContacts.ACCOUNT_TYPE);
			while (c.moveToNext()) {
				String acountType = c.getString(ACCOUNT_TYPEColum);
				int id = c.getInt(contactIdColum);
				// Each raw contact costs one extra query here, plus a name query per number when
				// DISPLAY_NAME_PRIMARY is missing.
				List<Address> addressList = getContactAddress(c.getInt(rawIdColumn));
				for(Address address : addressList){
					SimpleContact contact = new SimpleContact();
					contact.setId(id);
					String phone = address.getValue();
					contact.setNumber(phone);					
					contact.setRawId(c.getInt(rawIdColumn));				
					//从多个数据表中获取联系人
					if(nameColumn == -1){
						Cursor c1 = mContext.getContentResolver().query(
								Data.CONTENT_URI, 
								new String[]{Data.DATA1}, 
								RawContactsEntity.RAW_CONTACT_ID+"=? AND "
								+ Data.MIMETYPE + " = ? ", 
								new String[]{String.valueOf(contact.getRawId()), StructuredName.CONTENT_ITEM_TYPE},
								null	
						);
						String name = null;
						if(c1!=null&&c1.moveToFirst()){
							name = c1.getString(c1.getColumnIndex(StructuredName.DISPLAY_NAME));
						}
						
						if (!TextUtils.isEmpty(name)) {
							contact.setName(name);
						}else{
							contact.setName("未命名");
						}
						closeCursor(c1);
					}else{
						contact.setAccountType("MOBILE_CONTACT");
						String strName = c.getString(nameColumn);
						if (!TextUtils.isEmpty(strName)) {
							contact.setName(c.getString(nameColumn));
						}else{
							contact.setName("未命名");
						}
					}
					contact.setPingyin(new PingYin(contact.getName()));
					ContactUtils.updateIndexKey(contact);
					list.add(contact);
				}
			}
		}
		long costTime = SystemClock.uptimeMillis() - startTime;
		startTime = SystemClock.uptimeMillis();
		
		// As in getContactList, sorting runs once after every expanded entry has been added.
		list.sortAndCreateCache();
		costTime = SystemClock.uptimeMillis() - startTime;
		closeCursor(c);
		return list;
	}
	
}
