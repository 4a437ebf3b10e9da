/*
 * Sends one MMS over the carrier's MMS connection and reports the outcome by broadcast. The
 * constructor encodes the message into PDU bytes once. sendMessage then raises the MMS network
 * feature, routes to the proxy or MMSC host, and posts the bytes through HttpUtils. It parses the
 * reply as a SendConf and broadcasts success or failure, and its finally block releases the
 * network feature on every exit.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.receiver.MessageStateReceiver;
import com.chinamobile.icontacts.im.util.ApplicationUtils;

import java.io.IOException;

public class MmsMessageSender extends MessageSender {

	private String TAG = MmsMessageSender.class.getSimpleName();
	private ConnectivityManager mConnMgr;
	private MmsMessage mMmsMessage;
	private ApnSettings settings;
	private byte[] mData;

	/**
	 * The message must be an MmsMessage, or the cast throws. APN settings take GlobalConfig values
	 * with the given defaults. mData is composed here, so later edits to the message are not sent.
	 */
	public MmsMessageSender(Context context, Message message) {
		super(context, message);

		mMmsMessage = (MmsMessage) getMessage();
		settings = new ApnSettings(GlobalConfig.serverUrl("http://mmsc.monternet.com"),
				GlobalConfig.serverHost("10.0.0.172"), GlobalConfig.serverPort(80));
		mConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mData = convertToByte();
	}

	/**
	 * Copies only the body, recipients, date and a non-empty subject into a fresh SendReq, then
	 * serialises it with PduComposer.
	 */
	private byte[] convertToByte() {
		MultimediaMessagePdu mms = (MultimediaMessagePdu) mMmsMessage
				.getGenericPdu();
		SendReq sendReq = new SendReq();
		sendReq.setBody(mms.getBody());
		sendReq.setTo(mms.getTo());
		for (int i = 0; i < sendReq.getTo().length; i++) {
			Log.e(TAG, "sendReq to:" + sendReq.getTo()[i].getString());
		}

		sendReq.setDate(mms.getDate());
		EncodedStringValue subject = mms.getSubject();
		if (subject != null && !TextUtils.isEmpty(subject.getString())) {
			sendReq.setSubject(subject);
		}

		PduComposer composer = new PduComposer(mContext, sendReq);
		return composer.make();
	}

	@Override
	public void sendMessage() {
		byte[] pdu;
		try {
			int result;
			// Makes up to 31 attempts, each followed by a one-second pause. A result of 0 stops
			// early and 1 keeps polling. Any other value makes beginMmsConnectivity throw, which
			// skips the send. If every attempt returns 1, the PDU is still sent.
			for (int tryTime = 0; tryTime <= 30; tryTime++) {
				result = beginMmsConnectivity();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (result == 0) {
					break;
				}
			}
			pdu = sendPdu(mData);
			SendConf response = null;
			// The reply bytes are parsed as a send confirmation; sendBroadcast treats a null
			// response as failure.
			PduParser parser = new PduParser(pdu, true);
			response = (SendConf) parser.parse();
			sendBroadcast(response);
			Log.e(TAG, "ResponseStatus: "
					+ (response != null ? response.getResponseStatus() : "null"));
		} catch (IOException e) {
			// Connectivity, routing and HTTP failures all end here and are reported with the
			// failure broadcast.
			e.printStackTrace();
			sendBroadcast(null);
		} finally {
			endMmsConnectivity();
		}
	}

	/**
	 * Only a response status of 128 produces the success intent; a missing response or any other
	 * status gets the failure intent. Both are tagged with the message id.
	 */
	private void sendBroadcast(SendConf response) {
		Intent intent = null;
		if (response != null
				&& response.getResponseStatus() == 128) {
			intent = MessageStateReceiver.createIntent(getMessage().getId(),
					-1, 2);
		} else {
			// it is a send failed action.
			intent = MessageStateReceiver.createIntent(getMessage().getId(),
					0, 2);
		}
		Log.e(TAG, "mms send broadcast message id:" + getMessage().getId());
		mContext.sendBroadcast(intent);
	}

	private byte[] sendPdu(byte[] pdu) throws IOException {
		// Uses token -1 and the configured MMSC URL.
		return sendPdu(-1, pdu, settings.getMmscUrl());
	}

	private byte[] sendPdu(long token, byte[] pdu, String mmscUrl)
			throws IOException {
		// Route this request to the right apn.
		ensureRouteToHost(mmscUrl, settings);

		// The route is requested first so the HTTP request reaches the host over the MMS network
		// type.
		return HttpUtils.httpConnection(mContext, token, mmscUrl, pdu,
				1, settings.isProxySet(),
				settings.getProxyAddress(), settings.getProxyPort());
	}

	/**
	 * With a proxy configured, the route targets the proxy host; otherwise it targets the host
	 * part of the URL. A lookupHost result of -1 or a refused route request both throw
	 * IOException.
	 */
	private void ensureRouteToHost(String url, ApnSettings settings)
			throws IOException {
		int inetAddr;
		if (settings.isProxySet()) {
			String proxyAddr = settings.getProxyAddress();
			inetAddr = ApplicationUtils.lookupHost(proxyAddr);
			if (inetAddr == -1) {
				throw new IOException("Cannot establish route for " + url
						+ ": Unknown host");
			} else {
				if (!mConnMgr.requestRouteToHost(
						ConnectivityManager.TYPE_MOBILE_MMS, inetAddr)) {
					Log.e(TAG, "Cannot establish route to proxy " + inetAddr);
					throw new IOException("Cannot establish route to proxy "
							+ inetAddr);
				} else
					Log.e(TAG, "establish route to proxy " + inetAddr
							+ " success!");
			}
		} else {
			Uri uri = Uri.parse(url);
			inetAddr = ApplicationUtils.lookupHost(uri.getHost());
			if (inetAddr == -1) {
				throw new IOException("Cannot establish route for " + url
						+ ": Unknown host");
			} else {
				if (!mConnMgr.requestRouteToHost(
						ConnectivityManager.TYPE_MOBILE_MMS, inetAddr)) {
					throw new IOException("Cannot establish route to " + inetAddr
							+ " for " + url);
				}
			}
		}
	}

	/**
	 * Returns only results 0 and 1; everything else throws.
	 */
	private int beginMmsConnectivity() throws IOException {
		int result = mConnMgr.startUsingNetworkFeature(
				ConnectivityManager.TYPE_MOBILE,
				"enableMMS");

		Log.v(TAG, "beginMmsConnectivity: result=" + result);

		switch (result) {
		case 0:
		case 1:
			return result;
		}

		throw new IOException("Cannot establish MMS connectivity");
	}

	/**
	 * The result is only logged, so a failed release is not reported to the caller.
	 */
	private void endMmsConnectivity() {
		int result = mConnMgr.stopUsingNetworkFeature(
				ConnectivityManager.TYPE_MOBILE,
				"enableMMS");
		Log.v(TAG, "endMmsConnectivity: result=" + result);
	}
}
