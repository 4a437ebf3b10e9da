/*
 * Immutable values for the MMS center URL and an optional proxy host and port.
 */
package com.chinamobile.icontacts.im.message.util;

/**
 * 发送彩信所用的接入点设置：彩信中心地址和（可选的）WAP 代理。
 */
public class ApnSettings {

	private final String mMmscUrl;
	private final String mProxyAddress;
	private final int mProxyPort;

	/**
	 * @param proxyAddr 代理地址，空表示不经代理
	 */
	public ApnSettings(String mmscUrl, String proxyAddr, int proxyPort) {
		mMmscUrl = mmscUrl;
		mProxyAddress = proxyAddr;
		mProxyPort = proxyPort;
	}

	public String getMmscUrl() {
		return mMmscUrl;
	}

	public String getProxyAddress() {
		return mProxyAddress;
	}

	public int getProxyPort() {
		return mProxyPort;
	}

	public boolean isProxySet() {
		// A blank address counts as unset: null, empty and whitespace-only values all give false.
		return mProxyAddress != null && mProxyAddress.trim().length() != 0;
	}
}
