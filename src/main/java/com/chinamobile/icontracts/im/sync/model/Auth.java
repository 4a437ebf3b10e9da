package com.chinamobile.icontracts.im.sync.model;

/**
 * The account a sync runs for: the 139 user id, session and number from the login, the phone's
 * IMEI and the app's version, the sync token and device id the server gave, and whether the
 * server accepted the account (auth, with its message when it did not).
 */
public class Auth {

	private boolean auth = true;
	private String userId;
	private String session;
	private String sessionkey;
	private String username;
	private String imei;
	private String apkVersion;
	private String token;
	private String deviceId;
	private boolean enableSync;
	private String message;

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setSessionkey(String sessionkey) {
		this.sessionkey = sessionkey;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getApkVersion() {
		return apkVersion;
	}

	public void setApkVersion(String apkVersion) {
		this.apkVersion = apkVersion;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setEnableSync(boolean enableSync) {
		this.enableSync = enableSync;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
