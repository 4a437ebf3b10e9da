/*
 * Reads and writes phone contacts and contact groups through the legacy android.provider.Contacts
 * tables (People, Phones, Groups, GroupMembership, ContactMethods), implementing the operations
 * declared by IContactIMAccessor. Every query goes through the content resolver of the inherited
 * mContext, and most contact queries use the inherited contactUri, which the constructor points at
 * the People table; mContext has to be set before any query method runs. List builders walk a
 * cursor row by row into model objects, attach a PingYin built from the display name, and sort at
 * the end. Group reads chain getGroupFromCursor into getGroupMembers, and getDetailContact chains
 * getContactAddress and getContactEmail. Every query cursor is closed at the end of its method
 * once reading is done.
 */
package com.chinamobile.icontacts.im.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.Contacts.GroupMembership;
import android.provider.Contacts.Groups;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.text.TextUtils;
import android.util.Log;

import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.contact.util.GroupUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.ContactsSource;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Email;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.PingYin;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.PinyinUtils;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IContactIMAccessorSdk3_4 extends IContactIMAccessor
{
    private final String            TAG                      = IContactIMAccessorSdk3_4.class.getSimpleName();
	
    /**
     * Id and display name only; shared by getSimpleContact, getContactList, getDetailContact and
     * getExpandContactList, which read both columns by name.
     */
    private final String[]          SIMPLE_CONTACT_PROJECTION= { People._ID,
																 People.DISPLAY_NAME };
    
    /**
     * Row id, the address text held in DATA, and the type code that getContactEmail copies into
     * each Email.
     */
    private final String[]          EMAIL_PROJECTION         = { Contacts.ContactMethods._ID,
                                                                 Contacts.ContactMethods.DATA,
                                                                 Contacts.ContactMethods.TYPE };
    
    /**
     * Row id, type code and number of one phone row; getContactAddress turns the type and number
     * of each row into an Address.
     */
    private final String[]			PHONE_PROJECTION         = { Contacts.Phones._ID,
        														 Contacts.PhonesColumns.TYPE,
                                                                 Contacts.PhonesColumns.NUMBER
                                                                 };

    public IContactIMAccessorSdk3_4()
    {
        // contactUri lives in the base class; pointing it at People.CONTENT_URI makes the
        // single-contact lookups, the edit intent, the detail lookup and the list queries all
        // target the People table.
        contactUri = People.CONTENT_URI;
    }


    @Override
    public SimpleContact getSimpleContact(int id)
    {
        // 获取联系人数据
        Cursor cursor = mContext.getContentResolver().query(ContentUris.appendId(contactUri.buildUpon(), id).build(),
																SIMPLE_CONTACT_PROJECTION,
																null,
																null,
																People.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		
        // An empty SimpleContact is returned when no row matches, so callers get an object rather
        // than null and must not rely on its id being set.
        SimpleContact contact = new SimpleContact();
        if (null != cursor && cursor.moveToFirst())
        {
            int idColumn = cursor.getColumnIndex(People._ID);
            int nameColumn = cursor.getColumnIndex(People.DISPLAY_NAME);
            
            contact.setId(cursor.getInt(idColumn));
            
            // Name and PingYin are set only for a non-empty display name; a nameless contact keeps
            // just its id.
            if (!TextUtils.isEmpty(cursor.getString(nameColumn)))
            {
                contact.setName(cursor.getString(nameColumn));
                contact.setPingyin(new PingYin(contact.getName()));
            }
        }
        closeCursor(cursor);
        return contact;
          
    }

    @Override
    public ContactList getContactList()
    {
        ContactList list = new ContactList();
        // Null and empty display names are dropped by the query itself, so a person saved with
        // only a number never reaches the loop.
        String where = People.DISPLAY_NAME + " is not null and "+ People.DISPLAY_NAME + "!=''";
        Cursor cursor = mContext.getContentResolver().query(contactUri,
															SIMPLE_CONTACT_PROJECTION,
															where,
															null,
															People.NAME + " ASC");
          
        
        // Every row becomes a SimpleContact tagged MOBILE_CONTACT; the empty-name check below
        // repeats the SQL filter, so in practice each row is added.
        while (cursor.moveToNext()) {
			
            int idColumn = cursor.getColumnIndex(People._ID);
            int nameColumn = cursor.getColumnIndex(People.DISPLAY_NAME);
            SimpleContact contact = new SimpleContact();
            contact.setId(cursor.getInt(idColumn));
			contact.setAccountType("MOBILE_CONTACT");
            if (!TextUtils.isEmpty(cursor.getString(nameColumn)))
            {
                contact.setName(cursor.getString(nameColumn));
                contact.setPingyin(new PingYin(contact.getName()));
                // The index key is computed only for contacts that are actually added to the list.
                ContactUtils.updateIndexKey(contact);
                list.add(contact);
            }

        }
        // Sorting and cache building run once after all rows are in, not on each add.
        list.sortAndCreateCache();

        closeCursor(cursor);
        return list;
    }

    @Override
    public Intent getEditContactIntent(int id)
    {
    	Uri uri =ContentUris.withAppendedId(contactUri, id);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        return intent;
    }

    @Override
    public GroupList getGroupList(boolean isAddHeader)
    {
        Uri uri = Contacts.Groups.CONTENT_URI;
        String[] projection = new String[] { Groups._ID,
            Groups.NAME };
        Cursor cursor = mContext.getContentResolver().query(uri,
            projection,
            null,
            null,
            Groups.NAME + " ASC");
        GroupList groupList = new GroupList();
        // The default group, when requested, is placed first, ahead of every queried group.
        if (isAddHeader)
        {
            groupList.add(getDefaultGroup());
        }
        while (cursor != null && cursor.moveToNext())
        {
            String groupName = cursor.getString(cursor.getColumnIndexOrThrow(Groups.NAME));
            // Groups that GroupUtils.isDisplayGroup rejects are skipped before their members are
            // loaded.
            if (!GroupUtils.isDisplayGroup(groupName))
            {
                continue;
            }
            // Each kept group costs one more membership query inside getGroupFromCursor, so the
            // work grows with the number of groups.
            Group group = getGroupFromCursor(cursor);
            groupList.add(group);
        }

        closeCursor(cursor);

        return groupList;
    }

    @Override
    protected Group getGroupFromCursor(Cursor cursor)
    {
        Group group = new Group();
        // The cursor must be positioned on a row that has both _ID and NAME columns, or
        // getColumnIndexOrThrow throws.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(Groups._ID));
        group.setId(id);
        // The stored name is the GroupUtils.filterName result, not the raw column value.
        group.setName(GroupUtils.filterName(cursor.getString(cursor.getColumnIndexOrThrow(Groups.NAME))));
        group.setContactIdList(getGroupMembers(id));
        return group;
    }


    @Override
    public Group getGroup(int groupId)
    {
        Uri uri = Contacts.Groups.CONTENT_URI;
        String[] projection = new String[] { Groups._ID,
            Groups.NAME };
        // The id is bound as a selection argument; matching on _ID leaves at most one group row.
        String where = Groups._ID + "=?";
        String[] whereArgs = { String.valueOf(groupId) };
        Cursor cursor = mContext.getContentResolver().query(uri,
            projection,
            where,
            whereArgs,
            Groups.NAME + " ASC");
        
        // null is returned when no group has this id.
        Group group = null;
        if (cursor != null && cursor.moveToFirst())
        {
            group = getGroupFromCursor(cursor);
        }

        closeCursor(cursor);
        return group;
    }

    @Override
    public List<Integer> getGroupMembers(int id)
    {
        Uri uri = GroupMembership.CONTENT_URI;
        String[] projection = new String[] { GroupMembership.PERSON_ID,
            GroupMembership.GROUP_ID };
        // The int id is concatenated straight into the selection, which yields something like
        // group_id=7.
        String where = GroupMembership.GROUP_ID + "=" + id;
        Cursor cursor = mContext.getContentResolver().query(uri,
            projection,
            where,
            null,
            null);

        List<Integer> cIds = new ArrayList<Integer>();
        // One entry per membership row; a group with no members, or a null cursor, gives an empty
        // list.
        while (cursor != null && cursor.moveToNext())
        {
            cIds.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(GroupMembership.PERSON_ID))));
        }
        ApplicationUtils.closeCursor(cursor);

        return cIds;

    }

    @Override
    public int createNewGroup(String name)
    {
        ContentValues groupValues = new ContentValues();
        groupValues.put(Groups.NAME, name);
        // The insert returns the URI of the new group row.
        Uri groupId = mContext.getContentResolver().insert(Groups.CONTENT_URI,
            groupValues);
        // parseId reads the trailing path segment, e.g. .../groups/7 gives 7, narrowed from long
        // to int.
        int newId=(int) ContentUris.parseId(groupId);
        return newId;

    }

    @Override
    public int deleteGroup(int groupId)
    {
        int rows=0;
        // Group id 0 is never sent to the provider and the method returns 0 for it.
        if (0 != groupId)
        {
            try
            {
                // rows is the number of groups the provider removed; any exception from the delete
                // leaves it at 0.
                rows= mContext.getContentResolver().delete(Groups.CONTENT_URI,
                    Groups._ID + "=" + groupId,
                    null);
            }
            catch (Exception e)
            {

            }
        }
        return rows;
    }


    @Override
    public int addContactsIntoGroup(int groupId, List<Integer> contactIds)
    {

        // One membership row is inserted per contact id; the return value counts ids submitted,
        // whatever each insert yields.
        for (int i=0; i < contactIds.size(); ++i)	
        {
        	ContentValues values = new ContentValues();
            values.put(GroupMembership.GROUP_ID, groupId);
            values.put(GroupMembership.PERSON_ID, contactIds.get(i));
            mContext.getContentResolver().insert(GroupMembership.CONTENT_URI, values);	
        }
        
        return contactIds.size();
    }

    @Override
    public int deleteContactsFromGroup(int groupId, List<Integer> contactIds)
    {
        return 0;
    }
	
    @Override
    public Uri getGroupUri()
    {
        return Contacts.Groups.CONTENT_URI;
    }

   
    @Override
    public long isExistGroup(String name)
    {

		// -1 is returned when no group has exactly this name; otherwise the id of the first
		// matching row.
		long groupId=-1;
		// Exact, bound match on the group name, so names with quotes need no escaping.
		String parwhere= Contacts.Groups.NAME+"=?";
		String[] parmes = new String[]{Contacts.Groups._ID};
		String[] parValues = new String[]{name};
		Cursor cursor=mContext.getContentResolver().query(Contacts.Groups.CONTENT_URI, parmes, parwhere, parValues, null);
		if (cursor != null && cursor.moveToFirst()) 
		{
			groupId= cursor.getInt(cursor.getColumnIndex(Contacts.Groups._ID));
		}
		closeCursor(cursor);
		return groupId;
	}


    @Override
    public ArrayList<ContactsSource> loadContacts(Context context)
    {
        // The inherited pinyinUtil is set to the shared instance before the loop uses it.
        pinyinUtil = PinyinUtils.getInstance();
		
        long start = SystemClock.uptimeMillis();
		
        // A null projection returns all columns of the Phones table, one row per stored number, so
        // a person with two numbers yields two ContactsSource entries.
        Cursor cursor = context.getContentResolver().query(Phones.CONTENT_URI,//电话表
														   null,
														   null,
														   null,
														   null);
		
        ArrayList<ContactsSource> mData = new ArrayList<ContactsSource>();
        if (cursor != null && cursor.moveToFirst())
        {
            
            int idColumn = cursor.getColumnIndex(Phones.PERSON_ID);
            int numberColumn = cursor.getColumnIndex(Contacts.PhonesColumns.NUMBER);// 号码
            // Contacts.Phones also exposes the people columns, which is why the owner's display
            // name can be read from a phone row.
            int nameColumn = cursor.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME);
			
            do
            {
                try
                {
                    int id = cursor.getInt(idColumn);
                    String number = cursor.getString(numberColumn);
                    String name = cursor.getString(nameColumn);
                    // Rows without a number are skipped; a null name is stored as is.
                    if (number != null)
                    {
                        ContactsSource contact = new ContactsSource();
						
                        contact.setId(id);
                        contact.setName(name);
                        // Dashes are stripped from the number, e.g. 555-0100 becomes 5550100.
                        contact.setNumber(number.replace("-", ""));
                        // Pinyin fields are filled in before the contact is added, so the sort
                        // below can use them.
                        pinyinUtil.getPinyins(contact);
                        mData.add(contact);
                    }
                }
                catch (Exception e)
                {
                    // A failure on one row is logged and the loop goes on with the next row
                    // instead of ending the load.
                    LogCat.getInstance().log(e);
                }
            }
            while (cursor.moveToNext());
        }
        closeCursor(cursor);
        // Sorting happens after the cursor is closed, using the comparator from the base class.
        Collections.sort(mData, ContactsSourceComparator);
        // uptimeMillis gives a monotonic elapsed time, unaffected by wall-clock changes.
        long end = SystemClock.uptimeMillis();
        String s = null;
        Log.e(s, "loadContacts:" + (end - start) + "/ms");
		
        return mData;

    }


    @Override
    public DetailContact getDetailContact(int id)
    {
        Uri uri = ContentUris.withAppendedId(contactUri, id);
        Cursor cursor = mContext.getContentResolver().query(uri, SIMPLE_CONTACT_PROJECTION, null, null,null);
        // Unlike getSimpleContact, null is returned when the person row does not exist.
        DetailContact detailContact = null;
        if (cursor != null && cursor.moveToFirst())
        {
            detailContact = new DetailContact();
            String name = cursor.getString(cursor.getColumnIndexOrThrow(People.DISPLAY_NAME));
            detailContact.setId(id);
            detailContact.setName(name);
            // Two further queries fill in the person's phone numbers, as Address objects, and
            // their emails.
            detailContact.setAddressList(getContactAddress(id));
            detailContact.setEmailList(getContactEmail(id));
        }
		 
        closeCursor(cursor);
        return detailContact;
   }


    @Override
    public List<Address> getContactAddress(int id)
    {
    	Uri phoneUri = ContentUris.withAppendedId(contactUri, id);
    	// Appending the phones directory gives people/<id>/phones, which limits the rows to this
    	// person's numbers.
    	phoneUri = Uri.withAppendedPath(phoneUri, Contacts.People.Phones.CONTENT_DIRECTORY);
    	Cursor cursor = mContext.getContentResolver().query(phoneUri,
                                                            PHONE_PROJECTION,
                                                            null,
                                                            null,
                                                            People.NAME + " ASC");
        List<Address> addressList = new ArrayList<Address>();
        while (cursor != null && cursor.moveToNext())
        {
            Address addr = new Address();
            String value = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.PhonesColumns.NUMBER));
            // The number passes through the inherited numberFilter before it is stored.
            value = numberFilter(value);
            // The raw Phones type code is stored unchanged on the Address.
            int type = cursor.getInt(cursor.getColumnIndexOrThrow(Contacts.PhonesColumns.TYPE));
            addr.setValue(value);
            addr.setType(type);
            addressList.add(addr);
        }

        closeCursor(cursor);
        return addressList;
    }


    @Override
    public List<Email> getContactEmail(int id)
    {
        // The person's email rows are selected by person id, and every row returned is mapped
        // into an Email.
        Uri emialUri = Contacts.ContactMethods.CONTENT_EMAIL_URI;
        Cursor cEmails = mContext.getContentResolver().query(emialUri,
                                                             EMAIL_PROJECTION,
                                                             Contacts.ContactMethods.PERSON_ID + "=?",
                                                             new String[] { String.valueOf(id) },
                                                             null);
        List<Email> emailList = new ArrayList<Email>();
        while (cEmails != null && cEmails.moveToNext())
        {
            Email email = new Email();
            // For email rows DATA holds the address itself, and TYPE holds its type code.
            String value = cEmails.getString(cEmails.getColumnIndexOrThrow(Contacts.ContactMethods.DATA));
            int type = cEmails.getInt(cEmails.getColumnIndexOrThrow(Contacts.ContactMethods.TYPE));
            email.setValue(value);
            email.setType(type);
            emailList.add(email);
        }

        closeCursor(cEmails);
        return emailList;
    }


	@Override
	public int editGroupName(int groupId, String groupName) 
	{
		//更新一个分组名
		Uri uri = ContentUris.withAppendedId(Contacts.Groups.CONTENT_URI, groupId);
		ContentValues valuesGroup = new ContentValues();
	    valuesGroup.put(Contacts.Groups.NAME,groupName);
		// The target row is named by the URI, so no where clause is needed; rows is 0 when no
		// group has that id.
		int rows = mContext.getContentResolver().update(uri, valuesGroup,null,null);
				
		return rows;
	}


	@Override
	public Map<Integer, Boolean> isExistContactsInGroup(int groupId,	List<Integer> contactIds) 
	{
		return null;
	}


	@Override
	public int deleteContacts(List<Integer> contactIds) 
	{
		// The statistics hook runs once per call, before any delete, even for an empty list.
		iContactStats.getInstance(mContext).set_Contact_Operate();
		int iResult = 0;
		for(int i=0 ; i < contactIds.size();i++)
		{
			int iUserId = contactIds.get(i);
			Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI,iUserId);
			// Each person is deleted through its own URI, e.g. id 5 removes people/5.
			mContext.getContentResolver().delete(personUri,null,null);
			iResult++;
		}
		/*
		 * 目前来说无论成功还是失败都返回delete成功的次数
		 */
		return iResult;
	}
	
    @Override
    public GroupList getContactInGroups(int contactId)
    {
	   return null;
    }
	
    @Override
    public List<Integer> getRawContactIds() 
    {
        List<Integer> mList = new ArrayList<Integer>();
        // Only _ID is requested and no filter is applied, so nameless people are included, unlike
        // getContactList.
        String[] CONTACT_ID_PROJECTION = new String[]{People._ID};
        //联系人Uri；
       
        Cursor cursor = mContext.getContentResolver().query(People.CONTENT_URI, CONTACT_ID_PROJECTION, null,null,null);
        // A null cursor leaves the list empty.
        if(cursor != null)
        {
            int id ;
            int idColumn = cursor.getColumnIndex(People._ID);
            while (cursor.moveToNext()) 
            {
                id = cursor.getInt(idColumn);
                mList.add(Integer.valueOf(id));
            }
        
            cursor.close();
            }
        return mList;
    }
    
    @Override
    public ContactList getExpandContactList()
    {
        ContactList list = new ContactList();
        // Same name filter and order as getContactList.
        String where = People.DISPLAY_NAME + " is not null and "+ People.DISPLAY_NAME + "!=''";
        Cursor cursor = mContext.getContentResolver().query(contactUri,
															SIMPLE_CONTACT_PROJECTION,
															where,
															null,
															People.NAME + " ASC");	
		int idColumn;
		int nameColumn;
		int id;
        // One SimpleContact is produced per phone number of each named person, e.g. a person with
        // two numbers gives two entries with the same id and name, and a person with no number
        // gives none; each row also runs one getContactAddress query.
        while (cursor.moveToNext()) 
		{
			idColumn= cursor.getColumnIndex(People._ID);
			nameColumn = cursor.getColumnIndex(People.DISPLAY_NAME);
			id = cursor.getInt(idColumn);
			List<Address> addressList = getContactAddress(id);
			for(Address address : addressList)  
			{ 
				 SimpleContact contact = new SimpleContact();
				 contact.setId(id);
				 String phone = address.getValue();
				 contact.setNumber(phone);
				 contact.setAccountType("MOBILE_CONTACT");
				 // The name is reread for each number, so every entry of a person carries the same
				 // name and pinyin.
				 if (!TextUtils.isEmpty(cursor.getString(nameColumn)))
				{
					 contact.setName(cursor.getString(nameColumn));
					 contact.setPingyin(new PingYin(contact.getName()));
					 ContactUtils.updateIndexKey(contact);
					 list.add(contact);
				}
			}  
        }
        // The list is sorted once, after all numbers of all people have been added.
        list.sortAndCreateCache();

        closeCursor(cursor);
        return list;
    }
}
