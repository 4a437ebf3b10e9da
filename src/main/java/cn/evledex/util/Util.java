/*
 * Static helpers for the sms client: a connectivity check returning 0, 1 or 2, one shared Logger
 * that writes to the android log, a formatter that prefixes a tag, and an XML loader that reports
 * every parse failure as XmailException.
 */
package cn.evledex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.evledex.exception.XmailException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 网络状态、日志和 XML 的工具方法。
 */
public class Util {

	private static final Logger sLogger = new Logger();

	/**
	 * 当前网络状态。
	 * 
	 * @return 0 没有可用网络，1 WIFI，2 其他网络（GPRS等）
	 */
	public static int online(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, both count as 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than WIFI, mobile data included, gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static Logger getLogger(Context context) {
		// The same Logger is returned whatever context is passed.
		return sLogger;
	}

	/**
	 * @return "[where] msg"
	 */
	public static String formatLogString(String where, String msg) {
		return "[" + where + "] " + msg;
	}

	/**
	 * 把流解析成 DOM 文档。
	 * 
	 * @throws XmailException 内容不是合法的 XML
	 */
	public static Document loadXml(InputStream is) throws XmailException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return factory.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			// Any failure becomes an XmailException whose message adds the cause's message: parser
			// setup, reading the stream, or malformed XML.
			throw new XmailException("数据解析异常: " + e.getMessage());
		}
	}

	/**
	 * 写到 android 日志。
	 */
	public static class Logger {

		public void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		public void e(String tag, String msg) {
			Log.e(tag, msg);
		}
	}
}
