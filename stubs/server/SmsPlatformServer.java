/*
 * Stands in for the free-SMS platform of the 139 mailbox at http://sms.example/smsapp/sms. Each
 * request names its call (func) and the session that the SSO server gave (sid):
 *   func=sms:send (POST, XML <sms_send> with sms_content, send_time and receiver_number, numbers
 *     joined by ","): sends the SMS to every receiver for the session's user, within the user's
 *     quota; answers XML <result><code>S_OK</code></result>, or a code other than S_OK with
 *     <summary> and <invalidReceivers>;
 *   func=sms:getStatus (GET): the user's quota as JSON: code, zj, allFreeCount, sentCount (SMS sent
 *     this month), money, dateCount and monthCount (what may be sent a day and a month);
 *   func=sms:getMaterial (GET): the template categories, XML <type id name><sub id name/>...</type>;
 *   func=sms:getMContent (POST, XML <SMSContentReq> with type, type2, pageIndex, pageSize): one page
 *     of a category's templates, XML with pageIndex, pageRecordCount, totalPages and
 *     <sms><index/><type/><type2/><content/></sms> (an empty field is left out).
 * A session the SSO server did not give gets code FA_INVALID_SESSION. The test sets each user's
 * quota (setQuota; a user without one may send nothing), the templates (addTemplate) and SMS sent
 * before (addSent); the SMS sent stay in sent().
 */
