/*
 * Stands in for the mailbox account server (203.0.113.35/139api.php), the requests named by
 * their "query" parameter:
 *   sendResetCode&mobile=N - makes a reset code for the account N, keeps it and sends it to N by
 *     SMS (kept in sentSms(); the phone network hands it to the phone), answers "ok";
 *   resetPassword&mobile=N&password=MD5&authCode=C - when C is the code last sent to N, sets N's
 *     password (kept as the MD5 hex the client sends) and answers "ok", else "error".
 * An account is known by its mobile number.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {

	/** the number that the server's SMS come from */
	public static final String SMS_NUMBER = "10650000000003";

	/** an SMS that the server sent */
	public static class Sms {
		public String to;
		public String text;
	}

	private static Map<String, String> sCodes;
	private static Map<String, String> sPasswords;
	private static List<Sms> sSent;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void install() {
		sCodes = new HashMap<String, String>();
		sPasswords = new HashMap<String, String>();
		sSent = new ArrayList<Sms>();
		StandInServer.handle("203.0.113.35", "/139api.php", AccountServer::api);
	}

	/** the SMS sent so far, oldest first */
	public static synchronized List<Sms> sentSms() {
		return new ArrayList<Sms>(sSent);
	}

	/** an account's password as kept (MD5 hex), null while none was set */
	public static synchronized String password(String mobile) {
		return sPasswords.get(mobile);
	}

	private static synchronized byte[] api(StandInServer.Request request) {
		String query = request.query.get("query");
		String mobile = request.query.get("mobile");
		String answer = null;
		if ("sendResetCode".equals(query) && mobile != null) {
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			sCodes.put(mobile, code);
			Sms sms = new Sms();
			sms.to = mobile;
			sms.text = "您的验证码是" + code + "，用于重设密码。";
			sSent.add(sms);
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
		}
		return answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
	}
}
