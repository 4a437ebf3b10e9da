/*
 * Wraps four SMS server calls: sending a message, reading the account's SMS status, paging through
 * message templates, and listing template categories. Each call builds a URL from the configured
 * server address, a `func` value and the session id, then sends it through its own
 * `HttpRequestUtil`. It parses the reply as XML via `Util.loadXml`, or as JSON via `JsonParser`
 * for the status call, into a result object. `sendSms` and `getSmsStatus` throw when the request
 * fails. The two template calls set `code` to "ERROR" first and change it to "S_OK" only once
 * parsing finishes.
 */
package cn.evledex.business;

import android.content.Context;
import android.util.Log;

import cn.evledex.exception.XmailException;
import cn.evledex.net.http.HttpRequestUtil;
import cn.evledex.protocol.SmsMaterialCategoriesResult;
import cn.evledex.protocol.SmsMaterialResult;
import cn.evledex.protocol.SmsStatusResult;
import cn.evledex.protocol.SmssendResult;
import cn.evledex.util.Constants;
import cn.evledex.util.JsonParser;
import cn.evledex.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * sms业务
 */
public class EvledexSms {

	/**
	 * sms/sendSms
	 */
	public SmssendResult sendSms(Context context, String smsContent,
			String sendTime, String receiverNumber) throws Exception {
		// The session id travels in the query string, while the message itself goes in the POST
		// body as XML.
		String url = cn.evledex.util.Constants.getServerUrl() + "/smsapp/sms"
				+ "?func=sms:send" + "&" + "sid="
				+ cn.evledex.util.Constants.getSID();
		HttpRequestUtil requstUtil = new HttpRequestUtil(url, "POST", false);

		StringWriter writer = new StringWriter();

		// A null `sendTime` is passed on as an empty string, and `writer` is handed to
		// `createSendSmsXml` to build the body.
		String sendXml = requstUtil.createSendSmsXml(smsContent,
				sendTime == null ? "" : sendTime, receiverNumber, writer);
		// The body is the XML encoded with the platform default charset, since `getBytes()` takes
		// no charset.
		HttpRequestUtil.HttpResult httpResult = requstUtil.doRequest(context, sendXml
				.getBytes());
		if (httpResult.getSucc()) {
			String resultStr = httpResult.getResult();
			InputStream is = new ByteArrayInputStream(resultStr.getBytes());
			Document document = Util.loadXml(is);

			SmssendResult result = new SmssendResult();
			System.out.println(document.toString());
			// The code is the text of the first `code` element, so a reply with no such element,
			// or an empty one, makes this chain throw instead of returning a result.
			result.code = document.getElementsByTagName("code").item(0)
					.getFirstChild().getNodeValue();
			// The summary and invalidReceivers elements are only read when code is not S_OK.
			// A missing or empty element leaves the field unset.
			if (!"S_OK".equalsIgnoreCase(result.code)) {
				Node summaryElement = document.getElementsByTagName("summary").item(0);
				Node summary = summaryElement == null ? null : summaryElement
						.getFirstChild();
				if (summary != null) {
					result.summary = summary.getNodeValue();
				}
				Node invalidReceiversElement = document.getElementsByTagName(
						"invalidReceivers").item(0);
				Node invalidReceivers = invalidReceiversElement == null ? null
						: invalidReceiversElement.getFirstChild();
				if (invalidReceivers != null) {
					result.invalidReceivers = invalidReceivers.getNodeValue();
				}
			}
			return result;
		}

		// Reached only when the request did not succeed, so callers get an exception rather than a
		// result object.
		throw new Exception("网络出现异常");
	}

