/*
 * Keeps the sms server's base address, passed through GlobalConfig.serverUrl, and the sid from
 * single sign-on. The sid's setter and getter share one class lock, so a sid set on one thread is
 * seen on the others.
 */
package cn.evledex.util;

import com.chinamobile.icontacts.im.config.GlobalConfig;

/**
 * 短信服务的地址和单点登录得到的会话信息。
 */
public class Constants {

	public static String LogTag = "evledex";

	/** 短信服务地址，后面接 "/smsapp/sms?func=..." */
	private static final String SERVER_URL = "http://sms.example";

	private static String sSid;

	/**
	 * 保存单点登录返回的 sid（partid 不用），之后的请求都带上这个 sid。
	 */
	public static synchronized void setSSOInfo(String sid, String partid) {
		sSid = sid;
	}

	public static synchronized String getSID() {
		return sSid;
	}

	/**
	 * @return 不带结尾 "/" 的服务地址
	 */
	public static String getServerUrl() {
		return GlobalConfig.serverUrl(SERVER_URL);
	}
}
