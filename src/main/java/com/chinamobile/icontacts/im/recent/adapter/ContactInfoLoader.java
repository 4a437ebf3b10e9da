package com.chinamobile.icontacts.im.recent.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.chinamobile.icontacts.im.util.ApplicationUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按号码缓存的联系人信息（联系人ID和姓名），供通话记录和拨号界面显示来电者。
 * 通话记录或通讯录变化时（CallLogLoader、ContactsLoader）clear 清空，之后重新查找。
 */
public class ContactInfoLoader {

	private static ContactInfoLoader sInstance;

	/** 号码 -> 联系人信息；查不到联系人的号码存 NONE */
	private final ConcurrentHashMap<String, ContactInfo> mCache = new ConcurrentHashMap<String, ContactInfo>();

	/** 该号码不是联系人 */
	private static final ContactInfo NONE = new ContactInfo(0, null);

	public static synchronized ContactInfoLoader getInstance() {
		if (sInstance == null) {
			sInstance = new ContactInfoLoader();
		}
		return sInstance;
	}

	/**
	 * 号码对应的联系人，先查缓存，否则通过 PhoneLookup 查找并缓存。
	 *
	 * @return 不是联系人时为 null
	 */
	public ContactInfo getContactInfo(Context context, String number) {
		if (number == null) {
			return null;
		}
		ContactInfo info = mCache.get(number);
		if (info == null) {
			info = NONE;
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					info = new ContactInfo(cursor.getLong(0), cursor.getString(1));
				}
			} finally {
				ApplicationUtils.closeCursor(cursor);
			}
			mCache.put(number, info);
		}
		return info == NONE ? null : info;
	}

	public void clear() {
		mCache.clear();
	}

	public static class ContactInfo {
		public final long contactId;
		public final String name;

		ContactInfo(long contactId, String name) {
			this.contactId = contactId;
			this.name = name;
		}
	}
}
