/*
 * Stands in for the usage-statistics server (203.0.113.10/client_log.php). A client posts one
 * report as "BEGIN[[" name=value lines "]]END"; the server checks the report's checksum
 * (validdata, the MD5 hex of client_id + "139" + version), keeps the report and answers
 * "request:ok", or "request:error" for a report it can't read or whose checksum is wrong.
 */
package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {

	private static List<Map<String, String>> sReports;

	public static void install() {
		sReports = new ArrayList<Map<String, String>>();
		StandInServer.handle("203.0.113.10", "/client_log.php", StatsServer::report);
	}

	/** the reports kept, oldest first, each as its name=value lines */
	public static synchronized List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(sReports);
	}

	private static synchronized byte[] report(StandInServer.Request request) {
		String text = request.bodyText();
		int begin = text.indexOf("BEGIN[[\n");
		int end = text.indexOf("]]END");
		if (begin < 0 || end < begin) {
			return "request:error".getBytes(StandardCharsets.UTF_8);
		}
		Map<String, String> report = new HashMap<String, String>();
		for (String line : text.substring(begin + 8, end).split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				report.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		if (!md5(report.get("client_id") + "139" + report.get("version")).equals(report.get("validdata"))) {
			return "request:error".getBytes(StandardCharsets.UTF_8);
		}
		sReports.add(report);
		return "request:ok".getBytes(StandardCharsets.UTF_8);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
