/*
 * Pairs a number string with a URL string; both stay null until set.
 */
package com.chinamobile.icontacts.im.model;

public class ImageDataObject {
	private String mNumber;
	private String mURL;
	public String getmNumber() {
		return mNumber;
	}
	public void setmNumber(String mNumber) {
		this.mNumber = mNumber;
	}
	public String getmURL() {
		return mURL;
	}
	public void setmURL(String mURL) {
		this.mURL = mURL;
	}	
}