package server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SmsPlatformServer {

	private static final String HOST = "sms.example";

	/** One SMS sent through the platform. */
	public static class Sms {
		public String from;
		public List<String> to = new ArrayList<String>();
		public String content;
		public String sendTime;
		long date;
	}

	private static class Quota {
		int allFree;
		int month;
		int day;
	}

	private static class Category {
		String id;
		String name;
		/** sub-category name -> id */
		Map<String, String> subs = new LinkedHashMap<String, String>();
	}

	private static class Template {
		String type;
		String type2;
		String content;
	}

	private static List<Sms> sSent;
	private static Map<String, Quota> sQuotas;
	private static Map<String, Category> sCategories;
	private static List<Template> sTemplates;
	private static int sNextId;

	public static void install() {
		sSent = new ArrayList<Sms>();
		sQuotas = new HashMap<String, Quota>();
		sCategories = new LinkedHashMap<String, Category>();
		sTemplates = new ArrayList<Template>();
		sNextId = 1;
		StandInServer.handle(HOST, "/smsapp/sms", SmsPlatformServer::api);
	}

	/**
	 * Sets a user's quota: the free SMS of the user's package, and how many SMS may be sent a
	 * month and a day.
	 */
	public static synchronized void setQuota(String mobile, int allFreeCount, int monthCount, int dateCount) {
		Quota quota = new Quota();
		quota.allFree = allFreeCount;
		quota.month = monthCount;
		quota.day = dateCount;
		sQuotas.put(mobile, quota);
	}

	/** Adds a template under a category and, when sub is not null, a sub-category. */
	public static synchronized void addTemplate(String category, String sub, String content) {
		Category c = sCategories.get(category);
		if (c == null) {
			c = new Category();
			c.id = String.valueOf(sNextId++);
			c.name = category;
			sCategories.put(category, c);
		}
		Template t = new Template();
		t.type = c.id;
		t.type2 = "";
		if (sub != null) {
			if (!c.subs.containsKey(sub)) {
				c.subs.put(sub, String.valueOf(sNextId++));
			}
			t.type2 = c.subs.get(sub);
		}
		t.content = content;
		sTemplates.add(t);
	}

	/** Keeps an SMS that the user sent earlier (e.g. from the mailbox's web page), now. */
	public static synchronized void addSent(String from, String content, String... to) {
		Sms sms = new Sms();
		sms.from = from;
		sms.content = content;
		sms.to.addAll(java.util.Arrays.asList(to));
		sms.date = System.currentTimeMillis();
		sSent.add(sms);
	}

	/** the SMS sent so far, oldest first */
	public static synchronized List<Sms> sent() {
		return new ArrayList<Sms>(sSent);
	}

	private static synchronized byte[] api(StandInServer.Request request) {
		String func = request.query.get("func");
		String user = SsoServer.userOf(request.query.get("sid"));
		if ("sms:send".equals(func)) {
			return xml(user == null ? error("FA_INVALID_SESSION", "会话已失效，请重新登录", "") : send(user, request));
		} else if ("sms:getStatus".equals(func)) {
			String json = user == null ? "{\"code\":\"FA_INVALID_SESSION\",\"summary\":\"会话已失效，请重新登录\"}"
					: status(user);
			return json.getBytes(StandardCharsets.UTF_8);
		} else if ("sms:getMaterial".equals(func)) {
			return xml(user == null ? "<code>FA_INVALID_SESSION</code>" : categories());
		} else if ("sms:getMContent".equals(func)) {
			return xml(user == null ? "<code>FA_INVALID_SESSION</code>" : templates(request));
		}
		return null;
	}

	private static String send(String user, StandInServer.Request request) {
		Document doc = parse(request.body);
		if (doc == null) {
			return error("FA_BAD_REQUEST", "请求格式有误", "");
		}
		Sms sms = new Sms();
		sms.from = user;
		sms.content = text(doc, "sms_content");
		sms.sendTime = text(doc, "send_time");
		sms.date = System.currentTimeMillis();
		StringBuilder invalid = new StringBuilder();
		for (String number : text(doc, "receiver_number").split(",")) {
			number = number.trim();
			if (number.matches("1\\d{10}")) {
				sms.to.add(number);
			} else if (number.length() > 0) {
				invalid.append(invalid.length() > 0 ? "," : "").append(number);
			}
		}
		if (invalid.length() > 0 || sms.to.isEmpty()) {
			return error("FA_INVALID_RECEIVER", "接收人号码有误", invalid.toString());
		}
		if (sms.content.length() == 0) {
			return error("FA_EMPTY_CONTENT", "短信内容不能为空", "");
		}
		Quota quota = quota(user);
		if (sentSince(user, startOfMonth()) + sms.to.size() > quota.month) {
			return error("FA_OVER_LIMIT", "本月免费短信条数不足", "");
		}
		if (sentSince(user, startOfDay()) + sms.to.size() > quota.day) {
			return error("FA_OVER_LIMIT", "今日免费短信条数不足", "");
		}
		sSent.add(sms);
		return "<code>S_OK</code>";
	}

	private static String status(String user) {
		Quota quota = quota(user);
		// no paid package is kept here: nothing is charged
		return "{\"code\":\"S_OK\",\"zj\":0,\"allFreeCount\":" + quota.allFree + ",\"sentCount\":"
				+ sentSince(user, startOfMonth()) + ",\"money\":\"0.00\",\"dateCount\":" + quota.day
				+ ",\"monthCount\":" + quota.month + "}";
	}

	private static String categories() {
		StringBuilder out = new StringBuilder();
		for (Category c : sCategories.values()) {
			out.append("<type id=\"").append(c.id).append("\" name=\"").append(escape(c.name)).append("\">");
			for (Map.Entry<String, String> sub : c.subs.entrySet()) {
				out.append("<sub id=\"").append(sub.getValue()).append("\" name=\"").append(escape(sub.getKey()))
						.append("\"/>");
			}
			out.append("</type>");
		}
		return out.toString();
	}

	private static String templates(StandInServer.Request request) {
		Document doc = parse(request.body);
		if (doc == null) {
			return "<code>FA_BAD_REQUEST</code>";
		}
		String type = text(doc, "type");
		String type2 = text(doc, "type2");
		int pageIndex = Math.max(1, Integer.parseInt(text(doc, "pageIndex")));
		int pageSize = Math.max(1, Integer.parseInt(text(doc, "pageSize")));
		List<Template> all = new ArrayList<Template>();
		for (Template t : sTemplates) {
			if (t.type.equals(type) && (type2.length() == 0 || t.type2.equals(type2))) {
				all.add(t);
			}
		}
		int from = Math.min(all.size(), (pageIndex - 1) * pageSize);
		List<Template> page = all.subList(from, Math.min(all.size(), from + pageSize));
		StringBuilder out = new StringBuilder();
		out.append("<pageIndex>").append(pageIndex).append("</pageIndex><pageRecordCount>").append(page.size())
				.append("</pageRecordCount><totalPages>").append((all.size() + pageSize - 1) / pageSize)
				.append("</totalPages>");
		for (int i = 0; i < page.size(); i++) {
			Template t = page.get(i);
			out.append("<sms>").append(element("index", String.valueOf(from + i + 1))).append(element("type", t.type))
					.append(element("type2", t.type2)).append(element("content", t.content)).append("</sms>");
		}
		return out.toString();
	}

	private static Quota quota(String user) {
		Quota quota = sQuotas.get(user);
		return quota != null ? quota : new Quota();
	}

	/** how many SMS (one a receiver) the user sent since a time */
	private static int sentSince(String user, long since) {
		int count = 0;
		for (Sms sms : sSent) {
			if (sms.from.equals(user) && sms.date >= since) {
				count += sms.to.size();
			}
		}
		return count;
	}

	private static long startOfDay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long startOfMonth() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startOfDay());
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	private static String error(String code, String summary, String invalidReceivers) {
		return "<code>" + code + "</code><summary>" + escape(summary) + "</summary><invalidReceivers>"
				+ escape(invalidReceivers) + "</invalidReceivers>";
	}

	/** an element with its text; left out when the text is empty */
	private static String element(String name, String text) {
		return text.length() == 0 ? "" : "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	private static byte[] xml(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + body + "</result>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static Document parse(byte[] body) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
