/*
 * Plain pair of a value and a type; the type is an int code that stays 0 until setType is called.
 */
package com.chinamobile.icontacts.im.model;

/**
 * 联系方式（电话号码或邮箱）的公共部分：值和类型。
 * 类型取通讯录的类型码，例如电话 2 为移动电话。
 */
public class BaseAddress {
	private String value;
	private int type;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
