/*
 * Sends one configured HTTP request through HttpURLConnection and returns its decoded body. A
 * caller creates an instance with a URL and may add headers, cookies, a method or a charset. It
 * then calls doRequest, passing form bytes from parsePostHashMap when a body is needed. doRequest
 * checks connectivity, applies the stored settings to a new connection, reads the body (gunzipping
 * it if needed), picks a charset and can collect Set-Cookie pairs into an HttpResult. Any failure,
 * including a non-200 status, ends in an XmailException rather than a returned failed result,
 * while createSendSmsXml separately writes a fixed SMS XML document to a caller's Writer.
 */
package cn.evledex.net.http;

import android.content.Context;
import android.util.Xml;

import cn.evledex.exception.XmailException;
import cn.evledex.util.Constants;
import cn.evledex.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Settings live in mutable fields and doRequest reads them all at call time, so a change made
 * between calls applies to the next request.
 */
public class HttpRequestUtil {
	/**
	 * In milliseconds. The constructor copies these public statics into each instance, so changing
	 * them affects only instances created afterwards.
	 */
	public static int DEFAULT_CONNECT_TIMEOUT = 1000 * 60;// 默认连接时间 60s
	public static int DEFAULT_READ_TIMEOUT = 1000 * 60;// 默认读取时间 60s

	private String url;
	private String method;
	private Map<String, String> requestHeader;
	private Map<String, String> requestCookie;
	/**
	 * Boxed Boolean that doRequest unboxes in an if, so a null passed to a constructor or setter
	 * throws NullPointerException when a 200 response arrives.
	 */
	private Boolean needResponseCookie;
	private int requestConnectTimeout;
	private int requestReadTimeout;

	/**
	 * Charset used to decode both the body and response cookie values; when it is empty or null,
	 * doRequest derives one from Content-Type and falls back to ASCII.
	 */
	private String responseEncode;

	/** http HttpRequestUtil 构造函数 默认 GET 方式
	 * @param url http请求路径，包括http:// */
	public HttpRequestUtil(String url) {
		this.url = url;
		this.requestConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
		this.requestReadTimeout = DEFAULT_READ_TIMEOUT;
		this.needResponseCookie = false;
		this.method = "GET";
		// The protected createDefaultHeader runs here, so a subclass override shapes the header
		// map of every new instance.
		this.requestHeader = this.createDefaultHeader();
		// The cookie map stays null until the first putRequestCookie call creates it.
		this.requestCookie = null;
		this.responseEncode = "";
	}

	/** http HttpRequestUtil 构造函数 默认 GET 方式
	 * @param url http请求路径，包括http:// */
	public HttpRequestUtil(String url, Boolean needResponseCookie) {
		this(url);
		this.needResponseCookie = needResponseCookie;
	}

	/** http HttpRequestUtil 构造函数 指定请求方式
	 * @param url http请求路径，包括http:// */
	public HttpRequestUtil(String url, String method, Boolean needResponseCookie) {
		this(url);
		// The method is stored as given and doRequest uppercases it, so "post" also works.
		this.method = method;
		this.needResponseCookie = needResponseCookie;
	}

	/** 获取请求路径
	 * @return http请求路径 */
	public String getUrl() {
		return this.url;
	}

	/** 获取请求方式
	 * @return 请求方式 */
	public String getMethod() {
		return this.method;
	}

	/** 设置请求方式 【大写GET】 【大写POST】
	 *  @param method 请求方式 */
	public void setMethod(String method) {
		this.method = method;
	}

	/** 获取是否需要响应Cookie 默认不需要
	 * @return 是否需要响应Cookie */
	public Boolean getNeedResponseCookie() {
		return this.needResponseCookie;
	}

	/** 设置是否需要响应Cookie 默认不需要
	 *  @param need 是否需要响应Cookie */
	public void setNeedResponseCookie(Boolean need) {
		this.needResponseCookie = need;
	}

	/** 添加自定义请求Header
	 * @param key 请求Header名
	 * @param value 值 */
	public void putRequestHeader(String key, String value) {
		// Recreates the map if it is null, such as after an overriding createDefaultHeader returns
		// null; an existing key is replaced.
		this.requestHeader = KeepMapAvailable(this.requestHeader);
		this.requestHeader.put(key, value);
	}

