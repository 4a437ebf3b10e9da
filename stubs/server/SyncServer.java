/*
 * Stands in for the contact sync server at 203.0.113.35 (m139/client_index.php). It keeps each
 * account's contacts as the vCard text the app sent and answers the app's requests from them:
 * the session check that opens a sync, and the sync itself, which carries the phone's whole book
 * (gzip-compressed) and gets back the counts, a new token and what the phone must add, replace or
 * delete. Upload makes the account's book the phone's, download the phone's the account's, the
 * two-way sync merges both; contacts the phone sends twice are kept once (skipped). The token
 * names what the phone and the server held after the last sync (which phone contact is which
 * server contact, and its text then), so that the two-way sync tells who changed what.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SyncServer {

	/** One account's contacts: server id -> vCard text. */
	private static class Book {
		TreeMap<Long, String> cards = new TreeMap<Long, String>();
		long nextId = 1;
	}

	/** What a phone and the server held after a sync: raw id -> server id, and its text then. */
	private static class Anchor {
		String userId;
		Map<Long, Long> ids = new HashMap<Long, Long>();
		Map<Long, String> texts = new HashMap<Long, String>();

		void put(long rawId, long serverId, String text) {
			ids.put(rawId, serverId);
			texts.put(rawId, text);
		}
	}

	/** The phone's contacts as sent: raw id and vCard text, in order. */
	private static class Card {
		long rawId;
		String text;
	}

	private static Map<String, Book> sBooks;
	private static Map<String, Anchor> sAnchors;
	private static Map<String, String> sDevices;

	public static synchronized void install() {
		sBooks = new HashMap<String, Book>();
		sAnchors = new HashMap<String, Anchor>();
		sDevices = new HashMap<String, String>();
		StandInServer.handle("203.0.113.35", "/m139/client_index.php", SyncServer::serve);
	}

	/** The vCards the server keeps for an account, in the order of their server ids. */
	public static synchronized List<String> contacts(String userId) {
		return new ArrayList<String>(book(userId).cards.values());
	}

	/** Puts a contact (a vCard as the app writes it, BEGIN:VCARD ... END:VCARD) into an account's book. */
	public static synchronized void addContact(String userId, String vcard) {
		Book book = book(userId);
		book.cards.put(book.nextId++, vcard.endsWith("\n") ? vcard : vcard + "\n");
	}

	private static Book book(String userId) {
		Book book = sBooks.get(userId);
		if (book == null) {
			book = new Book();
			sBooks.put(userId, book);
		}
		return book;
	}

	private static synchronized byte[] serve(StandInServer.Request request) throws IOException {
		boolean gzip = "GZIP".equalsIgnoreCase(request.headers.get("compress"));
		String body = new String(gzip ? gunzip(request.body) : request.body, StandardCharsets.UTF_8);
		Map<String, String> keys = new HashMap<String, String>();
		List<Card> cards = null;
		Card card = null;
		boolean inMap = false;
		for (String line : body.split("\n", -1)) {
			if (card != null) {
				card.text += line + "\n";
				if (line.equals("END:VCARD")) {
					cards.add(card);
					card = null;
				}
			} else if (cards != null) {
				int begin = line.indexOf(":BEGIN:VCARD");
				if (begin > 0) {
					card = new Card();
					card.rawId = Long.parseLong(line.substring(0, begin));
					card.text = "BEGIN:VCARD\n";
				} else if (line.equals("END:DATA")) {
					break;
				}
			} else if (inMap) {
				inMap = !line.equals("END:MAP");
			} else if (line.equals("BEGIN:DATA")) {
				cards = new ArrayList<Card>();
			} else if (line.equals("BEGIN:MAP")) {
				inMap = true;
			} else if (line.indexOf('=') > 0) {
				keys.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		String userId = keys.get("userid");
		String session = keys.get("session");
		String answer;
		if (!AccountServer.isSession(userId, session)) {
			answer = "auth:fail\n\n" + result("errorCode", "1001", "errorMsg", "身份验证失败");
		} else {
			String head = "auth:ok\n\nBEGIN:SESSION\nsession=" + session + "\nEND:SESSION\n";
			int action = Integer.parseInt(keys.get("action"));
			if (action == 20) {
				// the ids the phone gave to what it took: nothing more to answer
				answer = head;
			} else if (cards == null && action >= 2 && action <= 5) {
				answer = head + "BEGIN:RSP\nuuid=" + device(userId, keys.get("imei")) + "\nenableSync=1\nEND:RSP\n";
			} else if (cards != null && (action == 2 || action == 4 || action == 5)) {
				answer = head + sync(action, userId, keys.get("token"), cards);
			} else {
				return null;
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		return gzip ? gzip(bytes) : bytes;
	}

	/** The device id the server gives a phone (by its IMEI) of an account. */
	private static String device(String userId, String imei) {
		String key = userId + "/" + imei;
		String uuid = sDevices.get(key);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sDevices.put(key, uuid);
		}
		return uuid;
	}

	/** Runs a sync of the phone's cards with the account's book; the answer after the session. */
	private static String sync(int action, String userId, String token, List<Card> cards) {
		Book book = book(userId);
		Anchor last = token == null ? null : sAnchors.get(token);
		if (last == null || !userId.equals(last.userId)) {
			last = new Anchor();
		}
		if (action == 4 && cards.isEmpty()) {
			return result("errorCode", "8035", "errorMsg", "手机联系人为空,中止上传");
		}
		Anchor next = new Anchor();
		next.userId = userId;
		Set<Long> used = new HashSet<Long>();
		Set<Long> phoneIds = new HashSet<Long>();
		StringBuilder toPhone = new StringBuilder();
		int add = 0, replace = 0, delete = 0, serverAdd = 0, serverUpdate = 0, serverDelete = 0, skip = 0;
		if (action == 4) {
			// the book becomes the phone's
			TreeMap<Long, String> cardsNow = new TreeMap<Long, String>();
			for (Card c : cards) {
				Long id = mapped(book, last, c.rawId, used);
				if (id == null) {
					id = same(book, c.text, used);
				}
				if (id == null && cardsNow.containsValue(c.text)) {
					skip++;
					continue;
				}
				if (id == null) {
					id = book.nextId++;
					serverAdd++;
				} else if (!book.cards.get(id).equals(c.text)) {
					serverUpdate++;
				}
				used.add(id);
				cardsNow.put(id, c.text);
				next.put(c.rawId, id, c.text);
			}
			for (Long id : book.cards.keySet()) {
				if (!cardsNow.containsKey(id)) {
					serverDelete++;
				}
			}
			book.cards = cardsNow;
		} else if (action == 5) {
			// the phone becomes the book
			for (Card c : cards) {
				Long id = mapped(book, last, c.rawId, used);
				if (id == null) {
					id = same(book, c.text, used);
				}
				if (id == null) {
					toPhone.append("Delete:").append(c.rawId).append(":0\n");
					delete++;
					continue;
				}
				used.add(id);
				String text = book.cards.get(id);
				if (!text.equals(c.text)) {
					toPhone.append("Replace:").append(c.rawId).append(':').append(id).append(':').append(text);
					replace++;
				}
				next.put(c.rawId, id, text);
			}
		} else {
			// both ways: what changed on one side since the last sync goes to the other
			Set<String> taken = new HashSet<String>();
			for (Card c : cards) {
				phoneIds.add(c.rawId);
				Long id = last.ids.get(c.rawId);
				String then = last.texts.get(c.rawId);
				if (id != null && book.cards.containsKey(id) && !used.contains(id)) {
					used.add(id);
					String text = book.cards.get(id);
					if (text.equals(c.text)) {
						next.put(c.rawId, id, text);
					} else if (!c.text.equals(then)) {
						book.cards.put(id, c.text);
						serverUpdate++;
						next.put(c.rawId, id, c.text);
					} else {
						toPhone.append("Replace:").append(c.rawId).append(':').append(id).append(':').append(text);
						replace++;
						next.put(c.rawId, id, text);
					}
					taken.add(book.cards.get(id));
				} else if (id != null && !book.cards.containsKey(id) && c.text.equals(then)) {
					toPhone.append("Delete:").append(c.rawId).append(':').append(id).append('\n');
					delete++;
				} else {
					id = same(book, c.text, used);
					if (id == null && taken.contains(c.text)) {
						skip++;
						continue;
					}
					if (id == null) {
						id = book.nextId++;
						book.cards.put(id, c.text);
						serverAdd++;
					}
					used.add(id);
					taken.add(c.text);
					next.put(c.rawId, id, c.text);
				}
			}
			for (Map.Entry<Long, Long> e : last.ids.entrySet()) {
				Long id = e.getValue();
				if (!phoneIds.contains(e.getKey()) && !used.contains(id) && book.cards.containsKey(id)
						&& book.cards.get(id).equals(last.texts.get(e.getKey()))) {
					book.cards.remove(id);
					serverDelete++;
				}
			}
		}
		if (action != 4) {
			for (Map.Entry<Long, String> e : book.cards.entrySet()) {
				if (!used.contains(e.getKey())) {
					toPhone.append("Add:0:").append(e.getKey()).append(':').append(e.getValue());
					add++;
				}
			}
		}
		String newToken = UUID.randomUUID().toString().replace("-", "");
		if (token != null) {
			sAnchors.remove(token);
		}
		sAnchors.put(newToken, next);
		return result("add", String.valueOf(add), "replace", String.valueOf(replace), "delete", String.valueOf(delete),
				"serverAddIds", String.valueOf(serverAdd), "serverUpdateIds", String.valueOf(serverUpdate),
				"serverDeleteIds", String.valueOf(serverDelete), "serverskip", String.valueOf(skip))
				+ "token=" + newToken + "\n" + toPhone;
	}

	/** The server contact the phone's contact stood for at the last sync, if it is still there and free. */
	private static Long mapped(Book book, Anchor last, long rawId, Set<Long> used) {
		Long id = last.ids.get(rawId);
		return id != null && book.cards.containsKey(id) && !used.contains(id) ? id : null;
	}

	/** A free server contact with just this text. */
	private static Long same(Book book, String text, Set<Long> used) {
		for (Map.Entry<Long, String> e : book.cards.entrySet()) {
			if (!used.contains(e.getKey()) && e.getValue().equals(text)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** A RESULT block of "key:value" lines. */
	private static String result(String... pairs) {
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		StringBuilder sb = new StringBuilder("BEGIN:RESULT\n");
		for (Map.Entry<String, String> e : values.entrySet()) {
			sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
		}
		return sb.append("END:RESULT\n").toString();
	}

	private static byte[] gunzip(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		zip.write(data);
		zip.close();
		return out.toByteArray();
	}
}
