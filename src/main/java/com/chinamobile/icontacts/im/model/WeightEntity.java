/*
 * Pairs a number with an int count, which starts at 0 until set.
 */
package com.chinamobile.icontacts.im.model;

public class WeightEntity {
	private int count;
	private String number;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
