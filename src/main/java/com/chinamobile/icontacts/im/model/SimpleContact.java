/*
 * Basic contact record on top of ContactName: ids, one number, account type, and a flag for
 * showing the index key. It also holds a placeholder name and two string labels for contact
 * origin.
 */
package com.chinamobile.icontacts.im.model;

public class SimpleContact extends ContactName {
	public static final String DEFAULT_NAME = "未命名";
	public static final String SIM_CONTACT = "SIM_CONTACT";
	public static final String MOBILE_CONTACT = "MOBILE_CONTACT";

	/**
	 * Kept apart from rawId; DetailContact copies both and loads addresses and emails by rawId.
	 */
	private int mId;
	private int rawId;
	private String mNumber;
	private String mAccountType;
	/**
	 * Starts false, so the index key is hidden until set.
	 */
	private boolean isShowIndexKey = false;

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public void setShowIndexKey(boolean isShow) {
		this.isShowIndexKey = isShow;
	}

	public boolean isShowIndexKey() {
		return isShowIndexKey;
	}

	public void setAccountType(String accountType) {
		this.mAccountType = accountType;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getRawId() {
		return rawId;
	}

	public void setRawId(int rawId) {
		this.rawId = rawId;
	}
}
