/*
 * Finds raw contacts that share a non-empty display name and works out which of them can be
 * deleted. findRepeatNames reads every structured-name row in one query and keeps only the names
 * used by two or more raw contacts. processDuplicateContacts then loads each of those raw contacts
 * through getCapacityContact, one query per contact, and groups the ones that compare equal. From
 * each group one contact is kept, preferring one with a photo, and the others are recorded as
 * deletable. Nothing is deleted here: the work runs synchronously, and the three result maps go to
 * a single onPostExecute call.
 */
package com.chinamobile.icontacts.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.interfaces.HandleDuplicateContacts;
import com.chinamobile.icontacts.im.model.CapacityContact;
import com.chinamobile.icontacts.im.model.RawContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 查找重复联系人（ContactsContract 版，非 OPhone 手机使用；OPhone 见 PDContacts）。
 * 姓名相同的原始联系人为一组候选。组内号码也完全相同的是完全重复：每组保留一个（优先保留有头像的），
 * 其余的可以自动删除；保留下来的若仍有多个，由用户手动合并。
 * 结果与 PDContacts 一样交给 handle.onPostExecute(data1, data2, data3)，在调用线程上执行：
 * data1 姓名 -> 保留的联系人（CapacityContact）列表；data2 姓名加序号 -> 完全重复、将被删除的联系人；
 * data3 姓名 -> 将被删除的原始联系人ID。
 */
public class RepeatContactsUtil {

	/**
	 * Cost is one query for all names plus one query per raw contact under a repeated name. When
	 * no name repeats, onPostExecute still gets three empty maps.
	 */
	public static void processDuplicateContacts(Context context, ContentResolver cr,
			HandleDuplicateContacts handle) {
		// Gets an entry for every repeated name, even a name where nothing is deleted; mData3 gets
		// one only when something is.
		HashMap<String, List<RawContact>> mData1 = new HashMap<String, List<RawContact>>();
		HashMap<String, RawContact> mData2 = new HashMap<String, RawContact>();
		HashMap<String, List<Long>> mData3 = new HashMap<String, List<Long>>();

		for (Map.Entry<String, List<Long>> entry : findRepeatNames(cr).entrySet()) {
			String name = entry.getKey();
			List<Long> rawContactIds = entry.getValue();
			// 号码等完全相同的联系人归为一类（CapacityContact.equals），类中记下各自在组内的序号
			CapacityContact[] contacts = new CapacityContact[rawContactIds.size()];
			// Insertion order keeps the groups, and so the kept contacts, in the order of
			// rawContactIds, which findRepeatNames builds in ascending raw contact id.
			LinkedHashMap<CapacityContact, List<Integer>> sameContacts =
					new LinkedHashMap<CapacityContact, List<Integer>>();
			for (int i = 0; i < contacts.length; i++) {
				contacts[i] = getCapacityContact(cr, name, rawContactIds.get(i));
				// The lookup depends on CapacityContact's hashCode and equals. The value list
				// holds indexes into contacts, not ids.
				List<Integer> same = sameContacts.get(contacts[i]);
				if (same == null) {
					same = new ArrayList<Integer>();
					sameContacts.put(contacts[i], same);
				}
				same.add(i);
			}

			List<RawContact> keeps = new ArrayList<RawContact>();
			List<Long> dirtyIds = new ArrayList<Long>();
			for (List<Integer> same : sameContacts.values()) {
				// The first member is kept unless some member has a photo, in which case the first
				// one with a photo wins. Example: for group [0, 2, 5] where only 2 has a photo, 2
				// is kept and 0 and 5 are marked for deletion.
				int keep = same.get(0);
				for (int i : same) {
					if (contacts[i].isHasPhoto() == 1) {
						keep = i;
						break;
					}
				}
				keeps.add(contacts[keep]);
				for (int i : same) {
					if (i != keep) {
						// The key is the name followed by the index in this name's list, so name
						// Li with index 5 gives Li5, and several deleted contacts of one name get
						// distinct keys.
						mData2.put(name + i, contacts[i]);
						dirtyIds.add(contacts[i].getRawContactId());
					}
				}
			}
			// keeps is never empty here, since each name from findRepeatNames has at least two ids
			// and every id lands in some group.
			mData1.put(name, keeps);
			if (!dirtyIds.isEmpty()) {
				mData3.put(name, dirtyIds);
			}
		}
		handle.onPostExecute(mData1, mData2, mData3);
	}

