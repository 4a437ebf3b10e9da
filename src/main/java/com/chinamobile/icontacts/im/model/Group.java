/*
 * Holds a contact group: its id, its name, the raw contact ids in it, and a focus flag, along with
 * fixed ids, label texts and account type/name pairs shared by group code.
 */
package com.chinamobile.icontacts.im.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private int Id;
	private String name;
	/**
	 * Created eagerly, so a new group counts 0 members and setRawContactIdList can append at once.
	 */
	private List<Integer> rawContactIdList = new ArrayList<Integer>();
	public static final String GROUP_HEADER_TEXT = "所有人";
	public static final String GROUP_NO_TEXT = "未分组";
	public static final int NO_GROUP_ID = -1;
	public static final int ALL_GROUP_ID = 0;
	public static final String LG = "LG";
	public static final String HTC = "HTC";
	public static final String HTC_ACCOUNT_TYPE = "com.htc.android.pcsc";
	public static final String LG_ACCOUNT_TYPE = "com.mobileleader.sync";
	public static final String HTC_ACCOUNT_NAME = "pcsc";
	public static final String LG_ACCOUNT_NAME = "LG PC Suite";

	private boolean isFocuse = false;

	public int getId() {
		return Id;
	}

	public void setId(int groupId) {
		Id = groupId;
	}

	/**
	 * Returns the stored list itself, so changes made by a caller show up in getCount.
	 */
	public List<Integer> getContactIdList() {
		return rawContactIdList;
	}

	/**
	 * Replaces the list outright, and null is accepted; getCount then gives 0.
	 */
	public void setContactIdList(List<Integer> contactIdList) {
		this.rawContactIdList = contactIdList;
	}

	/**
	 * Appends to the current list instead of replacing it, so two calls with [1, 2] and [3] leave
	 * [1, 2, 3].
	 */
	public void setRawContactIdList(List<Integer> contactIdList) {
		this.rawContactIdList.addAll(contactIdList);
	}

	public void setName(String groupName) {
		name = groupName;
	}

	public String getName() {
		return name;
	}

	public void setFocuse(boolean isFocuse) {
		this.isFocuse = isFocuse;
	}

	public boolean isFocuse() {
		return isFocuse;
	}

	public int getCount() {
		return rawContactIdList != null ? rawContactIdList.size() : 0;
	}
}
