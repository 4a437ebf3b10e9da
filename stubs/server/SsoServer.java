/*
 * Stands in for the 139 mailbox single sign-on server at 203.0.113.10:8080 (139api.php), which the
 * free-SMS client asks by form POST (fields query and mobile); it answers in XML:
 *   query=ssoLogin&mobile=N - for a number that has a mailbox, a new session on the SMS platform:
 *     <result><RetCode>000</RetCode><sid>S</sid><partid>P</partid></result>; for another number
 *     <result><RetCode>002</RetCode></result>, with no session;
 *   query=ssoRegister&mobile=N - opens a mailbox for a mobile number (11 digits, starting with 1):
 *     RetCode 000, or 001 when it has one already; 003 for what is not a mobile number.
 * Mailboxes are opened by the test (addUser) or by the client's registration; the SMS platform
 * asks whose a session is.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SsoServer {

	private static final String HOST = "203.0.113.10:8080";
	/** the partition of the SMS platform that holds the mailboxes */
	private static final String PARTID = "1";

	private static Set<String> sUsers;
	/** session -> mobile number */
	private static Map<String, String> sSessions;
	private static List<String> sRegistered;

	public static void install() {
		sUsers = new LinkedHashSet<String>();
		sSessions = new HashMap<String, String>();
		sRegistered = new ArrayList<String>();
		StandInServer.handle(HOST, "/139api.php", SsoServer::api);
	}

	/** Opens a mailbox for a mobile number. */
	public static synchronized void addUser(String mobile) {
		sUsers.add(mobile);
	}

	/** the numbers that the client registered, oldest first */
	public static synchronized List<String> registered() {
		return new ArrayList<String>(sRegistered);
	}

	/** The mobile number that a session belongs to, null for a session this server did not give. */
	static synchronized String userOf(String sid) {
		return sid == null ? null : sSessions.get(sid);
	}

	private static synchronized byte[] api(StandInServer.Request request) {
		Map<String, String> form = request.form();
		String query = form.get("query");
		String mobile = form.get("mobile");
		String answer;
		if ("ssoLogin".equals(query)) {
			if (mobile != null && sUsers.contains(mobile)) {
				String sid = UUID.randomUUID().toString().replace("-", "");
				sSessions.put(sid, mobile);
				answer = "<RetCode>000</RetCode><sid>" + sid + "</sid><partid>" + PARTID + "</partid>";
			} else {
				answer = "<RetCode>002</RetCode>";
			}
		} else if ("ssoRegister".equals(query)) {
			if (mobile == null || !mobile.matches("1\\d{10}")) {
				answer = "<RetCode>003</RetCode>";
			} else if (sUsers.contains(mobile)) {
				answer = "<RetCode>001</RetCode>";
			} else {
				sUsers.add(mobile);
				sRegistered.add(mobile);
				answer = "<RetCode>000</RetCode>";
			}
		} else {
			return null;
		}
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + answer + "</result>")
				.getBytes(StandardCharsets.UTF_8);
	}
}
