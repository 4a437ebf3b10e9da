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

	/** where the new version's apk is downloaded; ends with a separator */
	public static final String APK_FILE_PATH = Environment.getExternalStorageDirectory() + "/iContactIM/";
}
