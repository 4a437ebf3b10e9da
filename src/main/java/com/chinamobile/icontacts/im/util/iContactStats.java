/*
 * Keeps usage counters and timestamps in one private SharedPreferences file. It builds them into a
 * line-based key=value report and posts that report from a background thread, resetting the
 * counters when the reply contains "request:ok". Callers bump counters through the set_ methods
 * and read them back as decimal strings through the get_ methods, and CreateStatsStr gathers every
 * value through those getters. isStats decides when an upload thread starts, and
 * showSyncNotification uses the stored last-sync time to prompt the user. It also classifies the
 * current network from the active connection and the preferred APN row of the telephony provider.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.ProgressNotification;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.model.ApnDataObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class iContactStats{
	/**
	 * Single shared instance; only the Context passed on the first getInstance call is kept, and
	 * later arguments are ignored.
	 */
	private static iContactStats instance;
	private Context mContext;
	private SharedPreferences sharedPreferences;

	/**
	 * Synchronized so two threads cannot both see null and build two instances.
	 */
	public synchronized static iContactStats getInstance(Context context) {
		if (instance == null) {
			instance = new iContactStats(context);
		}
		return instance;
	}

	private iContactStats(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(
				GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Passing false also stamps data_dirty_time with now, so the window checked by get_Data_Dirty
	 * starts when the data was last marked clean; passing true keeps the old stamp.
	 */
	public void set_Data_Dirty(boolean flag) {
		long now = System.currentTimeMillis();
		if (flag == false) {
			sharedPreferences.edit().putLong("data_dirty_time", now).commit();
		}
		sharedPreferences.edit().putBoolean("data_dirty", flag).commit();
	}

	/**
	 * True only when the flag is set and more than six whole days have passed since
	 * data_dirty_time. Integer division truncates, so 6 days 23 hours gives 6 (false) and 7 days
	 * gives 7 (true). With no stamp yet, it stores now and returns false, starting the window.
	 */
	public boolean get_Data_Dirty() {
		boolean result = false;
		boolean flag = sharedPreferences.getBoolean("data_dirty", false);
		if (flag == true) {
			long now = System.currentTimeMillis();
			long last = sharedPreferences.getLong("data_dirty_time", -1);
			if (last != -1) {
				long lastTime = now - last;
				if (lastTime / (1000 * 60 * 60 * 24) > 6) {
					result = true;
				}
			} else {
				sharedPreferences.edit().putLong("data_dirty_time", now)
						.commit();
			}
		}
		return result;
	}

	/**
	 * first_operate reads as 1 while unset, so the device counts as new until this or CleanDirty
	 * writes 0.
	 */
	public void set_First_Operate() {
		sharedPreferences.edit().putInt("first_operate", 0).commit();
	}

	public int get_First_Operate() {
		return sharedPreferences.getInt("first_operate", 1);
	}

	/**
	 * mFlag 0 marks the blacklist and 1 the whitelist. Each is a one-shot 0-to-1 flag, so repeat
	 * calls leave it at 1, and other values do nothing.
	 */
	public void setBlackWhiteListOperate(int mFlag) {
		switch (mFlag) {
		case 0:
			if (sharedPreferences.getInt("blacklist_operate", 0) == 0) {
				sharedPreferences.edit().putInt("blacklist_operate", 1)
						.commit();
			}
			break;
		case 1:
			if (sharedPreferences.getInt("whitelist_operate", 0) == 0) {
				sharedPreferences.edit().putInt("whitelist_operate", 1)
						.commit();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the flag as "0" or "1", or null for any mFlag other than 0 or 1.
	 */
	public String getBlackWhiteListOperate(int mFlag) {
		String strOperate = null;
		if (mFlag == 0) {
			strOperate = sharedPreferences.getInt("blacklist_operate", 0) + "";
		} else if (mFlag == 1) {
			strOperate = sharedPreferences.getInt("whitelist_operate", 0) + "";
		}
		return strOperate;
	}

	/**
	 * Each counter below starts from 0 when unset, is read and incremented here, and is set back
	 * to 0 by CleanDirty after an accepted upload.
	 */
	public void set_Contact_Operate() {
		int count = sharedPreferences.getInt("contact_operate", 0);
		count++;
		sharedPreferences.edit().putInt("contact_operate", count).commit();
	}

	public String get_Contact_Operate() {
		return sharedPreferences.getInt("contact_operate", 0) + "";
	}

	public void set_Contact_Sync_Operate() {
		int count = sharedPreferences.getInt("sync_operate", 0);
		count++;
		sharedPreferences.edit().putInt("sync_operate", count).commit();
	}

	public String get_Contact_Sync_Operate() {
		return sharedPreferences.getInt("sync_operate", 0) + "";
	}

	public void set_Contact_Upload_Operate() {
		int count = sharedPreferences.getInt("contact_upload_operate", 0);
		count++;
		sharedPreferences.edit().putInt("contact_upload_operate", count)
				.commit();
	}

	public String get_Contact_Upload_Operate() {
		return sharedPreferences.getInt("contact_upload_operate", 0) + "";
	}

	public void set_Contact_Download_Operate() {
		int count = sharedPreferences.getInt("contact_download_operate", 0);
		count++;
		sharedPreferences.edit().putInt("contact_download_operate", count)
				.commit();
	}

	public String get_Contact_Download_Operate() {
		return sharedPreferences.getInt("contact_download_operate", 0) + "";
	}

	public void set_Sms_Upload_Operate() {
		int count = sharedPreferences.getInt("sms_upload_operate", 0);
		count++;
		sharedPreferences.edit().putInt("sms_upload_operate", count).commit();
	}

	public String get_Sms_Upload_Operate() {
		return sharedPreferences.getInt("sms_upload_operate", 0) + "";
	}

	public void set_Sms_Download_Operate() {
		int count = sharedPreferences.getInt("sms_download_operate", 0);
		count++;
		sharedPreferences.edit().putInt("sms_download_operate", count).commit();
	}

	public String get_Sms_Download_Operate() {
		return sharedPreferences.getInt("sms_download_operate", 0) + "";
	}

	public void set_Login_Count() {
		int count = sharedPreferences.getInt("login_count", 0);
		count++;
		sharedPreferences.edit().putInt("login_count", count).commit();
	}

	/**
	 * Failures are derived rather than stored: login_count minus login_success, so 5 attempts and
	 * 3 successes give "2". This only counts failures if set_Login_Count runs on every attempt and
	 * set_Login_Success only on successes.
	 */
	public String get_Login_Failed() {
		int success = sharedPreferences.getInt("login_success", 0);
		int count = sharedPreferences.getInt("login_count", 0);
		return count - success + "";
	}

	public void set_Login_Success() {
		int count = sharedPreferences.getInt("login_success", 0);
		count++;
		sharedPreferences.edit().putInt("login_success", count).commit();
	}

	public String get_Login_Success() {
		return sharedPreferences.getInt("login_success", 0) + "";
	}

	public void setNetworkerro() {
		int count = sharedPreferences.getInt("network_error", 0);
		count++;
		sharedPreferences.edit().putInt("network_error", count).commit();
	}

	public String getNetworkerro() {
		return sharedPreferences.getInt("network_error", 0) + "";
	}

	/**
	 * Date.getDate gives the day of the month (1 to 31), so a second call on the same day finds
	 * dial_last_time equal and does not count again.
	 */
	public void set_Dial_Operate() {
		Date date1 = new Date(System.currentTimeMillis());
		int day = date1.getDate();
		int dial_last_time = sharedPreferences.getInt("dial_last_time", 0);
		if (dial_last_time != day) {
			int count = sharedPreferences.getInt("dial_operate", 0);
			count++;
			sharedPreferences.edit().putInt("dial_operate", count)
					.putInt("dial_last_time", day).commit();
		}
	}

	public String get_Dial_Operate() {
		return sharedPreferences.getInt("dial_operate", 0) + "";
	}

	/**
	 * Same once-per-day rule with its own last_time key, so it counts the days on which it was
	 * called; the count is reported as days=.
	 */
	public void set_Everymonth_Operate() {
		Date date1 = new Date(System.currentTimeMillis());
		int day = date1.getDate();
		int last_time = sharedPreferences.getInt("last_time", 0);
		if (last_time != day) {
			int count = sharedPreferences.getInt("everymonth_operate", 0);
			count++;
			sharedPreferences.edit().putInt("everymonth_operate", count)
					.putInt("last_time", day).commit();
		}
	}

	public String get_Everymonth_Operate() {
		return sharedPreferences.getInt("everymonth_operate", 0) + "";
	}

	/**
	 * Milliseconds since the epoch; the getter returns "0" until this has run.
	 */
	public void set_Last_Sync_Time() {
		long time = System.currentTimeMillis();
		sharedPreferences.edit().putLong("last_sync_time", time).commit();
	}

	public String get_Last_Sync_Time() {
		return sharedPreferences.getLong("last_sync_time", 0) + "";
	}

	public void set_Last_Stats_Time() {
		long time = System.currentTimeMillis();
		sharedPreferences.edit().putLong("last_stats_time", time).commit();
	}

	public String get_Last_Stats_Time() {
		return sharedPreferences.getLong("last_stats_time", 0) + "";
	}

	/**
	 * Acts only once a sync time is stored. After more than 15 whole days it shows the reminder
	 * and resets last_sync_time to now, so the next reminder needs another 16 days unless a sync
	 * stamps the time sooner.
	 */
	public void showSyncNotification() {
		long now = System.currentTimeMillis();
		long last = sharedPreferences.getLong("last_sync_time", -1);
		if (last != -1) {
			long lastTime = now - last;
			if (lastTime / (1000 * 60 * 60 * 24) > 15) {
				showNotification();
				iContactStats.getInstance(mContext).set_Last_Sync_Time();
			}
		}
	}

	/**
	 * After an accepted upload, counters go to 0, everymonth_operate to 1, first_operate to 0, and
	 * has_upload to 1. last_stats_time goes to now, restarting the 30-day window in isStats.
	 * dial_last_time and last_time are kept, so today is not counted again.
	 */
	public void CleanDirty() {
		sharedPreferences.edit().putInt("everymonth_operate", 1).putInt(
				"dial_operate", 0).putInt("first_operate", 0).putInt(
				"contact_operate", 0).putInt("blacklist_operate", 0)
				.putInt("whitelist_operate", 0).putInt("sync_operate", 0)
				.putInt("login_success", 0).putInt("login_count", 0)
				.putInt("contact_upload_operate", 0)
				.putInt("contact_download_operate", 0)
				.putInt("sms_upload_operate", 0)
				.putInt("sms_download_operate", 0)
				.putInt("network_error", 0).putInt(
						"has_upload", 1).putLong("last_stats_time",
						System.currentTimeMillis()).commit();
	}

	/**
	 * Starts an upload when the first of these holds: the device is still new (first_operate 1),
	 * today is the 28th, or more than 30 whole days have passed since last_stats_time. With no
	 * stored time and neither earlier case, it only stores now. Each upload runs on a new thread,
	 * so this returns at once.
	 */
	public void isStats() {
		long now = System.currentTimeMillis();
		Date date1 = new Date(now);
		int day = date1.getDate();
		long last = sharedPreferences.getLong("last_stats_time", -1);
		if (iContactStats.getInstance(mContext).get_First_Operate() == 1) {
			new UploadStatsThread().start();
		} else if (day == 28) {
			new UploadStatsThread().start();
		} else if (last != -1) {
			long lastTime = now - last;
			if (lastTime / (1000 * 60 * 60 * 24) > 30) {
				new UploadStatsThread().start();
			}
		} else {
			iContactStats.getInstance(mContext).set_Last_Stats_Time();
		}
	}

	/**
	 * Inner class so it can reach the preferences and report builder. Counters are reset only when
	 * the reply text contains "request:ok"; any other reply or an exception leaves them for the
	 * next attempt.
	 */
	class UploadStatsThread extends Thread {
		@Override
		public void run() {
			try {
				String ret = NetworkUtilities.doPost(mContext,
						GlobalConfig.serverUrl("http://203.0.113.10/client_log.php"), CreateStatsStr());
				if (ret.contains("request:ok")) {
					CleanDirty();
				}
			} catch (Exception e) {
				Log.e("", "");
			}
		}
	}

	/**
	 * On Android this needs the phone-state permission; without it the platform throws
	 * SecurityException, which the upload thread catches.
	 */
	private String get_Imei() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Builds the body between BEGIN[[ and ]]END, one key=value per line. validdata is the
	 * lowercase MD5 hex of client_id, "139" and the app version, so it depends on the build and
	 * not on the counters. mobile is the stored username1, or empty if unset.
	 */
	private String CreateStatsStr() {
		final String client_id = "04";
		String user = sharedPreferences.getString("username1", "");
		String version = mContext.getString(R.string.iContact_version);
		String md5str = client_id + "139" + version;
		md5str = CreateMD5Str(md5str);
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("BEGIN[[\n");
		xmlBuffer.append("validdata=" + md5str + "\n");
		xmlBuffer.append("from=139default\n");
		xmlBuffer.append("mobile_id=" + get_Imei() + "\n");
		xmlBuffer.append("mobile=" + user + "\n");
		xmlBuffer.append("client_id=" + client_id + "\n");
		xmlBuffer.append("version=" + version + "\n");
		xmlBuffer.append("days=" + get_Everymonth_Operate() + "\n");
		xmlBuffer.append("calls=" + get_Dial_Operate() + "\n");
		xmlBuffer.append("contacts=" + get_Contact_Operate() + "\n");
		xmlBuffer.append("is_new=" + get_First_Operate() + "\n");
		xmlBuffer.append("is_black=" + getBlackWhiteListOperate(0) + "\n");
		xmlBuffer.append("is_white=" + getBlackWhiteListOperate(1) + "\n");
		xmlBuffer.append("contact_sync=" + get_Contact_Sync_Operate() + "\n");
		xmlBuffer
				.append("contact_upload=" + get_Contact_Upload_Operate() + "\n");
		xmlBuffer.append("contact_download=" + get_Contact_Download_Operate()
				+ "\n");
		xmlBuffer.append("sms_upload=" + get_Sms_Upload_Operate() + "\n");
		xmlBuffer.append("sms_download=" + get_Sms_Download_Operate() + "\n");
		xmlBuffer.append("login_success=" + get_Login_Success() + "\n");
		xmlBuffer.append("login_fail=" + get_Login_Failed() + "\n");
		xmlBuffer.append("network_error=" + getNetworkerro() + "\n");
		xmlBuffer.append("]]END\n");
		return xmlBuffer.toString();
	}

	/**
	 * Uppercase digits; CreateMD5Str lowercases the result afterwards.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or an empty string if MD5 is unavailable.
	 */
	public static String CreateMD5Str(String str_md) {
		String tmpStr = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str_md.getBytes());
			byte messageDigest[] = digest.digest();
			tmpStr = toHexString(messageDigest).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return tmpStr;
	}

	/**
	 * Each byte gives two characters, high nibble first. Masking before the unsigned shift drops
	 * sign extension, so byte 0xA5 (-91) yields 'A' then '5'.
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Posts a fixed reminder text through ProgressNotification; showSyncNotification calls it.
	 */
	private void showNotification() {
		new ProgressNotification(mContext)
				.showNotification("\u60a8\u7684\u624b\u673a\u8054\u7cfb\u4eba\u8d44\u6599\u6709\u53d8\u5316\uff0c\u5efa\u8bae\u60a8\u7acb\u5373\u8fdb\u884c\u540c\u6b65\u5907\u4efd");
	}

	// 0: no usable network, 1: wifi, 2: cmwap, 3: other mobile APN, 4: cmnet
	public int checkNetworkApn() {
		// Any exception, including a null active network info when nothing is connected, leaves
		// the result at 0.
		int network = 0;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (checkWifiState()) {
					network = 1;
				}
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Each test calls isCurrentApn again. 1 maps to 2, 2 maps to 4, and every other
				// value, including -1, ends as 3.
				if (isCurrentApn() == 1) {
					network = 2;
				} else if (isCurrentApn() == -1) {
					network = 3;
				} else if (isCurrentApn() == 2) {
					network = 4;
				} else {
					network = 3;
				}
			}
		} catch (Exception e) {

		}
		return network;
	}

	/**
	 * True only when Wi-Fi is switched on and its state has reached WIFI_STATE_ENABLED.
	 */
	public boolean checkWifiState() {
		boolean wifiEnable = false;
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				wifiEnable = true;
			}
		}
		return wifiEnable;
	}

	/**
	 * Holds the APN row last read by isCurrentApn.
	 */
	private ApnDataObject mApnNode;
	private static final Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	/**
	 * Gives 1 for cmwap and 2 for cmnet, in any letter case. It gives -1 when no row is read, when
	 * the apn is null or empty, for any other name, or on an exception.
	 */
	public int isCurrentApn() {
		int currentAPN = -1;
		try {
			mApnNode = getDefaultApn();
			if (mApnNode != null) {
				if (mApnNode.getApn() == null) {
					currentAPN = -1;
				}else if (mApnNode.getApn().toLowerCase().equals("cmwap")) {
					currentAPN = 1;
				} else if (mApnNode.getApn().toLowerCase().equals("cmnet")) {
					currentAPN = 2;
				} else if (mApnNode.getApn().equals("")) {
					currentAPN = -1;
				}else {
					currentAPN = -1;
				}
			}
		} catch (Exception e1) {
		}
		return currentAPN;
	}
	
	/**
	 * Reads the preferred APN row from the telephony content provider. It returns null when the
	 * query gives no cursor, and an ApnDataObject with no fields set when the cursor has no rows
	 * or a read throws. With several rows, the values of the last one are kept. The cursor is
	 * closed in finally on every path.
	 */
	public ApnDataObject getDefaultApn() {
	    String apn = null;
	    String name = null;
	    String proxy = null;
	    String port = null;
	    String mcc = null;
	    String mnc = null;
	    String numeric= null;
	    ApnDataObject apnNode = new ApnDataObject();
	    Cursor mCursor = null;
	    try {
	    	  mCursor = mContext.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
	    	  if(mCursor == null){
	    		  apnNode = null;
	    	  }else if(mCursor!=null && mCursor.getCount()!=0){
	    		  while (mCursor.moveToNext()) {
				        mCursor.getString(mCursor.getColumnIndex("_id"));
				        name = mCursor.getString(mCursor.getColumnIndex("name"));
				        // Lowercased here, so a null apn column throws and the method returns the
				        // object with no fields set.
				        apn = mCursor.getString(mCursor.getColumnIndex("apn")).toLowerCase();
				        proxy = mCursor.getString(mCursor.getColumnIndex("proxy"));
				        port = mCursor.getString(mCursor.getColumnIndex("port"));
				        mcc = mCursor.getString(mCursor.getColumnIndex("mcc"));
				        mnc = mCursor.getString(mCursor.getColumnIndex("mnc"));
				        numeric = mCursor.getString(mCursor.getColumnIndex("numeric"));
				  }
	    		  apnNode.setName(name);
	    		  apnNode.setApn(apn);
	    		  apnNode.setProxy(proxy);
	    		  apnNode.setPort(port);
	    		  apnNode.setMcc(mcc);
	    		  apnNode.setMnc(mnc);
	    		  apnNode.setNumeric(numeric);
	    		  return apnNode;
	    	  }
	    } catch (Exception e) {
	        
	    } finally {
	    	if (mCursor != null) {
	    		mCursor.close();
	    	}
	    }
	    return apnNode;
	}
	
	// Stores the given timestamp under "lastUpdateTime".
	public void setLastDetectTime(long time) {
		sharedPreferences.edit().putLong("lastUpdateTime", time).commit();
	}

}
