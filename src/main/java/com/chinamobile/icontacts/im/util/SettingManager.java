/*
 * Reads and writes the app's on/off switches and login state in one SharedPreferences file named
 * by GlobalConfig.SETTING_NAME, opened in private mode (0). Instance methods go through one shared
 * instance that init must create before getInstance returns non-null. The static login helpers
 * instead open the same file from whatever Context they are given, so both paths see the same
 * keys. Every write uses commit, so the value is on disk when the call returns.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.chinamobile.icontacts.im.config.GlobalConfig;

public class SettingManager {

	/**
	 * the application preferences
	 */
	private SharedPreferences mPreferences;

	private Context mContext;

	/**
	 * Stays null until init runs, so getInstance callers must come after init.
	 */
	private static SettingManager mSettingManager;

	/**
	 * Being public, other instances can also be built; they share data because they open the same
	 * preferences file.
	 */
	public SettingManager(Context context) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME,
				0);
	}

	/**
	 * Only the first call creates the instance; later calls keep the first Context even if another
	 * is passed.
	 */
	public static void init(Context context) {
		if (mSettingManager == null) {
			mSettingManager = new SettingManager(context);
		}
	}

	public static SettingManager getInstance() {
		return mSettingManager;
	}

	/**
	 * 打开/关闭白名单
	 * 
	 * @param check
	 *            boolean
	 */
	public void setOpenWhiteList(boolean check) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(GlobalConfig.SETTING_OPEN_WHITE, check);
		editor.commit();
	}

	/**
	 * 判断是否开启白名单状态
	 * 
	 * @return
	 */
	public boolean isOpenWhiteList() {
		// A switch that has never been written reads as off.
		return mPreferences
				.getBoolean(GlobalConfig.SETTING_OPEN_WHITE, false);
	}

	/**
	 * 设置短信提醒
	 * 
	 * @param check
	 */
	public void setSmsAlertValue(Boolean check) {
		Editor editor = mPreferences.edit();
		// The Boolean is unboxed here, so passing null throws a NullPointerException.
		editor.putBoolean(GlobalConfig.SETTING_OPEN_SMSALERT, check);
		editor.commit();
	}
	
	/**
	 * 判断是否开启短信提醒
	 * @return
	 */
	public boolean isOpenSmsNotification(){
		// Unlike the other switches, this one defaults to true, so SMS alerts count as on until
		// setSmsAlertValue(false) is stored.
		return mPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SMSALERT, true);
	}

	/**
	 * 设置是否打开自动同步
	 * 
	 * @param check
	 *            boolean
	 */
	public void setOpenAutoSync(boolean check) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(GlobalConfig.SETTING_OPEN_AUTOSYNC, check);
		editor.commit();
	}
	
	public boolean isFirstAutoSync(){
    	// Reports true until setFirstAutoSync has been called once; the key is a literal, not a
    	// GlobalConfig constant.
    	boolean isFirstInstall = mPreferences.getBoolean("isfirstSync", true);
    	return isFirstInstall;
    }
    
    public void setFirstAutoSync(){
    	Editor editor = mPreferences.edit();
    	// Only ever writes false, so the first-sync flag cannot be set back to true through this
    	// class.
    	editor.putBoolean("isfirstSync", false).commit();
    }

	/**
	 * 判断自动同步是否打开
	 * 
	 * @return
	 */
	public boolean isOpenAutoSync() {
		return mPreferences.getBoolean(GlobalConfig.SETTING_OPEN_AUTOSYNC,
				false);
	}

	/**
	 * 设置是否打开sim卡联系人
	 * 
	 * @param check
	 *            boolean
	 */
	public void setOpenSimContacts(boolean check) {
		Editor editor = mPreferences.edit();
		editor.putBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS, check);
		editor.commit();
	}

	/**
	 * 判断sim卡联系人是否打开
	 * 
	 * @return
	 */
	public boolean isOpenSimContacts() {
		return mPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS,
				false);
	}

	/**
	 * 获取用户名
	 * 
	 * @param context
	 * @return
	 */
	public static String getLoginName(Context context) {
		SharedPreferences sPreferences = context.getSharedPreferences(
				GlobalConfig.SETTING_NAME, 0);
		// Gives null when nothing was ever stored, but an empty string after loginOut, so callers
		// checking for a login name should test both.
		return sPreferences.getString("username1", null);
	}

	/**
	 * 获取登录密码
	 * 
	 * @param context
	 * @return
	 */
	public static String getLoginPassword(Context context) {
		SharedPreferences sPreferences = context.getSharedPreferences(
				GlobalConfig.SETTING_NAME, 0);
		return sPreferences.getString("password1", null);
	}

	/**
	 * 是否已经登录成功
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isLoginSuccess(Context context) {
		SharedPreferences sPreferences = context.getSharedPreferences(
				GlobalConfig.SETTING_NAME, 0);
		return sPreferences.getBoolean("login", false);
	}

	/**
	 * 注销登录
	 * 
	 * @param context
	 * @return
	 */
	public static boolean loginOut(Context context) {
		SharedPreferences sPreferences = context.getSharedPreferences(
				GlobalConfig.SETTING_NAME, 0);
		// Blanks the stored name, password, user id and session and clears the login flag in one
		// edit; the result is commit's success flag, false if the write failed.
		return sPreferences.edit().putString("username1", "")
				.putString("password1", "").putBoolean("login", false)
				.putString("userid", "").putString("session", "").commit();
	}
}
