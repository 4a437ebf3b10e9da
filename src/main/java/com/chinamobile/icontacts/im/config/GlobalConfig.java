package com.chinamobile.icontacts.im.config;

import android.os.Environment;

/**
 * Names shared by the whole application: the preferences file, its keys and the download folder.
 */
public class GlobalConfig {

	/** the preferences file that every part reads and writes */
	public static final String SETTING_NAME = "iContactIM_setting";

	/** 只接听白名单 */
	public static final String SETTING_OPEN_WHITE = "open_white";

	/** 短信提醒 */
	public static final String SETTING_OPEN_SMSALERT = "open_smsalert";

	/** 飞信消息提醒 */
	public static final String SETTING_OPEN_FMSALERT = "open_fmsalert";

	/** 微博消息提醒 */
	public static final String SETTING_OPEN_WMSALERT = "open_wmsalert";

	/** 139邮箱提醒 */
	public static final String SETTING_OPEN_YMSALERT = "open_ymsalert";

	/** 自动同步 */
	public static final String SETTING_OPEN_AUTOSYNC = "open_autosync";

	/** 显示SIM卡联系人 */
	public static final String SETTING_OPEN_SIM_CONTACTS = "open_sim_contacts";

	/** the cached selection that leaves SIM contacts out */
	public static final String SIM_ACCOUNT_TYPE = "sim_account_type";

	public static final String SHARE_GROUP = "share_group";

	/** the tab that the main screen showed last */
	public static final String LAST_TABLE = "last_table";

	/**
	 * The setting that points the servers elsewhere: when this system property holds a
	 * host:port, every server URL that the code names is sent there, under a first path segment
	 * that names the server it was meant for; unset, the code's own addresses stay.
	 */
	public static final String SERVER_PROPERTY = "icontacts.server";

	/** where the new version's apk is downloaded; ends with a separator */
	public static final String APK_FILE_PATH = Environment.getExternalStorageDirectory() + "/iContactIM/";

	/**
	 * A server URL as the SERVER_PROPERTY setting points it, e.g. "http://203.0.113.35/a.php"
	 * becomes "http://127.0.0.1:8080/203.0.113.35/a.php".
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		return url.replaceFirst("^http://([^/]+)", "http://" + server + "/$1");
	}

	/**
	 * A proxy's host as the SERVER_PROPERTY setting points it: the setting's host when it is set,
	 * else the host given.
	 */
	public static String serverHost(String host) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return host;
		}
		return server.substring(0, server.lastIndexOf(':'));
	}

	/**
	 * A proxy's port as the SERVER_PROPERTY setting points it: the setting's port when it is set,
	 * else the port given.
	 */
	public static int serverPort(int port) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return port;
		}
		return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
	}
}
