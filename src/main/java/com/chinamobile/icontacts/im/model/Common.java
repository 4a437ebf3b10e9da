/*
 * Static, process-wide storage for a session, a session key and a max id. Every caller in the
 * process shares these values. They start as null, and whichever setter call runs last decides the
 * stored value.
 */
package com.chinamobile.icontacts.im.model;

public class Common {
	private static String session;
	private static String sessionkey;
	private static String maxid;

	public static String getMaxid() {
		return maxid;
	}

	public static void setMaxid(String maxid) {
		Common.maxid = maxid;
	}

	public static String getSessionkey() {
		return sessionkey;
	}

	public static void setSessionkey(String sessionkey) {
		Common.sessionkey = sessionkey;
	}

	public static String getSession() {
		return session;
	}

	public static void setSession(String session) {
		Common.session = session;
	}

}
