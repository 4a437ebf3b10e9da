/*
 * Pairs a string value with an int; equality and the hash code depend only on value.
 */
package com.chinamobile.icontacts.im.model;

public class ItemDataObject {
	public String value;
	public int propertis;

	public ItemDataObject() {
	}

	public ItemDataObject(String value, int propertis) {
		this.value = value;
		this.propertis = propertis;
	}

	/**
	 * Hashes only value, matching equals; value must be non-null here.
	 */
	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Items with equal values but different propertis compare equal.
		if (obj instanceof ItemDataObject) {
			ItemDataObject o = (ItemDataObject) obj;
			if (value.equals(o.value)) {
				return true;
			}
		}
		return false;
	}
}
