/*
 * Turns a conversation's phone numbers into Contact entries and back into numbers: as a new list,
 * as an array that can be stripped of separators for MMS addressing, or as one joined string.
 * getByNumbers builds the list, and the other methods read each contact's number in list order.
 */
package com.chinamobile.icontacts.im.message.data;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个会话的收件人，按会话中的顺序排列。
 */
public class ContactList extends ArrayList<Contact> {

	private static final long serialVersionUID = 1L;

	/**
	 * 由号码建立收件人列表。
	 *
	 * @param canBlock 见 {@link Contact#get(String, boolean)}
	 */
	static ContactList getByNumbers(List<String> numbers, boolean canBlock) {
		ContactList list = new ContactList();
		for (String number : numbers) {
			// Null and empty numbers are dropped, so the list can be shorter than the input, and
			// an input of only empty numbers gives an empty list.
			if (!TextUtils.isEmpty(number)) {
				list.add(Contact.get(number, canBlock));
			}
		}
		return list;
	}

	/**
	 * @return 各收件人的号码（新建的列表，可以改动）
	 */
	public List<String> getNumberArrayList() {
		List<String> numbers = new ArrayList<String>(size());
		for (Contact contact : this) {
			numbers.add(contact.getNumber());
		}
		return numbers;
	}

	/**
	 * @param scrubForMmsAddress true 时去掉号码中的分隔符，作彩信地址用
	 */
	public String[] getNumbers(boolean scrubForMmsAddress) {
		String[] numbers = new String[size()];
		for (int i = 0; i < size(); i++) {
			String number = get(i).getNumber();
			// stripSeparators removes characters such as spaces and dashes, so "555-0100" becomes
			// "5550100".
			numbers[i] = scrubForMmsAddress ? PhoneNumberUtils.stripSeparators(number) : number;
		}
		return numbers;
	}

	/**
	 * 用 separator 把各号码连起来，如 "a,b"。
	 */
	public String serialize(String separator) {
		return TextUtils.join(separator, getNumberArrayList());
	}
}