	/** 添加自定义请求Header
	 * @param mapper	键值对 */
	public void putRequestHeader(Map<String, String> mapper) {
		if (mapper == null) {
			return;
		}
		this.requestHeader = KeepMapAvailable(this.requestHeader);
		this.requestHeader.putAll(mapper);
	}

	/** 添加自定义请求Cookie
	 * @param key 请求Cookie名
	 * @param value 值 */
	public void putRequestCookie(String key, String value) {
		this.requestCookie = KeepMapAvailable(this.requestCookie);
		this.requestCookie.put(key, value);
	}

	/** 添加自定义请求Cookie
	 * @param mapper	键值对 */
	public void putRequestCookie(Map<String, String> mapper) {
		if (mapper == null) {
			return;
		}
		this.requestCookie = KeepMapAvailable(this.requestCookie);
		this.requestCookie.putAll(mapper);
	}

	/** 清空自定义请求Cookie */
	public void clearRequestCookie() {
		// Clearing keeps the same map, so parseRequestCookie then returns null and no Cookie
		// header is sent.
		if (this.requestCookie != null) {
			this.requestCookie.clear();
		}
	}

	/** 获取Response编码
	 * @return Response编码 */
	public String getResponseEncode() {
		return this.responseEncode;
	}

	/** 设置Response编码
	 * @param responseEncode	Response编码 */
	public void setResponseEncode(String responseEncode) {
		this.responseEncode = responseEncode;
	}

