/*
 * Adapts the shared contact and message accessor to a phone where contacts are listed through the
 * legacy People table, while phone, email, group and raw-contact data go through ContactsContract
 * and messages through the Telephony SMS table. Contact reads build SimpleContact entries that use
 * the People _id as both contact id and raw id, and the id-conversion method relies on that same
 * equivalence. Group edits and bulk deletes queue ContentProviderOperations and apply them in
 * batches under the contacts authority. Conversation cursors pass the rest of their SQL inside the
 * projection, grouping rows by thread. Most methods use the inherited mContext, which must be set
 * before they are called.
 */
package com.chinamobile.icontacts.im.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.message.data.MessageList;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.ContactsSource;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Email;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.PingYin;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.PinyinUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IContactIMAccessorOPhone extends IContactIMAccessor {
	private final String TAG = IContactIMAccessorOPhone.class.getSimpleName();
	private final boolean DEBUG = false;

	// The last column carries the rest of the SQL statement; the trailing "--" comments out what the provider appends
    public static final String[] ALL_CONVERSATION_SMS_PROJECTION = { "_id", 
								"thread_id", 
								"date",
								"body", 
								"address", 
								"type from sms where date!=0 and thread_id!=0 and address!='' group by thread_id order by date desc --"};

	/**
	 * Single-entry projection that carries a whole statement, with the same trailing comment
	 * marker as the projection above.
	 */
	public static final String[] CONVERSATION_MMSSMS_PROJECTION = {"s.thread_id,s.date,s.body from sms s where type!=3 and " +
	  		"date!=0 and thread_id!=0 and address!='' union select pdu group by thread_id order by date desc --"};
	
	/**
	 * Every contact query on contactUri uses this projection; columns are looked up by name, so
	 * their order here does not matter.
	 */
	String SIMPLE_CONTACT_PROJECTION[] = new String[] {
            Contacts.People._ID,
            Contacts.People.DISPLAY_NAME
    };
	
	
	/**
	 * Points contactUri at the legacy People table, which the list, single-contact, edit-intent,
	 * ringtone and expanded-list methods all query.
	 */
	public IContactIMAccessorOPhone(){
        contactUri=Contacts.People.CONTENT_URI;
    }
	
	/**
	 * Contact ids and raw ids are the same People _id here, so the input is only copied into a new
	 * list; the caller's list stays untouched.
	 */
	public List<Integer> getRawContactIdsFromContactIds(List<Integer> cIds)
	{
		return new ArrayList<Integer>(cIds);
	}
    
	/**
	 * Builds one entry per People row; the cursor is sorted by display name, but
	 * sortAndCreateCache then applies the list's own ordering and caching before the list is
	 * returned.
	 */
	public ContactList getContactList() {
		long startTime = SystemClock.uptimeMillis();

		ContactList list = new ContactList();
		Cursor c = mContext.getContentResolver().query(contactUri,
				SIMPLE_CONTACT_PROJECTION,
				null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (c != null) {
			int idColumn = c.getColumnIndex(BaseColumns._ID);
			int nameColumn = c.getColumnIndex(Contacts.People.DISPLAY_NAME);
			
			while (c.moveToNext()) {
				SimpleContact contact = new SimpleContact();
				contact.setId(c.getInt(idColumn));
				// The legacy table has a single id, so it fills both the id and the raw id.
				contact.setRawId(c.getInt(idColumn));
				contact.setAccountType("MOBILE_CONTACT");

				// An empty or null display name is replaced by a fixed fallback name, so the
				// pinyin and index key are never built from an empty string.
				if (!TextUtils.isEmpty(c.getString(nameColumn))) {
					contact.setName(c.getString(nameColumn));
				} else {
					contact.setName("\u672a\u547d\u540d");
				}
				contact.setPingyin(new PingYin(contact.getName()));
				ContactUtils.updateIndexKey(contact);
				list.add(contact);
			}
		}
		
		startTime = SystemClock.uptimeMillis();
		list.sortAndCreateCache();

		closeCursor(c);
		return list;
	}

	/**
	 * Queries Phone rows by raw_contact_id and normalizes each number with numberFilter. A number
	 * that isContainValue reports as already present is skipped, so the first type seen for a
	 * value is kept. Returns an empty list when there are no rows or the cursor is null.
	 */
	public List<Address> getContactAddress(int mContactId) {
		Uri uriPhones = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		final String[] ADDRESS_PROJECTION = new String[] {
				android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE };
		final String TELS_WHERE_ID = "raw_contact_id" + "=?";
		final String[] selectionArgs = new String[] { String.valueOf(mContactId) };

		Cursor c = mContext.getContentResolver().query(uriPhones,
				ADDRESS_PROJECTION, TELS_WHERE_ID, selectionArgs, null);

		List<Address> addressList = new ArrayList<Address>();
		while (c != null && c.moveToNext()) {
			Address address = new Address();
			address.setValue(numberFilter(c.getString(c
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))));
			address.setType(c.getInt(c
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)));
			if (!isContainValue(address.getValue(), addressList)) {
				addressList.add(address);
			}
		}
		closeCursor(c);
		return addressList;

	}
	/**
	 * Follows the same scheme as getContactAddress for email rows: it matches on raw_contact_id,
	 * keeps the first type seen for each value that isContainValue reports as repeated, and
	 * returns an empty list on no rows.
	 */
	public List<Email> getContactEmail(int mContactId) {
		Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		final String[] EMAIL_PROJECTION = new String[] {
				android.provider.ContactsContract.CommonDataKinds.Email.DATA,
				android.provider.ContactsContract.CommonDataKinds.Email.TYPE };
		final String TELS_WHERE_ID = "raw_contact_id" + "=?";
		final String[] selectionArgs = new String[] { String.valueOf(mContactId) };
		Cursor c = mContext.getContentResolver().query(uriEmail, EMAIL_PROJECTION,
				TELS_WHERE_ID, selectionArgs, null);

		List<Email> emailList = new ArrayList<Email>();
		while (c != null && c.moveToNext()) {
			Email email = new Email();
			email.setValue(c.getString(c
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
			email.setType(c.getInt(c
					.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE)));
			if (!isContainValue(email.getValue(), emailList)) {
				emailList.add(email);
			}
		}
		closeCursor(c);
		return emailList;
	}

    /**
     * Carries over only the People id and name fields; no numbers or emails are loaded into the
     * detail contact here.
     */
    public DetailContact getDetailContact(int rawId) {
        DetailContact detailContact = new DetailContact();
        detailContact.fillFromSimpleContact(getSimpleContact(rawId));
        return detailContact;
    }
    
    /**
     * Returns null when the id has no People row; otherwise it fills the same fields as
     * getContactList, apart from the index key.
     */
    public SimpleContact getSimpleContact(int rawId) {
        Cursor c = mContext.getContentResolver().query(
                ContentUris.withAppendedId(contactUri, rawId),
                SIMPLE_CONTACT_PROJECTION, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        SimpleContact contact = null;
        if (c != null && c.moveToFirst()) {
            contact = new SimpleContact();
            int idColumn = c.getColumnIndex(BaseColumns._ID);
            int nameColumn = c.getColumnIndex(Contacts.People.DISPLAY_NAME);
            contact.setId(c.getInt(idColumn));
            contact.setRawId(c.getInt(idColumn));
            contact.setAccountType("MOBILE_CONTACT");

            if (!TextUtils.isEmpty(c.getString(nameColumn))) {
                contact.setName(c.getString(nameColumn));
            } else {
                contact.setName("\u672a\u547d\u540d");
            }

            contact.setPingyin(new PingYin(contact.getName()));
        }
        closeCursor(c);
        return contact;
    }
	
	@Override
	public Bitmap loadContactPhoto(long id) {
		Bitmap bitmap = null;
		// Negative ids return null without any query.
		if (id >= 0) {
				// Only when the device model string equals "OMAP" is the photo read directly from
				// the ContactsContract photo stream; other models use the inherited loader.
				if(Build.MODEL.equals("OMAP")){
					InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
                        mContext.getContentResolver(), ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, id));
			        if (is != null){
			        	// decodeStream may yield null for data it cannot decode, and that null is
			        	// returned as is.
			        	bitmap = BitmapFactory.decodeStream(is);
			        	try {
			        		is.close();
			        	} catch (Exception e) {
			        		e.printStackTrace();
			        	}
			        }
				}else{
					bitmap = super.loadContactPhoto(id);
				}
		}
		return bitmap;
	}
	/**
	 * Builds an ACTION_EDIT intent on the legacy People URI for this id, leaving the choice of
	 * editor to the system.
	 */
	public Intent getEditContactIntent(int rawId) {
		Uri uri = ContentUris.withAppendedId(contactUri, rawId);
		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		return intent;
	}
	
	/**
	 * Inserts a Groups row with only a title and returns its new row id from the returned URI,
	 * narrowed to int.
	 */
	public int createNewGroup(String groupName) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, groupName);

		Uri u = mContext.getContentResolver().insert(
				ContactsContract.Groups.CONTENT_URI, values);

		return (int) ContentUris.parseId(u);
	}
		

	public Map<Integer,Boolean> isExistContactsInGroup(int groupId, List<Integer> contactIdList)
	{
		return null;
	}
	
	/**
	 * Loads name and phone rows for every non-deleted raw contact whose account type is null or
	 * outside the four excluded types. The six selection arguments fill the two mimetype
	 * placeholders first and then the four account_type placeholders. Uses the passed context and
	 * sets the inherited pinyinUtil.
	 */
	public ArrayList<ContactsSource> loadContacts(Context context){
		pinyinUtil = PinyinUtils.getInstance();
		ArrayList<ContactsSource> dirtyContacts = new ArrayList<ContactsSource>();
		Uri phoneDataUri = ContactsContract.Data.CONTENT_URI;
		 String[] phoneColumns = new String[] {
		 ContactsContract.Data.CONTACT_ID,ContactsContract.Data.RAW_CONTACT_ID,
		 ContactsContract.Data.DATA1,ContactsContract.Data.MIMETYPE};

		 String SELECTION = "(" + Data.MIMETYPE + "=? OR "+ Data.MIMETYPE + "=?) AND " + ContactsContract.Data.RAW_CONTACT_ID +
		 " IN (SELECT _id FROM raw_contacts WHERE deleted=0" +
		 " AND (account_type IS NULL OR (account_type<>? AND account_type<>? AND account_type<>? AND account_type<>?)))";
		 // Rows are sorted by raw contact id, which keeps all rows of one raw contact next to each
		 // other so the loop below can merge them.
		 String sortOrder = ContactsContract.Data.RAW_CONTACT_ID + " ASC";
		 // Excludes SIM, device-only and card accounts
		 Cursor c = context.getContentResolver().query(phoneDataUri, phoneColumns, SELECTION, new String[] {StructuredName.CONTENT_ITEM_TYPE,Phone.CONTENT_ITEM_TYPE,
				                                                      "com.anddroid.contacts.sim","DeviceOnly","com.card.contacts","vnd.sec.contact.sim"}, sortOrder );
		 if(c!=null&&c.moveToFirst()){	 
			 ContactsSource contact = null;
			 long currentRawContactId = -1;
			 String mimeType;
			 long contactId;
			 long rawContactId;
			 // These fixed indexes follow the order of phoneColumns: contact id, raw contact id,
			 // data1, mimetype.
			 int column_contact_id = 0 , column_raw_contact_id = 1, column_data1 = 2, column_mimetype = 3;
			 do {		   
				 mimeType = c.getString(column_mimetype);
				 contactId = c.getLong(column_contact_id);
				 rawContactId = c.getLong(column_raw_contact_id);	

				 // A new ContactsSource starts whenever the raw id changes. For example, rows (raw
				 // 5, name), (raw 5, phone) and (raw 7, phone) yield two entries: raw 5 with a
				 // name and one number, and raw 7 with a number but no name.
				 if (contact == null || currentRawContactId != rawContactId) {
					 contact = new ContactsSource();
					 contact.setContactId(contactId);
					 contact.setRawcContactId(rawContactId);
					 dirtyContacts.add(contact);
				 }

				 if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					 String displayName = c.getString(column_data1);
					 contact.setName(displayName);
					 // Pinyin is computed right after the name is set, so it reflects the
					 // structured name's data1 value.
					 pinyinUtil.getPinyins(contact);
				 } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
					 String number = c.getString(column_data1);
					 contact.getNumbers().add(number);
				 } 

				 currentRawContactId = rawContactId;
			 } while (c.moveToNext());
			  
			 System.out.println(dirtyContacts.size());
			 
		 }
		 closeCursor(c);
		 return dirtyContacts;
        
	}
	/**
	 * Deletes raw contacts in batches of 50, then applies whatever is left after the loop. A
	 * failed batch is logged and cleared, so later batches still run. The caller's list is emptied
	 * afterwards, and the result is always 0.
	 */
	public int deleteContacts(List<Integer> rawIdList) {
			 
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri rawContactUri = null;
        if (rawIdList != null){
        	int j;
        	for (j = 0; j < rawIdList.size(); j++) {
        		int rawContactId = rawIdList.get(j);
        		rawContactUri = ContentUris.withAppendedId(
                        RawContacts.CONTENT_URI, rawContactId);

            	ops.add(ContentProviderOperation.newDelete(rawContactUri).build());
            	if (ops.size() >= 50) {
            		try {
            			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            		} catch (Exception e) {
            			e.printStackTrace();
            		} finally {
            			ops.clear();
            		}
            	}
		}
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ops.clear();
			}
		}
		if (rawIdList != null) {
			rawIdList.clear();
		}
		return 0;
    }
	public Cursor getUnreadMessageListCursor(Context context) {
		String[] ALL_UNREAD_SMS_PROJECTION = { "_id", "thread_id", "date", "body", "address",
				"type from sms where read=0 and type!=3 and date!=0 and thread_id!=0 and address!='' group by thread_id order by date desc --"};
		// Like ALL_CONVERSATION_SMS_PROJECTION, the last entry carries the query. It keeps unread
		// rows (read=0), drops type 3 (drafts in Telephony), and returns one row per thread in
		// descending date order.
		return context.getContentResolver().query(Telephony.Sms.CONTENT_URI, ALL_UNREAD_SMS_PROJECTION, null, null, null);
	}
	public void deleteConverstionByThreadId(int threadId) {
		try {
			// Removes every SMS row in the thread. A failure is logged and not rethrown, so
			// callers cannot tell whether the delete happened.
			mContext.getContentResolver().delete(Telephony.Sms.CONTENT_URI, "thread_id" + "=?", new String[] { String.valueOf(threadId) }); 
		} catch (Exception e) {
			LogCat.getInstance().log(e);
		}		
		
	}
	/**
	 * Reads only the SMS table, through the inherited getSmsMessageList.
	 */
	public MessageList getMessageList(int threadId) {
		return getSmsMessageList(threadId);
	}
	
	/**
	 * Same query as getUnreadMessageListCursor, but it uses the inherited mContext instead of a
	 * passed context.
	 */
	public Cursor getUnreadConversationListCursor() {
		String[] ALL_UNREAD_SMS_PROJECTION = { "_id", "thread_id", "date", "body", "address",
				"type from sms where read=0 and type!=3 and date!=0 and thread_id!=0 and address!='' group by thread_id order by date desc --"};
		return mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, ALL_UNREAD_SMS_PROJECTION, null, null, null);
	}
	/**
	 * Returns null if the query throws; the exception is printed and logged.
	 */
	public Cursor getConversationListCursor() {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, IContactIMAccessorOPhone.ALL_CONVERSATION_SMS_PROJECTION, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
		}
		return cursor;
	}

	/**
	 * The group id is written into the WHERE clause as a number, so no selection arguments are
	 * needed. The method returns raw contact ids, not contact ids, ordered by display name.
	 */
	public List<Integer> getGroupMembers(int groupId) {
		String WHERE = Data.DATA1 + "=" + groupId + " AND " + Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
		String[] PROJIEC = {Data.CONTACT_ID, Data.RAW_CONTACT_ID};
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJIEC, WHERE, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		List<Integer> cIds = new ArrayList<Integer>();
		while (cursor != null && cursor.moveToNext()) {
			Integer rawId = new Integer(cursor.getInt(cursor.getColumnIndexOrThrow(Data.RAW_CONTACT_ID)));
				cIds.add(rawId);
		}
		
		closeCursor(cursor);
		return cIds;

	}

	/**
	 * Consumes cIds from its end, queuing one group-membership insert per id. The counter reaches
	 * 400 only after 401 inserts are queued, so each full batch holds 401. The last partial batch
	 * is applied once the list is empty. If any batch throws, the remaining ids stay in cIds and
	 * the count of ids processed so far is returned.
	 */
	public int addContactsIntoGroup(int GroupRawId, List<Integer> cIds) {
			int i = 0;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			try {
				int times=0;
				while(cIds.size()!=0){
					int rawContactId =cIds.remove(cIds.size()-1);
					Builder ab = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					ContentValues cv = new ContentValues();
					cv.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
					cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
					cv.put(GroupMembership.GROUP_ROW_ID, GroupRawId);
					ab.withValues(cv);
					ops.add(ab.build());
					// Tracing three ids: the first two iterations leave times at 1 and then 2, and
					// the third finds cIds empty and applies all three inserts together.
					if (times==400) {
						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						ops.clear();
						times=0;
					}
					else if(cIds.size()==0){
						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					}
					else {
						times=times+1;
					}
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
	 * Mirrors addContactsIntoGroup for deletes, matching each row on group id, mimetype and raw
	 * id. The counter is incremented before the check here, so full batches hold exactly 400. An
	 * empty list returns 0 without touching the provider.
	 */
	public int deleteContactsFromGroup(int GroupRawId, List<Integer> cIds) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();		
			String WHERE ="data1=? and mimetype='vnd.android.cursor.item/group_membership' AND raw_contact_id = ? ";
			int i = 0;
			try {
				int times=0;
				while(cIds.size()!=0){
					times=times+1;
					int rawcontactId=cIds.remove(cIds.size()-1);
					String parameters[]={String.valueOf(GroupRawId),String.valueOf(rawcontactId)};
					ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
							.withSelection(WHERE,parameters)
							.build());
					if (times==400) {
						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						ops.clear();
						times=0;
					}else if(cIds.size()==0){ 	
						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					}
					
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
	 * Maps each group row id of this raw contact to a cached Group. Ids missing from the group
	 * cache are skipped, and the GROUP BY keeps each group only once.
	 */
	@Override
	public GroupList getContactInGroups(int rawContactId) {
		GroupList groupList = new GroupList();

		// The closing parenthesis ends the provider's own WHERE group so a GROUP BY can follow
		final String where = "raw_contact_id" + "=? AND "
				+ ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE
				+ "='" + GroupMembership.CONTENT_ITEM_TYPE
				+ "' ) GROUP BY (data1";
		final String[] whereArgs = new String[] { String.valueOf(rawContactId) };

		final Cursor c = mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { GroupMembership.GROUP_ROW_ID }, where,
				whereArgs, null);

		while (c.moveToNext()) {
			final int groupId = c.getInt(c
					.getColumnIndex(GroupMembership.GROUP_ROW_ID));

			Group group = ContactsShareData.getInstance().getGroupListCache().getById(groupId);
			if (group != null) {
				groupList.add(group);
			}
		}
		closeCursor(c);
		return groupList;
	}
	
	public Uri getRingtoneUri(int rawId) {
		Uri uri = null;
		Cursor cursor = mContext.getContentResolver().query(
				ContentUris.withAppendedId(contactUri, rawId),
				new String[] { Contacts.People._ID,
						Contacts.People.CUSTOM_RINGTONE }, null, null,
				null);
		// Returns null when the contact has no row or no custom ringtone. The cursor is closed
		// on every path.
		if (cursor != null && cursor.moveToFirst()) {
			String ringUri = cursor.getString(cursor
					.getColumnIndexOrThrow(Contacts.People.CUSTOM_RINGTONE));
			closeCursor(cursor);
			return ringUri != null ? Uri.parse(ringUri) : uri;

		}
		closeCursor(cursor);
		return uri;
	}

	/**
	 * Returns the number of updated People rows, which is 0 when the id does not exist.
	 */
	public int saveRingtone(int rawId, String ringtone) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.CUSTOM_RINGTONE, ringtone);

		int rows = mContext.getContentResolver().update(
				ContentUris.withAppendedId(contactUri, rawId), values,
				null, null);
		return rows;
	}
 
	/**
	 * Lists every People _id in provider order, with no sorting. A null cursor yields an empty
	 * list.
	 */
	public List<Integer> getRawContactIds()
	{
		List<Integer> mList = new ArrayList<Integer>();

		final String[] CONTACT_ID_PROJECTION = new String[]{
				Contacts.People._ID, };
		Cursor cursor = mContext.getContentResolver().query(
				Contacts.People.CONTENT_URI,
				CONTACT_ID_PROJECTION, null, null, null);
		if (cursor != null) {
			int idColumn = cursor.getColumnIndex(Contacts.People._ID);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(idColumn);
				mList.add(id);
			}
			cursor.close();
			return mList;
		} else {
			return mList;
		}
	}
	
	/**
	 * Produces one entry per distinct phone number, so a contact with two numbers appears twice
	 * with the same id, and a contact with none is left out. Each People row triggers its own
	 * phone query through getContactAddress.
	 */
	public ContactList getExpandContactList() {
		long startTime = SystemClock.uptimeMillis();

		ContactList list = new ContactList();
		Cursor c = mContext.getContentResolver().query(contactUri,
				SIMPLE_CONTACT_PROJECTION,
				null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (c != null) {
			int idColumn = c.getColumnIndex(BaseColumns._ID);
			int nameColumn = c.getColumnIndex(Contacts.People.DISPLAY_NAME);
			
			while (c.moveToNext()) {
				int id = c.getInt(idColumn);
				// The People id is passed as the raw_contact_id that getContactAddress matches, on
				// the same basis as getRawContactIdsFromContactIds.
				List<Address> addressList = getContactAddress(id);
				for(Address address : addressList) {
					SimpleContact contact = new SimpleContact();
					contact.setId(id);
					String phone = address.getValue();
					contact.setNumber(phone);
					contact.setRawId(c.getInt(idColumn));
					contact.setAccountType("MOBILE_CONTACT");

					if (!TextUtils.isEmpty(c.getString(nameColumn))) {
						contact.setName(c.getString(nameColumn));
					} else {
						contact.setName("\u672a\u547d\u540d");
					}
					contact.setPingyin(new PingYin(contact.getName()));
					ContactUtils.updateIndexKey(contact);
					list.add(contact);
				}
			}
		}
		
		startTime = SystemClock.uptimeMillis();
		list.sortAndCreateCache();

		closeCursor(c);
		return list;
	}
}
