/*
 * Holds one contact as shown in a list: its ids, its name, a main number plus every number, its
 * sort keys and pinyin, and the spans that mark which part of the name or number matched a filter
 * word. Plain setters fill it. The copy constructor duplicates everything except the match spans,
 * so a copy can be given fresh highlighting without changing the entry it came from.
 */
package com.chinamobile.icontacts.im.model;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.List;

public class ContactsSource {
	/**
	 * Boxed, so an unset id or photoId reads as null, while contactId and rawcContactId start at
	 * 0.
	 */
	private Integer id;
	private String name;
	private String number;
	private List<String> numbers; // 联系人对应的所有号码
	private Integer photoId;
	private String sortkey;
	private String sortkey1;
	private String pinyin;
	private long contactId;
	private long rawcContactId;
	private Spannable nameSpan; // 匹配的过滤词
	private Spannable numberSpan; // 匹配的过滤词

	/**
	 * 获取联系人所有号码
	 */
	public List<String> getNumbers() {
		// Creates the list on first call, so callers can add numbers straight to the returned list
		// and it is never null; the list returned is the stored one, not a copy.
		if(numbers == null){
			numbers = new ArrayList<String>();
		}
		return numbers;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getRawcContactId() {
		return rawcContactId;
	}

	public void setRawcContactId(long rawcContactId) {
		this.rawcContactId = rawcContactId;
	}

	public String getSortkey1() {
		return sortkey1;
	}

	public void setSortkey1(String sortkey1) {
		this.sortkey1 = sortkey1;
	}

	public Spannable getNameSpan() {
		return nameSpan;
	}

	public void setNameSpan(Spannable nameSpan) {
		this.nameSpan = nameSpan;
	}

	public Spannable getNumberSpan() {
		return numberSpan;
	}

	public void setNumberSpan(Spannable numberSpan) {
		this.numberSpan = numberSpan;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public ContactsSource() {

	}

	/**
	 * Copies every identity and sort field from the given entry, which must be non-null.
	 */
	public ContactsSource(ContactsSource contactsSource) {
		this.id = contactsSource.id;
		this.photoId = contactsSource.photoId;
		this.name = contactsSource.name;
		this.number = contactsSource.number;
		// Gives the copy its own list, so adding numbers to one entry does not change the other; a
		// null list stays null until getNumbers creates one.
		this.numbers = contactsSource.numbers == null ? null : new ArrayList<String>(contactsSource.numbers);
		this.sortkey = contactsSource.sortkey;
		this.sortkey1 = contactsSource.sortkey1;
		this.pinyin = contactsSource.pinyin;
		this.contactId = contactsSource.contactId;
		this.rawcContactId = contactsSource.rawcContactId;
		// 匹配信息不复制
		this.nameSpan = null;
		this.numberSpan = null;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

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

	public Integer getPhotoId() {
		return photoId;
	}

	public void setPhotoId(Integer photoId) {
		this.photoId = photoId;
	}

	public String getSortkey() {
		return sortkey;
	}

	public void setSortkey(String sortkey) {
		this.sortkey = sortkey;
	}

}
