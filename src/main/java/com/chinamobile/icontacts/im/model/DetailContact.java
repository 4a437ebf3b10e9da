/*
 * Extends a simple contact with lists of addresses and emails. Both lists start null: the add
 * methods create them on first use, and the count and index getters treat a null list as empty.
 * fillFromSimpleContact copies a contact's identity and then loads both lists through the accessor
 * singleton, keyed by raw id.
 */
package com.chinamobile.icontacts.im.model;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;

import java.util.ArrayList;
import java.util.List;

public class DetailContact extends SimpleContact {
	private List<Address> addressList;
	private List<Email> emailList;

	public List<Address> getAddressList() {
		return addressList;
	}

	public void setAddressList(List<Address> addressList) {
		this.addressList = addressList;
	}

	/**
	 * Creates the list on first use, so addresses can be added one at a time without calling
	 * setAddressList first.
	 */
	public void addAddress(Address addr) {
		if (this.addressList == null) {
			this.addressList = new ArrayList<Address>();
		}
		this.addressList.add(addr);		
	}
	public void addEmail(Email email) {
		if (this.emailList == null) {
			this.emailList = new ArrayList<Email>();
		}
		this.emailList.add(email);		
	}	

	public List<Email> getEmailList() {
		return emailList;
	}

	public void setEmailList(List<Email> emailList) {
		this.emailList = emailList;
	}	

	public int getAddressCount() {
		return this.addressList != null ? this.addressList.size() : 0;
	}

	public int getEmailCount() {
		return this.emailList != null ? this.emailList.size() : 0;
	}
	
	/**
	 * Returns null rather than throwing when there are no emails or the index is past the end;
	 * with two emails, index 2 gives null.
	 */
	public Email getEmail(int index) {
		if (emailList != null && index < emailList.size())
			return emailList.get(index);
		return null;
	}
	
	public Address getAddress(int index) {
		if (addressList != null && index < addressList.size())
			return addressList.get(index);
		return null;
	}
	
	public boolean isHasAddress() {
		return getAddressCount() > 0 ? true : false;
	}

	/**
	 * A null contact leaves this object unchanged. Only the id, raw id and name are copied, not
	 * the number or the account type.
	 */
	public void fillFromSimpleContact(SimpleContact contact) {
		if (contact != null) {
			setId(contact.getId());
			setRawId(contact.getRawId());
			setName(contact.getName());

			// 从联系人表中读取地址和电子邮件信息
			setAddressList(IContactIMAccessor.getInstance()
					.getContactAddress(getRawId()));
			setEmailList(IContactIMAccessor.getInstance().getContactEmail(
					getRawId()));

		}
	}

}
