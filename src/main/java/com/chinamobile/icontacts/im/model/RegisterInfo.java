/*
 * Plain holder of a type string and a code string; nothing here checks the type against the two
 * named values.
 */
package com.chinamobile.icontacts.im.model;

/**
 * 从短信中取得的注册信息：类型（"TYPE_IDENTIFYING" 验证码，"TYPE_PASSWORD" 密码）和内容。
 */
public class RegisterInfo {
	private String type;
	private String code;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
