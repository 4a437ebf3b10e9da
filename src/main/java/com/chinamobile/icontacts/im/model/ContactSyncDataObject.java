/*
 * Holds one contact's data for syncing, one StringBuffer per field such as phone types, email,
 * group, address, organization, position, web and birthday, plus an int id and a name. contact_id
 * starts at -99 and every other field starts as null, so callers must null-check a buffer before
 * appending to it. The getters return the stored buffer itself, so text appended through a
 * getter's result changes this object.
 */
package com.chinamobile.icontacts.im.model;

public class ContactSyncDataObject {
	/**
	 * Stays -99 until setContact_id is called.
	 */
	private int contact_id = -99;
	private String contact_name = null;
	private StringBuffer tel_mobile = null;
	private StringBuffer tel_home = null;
	private StringBuffer tel_work = null;
	private StringBuffer tel_fax = null;
	private StringBuffer email_value = null;
	private StringBuffer group_value = null;
	private StringBuffer addr_value = null;
	private StringBuffer org_value = null;
	private StringBuffer pos_value = null;
	private StringBuffer web_value = null;
	private StringBuffer bday_value = null;

	

	public int getContact_id() {
		return contact_id;
	}

	public void setContact_id(int contact_id) {
		this.contact_id = contact_id;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	/**
	 * Returns the live buffer and not a copy; appending to it changes this object's mobile number
	 * value.
	 */
	public StringBuffer getTel_mobile() {
		return tel_mobile;
	}

	/**
	 * Stores the caller's buffer by reference, so later changes the caller makes to it show up
	 * here.
	 */
	public void setTel_mobile(StringBuffer tel_mobile) {
		this.tel_mobile = tel_mobile;
	}

	public StringBuffer getTel_home() {
		return tel_home;
	}

	public void setTel_home(StringBuffer tel_home) {
		this.tel_home = tel_home;
	}

	public StringBuffer getTel_work() {
		return tel_work;
	}

	public void setTel_work(StringBuffer tel_work) {
		this.tel_work = tel_work;
	}

	public StringBuffer getTel_fax() {
		return tel_fax;
	}

	public void setTel_fax(StringBuffer tel_fax) {
		this.tel_fax = tel_fax;
	}

	public StringBuffer getEmail_value() {
		return email_value;
	}

	public void setEmail_value(StringBuffer email_value) {
		this.email_value = email_value;
	}

	public StringBuffer getGroup_value() {
		return group_value;
	}

	public void setGroup_value(StringBuffer group_value) {
		this.group_value = group_value;
	}

	public StringBuffer getAddr_value() {
		return addr_value;
	}

	public void setAddr_value(StringBuffer addr_value) {
		this.addr_value = addr_value;
	}

	public StringBuffer getOrg_value() {
		return org_value;
	}

	public void setOrg_value(StringBuffer org_value) {
		this.org_value = org_value;
	}

	public StringBuffer getPos_value() {
		return pos_value;
	}

	public void setPos_value(StringBuffer pos_value) {
		this.pos_value = pos_value;
	}

	public StringBuffer getWeb_value() {
		return web_value;
	}

	public void setWeb_value(StringBuffer web_value) {
		this.web_value = web_value;
	}

	public StringBuffer getBday_value() {
		return bday_value;
	}

	public void setBday_value(StringBuffer bday_value) {
		this.bday_value = bday_value;
	}

}