	/**
	 * 生成默认requestHeader
	 * <li>Accept 任意类型
	 * <li>User-Agent Mozilla/5.0
	 */
	protected Map<String, String> createDefaultHeader() {
		Map<String, String> mapper = new HashMap<String, String>();
		mapper.put("Accept", "*/*");
		mapper.put("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
		return mapper;
	}

	/**
	 * 解析自定义requestCookie
	 */
	protected String parseRequestCookie() {
		String cookie = null;
		// Entries are joined as name=value with ';' and no space, in HashMap order, and the last
		// ';' is cut: {sid=1, lang=en} gives "sid=1;lang=en" or "lang=en;sid=1". Nothing is
		// encoded, and a null or empty map yields null.
		if (this.requestCookie != null && this.requestCookie.size() > 0) {
			StringBuffer tmpCookie = new StringBuffer();
			for (Entry<String, String> item : this.requestCookie.entrySet()) {
				tmpCookie.append(item.getKey() + "=" + item.getValue() + ";");
			}
			cookie = tmpCookie.toString();
			cookie = cookie.substring(0, cookie.length() - 1);
		}
		return cookie;
	}

	/** 向指定URL发送请求，并把响应保存到result中
	 * @param param Post数据
	 * @return type 返回访问结果 */
	public HttpResult doRequest(Context context, byte[]...param) throws XmailException {
		HttpResult result = new HttpResult();
		// Only a positive value from Util.online lets the request go out; zero or below goes
		// straight to the failure path.
		int onlineStatus = Util.online(context);
		Util.getLogger(context).d(Constants.LogTag, Util.formatLogString("HttpRequestUtil", "onlineStatus=" + Integer.toString(onlineStatus)));
		if (onlineStatus > 0) {
			HttpURLConnection httpconn = null;
			InputStream inPs = null;
			OutputStream outPs = null;
			try {
				URL uri = new URL(this.url);
				httpconn = (HttpURLConnection)uri.openConnection();
				httpconn.setConnectTimeout(this.requestConnectTimeout);
				httpconn.setReadTimeout(this.requestReadTimeout);
				httpconn.setRequestMethod(this.getMethod().toUpperCase());
				// 设置Cookie
				String cookie = this.parseRequestCookie();
				if (cookie != null && cookie.length() > 0) {
					// The Cookie header is set before the custom headers, and setRequestProperty
					// replaces an existing value, so a "Cookie" entry in requestHeader overrides
					// the one built from requestCookie.
					httpconn.setRequestProperty("Cookie", cookie);
				}
				// 设置HTTP请求头
				if (this.requestHeader != null && this.requestHeader.size() > 0) {
					for (Entry<String, String> item : this.requestHeader.entrySet()) {
						httpconn.setRequestProperty(item.getKey(), item.getValue());
					}
				}
				// 写入POST数据
				if(param != null && param.length > 0) {
					// Only param[0] is written and further arrays are ignored; with no param, no
					// body is sent whatever the method.
					httpconn.setDoOutput(true);
					outPs = httpconn.getOutputStream();
					outPs.write(param[0], 0, param[0].length);
					outPs.flush();
				}
				// 开始得到响应内容
				inPs = httpconn.getInputStream();
				// 得到HTTP CODE
				int code = httpconn.getResponseCode();
				// For 4xx and 5xx statuses, getInputStream throws before this point, so the code
				// stays -1 and the exception is what gets recorded.
				result.setCode(code);
				Util.getLogger(context).d(Constants.LogTag, Util.formatLogString("HttpRequestUtil", "httpcode=" + Integer.toString(code)));
				// 正常处理数据
				if (code == HttpURLConnection.HTTP_OK) {
					byte[] res = null;
					// 判断是否GZIP
					String contentEncoding = httpconn.getHeaderField("Content-Encoding");
					if (contentEncoding != null && contentEncoding != "" && contentEncoding.equalsIgnoreCase("gzip")) {
						res = unzip(inPs);
					} else {
						res = getByteByStream(inPs);
					}
					// 开始解析字符编码
					String tmpResponseEncode = this.responseEncode;
					// Example: an empty responseEncode with "text/html; charset=GBK" gives GBK,
					// and an empty responseEncode with a bare "text/html" falls through to ASCII
					// below.
					if (tmpResponseEncode == null || tmpResponseEncode == "") {
						String contentType = httpconn.getHeaderField("Content-Type");
						if (contentType != null && contentType != "") {
							tmpResponseEncode = parseContentTypeToResponseEncode(contentType);
							Util.getLogger(context).d(Constants.LogTag, Util.formatLogString("HttpRequestUtil", "res_contentType=" + contentType));
						}
					}
					if (tmpResponseEncode == null || tmpResponseEncode == "") {
						tmpResponseEncode = "ASCII";
					}
					Util.getLogger(context).d(Constants.LogTag, Util.formatLogString("HttpRequestUtil", "tmpResponseEncode=" + tmpResponseEncode));
					if (res != null) {
						// An unknown charset name makes this constructor throw
						// UnsupportedEncodingException, which the catch records as a failure.
						result.setResult(new String(res, tmpResponseEncode));
					}
					// 分析Cookie 
					if (this.needResponseCookie) {
						Map<String, String> responseCookie = KeepMapAvailable(null);
						String tmpHeaderName = "";
						// Index 0 is skipped because HttpURLConnection reports the status line
						// there with a null key, which would end the loop at once; the loop then
						// stops at the first null key.
						for (int i = 1; (tmpHeaderName = httpconn.getHeaderFieldKey(i)) != null; i++) {
							if (tmpHeaderName.equalsIgnoreCase("Set-Cookie")) {
								String tmpCookie = httpconn.getHeaderField(i);
								// 没有属性的Cookie不含分号
								int attrStart = tmpCookie.indexOf(";");
								if (attrStart >= 0) {
									// Example: "sid=a%20b; Path=/" is cut to "sid=a%20b", dropping
									// every attribute.
									tmpCookie = tmpCookie.substring(0, attrStart);
								}
								// A Set-Cookie value with no '=' is skipped.
								int eqPos = tmpCookie.indexOf("=");
								if (eqPos < 0) {
									continue;
								}
								String name = tmpCookie.substring(0, eqPos);
								String value = tmpCookie.substring(eqPos + 1 , tmpCookie.length());
								// Continuing the example, the name is "sid" and the value decodes
								// to "a b"; a later cookie with the same name replaces an earlier
								// one.
								value = URLDecoder.decode(value, tmpResponseEncode);
								responseCookie.put(name, value);
							}
						}
						result.setResponseCookie(responseCookie);
					}
				} else {
					// Reached for any status other than 200 that still yields a stream, such as
					// 204 or an unfollowed redirect; the catch below turns it into the recorded
					// exception.
					throw new XmailException("网络出现异常");
				}
			} catch (Exception ex) {
				// This also catches the RuntimeException that unzip or getByteByStream throw on
				// read errors.
				result.setException(ex);
				Util.getLogger(context).e(Constants.LogTag, Util.formatLogString("HttpRequestUtil", "requesterror=" + result.OutputResult()));
			} finally {
				if (inPs != null) {
					try {
						inPs.close();
					} catch (IOException ex) {/**/}
				}
				if (outPs != null) {
					try {
						outPs.close();
					} catch (IOException ex) {/**/}
				}
				if (httpconn != null) {
					httpconn.disconnect();
				}
			}
			// Success needs both no recorded exception and code 200.
			if (result.getException() == null && result.getCode() == HttpURLConnection.HTTP_OK) {
				result.setSucc(true);
			} else {
				result.setSucc(false);
			}
		} else {
			result.setSucc(false);
			result.setResult("connect unavailable");
		}
		if (!result.getSucc()) {
			// Every failure path, offline included, ends here, so a caller only ever gets
			// successful results; the failure detail is only in the error log.
			throw new XmailException("网络连接异常");
		}
		return result;
	}

	/** 分析Content-Type 得到对应的charset
	 * @param contentType 
	 * @return charset */
	private static String parseContentTypeToResponseEncode(String contentType) {
		String result = "";
		// Example: "text/html; charset=\"UTF-8\"" splits into "text/html" and "
		// charset=\"UTF-8\""; the second one trims and matches, giving UTF-8.
		String[] strs = contentType.split(";");
		for (String s : strs) {
			String tmp = s.trim();
			// Matching ignores case and takes the first "charset=" part, quotes removed; no
			// match yields "", which the caller treats as unset.
			if (tmp.regionMatches(true, 0, "charset=", 0, "charset=".length())) {
				result = tmp.substring("charset=".length(), tmp.length()).replace("\"", "").trim();
				break;
			}
		}
		return result;
	}

	/** 保持Map变量的可用性，防止空指针异常
	 * @return	可用的Map变量
	 */
	private static Map<String, String> KeepMapAvailable(Map<String, String> mapper) {
		// Returns the given map itself when present, so callers assign the result back to their
		// field.
		return (mapper == null) ? (new HashMap<String, String>()) : mapper;
	}

	/** 解压缩 Gzip
	 * @param in
	 * @return */
	private static byte[] unzip(InputStream in) {
		byte[] result = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPInputStream gis = null;
		try {
			// GZIPInputStream reads the gzip header in its constructor, so a body that is not gzip
			// fails here with an IOException.
			gis = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int offset = -1;
			// Copies 1024-byte chunks until read returns -1 at end of stream.
			while ((offset = gis.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, offset);
			}
			result = out.toByteArray();
		} catch (IOException ex) {
			// A read error fails the request instead of returning a partial body.
			throw new RuntimeException(ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {/**/}
			try {
				if (gis != null) {
					gis.close();
				}
			} catch (IOException ex) {/**/}
		}
		return result;
	}

	/** 从InputStream读取Byte数组
	 * @param is InputStream
	 * @return InputStream --> byte[] */
	private static byte[] getByteByStream(InputStream is) {
		byte[] result = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int offset = -1;
			// Copies 1024-byte chunks until read returns -1, buffering the whole body in memory.
			while ((offset = is.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, offset);
			}
			out.close();
			result = out.toByteArray();
		} catch (IOException ex) {
			// Any read error fails the request instead of returning a partial body.
			throw new RuntimeException(ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {/**/}
		}
		return result;
	}

	/** 把HashMap字符串转换成POST字符串
	 * @param mapper HashMap
	 * @return post字符串 */
	public static byte[] parsePostHashMap(Map<String, String> mapper) {
		// Delegates with UTF-8 as the value encoding.
		return parsePostHashMap(mapper, "UTF-8");
	}

	/** 把HashMap字符串转换成POST字符串
	 * @param mapper HashMap
	 * @param encode 编码
	 * @return post字符串 */
	public static byte[] parsePostHashMap(Map<String, String> mapper, String encode) {
		byte[] result = null;
		// 写入POST数据
		if(mapper != null && mapper.size() > 0) {
			StringBuffer s = new StringBuffer();
			String tmpValue;
			// 构建POST数据
			for (Entry<String, String> item : mapper.entrySet()) {
				// 编码POST数据
				tmpValue = item.getValue();
				if (tmpValue == null) {
					tmpValue = "";
				}
				try {
					// Only values are form-encoded; keys go in raw. For example, with UTF-8 the
					// value "a b&c" becomes "a+b%26c".
					tmpValue = URLEncoder.encode(tmpValue, encode);
				} catch (UnsupportedEncodingException ex) {
					tmpValue = "";
				}
				if(tmpValue != "") {
					s.append(item.getKey() + "=" + tmpValue + "&");
				}
			}
			String postParameter = s.toString();
			if (postParameter.length() > 0) {
				// Drops the trailing '&'; getBytes uses the platform default charset, which only
				// matters for non-ASCII keys since encoded values are ASCII.
				result = postParameter.substring(0, postParameter.length() - 1).getBytes();
			}
		}
		return result;
	}

	/**
	 * Writes an sms_send document to writer and returns writer.toString(), so the text is the XML
	 * only for a writer whose toString gives its content, such as a StringWriter. Fixed literals
	 * fill most elements, and serial_id and share_sms are left empty. Any exception is printed and
	 * null is returned.
	 */
	public String createSendSmsXml(String smsContent, String sendTime, String receiverNumber, Writer writer) {
	     XmlSerializer xmlSerializer = Xml.newSerializer();
	     String result = null;
	     try {
	         xmlSerializer.setOutput(writer);
	         // Declares UTF-8 and standalone="yes" in the XML prolog.
	         xmlSerializer.startDocument("UTF-8", true);
	         xmlSerializer.startTag("", "sms_send");
	         xmlSerializer.startTag("", "return_format");
	         xmlSerializer.text("json");
	         xmlSerializer.endTag("", "return_format");
	         xmlSerializer.startTag("", "send_type");
	         xmlSerializer.text("-1");
	         xmlSerializer.endTag("", "send_type");
	         xmlSerializer.startTag("", "sms_type");
	         xmlSerializer.text("1");
	         xmlSerializer.endTag("", "sms_type");
	         xmlSerializer.startTag("", "sms_content");
	         xmlSerializer.text(smsContent);
	         xmlSerializer.endTag("", "sms_content");
	         xmlSerializer.startTag("", "send_time");
	         xmlSerializer.text(sendTime);
	         xmlSerializer.endTag("", "send_time");
	         xmlSerializer.startTag("", "receiver_number");
	         xmlSerializer.text(receiverNumber);
	         xmlSerializer.endTag("", "receiver_number");
	         xmlSerializer.startTag("", "comefrom");
	         xmlSerializer.text("13");
	         xmlSerializer.endTag("", "comefrom");
	         xmlSerializer.startTag("", "sendfrom");
	         xmlSerializer.text("501");
	         xmlSerializer.endTag("", "sendfrom");
	         xmlSerializer.startTag("", "serial_id");
	         xmlSerializer.endTag("", "serial_id");
	         xmlSerializer.startTag("", "share_sms");
	         xmlSerializer.endTag("", "share_sms");
	         xmlSerializer.endTag("", "sms_send");
	         xmlSerializer.endDocument();
	         result = writer.toString();
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return result;
	}
	/**
	 * A non-static inner class, so each instance belongs to an enclosing HttpRequestUtil. Its
	 * private setters are reachable only from the outer class, which leaves setSucc as the only
	 * mutator callers can use.
	 */
	public class HttpResult {
		// 操作是否成功,在业务操作中判断success的时，一般要同时判断code的值;
		private Boolean succ = false;
		private String result = "";

		/**
		 * Stays -1 when no status was read.
		 */
		private int code = -1;
		// 请求过程中出现的异常
		private Exception exception = null;
		// 响应Cookie
		private Map<String, String> responseCookie;

		public Boolean getSucc() {
			return this.succ;
		}

		public void setSucc(Boolean Succ) {
			this.succ = Succ;
		}

		public String getResult() {
			return this.result;
		}

		private void setResult(String result) {
			this.result = result;
		}

		public int getCode() {
			return this.code;
		}

		private void setCode(int code) {
			this.code = code;
		}

		public Exception getException() {
			return this.exception;
		}

		private void setException(Exception exception) {
			this.exception = exception;
		}

		public Map<String, String> getResponseCookie() {
			return this.responseCookie;
		}

		private void setResponseCookie(Map<String, String> responseCookie) {
			this.responseCookie = responseCookie;
		}

		public String OutputResult() {
			return this.OutputResult("\r\n");
		}

		public String OutputResult(String n) {
			String tmp = "";
			// Example with the default separator:
			// "succ=false\r\ncode=-1\r\nexception=java.io.IOException:msg\r\n"; the result line
			// appears only for a non-empty result.
			tmp = tmp + "succ=" + this.succ.toString() + n;
			tmp = tmp + "code=" + Integer.toString(this.code) + n;
			if (this.getResult() != null && this.getResult() != "") {
				tmp = tmp + "result=" + this.result.toString() + n;
			}
			if (this.getException() != null) {
				tmp = tmp + "exception=" + this.getException().getClass().getName() + ":" + this.getException().getMessage() + n;
			}
			return tmp;
		}
	}
}
