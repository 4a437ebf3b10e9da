/*
 * Mutable row built from call log data. The fields are set from one call, and setCount adds one
 * for each further call folded into the same row, so after three calls to one number the count is
 * 3.
 */
package com.chinamobile.icontacts.im.model;

/**
 * 通话记录列表的一项：同一号码的最近一次通话及该号码的通话次数。
 */
public class CallerInfoQuery {
	private String name;
	private String number;
	private String numberLabel;
	private int numberType;
	private long date;
	private int callType;
	/**
	 * Duration is stored, but this class has no getter for it.
	 */
	private long duration;
	/* 一项至少代表一次通话 */
	private int count = 1;
	private int contactId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumberLabel() {
		return numberLabel;
	}

	public void setNumberLabel(String numberLabel) {
		this.numberLabel = numberLabel;
	}

	public int getNumberType() {
		return numberType;
	}

	public void setNumberType(int numberType) {
		this.numberType = numberType;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getCount() {
		return count;
	}

	/**
	 * 同一号码又多一次通话
	 */
	public void setCount() {
		// Takes no value and adds one to the starting 1, so two calls give 3.
		count++;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}
}