	/**
	 * 获得短信状态
	 */
	public SmsStatusResult getSmsStatus(Context context) throws Exception {
		String url = cn.evledex.util.Constants.getServerUrl() + "/smsapp/sms"
				+ "?func=sms:getStatus" + "&" + "sid="
				+ cn.evledex.util.Constants.getSID();
		HttpRequestUtil requstUtil = new HttpRequestUtil(url, "GET", false);
		HttpRequestUtil.HttpResult httpResult = requstUtil.doRequest(context);
		if (httpResult.getSucc()) {
			String jsonString = httpResult.getResult();

			SmsStatusResult result = new SmsStatusResult();

			// The JSON reply is flattened into a map. The casts below expect `code` and `money` as
			// strings and the counts as Integers, and any other type throws `ClassCastException`.
			JSONObject json = JsonParser.convertToJson(jsonString);
			Map<String, Object> resultMap = new HashMap<String, Object>();

			resultMap = JsonParser.decode(resultMap, json);

			String code = (String) resultMap.get("code");

			result.code = code;

			// The comparison ignores case, so "s_ok" also fills the counters. On any other code,
			// only `summary` can be set.
			if ("S_OK".equalsIgnoreCase(code)) {
				result.zj = (Integer) resultMap.get("zj");
				result.allFreeCount = (Integer) resultMap.get("allFreeCount");
				result.sentCount = (Integer) resultMap.get("sentCount");
				result.money = (String) resultMap.get("money");

				result.dateCount = (Integer) resultMap.get("dateCount");
				result.monthCount = (Integer) resultMap.get("monthCount");
				result.dateSentCount = 210; // 该值写死
			} else {
				if (resultMap.containsKey("summary")) {
					result.summary = (String) resultMap.get("summary");
				}
			}

			return result;
		}
		throw new Exception("网络出现异常");
	}

