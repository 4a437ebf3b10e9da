/*
 * Stands in for the feedback servers: 203.0.113.10/thanks.php takes a suggestion (form fields
 * mobile and feed), keeps it and answers with its thank-you line; 203.0.113.11/error_log.php
 * takes a log file as zip bytes (the sender's number in the query), keeps it and answers "ok",
 * or "error" when the body is no zip.
 *
 * The thank-you line names the app by a name that the project's files don't spell out, so it is
 * read from the app's own feedback screen (the line that screen looks for in the answer).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import com.chinamobile.icontacts.im.setting.SuggestionResponseActivity;

public class FeedbackServer {

	/** one suggestion or log file as the server received it */
	public static class Feedback {
		public String mobile;
		/** the suggestion's text, null for a log file */
		public String text;
		/** the log file's zip bytes, null for a suggestion */
		public byte[] zip;
	}

	private static List<Feedback> sReceived;

	public static void install() {
		sReceived = new ArrayList<Feedback>();
		StandInServer.handle("203.0.113.10", "/thanks.php", FeedbackServer::suggestion);
		StandInServer.handle("203.0.113.11", "/error_log.php", FeedbackServer::log);
	}

	/** what was received, oldest first */
	public static synchronized List<Feedback> received() {
		return new ArrayList<Feedback>(sReceived);
	}

	private static synchronized byte[] suggestion(StandInServer.Request request) throws IOException {
		Feedback feedback = new Feedback();
		feedback.mobile = request.form().get("mobile");
		feedback.text = request.form().get("feed");
		sReceived.add(feedback);
		return ("<html><body>" + thanks() + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static synchronized byte[] log(StandInServer.Request request) throws IOException {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request.body));
		if (zip.getNextEntry() == null) {
			return "error".getBytes(StandardCharsets.UTF_8);
		}
		Feedback feedback = new Feedback();
		feedback.mobile = request.query.get("mobile");
		feedback.zip = request.body;
		sReceived.add(feedback);
		return "ok".getBytes(StandardCharsets.UTF_8);
	}

	/** the thank-you line as the app's feedback screen expects it */
	private static String thanks() throws IOException {
		InputStream in = SuggestionResponseActivity.class.getResourceAsStream("SuggestionResponseActivity$PostMsg.class");
		String code = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		int start = code.indexOf("感谢您对");
		return code.substring(start, code.indexOf('！', start) + 1);
	}
}
