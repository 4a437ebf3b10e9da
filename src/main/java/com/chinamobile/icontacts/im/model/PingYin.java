/*
 * Holds the pinyin form of a name: the per-word array, the full and the simple pinyin strings, the
 * original name, an index key and the type of the first character. The string constructor asks the
 * pinyin utility singleton for a filled object and copies its fields, then derives the index key
 * and first-character type itself. The no-argument constructor leaves all fields null and the type
 * 0 until setters fill them.
 */
package com.chinamobile.icontacts.im.model;

import android.text.TextUtils;

import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.util.PinyinUtils;

public class PingYin {
	private String[] nameArray;
	private String pingyin;
	private String samplePingyin;
	private String chineseName;
	private int firstWordType;
	private String indexKey;

	public PingYin(String chineseWords) {
		chineseName = chineseWords;
		PingYin pinyinEntity = PinyinUtils.getInstance().getPinyinObject(
				chineseWords);
		setNameArray(pinyinEntity.getNameArray());
		setPingyinString(pinyinEntity.getPingyinString());
		setSamplePingyin(pinyinEntity.getSamplePingyin());
		// Takes the first character of the full pinyin as the index key, so "zhangsan" gives "z";
		// an empty or null pinyin gives "".
		String indexKey = TextUtils.isEmpty(pinyinEntity.getPingyinString()) ? ""
				: pinyinEntity.getPingyinString().substring(0, 1);
		if (TextUtils.isEmpty(indexKey)) {
			indexKey = "";
		}
		setIndexKey(indexKey);
		// Classifies the first character of the original words, not of the pinyin; an empty or
		// null name counts as other.
		setFirstWordType(TextUtils.isEmpty(chineseWords) ? ContactUtils.FIRST_WORD_IS_OTHER
				: ContactUtils.getFirstWordType(chineseWords.charAt(0)));
	}

	public PingYin() {
	}

	public void setIndexKey(String key) {
		indexKey = key;
	}

	public String getIndexKey() {
		return indexKey;
	}

	public void setFirstWordType(int type) {
		firstWordType = type;
	}

	public int getFirstWordType() {
		return firstWordType;
	}

	public String getSamplePingyin() {
		return samplePingyin;
	}

	public void setSamplePingyin(String samplePingyin) {
		this.samplePingyin = samplePingyin;
	}

	public void setNameArray(String[] namearray) {
		nameArray = namearray;
	}

	public String[] getNameArray() {
		return nameArray;
	}

	public void setPingyinString(String pingyin) {
		this.pingyin = pingyin;
	}

	public String getPingyinString() {
		return pingyin;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}

	public String getChineseName() {
		return chineseName;
	}
}
