/*
 * Stands in for the 139 mailbox account server at 203.0.113.35: 139api.php, the requests named by
 * their "query" parameter, and getauth.php, the login.
 *   139api.php?query=sendResetCode&mobile=N - makes a reset code for the account N, keeps it and
 *     sends it to N by SMS, answers "ok";
 *   139api.php?query=resetPassword&mobile=N&password=MD5&authCode=C - when C is the code last
 *     sent to N, sets N's password (kept as the MD5 hex the client sends) and answers "ok", else
 *     "error";
 *   139api.php?query=mcloudgettoken&username=N - sends a dynamic password to the opened account N
 *     by SMS and answers "ok", or an XML error;
 *   getauth.php?type=mcloud&username=N&password=P - logs N in with the dynamic password last sent
 *     (once), getauth.php?from=139default&username=N&password=P with N's own password; P comes as
 *     Base64 of the hex of its bytes. The answer (XML) gives the number, the user id, a session and
 *     a session key, or an error.
 * An account is known by its mobile number; the test or the start opens it with a password
 * (addAccount). The SMS the server sends stay in sentSms() (the phone network hands them to the
 * phone); the sessions it gives are what the sync server checks.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AccountServer {

	/** the number that the server's reset codes come from */
	public static final String SMS_NUMBER = "10650000000003";
	/** the number that the dynamic passwords come from */
	public static final String LOGIN_SMS_NUMBER = "10650000000001";

	/** an SMS that the server sent */
	public static class Sms {
		public String from;
		public String to;
		public String text;
	}

	private static Map<String, String> sCodes;
	private static Map<String, String> sPasswords;
	private static List<Sms> sSent;
	/** number -> user id of the opened accounts */
	private static Map<String, String> sUsers;
	/** number -> the dynamic password sent to it and not yet used */
	private static Map<String, String> sDynamic;
	/** session -> user id */
	private static Map<String, String> sSessions;
	private static int sNextUser;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void install() {
		sCodes = new HashMap<String, String>();
		sPasswords = new HashMap<String, String>();
		sSent = new ArrayList<Sms>();
		sUsers = new HashMap<String, String>();
		sDynamic = new HashMap<String, String>();
		sSessions = new HashMap<String, String>();
		sNextUser = 1000;
		StandInServer.handle("203.0.113.35", "/139api.php", AccountServer::api);
		StandInServer.handle("203.0.113.35", "/getauth.php", AccountServer::auth);
	}

	/** Opens an account for a number with a password; returns its user id. */
	public static synchronized String addAccount(String mobile, String password) {
		String userId = String.valueOf(++sNextUser);
		sUsers.put(mobile, userId);
		sPasswords.put(mobile, md5(password));
		return userId;
	}

	/** the SMS sent so far, oldest first */
	public static synchronized List<Sms> sentSms() {
		return new ArrayList<Sms>(sSent);
	}

	/** an account's password as kept (MD5 hex), null while none was set */
	public static synchronized String password(String mobile) {
		return sPasswords.get(mobile);
	}

	/** Ends every session given so far (as when they time out): the next request must log in again. */
	public static synchronized void expireSessions() {
		sSessions.clear();
	}

	/** Whether a session that this server gave belongs to the user. */
	static synchronized boolean isSession(String userId, String session) {
		return session != null && userId != null && userId.equals(sSessions.get(session));
	}

	private static synchronized byte[] api(StandInServer.Request request) {
		String query = request.query.get("query");
		String mobile = request.query.get("mobile");
		String answer = null;
		if ("sendResetCode".equals(query) && mobile != null) {
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			sCodes.put(mobile, code);
			send(SMS_NUMBER, mobile, "您的验证码是" + code + "，用于重设密码。");
			answer = "ok";
		} else if ("resetPassword".equals(query) && mobile != null) {
			String code = sCodes.get(mobile);
			String password = request.query.get("password");
			if (code != null && code.equals(request.query.get("authCode")) && password != null && password.length() > 0) {
				sCodes.remove(mobile);
				sPasswords.put(mobile, password);
				answer = "ok";
			} else {
				answer = "error";
			}
		} else if ("mcloudgettoken".equals(query)) {
			String number = request.query.get("username");
			if (!sUsers.containsKey(number)) {
				answer = "<result><error>该号码未开通139邮箱</error></result>";
			} else {
				String password = String.format("%06d", RANDOM.nextInt(1000000));
				sDynamic.put(number, password);
				send(LOGIN_SMS_NUMBER, number, "您的动态密码为" + password + "，请在半小时内使用。");
				answer = "ok";
			}
		}
		return answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(String from, String to, String text) {
		Sms sms = new Sms();
		sms.from = from;
		sms.to = to;
		sms.text = text;
		sSent.add(sms);
	}

	/** The app takes every blank out of the answer before it reads it: no declaration, no blanks. */
	private static synchronized byte[] auth(StandInServer.Request request) {
		String number = request.query.get("username");
		String password = decode(request.query.get("password"));
		String userId = sUsers.get(number);
		String error = null;
		if (userId == null || password == null) {
			error = "账号或密码错误";
		} else if ("mcloud".equals(request.query.get("type"))) {
			if (password.equals(sDynamic.get(number))) {
				sDynamic.remove(number);
			} else {
				error = "动态密码错误";
			}
		} else if (!md5(password).equals(sPasswords.get(number))) {
			error = "账号或密码错误";
		}
		String answer;
		if (error != null) {
			answer = "<auth><error>" + error + "</error></auth>";
		} else {
			String session = UUID.randomUUID().toString().replace("-", "");
			sSessions.put(session, userId);
			answer = "<auth><phonenumber>" + number + "</phonenumber><user_id_139>" + userId + "</user_id_139><session>"
					+ session + "</session><session_key>" + UUID.randomUUID().toString().replace("-", "")
					+ "</session_key></auth>";
		}
		return answer.getBytes(StandardCharsets.UTF_8);
	}

	/** The password as the app sends it: Base64 of the hex of its bytes. */
	private static String decode(String sent) {
		if (sent == null) {
			return null;
		}
		try {
			String hex = new String(Base64.getDecoder().decode(sent), StandardCharsets.US_ASCII);
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** MD5 hex, lower case, as the app writes a password it sends */
	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
