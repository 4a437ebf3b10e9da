/*
 * Singleton observer of the group URI supplied by IContactIMAccessor; before listeners are called
 * it marks stats data dirty. init must precede getObserver, which throws NullPointerException
 * otherwise, and registerContentObserver, which registers the static instance.
 */
package com.chinamobile.icontacts.im.observer;

import android.content.Context;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.util.iContactStats;

public class GroupsObserver extends BaseContentObserver {

	@SuppressWarnings("unused")
	private static String TAG = GroupsObserver.class.getSimpleName();

	/**
	 * Public, so extra instances can be made, but registerContentObserver always registers the
	 * static one.
	 */
	public GroupsObserver(Context context) {
		super(context);
	}

	private static GroupsObserver observer;

	public static void init(Context context) {
		if (observer == null) {
			observer = new GroupsObserver(context);
		}
	}

	public synchronized static GroupsObserver getObserver() {

		if (observer == null) {
			throw new NullPointerException("没有初始化 GroupsObserver，你确定调用了 init ？");
		}
		return observer;
	}

	@Override
	public void registerContentObserver() {
		mContext.getContentResolver().registerContentObserver(
				IContactIMAccessor.getInstance().getGroupUri(), true, observer);
	}

	@Override
	protected void beforeCallBack() {
		super.beforeCallBack();
		iContactStats.getInstance(mContext).set_Data_Dirty(true);

	}
	@Override
	protected int getDbObserver() {
		return GROUP_DB_OBSERVER;
	}
}
