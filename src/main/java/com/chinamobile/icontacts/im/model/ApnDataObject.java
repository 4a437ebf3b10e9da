/*
 * Mutable holder for one access point's fields, all kept as strings, port included, so no number
 * parsing happens here. Of all the fields, only the APN value has a getter in this class.
 */
package com.chinamobile.icontacts.im.model;

/**
 * 一个接入点（APN）的设置。
 */
public class ApnDataObject {
	private String name;
	private String apn;
	private String proxy;
	private String port;
	private String mcc;
	private String mnc;
	private String numeric;

	public void setName(String name) {
		this.name = name;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public void setNumeric(String numeric) {
		this.numeric = numeric;
	}
}