	/**
	 * 姓名 -> 使用该姓名的原始联系人ID，只保留有两个以上原始联系人的姓名
	 */
	private static HashMap<String, List<Long>> findRepeatNames(ContentResolver cr) {
		HashMap<String, List<Long>> names = new HashMap<String, List<Long>>();
		Cursor cur = cr.query(Data.CONTENT_URI,
				new String[] { Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME },
				Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE },
				Data.RAW_CONTACT_ID + " ASC");
		try {
			if (cur != null) {
				while (cur.moveToNext()) {
					long rawContactId = cur.getLong(0);
					String name = cur.getString(1);
					// Rows with a null or empty display name are skipped, so nameless raw contacts
					// never count as duplicates.
					if (TextUtils.isEmpty(name)) {
						continue;
					}
					List<Long> ids = names.get(name);
					if (ids == null) {
						ids = new ArrayList<Long>();
						names.put(name, ids);
					}
					// 一个原始联系人只算一次
					if (!ids.contains(rawContactId)) {
						ids.add(rawContactId);
					}
				}
			}
		} finally {
			ApplicationUtils.closeCursor(cur);
		}
		HashMap<String, List<Long>> repeats = new HashMap<String, List<Long>>();
		for (Map.Entry<String, List<Long>> entry : names.entrySet()) {
			// Grouping is by exact string equality, so names that differ only by case or spacing
			// stay apart.
			if (entry.getValue().size() > 1) {
				repeats.put(entry.getKey(), entry.getValue());
			}
		}
		return repeats;
	}

	/**
	 * 读出一个原始联系人的姓名、号码（数组按号码排序，号码集合去掉 '-'）、邮箱、所在组和头像。
	 * displayName 取重复的姓名，与 data1 的键相同。
	 */
	private static CapacityContact getCapacityContact(ContentResolver cr, String name, long rawContactId) {
		CapacityContact cc = new CapacityContact();
		cc.setDisplayName(name);
		cc.setRawContactId(rawContactId);
		HashSet<String> mobile = new HashSet<String>();
		HashSet<String> email = new HashSet<String>();
		HashSet<String> groups = new HashSet<String>();
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		ArrayList<String> phoneTypes = new ArrayList<String>();
		// DATA1 holds the number on phone rows, so ascending DATA1 order is what sorts
		// phoneNumbers. The sort is by string, not by numeric value.
		Cursor cur = cr.query(Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Photo.PHOTO },
				Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContactId) },
				Data.DATA1 + " ASC");
		try {
			if (cur != null) {
				while (cur.moveToNext()) {
					cc.setContactId(cur.getLong(0));
					String mimetype = cur.getString(1);
					String data1 = cur.getString(2);
					if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
						cc.setName(data1);
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
						if (data1 != null) {
							phoneNumbers.add(data1);
							phoneTypes.add(cur.getString(3));
							// Only the set loses the dashes, so 12-34 and 1234 collapse into one
							// entry there while phoneNumbers keeps both forms.
							mobile.add(data1.replace("-", ""));
						}
					} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
						if (data1 != null) {
							email.add(data1);
						}
					} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
						if (data1 != null) {
							groups.add(data1);
						}
					} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
						byte[] photo = cur.getBlob(4);
						if (photo != null) {
							// hasPhoto becomes 1 only for a photo row with a non-null blob.
							// processDuplicateContacts uses it to pick the contact to keep.
							cc.setHasPhoto(1);
							cc.setData(photo);
						}
					}
				}
			}
		} finally {
			ApplicationUtils.closeCursor(cur);
		}
		cc.setPhoneNumber(phoneNumbers.toArray(new String[phoneNumbers.size()]));
		cc.setPhoneType(phoneTypes.toArray(new String[phoneTypes.size()]));
		// Empty sets are not passed on, so a contact with no numbers, emails or groups keeps the
		// model's defaults for those fields.
		if (!mobile.isEmpty()) {
			cc.setMobile(mobile);
		}
		if (!email.isEmpty()) {
			cc.setEmail(email);
		}
		if (!groups.isEmpty()) {
			cc.setGroups(groups);
		}
		return cc;
	}
}
