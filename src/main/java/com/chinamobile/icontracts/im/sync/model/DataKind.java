package com.chinamobile.icontracts.im.sync.model;

/**
 * One data row of a contact: its main value and its type code (the platform's data2 in most
 * kinds). The kinds keep their main string in value, so RawContact reads it directly.
 */
public class DataKind {

	String value;
	int type;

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