	/**
	 * 用于查询短信内容范本
	 * 
	 * @param type
	 *            一级目录 id
	 * @param type2
	 *            二级目录 id
	 * @param start
	 *            Page index
	 * @param total
	 *            Page size
	 */
	public SmsMaterialResult getMaterial(Context context, String type,
			String type2, int start, int total) throws XmailException {
		String url = Constants.getServerUrl() + "/smsapp/sms"
				+ "?func=sms:getMContent";
		url += "&" + "sid=" + Constants.getSID();

		HttpRequestUtil requstUtil = new HttpRequestUtil(url, "POST", false);
		// `type` and `type2` are escaped, while the page numbers are written in decimal; for
		// example, start 1 and total 20 give `<pageIndex>1</pageIndex><pageSize>20</pageSize>`.
		String post = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SMSContentReq><type>"
				+ escapeXml(type)
				+ "</type>"
				+ "<type2>"
				+ escapeXml(type2)
				+ "</type2>"
				+ "<pageIndex>"
				+ Integer.toString(start)
				+ "</pageIndex>"
				+ "<pageSize>"
				+ Integer.toString(total) + "</pageSize>" + "</SMSContentReq>";

		// The reply text is parsed without checking whether the request succeeded.
		String xml = requstUtil.doRequest(context, post.getBytes()).getResult();

		SmsMaterialResult result = new SmsMaterialResult();
		// Stays "ERROR" unless a `pageIndex` element is found and the whole reply parses. Parse
		// errors propagate to the caller after the finally block closes the stream.
		result.code = "ERROR";

		InputStream is = null;

		try {
			is = new ByteArrayInputStream(xml.getBytes());
			Document document = Util.loadXml(is);

			NodeList pageIndexList = document
					.getElementsByTagName("pageIndex");
			// A reply without `pageIndex` returns "ERROR" with no templates. When `pageIndex` is
			// present, `pageRecordCount` and `totalPages` must also be present and numeric, or
			// `parseInt` or the null chain throws.
			if (pageIndexList.getLength() > 0) {
				result.pageIndex = Integer.parseInt(pageIndexList.item(0)
						.getFirstChild().getNodeValue());
				result.pageCount = Integer.parseInt(document
						.getElementsByTagName("pageRecordCount").item(0)
						.getFirstChild().getNodeValue());
				result.totalPage = Integer.parseInt(document
						.getElementsByTagName("totalPages").item(0)
						.getFirstChild().getNodeValue());

				NodeList smsNodes = document.getElementsByTagName("sms");
				if (smsNodes != null && smsNodes.getLength() > 0) {
					// Each `sms` element adds exactly one entry, in document order, even if none
					// of its fields were found.
					for (int i = 0; i < smsNodes.getLength(); i++) {
						Node smsNode = smsNodes.item(i);

						String nodeindex = "";
						String nodetype = "";
						String nodetype2 = "";
						String nodecontent = "";
						// Children are matched by name ignoring case, and unknown elements are
						// skipped. A missing or empty child leaves its field as "".
						NodeList smsNodeItems = smsNode.getChildNodes();
						for (int j = 0; j < smsNodeItems.getLength(); j++) {
							Node smsNodeItem = smsNodeItems.item(j);
							if (smsNodeItem.getNodeType() == Node.ELEMENT_NODE) {
								String localname = smsNodeItem.getNodeName();
								Node firstChild = smsNodeItem.getFirstChild();
								String val = firstChild == null ? "" : firstChild
										.getNodeValue();

								if ("index".equalsIgnoreCase(localname)) {
									nodeindex = val;
								} else if ("type".equalsIgnoreCase(localname)) {
									nodetype = val;
								} else if ("type2".equalsIgnoreCase(localname)) {
									nodetype2 = val;
								} else if ("content"
										.equalsIgnoreCase(localname)) {
									nodecontent = val;
								}
							}
						}
						result.add(nodeindex, nodetype, nodetype2, nodecontent);
					}
				}
				result.code = "S_OK";
			}
		} finally {
			// An `IOException` from closing is printed and swallowed, so it never replaces the
			// parsed result or a pending exception.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public SmsMaterialCategoriesResult getMaterialCategories(Context context)
			throws XmailException {
		String url = Constants.getServerUrl() + "/smsapp/sms"
				+ "?func=sms:getMaterial";
		// The id is appended with a leading "&sid=", which the log call below cuts at. For
		// example, ".../smsapp/sms?func=sms:getMaterial&sid=x" is logged as
		// ".../smsapp/sms?func=sms:getMaterial".
		url += "&" + "sid=" + Constants.getSID();

		// log the url without the session id
		Log.i("smsurl", url.substring(0, url.indexOf("&sid=")));
		HttpRequestUtil requstUtil = new HttpRequestUtil(url, "GET", false);
		HttpRequestUtil.HttpResult httpResult = requstUtil.doRequest(context);
		String xml = httpResult.getResult();

		SmsMaterialCategoriesResult result = new SmsMaterialCategoriesResult();
		result.code = "ERROR";

		InputStream is = null;

		try {
			is = new ByteArrayInputStream(xml.getBytes());

			Document document = Util.loadXml(is);

			// Each `type` element needs both `id` and `name` attributes, or `getNamedItem` yields
			// null and the call throws. Because categories are keyed by name, two types sharing a
			// name keep the later id.
			NodeList typeNodes = document.getElementsByTagName("type");
			if (typeNodes != null) {
				for (int i = 0; i < typeNodes.getLength(); i++) {
					Node typeNode = typeNodes.item(i);
					NamedNodeMap nnm = typeNode.getAttributes();
					String typeId = nnm.getNamedItem("id").getNodeValue();
					String typeName = nnm.getNamedItem("name").getNodeValue();

					result.categories.put(typeName, typeId);

					// A child map is stored only when the type has at least one child node. A type
					// holding only whitespace text gets an empty map, and a type with no children
					// gets no entry.
					NodeList type2Nodes = typeNode.getChildNodes();
					if (type2Nodes != null && type2Nodes.getLength() > 0) {
						Map<String, String> children = new Hashtable<String, String>();
						for (int j = 0; j < type2Nodes.getLength(); j++) {
							Node type2Node = type2Nodes.item(j);
							// Text and other non-element nodes between the second-level entries
							// are skipped. Each element child must carry `id` and `name`, keyed by
							// name as above.
							if (type2Node.getNodeType() == Node.ELEMENT_NODE) {
								NamedNodeMap nnm2 = type2Node.getAttributes();
								String type2Id = nnm2.getNamedItem("id")
										.getNodeValue();
								String type2Name = nnm2.getNamedItem("name")
										.getNodeValue();
								children.put(type2Name, type2Id);
							}
						}
						result.childrenCategories.put(typeName, children);
					}
				}
				// Set whenever the node list exists, so a reply with zero `type` elements still
				// reports "S_OK" with empty maps.
				result.code = "S_OK";
			}

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Escapes a value for use as XML text; null becomes "null".
	 */
	private static String escapeXml(String value) {
		// Ampersand must be replaced first; doing it after "<" or ">" would turn the new "&lt;"
		// into "&amp;lt;". Quotes are left as is, which is enough for element text but not for
		// attribute values.
		return String.valueOf(value).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}
}
