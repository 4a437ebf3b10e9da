package com.chinamobile.icontracts.im.sync.model;

/**
 * A contact's name; the display name is in value, the parts and the nickname beside it.
 */
public class StructuredNameKind extends DataKind {

	String nickName;
	String givenName;
	String familyName;
	String prefix;
	String middleName;
	String suffix;
	String phoneticGivenName;
	String phoneticMiddleName;
	String phoneticFamilyName;

	public void setDisplayName(String displayName) {
		this.value = displayName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getPhoneticGivenName() {
		return phoneticGivenName;
	}

	public void setPhoneticGivenName(String phoneticGivenName) {
		this.phoneticGivenName = phoneticGivenName;
	}

	public String getPhoneticMiddleName() {
		return phoneticMiddleName;
	}

	public void setPhoneticMiddleName(String phoneticMiddleName) {
		this.phoneticMiddleName = phoneticMiddleName;
	}

	public String getPhoneticFamilyName() {
		return phoneticFamilyName;
	}

	public void setPhoneticFamilyName(String phoneticFamilyName) {
		this.phoneticFamilyName = phoneticFamilyName;
	}

	/**
	 * The N value: family;given;middle;prefix;suffix as vCard has it, then display name, nickname
	 * and the phonetic family, middle and given names; a ';' in a part is written "\;".
	 */
	@Override
	public String toString() {
		return join(familyName, givenName, middleName, prefix, suffix, value, nickName,
				phoneticFamilyName, phoneticMiddleName, phoneticGivenName);
	}

	/**
	 * Parts joined by ';' (each ';' in them escaped), trailing empty parts left out.
	 */
	static String join(String... parts) {
		int last = parts.length - 1;
		while (last >= 0 && (parts[last] == null || parts[last].length() == 0)) {
			last--;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			if (i > 0) {
				sb.append(';');
			}
			if (parts[i] != null) {
				sb.append(parts[i].replace(";", "\\;"));
			}
		}
		return sb.toString();
	}
}
