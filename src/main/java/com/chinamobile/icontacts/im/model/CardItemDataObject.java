/*
 * A mutable holder for the fields of one contact card, with public fields and no accessors.
 * numbers and emails are created empty for each new instance, so they are non-null unless a caller
 * replaces them. clear nulls the text fields and empties both lists but keeps the list objects.
 */
package com.chinamobile.icontacts.im.model;

import java.util.LinkedList;
import java.util.List;

public class CardItemDataObject {
	public String name;
	public String company;
	public String group;
	public String address;
	public String pos;
	public List<ItemDataObject> numbers;
	public List<ItemDataObject> emails;
	public String birthday;
	public String web;

	{
		numbers = new LinkedList<ItemDataObject>();
		emails = new LinkedList<ItemDataObject>();
	}

	public void clear() {
		name = null;
		birthday = null;
		company = null;
		address = null;
		group = null;
		pos = null;
		web = null;
		// These null checks matter because callers can assign null to the public list fields.
		if (numbers != null) {
			numbers.clear();
		}
		if (emails != null) {
			emails.clear();
		}
	}
}
