package com.chinamobile.icontacts.im.model;

/**
 * 带前缀（例如号码类型）的电话号码，显示为前缀加号码。
 */
public class PrefixPhoneNumber {
	private final String prefix;
	private final String number;

	public PrefixPhoneNumber(String prefix, String number) {
		this.prefix = prefix;
		this.number = number;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public int hashCode() {
		return 31 * (prefix == null ? 0 : prefix.hashCode()) + (number == null ? 0 : number.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PrefixPhoneNumber)) {
			return false;
		}
		PrefixPhoneNumber other = (PrefixPhoneNumber) obj;
		return (prefix == null ? other.prefix == null : prefix.equals(other.prefix))
				&& (number == null ? other.number == null : number.equals(other.number));
	}
}
