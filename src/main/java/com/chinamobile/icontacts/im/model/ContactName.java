/*
 * Pairs a name with its PingYin object. Both start null and are set separately.
 */
package com.chinamobile.icontacts.im.model;

public class ContactName {
	private String name;
	private PingYin pingyin;

	public ContactName() {
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPingyin(PingYin pin) {
		pingyin = pin;
	}
	
	public PingYin getPingyin() {
		return pingyin;
	}
}
