/*
 * Sends one HTTP request to an MMS center, directly or through an HTTP proxy, and returns the
 * whole response body as bytes. A POST sends the PDU as a fixed-length body, and any other method
 * value sends a plain GET.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 与彩信中心之间的 HTTP 传输。
 */
public class HttpUtils {

	private static final int HTTP_POST_METHOD = 1;

	private static final String HDR_VALUE_ACCEPT =
			"*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
	private static final String HDR_VALUE_CONTENT_TYPE = "application/vnd.wap.mms-message";

	/**
	 * 向彩信中心发一个请求（POST 时带上 PDU），返回应答体。
	 *
	 * @param token 请求的标识（不用）
	 * @param method HTTP_POST_METHOD（1）为 POST，其他为 GET
	 * @throws IOException 连接失败或应答码不是 200 时
	 */
	public static byte[] httpConnection(Context context, long token, String url, byte[] pdu,
			int method, boolean isProxySet, String proxyHost, int proxyPort) throws IOException {
		// When isProxySet is false, proxyHost and proxyPort are ignored and the connection goes
		// direct.
		Proxy proxy = isProxySet
				? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))
				: Proxy.NO_PROXY;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		try {
			// Connecting and reading each wait up to 60 seconds before failing with an exception.
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Accept", HDR_VALUE_ACCEPT);
			if (method == HTTP_POST_METHOD) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", HDR_VALUE_CONTENT_TYPE);
				// Fixed-length mode streams the PDU without buffering and sets Content-Length. pdu
				// must be non-null on the POST path.
				conn.setFixedLengthStreamingMode(pdu.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(pdu);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, becomes an IOException, so the
			// caller never receives an error body.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP error: " + status + " " + conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Each read returns at most 4096 bytes, so a 10,000-byte body needs at least three
				// reads.
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				return body.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			// The connection is released whether the request returns or throws.
			conn.disconnect();
		}
	}
}
