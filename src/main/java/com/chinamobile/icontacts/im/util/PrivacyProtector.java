/*
 * Keeps one stored digest in shared preferences, and every later password or command is compared
 * against it. Activation and modification write the digest, and verification hashes the input
 * before comparing. An incoming SMS is matched by stripping the prefix and comparing the rest in
 * lower case. The wipe runs on its own thread, with each delete attempted independently.
 */
package com.chinamobile.icontacts.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;

/**
 * 隐私保护（远程清除）。用户设置远程密码后激活；手机丢失时，从另一部手机发送清除命令短信，
 * 本机收到密码正确的命令后清除通讯录、通话记录、短信彩信和拦截的短信。
 * 命令短信为 COMMAND_PREFIX 加密码的 MD5（小写十六进制），本机只保存密码的 MD5。
 * 使用前须调用 init。
 */
public class PrivacyProtector {

	/** 清除命令短信的开头 */
	private static final String COMMAND_PREFIX = "#REMOTE-CLEAR#";

	/** 远程密码的 MD5，未激活时没有该项 */
	private static final String KEY_PASSWORD = "privacy_protector_password";

	private static PrivacyProtector sInstance;

	private final Context mContext;

	private final SharedPreferences mPreferences;

	private PrivacyProtector(Context context) {
		// The application context is kept so the singleton holds no activity.
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new PrivacyProtector(context);
		}
	}

	public static synchronized PrivacyProtector getInstance() {
		return sInstance;
	}

	public boolean isActivated() {
		// Activation means only that the key exists, whatever value it holds.
		return mPreferences.contains(KEY_PASSWORD);
	}

	/**
	 * 以该密码激活；已激活时改为该密码
	 */
	public void activatePrivacyProtector(String password) {
		if (password == null) {
			return;
		}
		// commit writes synchronously, so the new digest is in effect when this returns.
		mPreferences.edit().putString(KEY_PASSWORD, iContactStats.CreateMD5Str(password)).commit();
	}

	/**
	 * @return 已激活且密码正确；password 为 null 时为 false
	 */
	public boolean verifyPassword(String password) {
		return password != null && matchDigest(iContactStats.CreateMD5Str(password));
	}

	/**
	 * 旧密码正确时改为新密码
	 */
	public void modifyPassword(String oldPassword, String newPassword) {
		// A wrong old password, or a protector never activated, leaves the stored digest unchanged
		// without any error.
		if (verifyPassword(oldPassword)) {
			activatePrivacyProtector(newPassword);
		}
	}

	/**
	 * 向丢失的手机发送清除命令短信
	 *
	 * @param password 丢失手机上设置的远程密码
	 * @param phoneNumber 丢失手机的号码
	 */
	public void sendRemoteClearCommand(String password, String phoneNumber) {
		// Hashed on the sending phone, so the plain password is never put into the SMS.
		String command = COMMAND_PREFIX + iContactStats.CreateMD5Str(password);
		try {
			// A send failure is only logged; the caller gets no result either way.
			SmsManager.getDefault().sendTextMessage(phoneNumber, null, command, null, null);
		} catch (Exception e) {
			LogCat.getInstance().log(e);
		}
	}

	/**
	 * 短信内容是否是清除命令（不论密码是否正确），命令短信不提示给用户
	 */
	public static boolean isCommand(String smsBody) {
		// trim drops leading spaces, so "  #REMOTE-CLEAR#abc" still counts as a command.
		return smsBody != null && smsBody.trim().startsWith(COMMAND_PREFIX);
	}

	/**
	 * 短信是否是密码正确的清除命令。只凭密码认定，发送号码不限。
	 *
	 * @param from 发送号码
	 */
	public boolean matchCommand(String smsBody, String from) {
		if (!isCommand(smsBody)) {
			return false;
		}
		// Spaces after the prefix are trimmed and the rest is lower-cased, so an upper-case hex
		// digest from the sender still matches.
		String digest = smsBody.trim().substring(COMMAND_PREFIX.length()).trim();
		return matchDigest(digest.toLowerCase());
	}

	/**
	 * 在后台线程清除通讯录、通话记录、短信彩信和拦截的短信
	 */
	public void clearAllPrivacy() {
		new Thread("PrivacyProtector") {
			@Override
			public void run() {
				ContentResolver resolver = mContext.getContentResolver();
				// The sync-adapter flag deletes raw contacts outright instead of only marking them
				// deleted.
				Uri rawContacts = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
				// Each delete catches its own errors, so a failure on one store, such as a missing
				// permission, does not stop the others.
				delete(resolver, rawContacts);
				delete(resolver, CallLog.Calls.CONTENT_URI);
				delete(resolver, Telephony.Sms.CONTENT_URI);
				delete(resolver, Telephony.Mms.CONTENT_URI);
				try {
					KeyWordListDBManager.deleteInsertSmsMessage();
				} catch (Exception e) {
					LogCat.getInstance().log(e);
				}
			}
		}.start();
	}

	/**
	 * 删除 uri 下的全部记录，失败时记日志后继续清除其他数据
	 */
	private static void delete(ContentResolver resolver, Uri uri) {
		try {
			resolver.delete(uri, null, null);
		} catch (Exception e) {
			LogCat.getInstance().log(e);
		}
	}

	private boolean matchDigest(String digest) {
		String saved = mPreferences.getString(KEY_PASSWORD, null);
		// An absent or empty stored digest never matches, so no password or command verifies
		// before activation.
		return !TextUtils.isEmpty(saved) && saved.equals(digest);
	}
}
