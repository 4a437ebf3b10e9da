/*
 * Stands in for the MMSC (http://mmsc.monternet.com, reached through the WAP proxy 10.0.0.172:80,
 * which GlobalConfig points here as well). The client POSTs an m-send-req PDU
 * (application/vnd.wap.mms-message); the stand-in parses it with the phone's PduParser, keeps the
 * message (recipients, subject, parts) and answers with an m-send-conf PDU that carries the
 * request's transaction id, response status Ok (128) and the message id it gave. What is not a
 * parsable m-send-req is answered with an m-send-conf of status "error-message-format-corrupt".
 * A test can make the MMSC refuse messages (refuse(true)): the answer then carries
 * "error-service-denied" and nothing is kept.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

public class MmscServer {

	private static final String HOST = "mmsc.monternet.com";

	/** One part of a kept message. */
	public static class Part {
		public String contentType;
		public String location;
		public byte[] data;

		/** the part's bytes read as UTF-8 text */
		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** One message that the MMSC took. */
	public static class Mms {
		public String id;
		public List<String> to = new ArrayList<String>();
		public String subject;
		public List<Part> parts = new ArrayList<Part>();

		/** the first part whose content type starts with the prefix, or null */
		public Part part(String typePrefix) {
			for (Part part : parts) {
				if (part.contentType.startsWith(typePrefix)) {
					return part;
				}
			}
			return null;
		}
	}

	private static List<Mms> sReceived;
	private static boolean sRefuse;
	private static int sNextId;

	public static void install() {
		sReceived = new ArrayList<Mms>();
		sRefuse = false;
		sNextId = 1;
		StandInServer.handle(HOST, "/", MmscServer::send);
	}

	/** the messages taken so far, oldest first */
	public static synchronized List<Mms> received() {
		return new ArrayList<Mms>(sReceived);
	}

	/** Makes the MMSC refuse (true) or take (false) the messages sent from now on. */
	public static synchronized void refuse(boolean refuse) {
		sRefuse = refuse;
	}

	private static synchronized byte[] send(StandInServer.Request request) {
		if (!"POST".equals(request.method)) {
			return null;
		}
		GenericPdu pdu = new PduParser(request.body, true).parse();
		if (!(pdu instanceof SendReq)) {
			return conf(null, PduHeaders.RESPONSE_STATUS_ERROR_MESSAGE_FORMAT_CORRUPT, null);
		}
		SendReq req = (SendReq) pdu;
		if (sRefuse) {
			return conf(req.getTransactionId(), PduHeaders.RESPONSE_STATUS_ERROR_SERVICE_DENIED, null);
		}
		Mms mms = new Mms();
		mms.id = "MMSC-" + sNextId++;
		if (req.getTo() != null) {
			for (EncodedStringValue to : req.getTo()) {
				mms.to.add(to.getString());
			}
		}
		mms.subject = req.getSubject() != null ? req.getSubject().getString() : null;
		PduBody body = req.getBody();
		for (int i = 0; body != null && i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			Part kept = new Part();
			kept.contentType = new String(part.getContentType(), StandardCharsets.ISO_8859_1);
			byte[] location = part.getContentLocation();
			kept.location = location != null ? new String(location, StandardCharsets.ISO_8859_1) : null;
			kept.data = part.getData();
			mms.parts.add(kept);
		}
		sReceived.add(mms);
		return conf(req.getTransactionId(), PduHeaders.RESPONSE_STATUS_OK, mms.id);
	}

	/**
	 * An m-send-conf PDU (WAP-209 binary headers): message type, transaction id, MMS version,
	 * response status and, for a message taken, its message id.
	 */
	private static byte[] conf(byte[] transactionId, int status, String messageId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PduHeaders.MESSAGE_TYPE);
		out.write(PduHeaders.MESSAGE_TYPE_SEND_CONF);
		out.write(PduHeaders.TRANSACTION_ID);
		text(out, transactionId != null ? transactionId : "0".getBytes(StandardCharsets.ISO_8859_1));
		out.write(PduHeaders.MMS_VERSION);
		out.write(0x80 | PduHeaders.CURRENT_MMS_VERSION);
		out.write(PduHeaders.RESPONSE_STATUS);
		out.write(status);
		if (messageId != null) {
			out.write(PduHeaders.MESSAGE_ID);
			text(out, messageId.getBytes(StandardCharsets.ISO_8859_1));
		}
		return out.toByteArray();
	}

	/** A text-string: the bytes (quoted when the first is 0x80 or above) and a NUL. */
	private static void text(ByteArrayOutputStream out, byte[] value) {
		if (value.length > 0 && (value[0] & 0xff) >= 0x80) {
			out.write(0x7f);
		}
		out.write(value, 0, value.length);
		out.write(0);
	}
}
