/*
 * HTTP helpers built on URLConnection, plus checks of device state: wifi, whether the preferred
 * APN is "cmwap", and airplane mode. doGet, doPost, doInBackground and downloadAvatar get their
 * connection from getURLConnection, while request opens its own. Each reads the whole response
 * into memory through copy and returns it as a String, as bytes, or re-encoded as JPEG. They catch
 * exceptions, return null instead of throwing, and disconnect in finally.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utilities for maniuplating the network
 * 
 */
public final class NetworkUtilities {
	/** 请求超时时间 60 秒 **/
	public static final int HTTP_REQUEST_TIMEOUT_MS = 60 * 1000;
	/**
	 * Telephony provider Uri of the preferred APN; getCurrentDataConn reads only its "apn" column.
	 */
	private final static String PREFER_APN_URI = "content://telephony/carriers/preferapn";

	/** 用于接收输出流信息的byte[]大小 **/
	private static final int IO_BUFFER_SIZE = 4096;

	/**
	 * 判断是否是wifi
	 * 
	 */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// True only when the wifi radio is switched on; this does not say whether a network is
		// connected.
		return wifiManager.isWifiEnabled()
				&& wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	/**
	 * 根据url建立CONNECTION
	 * 
	 */
	public static URLConnection getURLConnection(final Context context, String urlString) {
		URLConnection connection = null;
		// The APN check is only logged; the connection below is opened the same way either way.
		Log.e("iscmwap:", isCmwap(context) + "");

		try {
			URL url = new URL(urlString);
			// openConnection does not contact the server yet. A malformed URL or other failure
			// leaves the result null.
			connection = url.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connection;
	}

	public static boolean isCmwap(Context context) {

		// 判断当前网络接入方式
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean isCmwap = false;
		// Type 1 is the platform's wifi type, so only non-wifi links look at the APN name.
		if (networkInfo != null && networkInfo.getType() != 1) {
			// 使用非wifi网络接入方式
			String extraInfo = getCurrentDataConn(context);
			if (extraInfo != null
					&& extraInfo.trim().equalsIgnoreCase("cmwap")) {
				// 当前使用cmwap接入上网
				isCmwap = true;
			}
		}
		return isCmwap;
	}

	/**
	 * Returns the "apn" value of the first row, or "" when the query gives no cursor or no row.
	 * The cursor is closed on both branches.
	 */
	public static String getCurrentDataConn(Context context) {
		// 获取系统当前接入点，并返回

		String extraInfo = "";
		Cursor cur = context.getContentResolver().query(
				Uri.parse(PREFER_APN_URI), new String[] { "apn" }, null, null,
				null);
		if (cur != null) {
			if (cur.moveToNext()) {
				try {
					extraInfo = cur.getString(0);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cur.close();
				}
			} else {
				cur.close();
			}
		}
		return extraInfo;
	}

	/**
	 * 向指定URL发送GET方法的请求
	 * 
	 */
	public static String doGet(Context context, final String... params) {
		String result = null;
		// params[0] is the URL and must exist. A null or empty URL returns null without any
		// network access.
		if (TextUtils.isEmpty(params[0])) {
			result = null;
		} else {

			URLConnection connection = null;
			HttpURLConnection conn = null;
			InputStream inputStream = null;

			OutputStream outputStream = null;
			try {
				/** 获得服务连接 **/
				connection = getURLConnection(context, params[0]);
				conn = (HttpURLConnection) connection;

				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
				conn.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
				conn.connect();
				try {
					inputStream = conn.getInputStream();

					/** 读取请求到的数据 **/
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The flush below is needed: the buffered stream holds up to 4096 bytes that
					// would be missing from bos.toByteArray() otherwise.
					outputStream = new BufferedOutputStream(bos, IO_BUFFER_SIZE);
					copy(inputStream, outputStream);
					outputStream.flush();

					byte[] dataBuffer = bos.toByteArray();

					// Bytes are decoded with the platform default charset, whatever the server
					// declared.
					result = new String(dataBuffer);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure gives null, including 4xx and 5xx responses, for which
				// HttpURLConnection.getInputStream throws an IOException.
				result = null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		return result;
	}

	/**
	 * 向指定URL发送POST方法的请求
	 * 
	 */
	public static String doPost(Context context, String... params) {
		String result = null;
		if (TextUtils.isEmpty(params[0])) {
			result = null;
		} else {

			URLConnection connection = null;
			HttpURLConnection conn = null;
			InputStream inputStream = null;

			OutputStream outputStream = null;
			try {

				Log.e("url", params[0]);
				// 打开和URL之间的连接
				connection = getURLConnection(context, params[0]);
				conn = (HttpURLConnection) connection;

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// These headers are sent on every call whatever the body is; only a connect
				// timeout is set here.
				conn.setRequestProperty("Charset", "GB2312");
				conn.setRequestProperty("content-type", "text/html");

				conn.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
				conn.connect();

				try {
					// 获取URLConnection对象对应的输出流
					if (params.length > 1) {
						// A body is written only when a second parameter exists, encoded with the
						// default charset. Closing the writer finishes the body before the
						// response is read.
						OutputStreamWriter out = new OutputStreamWriter(
								conn.getOutputStream());
						// 发送请求参数
						out.write(params[1]);
						// flush输出流的缓冲
						out.close();
					}
					inputStream = conn.getInputStream();

					/** 读取请求到的数据 **/
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					outputStream = new BufferedOutputStream(bos, IO_BUFFER_SIZE);
					copy(inputStream, outputStream);
					outputStream.flush();

					byte[] dataBuffer = bos.toByteArray();

					result = new String(dataBuffer);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		return result;
	}

	/**
	 * Works like doPost, but the URL is opened directly instead of through getURLConnection, the
	 * body may be null, and the raw response bytes are returned.
	 */
	public static byte[] request(String url, String params) {

		URL connectUrl = null;

		// 返回数据
		byte[] responseBytes = null;

		// 输出流
		OutputStream outputStream = null;

		// 输入流
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;

		try {
			connectUrl = new URL(url);
			urlConnection = (HttpURLConnection) connectUrl.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Charset", "GB2312");
			urlConnection.setRequestProperty("content-type", "text/html");
			urlConnection.connect();

			try {
				// 获取URLConnection对象对应的输出流
				if (params != null) {
					OutputStreamWriter out = new OutputStreamWriter(
							urlConnection.getOutputStream());
					// 发送请求参数
					out.write(params);
					// flush输出流的缓冲
					out.close();
				}
				inputStream = urlConnection.getInputStream();

				/** 读取请求到的数据 **/
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				outputStream = new BufferedOutputStream(bos, IO_BUFFER_SIZE);
				copy(inputStream, outputStream);
				outputStream.flush();

				responseBytes = bos.toByteArray();

			} catch (Exception e) {
				// The inner finally still closes the streams and disconnects before this null is
				// returned.
				return responseBytes = null;

			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseBytes = null;
		}

		return responseBytes;
	}

	/**
	 * 判断是否是飞行模式
	 * 
	 */
	public static boolean isAirplaneMod(Context context) {
		String state = Settings.System.getString(
				context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
		// Only the stored value "1" counts as on; any other value gives false.
		if (state.equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 向指定URL发送GET方法的请求,返回byte类型数据
	 * 
	 */
	public static byte[] doInBackground(Context context, String... params) {
		byte[] result = null;
		if (TextUtils.isEmpty(params[0])) {
			result = null;
		} else {

			URLConnection connection = null;
			HttpURLConnection conn = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				/** 获得服务连接 **/
				connection = getURLConnection(context, params[0]);
				conn = (HttpURLConnection) connection;

				// A null connection skips the request and yields null. No timeouts are set on this
				// path, so the connection's defaults apply.
				if (conn != null) {

					conn.connect();
					try {
						inputStream = conn.getInputStream();

						/** 读取请求到的数据 **/
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						outputStream = new BufferedOutputStream(bos, IO_BUFFER_SIZE);
						copy(inputStream, outputStream);
						outputStream.flush();

						result = bos.toByteArray();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					}
				} else {
					result = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		return result;
	}

	/**
	 * 下载头像图片压缩为 JPEG 格式，质量95%
	 * 
	 */
	public static byte[] downloadAvatar(final Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		URLConnection connection = null;
		HttpURLConnection conn = null;

		try {
			connection = NetworkUtilities.getURLConnection(context,
					url);
			conn = (HttpURLConnection) connection;
			conn.connect();
			if (conn != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The image is decoded with default options and always re-encoded as JPEG at
				// quality 95, whatever its source format.
				Bitmap bitmap = BitmapFactory.decodeStream(
						conn.getInputStream(), null, options);

				// The initial capacity only sizes the buffer; for example, 100x100 pixels gives
				// 40000 bytes, and the buffer grows if needed.
				ByteArrayOutputStream stream = new ByteArrayOutputStream(
						bitmap.getWidth() * bitmap.getHeight() * 4);
				bitmap.compress(
						Bitmap.CompressFormat.JPEG, 95,
						stream);
				stream.flush();
				stream.close();
				// Recycling after compress frees the pixel memory; the JPEG bytes already sit in
				// stream.
				bitmap.recycle();

				return stream.toByteArray();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Reached after an exception is caught; the finally above has already disconnected.
		return null;
	}

	/**
	 * 将输入流写入到输出流
	 * 
	 */
	public static void copy(InputStream is, OutputStream os)
			throws IOException {
		// Reads in 4096-byte chunks and writes exactly count bytes each time until read returns
		// -1. Neither stream is closed here, so callers own both.
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		while (true) {
			int count = is.read(buffer);
			if (count == -1) {
				return;
			}
			os.write(buffer, 0, count);
		}
	}
}
