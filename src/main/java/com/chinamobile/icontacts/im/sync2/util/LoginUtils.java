/*
 * Logs a user in against a web endpoint and keeps the session data that comes back. authenticate
 * and Newauthenticate encode the password, fetch the reply through NetworkUtilities.doGet, strip
 * whitespace from the XML and parse it into an AuthEntity. Any failure along the way yields an
 * entity marked unsuccessful with a network-check message. login, newLogin and smwapLogin wrap
 * these and call saveData on success. getURLConnection, isCmwap and getCurrentDataConn choose
 * between a direct connection and a fixed HTTP proxy based on the network type and the preferred
 * APN name.
 */
package com.chinamobile.icontacts.im.sync2.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.model.AuthEntity;
import com.chinamobile.icontacts.im.util.Base64;
import com.android.internal.util.HexDump;
import com.chinamobile.icontacts.im.util.NetworkUtilities;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginUtils {
	private static final String PREFER_APN_URI = "content://telephony/carriers/preferapn";
	private final static String BASE_URL = GlobalConfig.serverUrl("http://203.0.113.35/");
	public static final String from = "139default";
	/**
	 * Has three %s slots, filled with from, the username and the encoded password; the values are
	 * inserted without URL encoding.
	 */
	private static final String LOGIN_URI = BASE_URL
			+ "getauth.php?from=%s&username=%s&password=%s";
	private static final String AUTH_URI = BASE_URL + "getauth.php";
	/**
	 * Like LOGIN_URI, but a fixed type parameter takes the place of from, leaving two %s slots.
	 */
	private static final String New_LOGIN_URI = BASE_URL
			+ "getauth.php?type=mcloud&username=%s&password=%s";
	private static final String New_AUTH_URI = BASE_URL + "getauth.php";
	private static final int TIMEOUT = 60 * 1000;
	private static final String TAG = "LoginUtils";

	public static AuthEntity authenticate(Context context, String username,
			String password, Handler handler) {
		// 编码以后的密码
		String enpass = Base64.encodeToString(HexDump.toHexString(password.getBytes())
				.getBytes(), 2);
		AuthEntity entity = null;
		try {
			String LOGIN_URL = String.format(LOGIN_URI, from, username,
					enpass);
			String strxml = NetworkUtilities.doGet(context,
					LOGIN_URL);
			if (strxml != null) {
				// Removes every carriage return, line feed, tab and space, including spaces inside
				// element text, so parsed values such as error messages come back with no spaces.
				strxml = strxml.replace("\r", "");
				strxml = strxml.replace("\n", "");
				strxml = strxml.replace("\t", "");
				strxml = strxml.replace(" ", "");
				entity = XmlPullParser(strxml);
				// A null entity means the parser threw, so it is replaced by a failed entity
				// carrying the network-check message.
				if (!(entity != null)) {
					entity = new AuthEntity();
					entity.setIsLoginSuccess(false);
					entity.set_result_content(context.getResources()
							.getString(R.string.please_check_internet_state));
				} else {
					// A reply with no phonenumber element counts as failed even when no error
					// element was sent.
					if (entity.get_PhoneNumber() == null) {
						entity.setIsLoginSuccess(false);
					}
				}
			} else {
				entity.setIsLoginSuccess(false);
				entity.set_result_content(context.getResources()
						.getString(R.string.please_check_internet_state));
			}
		} catch (Exception e) {
			e.printStackTrace();
			entity = new AuthEntity();
			entity.set_result_content(context.getResources().getString(
					R.string.please_check_internet_state));
			entity.setIsLoginSuccess(false);
		}
		return entity;
	}
	/**
	 * Same steps and failure handling as authenticate; only the query, built from New_LOGIN_URI,
	 * differs.
	 */
	public static AuthEntity Newauthenticate(Context context, String username,
			String password, Handler handler) {
		// 编码以后的密码
		String enpass = Base64.encodeToString(HexDump.toHexString(password.getBytes())
				.getBytes(), 2);
		AuthEntity entity = null;
		try {
			String LOGIN_URL = String.format(New_LOGIN_URI, username,enpass);
			String strxml = NetworkUtilities.doGet(context,
					LOGIN_URL);
			if (strxml != null) {
				strxml = strxml.replace("\r", "");
				strxml = strxml.replace("\n", "");
				strxml = strxml.replace("\t", "");
				strxml = strxml.replace(" ", "");
				entity = XmlPullParser(strxml);
				if (!(entity != null)) {
					entity = new AuthEntity();
					entity.setIsLoginSuccess(false);
					entity.set_result_content(context.getResources()
							.getString(R.string.please_check_internet_state));
				} else {
					if (entity.get_PhoneNumber() == null) {
						entity.setIsLoginSuccess(false);
					}
				}
			} else {
				entity.setIsLoginSuccess(false);
				entity.set_result_content(context.getResources()
						.getString(R.string.please_check_internet_state));
			}
		} catch (Exception e) {
			e.printStackTrace();
			entity = new AuthEntity();
			entity.set_result_content(context.getResources().getString(
					R.string.please_check_internet_state));
			entity.setIsLoginSuccess(false);
		}
		return entity;
	}
	public static URLConnection getURLConnection(Context context, String url) {
		URLConnection connection = null;
		try {
			// When the preferred APN matches, the connection goes through a fixed HTTP proxy on
			// port 80; otherwise the default route is used. Exceptions are printed and null is
			// returned, so callers have to check for null.
			if (isCmwap(context)) {
				// CMWAP网络

				URL cmwapUrl = new URL(url);
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress("10.0.0.172", 80));
				connection = cmwapUrl.openConnection(proxy);
			} else {
				// 默认网络

				URL url1 = new URL(url);
				connection = url1.openConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connection;
	}

	public static boolean isCmwap(Context context) {
		boolean result = false;
		ConnectivityManager mConManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetWork = mConManager.getActiveNetworkInfo();

		if (mNetWork != null) {
			// Wi-Fi is never proxied, and a null active network also leaves the result false.
			if ((mNetWork.getType() != ConnectivityManager.TYPE_WIFI)) {
				String s = getCurrentDataConn(context);
				// The APN name is compared ignoring case and surrounding spaces; the empty string
				// that getCurrentDataConn returns when it finds nothing never matches.
				if (s != null && s.trim().equalsIgnoreCase("cmwap")) {
					result = true;
				}
			}
		}

		return result;
	}

	public static String getCurrentDataConn(Context context) {
		Cursor cur = context.getContentResolver().query(
				Uri.parse(PREFER_APN_URI), new String[] { "apn" }, null, null,
				null);
		String apn = "";
		// No cursor or no row yields an empty string; the cursor is closed on every path, either
		// here or in the finally block.
		if (cur == null || !cur.moveToFirst()) {
			if (cur != null) {
				cur.close();
			}
			return apn;
		}
		try {
			apn = cur.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		return apn;
	}

	public static String smwapLogin(Context mContext, String userName,
			String pwd) {
		String info = "";
		AuthEntity sm = authenticate(mContext, userName, pwd, null);
		// Unlike login and newLogin, success here returns an empty string rather than ok; failure
		// returns the failure prefix plus the entity's message.
		if (sm != null && sm.getIsLoginSuccess()) {
			saveData(mContext, sm, pwd);
		} else {
			String msg = "";
			if (sm != null) {
				msg = sm.get_result_content();
			}
			info = "登录失败:" + msg;
		}
		return info;
	}

	public static String newLogin(Context mContext, String userName, String pwd) {
		String info = "";
		AuthEntity sm = Newauthenticate(mContext, userName, pwd, null);
		if (sm != null && sm.getIsLoginSuccess()) {
			saveData(mContext, sm, pwd);
			info = "ok";
		} else {
			String msg = "";
			if (sm != null) {
				msg = sm.get_result_content();
			}
			info = "登录失败:" + msg;
		}
		return info;
	}
	public static String login(Context mContext, String userName, String pwd) {
		String info = "";
		AuthEntity sm = authenticate(mContext, userName, pwd, null);
		if (sm != null && sm.getIsLoginSuccess()) {
			saveData(mContext, sm, pwd);
			info = "ok";
		} else {
			String msg = "";
			if (sm != null) {
				msg = sm.get_result_content();
			}
			info = "登录失败:" + msg;
		}
		return info;
	}
	public static boolean saveData(Context mContext, AuthEntity sm,
			String pwd) {
		// Writes all six keys in one commit and returns the commit's result. The password is
		// stored as the caller passed it, not in the encoded form sent to the server.
		return mContext
				.getSharedPreferences(GlobalConfig.SETTING_NAME,
						Context.MODE_PRIVATE).edit()
				.putString("username1", sm.get_PhoneNumber())
				.putBoolean("login", true)
				.putString("userid", sm.get_user_id_139())
				.putString("session", sm.getSessionkey())
				.putString("password1", pwd)
				.putString("session1", sm.get_session()).commit();
	}
	public static AuthEntity XmlPullParser(String oldxml) {
		// Joining the tokens split on the default delimiters drops any whitespace still left, such
		// as form feeds, before parsing.
		StringTokenizer st = new StringTokenizer(oldxml);
		StringBuffer valueB = new StringBuffer();
		while (st.hasMoreTokens()) {
			valueB.append(st.nextToken());
		}
		XmlPullParserFactory factory;
		AuthEntity entity = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// A fresh entity is made before parsing, and only the tags matched below set its
			// fields, so login success otherwise keeps the AuthEntity default.
			entity = new AuthEntity();
			xpp.setInput(new StringReader(valueB.toString()));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					if ("session".equals(tag)) {
						entity.set_session(xpp.nextText());
					} else if ("user_id_139".equals(tag)) {
						entity.set_user_id_139(xpp.nextText());
					} else if ("session_key".equals(tag)) {
						entity.setSessionkey(xpp.nextText());
					} else if ("phonenumber".equals(tag)) {
						entity.set_PhoneNumber(xpp.nextText());
					} else if ("error".equals(tag)) {
						// An error element marks failure, and its text becomes the message that
						// login returns after the failure prefix.
						entity.setIsLoginSuccess(false);
						entity.set_result_content(xpp.nextText());
					} else if ("error_response".equals(tag)) {
						entity.setIsLoginSuccess(false);
						xpp.nextText();
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse error discards the partly filled entity and returns null, which the
			// callers turn into a network-check failure.
			entity = null;
		}
		return entity;
	}
}
