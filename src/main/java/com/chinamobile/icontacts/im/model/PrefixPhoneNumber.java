/*
 * Read-only pair of a prefix and a number; the class has getters only.
 */
package com.chinamobile.icontacts.im.model;

/**
 * 带前缀（例如号码类型）的电话号码，显示为前缀加号码。只有没有调用的
 * DuplicateUtils.formatMultTextLineFeed 用到它，所以这里只有它读的部分。
 */
public class PrefixPhoneNumber {
	private String prefix;
	private String number;

	public String getPrefix() {
		return prefix;
	}

	public String getNumber() {
		return number;
	}
}
