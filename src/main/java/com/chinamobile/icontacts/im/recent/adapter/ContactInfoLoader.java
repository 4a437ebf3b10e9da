/*
 * The single instance is created lazily by a synchronized getter; clear has no work to do, so
 * calling it at any time has no effect.
 */
package com.chinamobile.icontacts.im.recent.adapter;

/**
 * 通话记录或通讯录变化时（CallLogLoader、ContactsLoader）调用 clear，清掉按号码缓存的联系人信息。
 * 通话标签页（RecentCallsActivity）的通话列表由 RecentCallsAdapter1 自己按号码查找和缓存联系人，
 * 重新载入时由它自己清空，所以这里没有另外的缓存要清。
 */
public class ContactInfoLoader {

	private static ContactInfoLoader sInstance;

	public static synchronized ContactInfoLoader getInstance() {
		if (sInstance == null) {
			sInstance = new ContactInfoLoader();
		}
		return sInstance;
	}

	public void clear() {
	}
}
