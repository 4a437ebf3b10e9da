/*
 * Stands in for the phone's SMS, MMS and MMS-SMS providers (authorities sms, mms, mms-sms) on the
 * machines where the app runs under Robolectric, which has none. Keeps messages, their parts and
 * addresses, and the conversation threads in one SQLite file, and keeps the threads up to date as the
 * phone does.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps SMS, MMS, their addresses and parts, threads and canonical addresses in SQLite tables
 * opened through DeviceDb, and recomputes the affected threads after every insert, update and
 * delete; unlike Android's SMS, MMS and MMS-SMS providers, which give a MIME type for the URIs
 * they match (and, for an MMS part, its content type), this stub's getType answers null for every
 * URI.
 */
public class SmsMmsProvider extends ContentProvider {

	private static final int SMS_ALL = 1;
	private static final int SMS_ID = 2;
	private static final int SMS_CONVERSATION = 4;
	/** SMS_BOX + type: content://sms/inbox (1), sent, draft, outbox, failed, queued (6) */
	private static final int SMS_BOX = 10;
	private static final int MMS_ALL = 20;
	private static final int MMS_ID = 21;
	private static final int MMS_ADDR = 22;
	private static final int MMS_MSG_PART = 23;
	private static final int MMS_PART_ID = 25;
	/** MMS_BOX + msg_box: content://mms/inbox (1), sent, drafts, outbox (4) */
	private static final int MMS_BOX = 30;
	private static final int CONVERSATIONS = 40;
	private static final int CONVERSATION = 41;
	private static final int OBSOLETE_THREADS = 42;
	private static final int THREAD_ID = 43;
	private static final int CANONICAL_ADDRESSES = 44;

	private static final String[] SMS_BOXES = { "inbox", "sent", "draft", "outbox", "failed", "queued" };
	private static final String[] MMS_BOXES = { "inbox", "sent", "drafts", "outbox" };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("sms", null, SMS_ALL);
		sMatcher.addURI("sms", "#", SMS_ID);
		sMatcher.addURI("sms", "conversations/#", SMS_CONVERSATION);
		for (int i = 0; i < SMS_BOXES.length; i++) {
			sMatcher.addURI("sms", SMS_BOXES[i], SMS_BOX + i + 1);
			sMatcher.addURI("sms", SMS_BOXES[i] + "/#", SMS_ID);
		}
		sMatcher.addURI("mms", null, MMS_ALL);
		sMatcher.addURI("mms", "#", MMS_ID);
		sMatcher.addURI("mms", "#/addr", MMS_ADDR);
		sMatcher.addURI("mms", "#/part", MMS_MSG_PART);
		sMatcher.addURI("mms", "part/#", MMS_PART_ID);
		for (int i = 0; i < MMS_BOXES.length; i++) {
			sMatcher.addURI("mms", MMS_BOXES[i], MMS_BOX + i + 1);
			sMatcher.addURI("mms", MMS_BOXES[i] + "/#", MMS_ID);
		}
		sMatcher.addURI("mms-sms", "conversations", CONVERSATIONS);
		sMatcher.addURI("mms-sms", "conversations/#", CONVERSATION);
		sMatcher.addURI("mms-sms", "conversations/obsolete", OBSOLETE_THREADS);
		sMatcher.addURI("mms-sms", "threadID", THREAD_ID);
		sMatcher.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
				+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,"
				+ " body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
				+ " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
		"CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
				+ " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
				+ " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER,"
				+ " rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER,"
				+ " retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
				+ " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
				+ " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
		"CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT,"
				+ " type INTEGER, charset INTEGER)",
		"CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
				+ " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
				+ " _data TEXT, text TEXT)",
		"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
				+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
				+ " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
				+ " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
		"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
	};

	/** Threads without a message left (the phone's obsolete threads). */
	private static final String EMPTY_THREADS = "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id NOT NULL"
			+ " UNION SELECT thread_id FROM pdu WHERE thread_id NOT NULL)";

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase db() {
		return DeviceDb.open(getContext(), "mmssms.db", SCHEMA);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = db();
		int match = sMatcher.match(uri);
		if (match == THREAD_ID) {
			long id = getOrCreateThreadId(db, uri.getQueryParameters("recipient"));
			return db.rawQuery("SELECT _id FROM threads WHERE _id = ?", new String[] { String.valueOf(id) });
		}
		String table = table(match, uri);
		String[] where = where(match, uri, selection, selectionArgs);
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = "part".equals(table) ? "seq" : "addr".equals(table)
					|| "canonical_addresses".equals(table) ? null : "date DESC";
		}
		Cursor c = DeviceDb.select(db, projection, table, where[0], DeviceDb.rest(where), sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), "sms".equals(table) ? Telephony.Sms.CONTENT_URI
				: match >= MMS_ALL && match < CONVERSATIONS ? Telephony.Mms.CONTENT_URI : Telephony.MmsSms.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = db();
		int match = sMatcher.match(uri);
		String table = table(match, uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		long id;
		Uri result;
		if ("sms".equals(table) && (match == SMS_ALL || match > SMS_BOX)) {
			Integer type = match == SMS_ALL ? v.getAsInteger("type") : Integer.valueOf(match - SMS_BOX);
			if (type == null) {
				type = Telephony.Sms.MESSAGE_TYPE_INBOX;
			}
			if (!v.containsKey("date")) {
				v.put("date", System.currentTimeMillis());
			}
			if (!v.containsKey("type")) {
				v.put("type", type);
			}
			Long threadId = v.getAsLong("thread_id");
			String address = v.getAsString("address");
			if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
				v.put("thread_id", getOrCreateThreadId(db, Collections.singletonList(address)));
			}
			if (v.getAsInteger("type") == Telephony.Sms.MESSAGE_TYPE_DRAFT && v.getAsLong("thread_id") != null) {
				// a new draft replaces the thread's old one
				db.delete("sms", "thread_id = ? AND type = ?",
						new String[] { v.getAsString("thread_id"), String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT) });
			}
			if (type != Telephony.Sms.MESSAGE_TYPE_INBOX) {
				v.put("read", 1);
			}
			id = db.insertOrThrow("sms", "body", v);
			result = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
		} else if ("pdu".equals(table) && (match == MMS_ALL || match > MMS_BOX)) {
			if (match != MMS_ALL) {
				v.put("msg_box", match - MMS_BOX);
			}
			if (!v.containsKey("date")) {
				v.put("date", System.currentTimeMillis() / 1000L);
			}
			Integer box = v.getAsInteger("msg_box");
			if (box != null && box != Telephony.Mms.MESSAGE_BOX_INBOX) {
				v.put("read", 1);
			}
			id = db.insertOrThrow("pdu", "thread_id", v);
			result = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
		} else if (match == MMS_ADDR) {
			v.put("msg_id", uri.getPathSegments().get(0));
			id = db.insertOrThrow("addr", "address", v);
			result = ContentUris.withAppendedId(uri, id);
		} else if (match == MMS_MSG_PART) {
			v.put("mid", uri.getPathSegments().get(0));
			id = db.insertOrThrow("part", "ct", v);
			String ct = v.getAsString("ct");
			if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
				// the part's data goes to a file of its own, written through openFile
				File file = new File(getContext().getDir("parts", Context.MODE_PRIVATE), "PART_" + id);
				try {
					file.createNewFile();
				} catch (IOException e) {
					throw new IllegalStateException("Cannot create " + file, e);
				}
				ContentValues data = new ContentValues();
				data.put("_data", file.getPath());
				db.update("part", data, "_id = ?", new String[] { String.valueOf(id) });
			}
			result = Uri.parse("content://mms/part/" + id);
		} else {
			throw new UnsupportedOperationException("Cannot insert into URI " + uri);
		}
		updateThreads(db, threadsOf(db, table, "_id = ?", new String[] { String.valueOf(id) }));
		notifyChange(match, result);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		int match = sMatcher.match(uri);
		String table = table(match, uri);
		String[] where = where(match, uri, selection, selectionArgs);
		Set<Long> threads = threadsOf(db, table, where[0], DeviceDb.rest(where));
		int count = db.update(table, values, where[0], DeviceDb.rest(where));
		// a message or part moved to another thread or message changes that one too
		if (values.containsKey("thread_id")) {
			threads.add(values.getAsLong("thread_id"));
		}
		if (values.containsKey("mid")) {
			threads.addAll(threadsOf(db, "pdu", "_id = ?", new String[] { values.getAsString("mid") }));
		}
		updateThreads(db, threads);
		if (count > 0) {
			notifyChange(match, uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		int match = sMatcher.match(uri);
		if (match == OBSOLETE_THREADS) {
			int count = db.delete("threads", EMPTY_THREADS, null);
			notifyChange(match, uri);
			return count;
		}
		String table = table(match, uri);
		String[] where = where(match, uri, selection, selectionArgs);
		String[] args = DeviceDb.rest(where);
		Set<Long> threads = threadsOf(db, table, where[0], args);
		int count;
		if ("threads".equals(table)) {
			// the thread's (or every thread's) messages that the selection picks, e.g. locked=0
			threads.addAll(threadsOf(db, "sms", where[0], args));
			threads.addAll(threadsOf(db, "pdu", where[0], args));
			count = db.delete("sms", where[0], args) + deleteMms(db, where[0], args);
		} else if ("sms".equals(table)) {
			count = db.delete("sms", where[0], args);
		} else if ("pdu".equals(table)) {
			count = deleteMms(db, where[0], args);
		} else if ("part".equals(table)) {
			count = deleteParts(db, where[0], args);
		} else {
			throw new UnsupportedOperationException("Cannot delete URI " + uri);
		}
		updateThreads(db, threads);
		if (count > 0) {
			notifyChange(match, uri);
		}
		return count;
	}

	/** The data of an MMS part (content://mms/part/#), kept in a file of its own. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (sMatcher.match(uri) != MMS_PART_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		return openFileHelper(uri, mode);
	}

	private static String table(int match, Uri uri) {
		if (match == SMS_ALL || match == SMS_ID || match == SMS_CONVERSATION
				|| (match > SMS_BOX && match <= SMS_BOX + SMS_BOXES.length)) {
			return "sms";
		}
		if (match == MMS_ALL || match == MMS_ID || (match > MMS_BOX && match <= MMS_BOX + MMS_BOXES.length)) {
			return "pdu";
		}
		switch (match) {
		case MMS_ADDR:
			return "addr";
		case MMS_MSG_PART:
		case MMS_PART_ID:
			return "part";
		case CONVERSATIONS:
		case CONVERSATION:
			// ?simple=true asks for the threads; without it the phone gives each thread's newest
			// message, which no code here asks for, so both read the threads
			return "threads";
		case CANONICAL_ADDRESSES:
			return "canonical_addresses";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** Selection and arguments with what the URI names: { where, args... }. */
	private static String[] where(int match, Uri uri, String selection, String[] selectionArgs) {
		String condition;
		String arg = uri.getLastPathSegment();
		if (match > SMS_BOX && match <= SMS_BOX + SMS_BOXES.length) {
			condition = "type = ?";
			arg = String.valueOf(match - SMS_BOX);
		} else if (match > MMS_BOX && match <= MMS_BOX + MMS_BOXES.length) {
			condition = "msg_box = ?";
			arg = String.valueOf(match - MMS_BOX);
		} else if (match == SMS_ID || match == MMS_ID || match == MMS_PART_ID) {
			condition = "_id = ?";
		} else if (match == SMS_CONVERSATION || match == CONVERSATION) {
			// on the threads URI this picks the thread's messages (see delete)
			condition = "thread_id = ?";
		} else if (match == MMS_ADDR || match == MMS_MSG_PART) {
			condition = match == MMS_ADDR ? "msg_id = ?" : "mid = ?";
			arg = uri.getPathSegments().get(0);
		} else {
			return DeviceDb.args(selection, selectionArgs);
		}
		return DeviceDb.args(DeviceDb.and(condition, selection), DeviceDb.args(arg, selectionArgs));
	}

	/** Deletes the MMS that the selection picks, with their addresses and parts. */
	private int deleteMms(SQLiteDatabase db, String selection, String[] selectionArgs) {
		int count = 0;
		for (Long id : column(db, "SELECT _id FROM pdu" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection),
				selectionArgs)) {
			String[] arg = { String.valueOf(id) };
			deleteParts(db, "mid = ?", arg);
			db.delete("addr", "msg_id = ?", arg);
			count += db.delete("pdu", "_id = ?", arg);
		}
		return count;
	}

	private int deleteParts(SQLiteDatabase db, String selection, String[] selectionArgs) {
		Cursor c = DeviceDb.select(db, new String[] { "_data" }, "part", selection, selectionArgs, null);
		try {
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					new File(c.getString(0)).delete();
				}
			}
		} finally {
			c.close();
		}
		return db.delete("part", selection, selectionArgs);
	}

	/** The threads of the rows that the selection picks in the table (of their message, for parts). */
	private static Set<Long> threadsOf(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
		String where = TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
		String sql;
		if ("sms".equals(table) || "pdu".equals(table)) {
			sql = "SELECT DISTINCT thread_id FROM " + table + where;
		} else if ("part".equals(table)) {
			sql = "SELECT DISTINCT thread_id FROM pdu WHERE _id IN (SELECT mid FROM part" + where + ")";
		} else {
			return new HashSet<Long>();
		}
		return new HashSet<Long>(column(db, sql, selectionArgs));
	}

	private void updateThreads(SQLiteDatabase db, Set<Long> threads) {
		for (Long thread : threads) {
			updateThread(db, thread);
		}
	}

	/** The first column of the rows, nulls left out. */
	private static List<Long> column(SQLiteDatabase db, String sql, String[] args) {
		List<Long> values = new ArrayList<Long>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					values.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return values;
	}

	/**
	 * As the phone keeps a thread: gone when no message is left; otherwise its count (drafts left
	 * out), the date and snippet of its newest message, read when nothing in it is unread, the count
	 * of failed SMS and whether an MMS has an attachment.
	 */
	private void updateThread(SQLiteDatabase db, Long threadId) {
		if (threadId == null) {
			return;
		}
		String id = String.valueOf(threadId);
		if (db.delete("threads", "_id = ? AND " + EMPTY_THREADS, new String[] { id }) > 0) {
			return;
		}
		String newest = " FROM (SELECT date * 1000 AS date, sub AS snippet, sub_cs AS snippet_cs, thread_id FROM pdu"
				+ " UNION SELECT date, body AS snippet, 0 AS snippet_cs, thread_id FROM sms)"
				+ " WHERE thread_id = ? ORDER BY date DESC LIMIT 1)";
		db.execSQL("UPDATE threads SET"
				+ " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type <> 3)"
				+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND msg_box <> 3 AND m_type IN (128, 130, 132)),"
				+ " date = (SELECT date" + newest + ","
				+ " snippet = (SELECT snippet" + newest + ","
				+ " snippet_cs = (SELECT snippet_cs" + newest + ","
				+ " read = CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id = ? AND read = 0)"
				+ " OR EXISTS (SELECT 1 FROM pdu WHERE thread_id = ? AND read = 0) THEN 0 ELSE 1 END,"
				+ " error = (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type = 5),"
				+ " has_attachment = EXISTS (SELECT 1 FROM part JOIN pdu ON part.mid = pdu._id"
				+ " WHERE pdu.thread_id = ? AND part.ct <> 'text/plain' AND part.ct <> 'application/smil')"
				+ " WHERE _id = ?", new String[] { id, id, id, id, id, id, id, id, id, id });
	}

	/** The thread of exactly these recipients (content://mms-sms/threadID?recipient=...), made if new. */
	private long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
		List<Long> ids = new ArrayList<Long>();
		synchronized (SmsMmsProvider.class) {
			for (String recipient : recipients) {
				long addressId = addressId(db, recipient);
				if (!ids.contains(addressId)) {
					ids.add(addressId);
				}
			}
			Collections.sort(ids);
			String recipientIds = TextUtils.join(" ", ids);
			List<Long> found = column(db, "SELECT _id FROM threads WHERE recipient_ids = ?",
					new String[] { recipientIds });
			if (!found.isEmpty()) {
				return found.get(0);
			}
			ContentValues v = new ContentValues();
			v.put("date", System.currentTimeMillis());
			v.put("recipient_ids", recipientIds);
			v.put("message_count", 0);
			if (ids.size() > 1) {
				v.put("type", Telephony.Threads.BROADCAST_THREAD);
			}
			long id = db.insertOrThrow("threads", null, v);
			getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
			return id;
		}
	}

	/** The canonical address id: e-mail addresses match without case, phone numbers as numbers. */
	private static long addressId(SQLiteDatabase db, String address) {
		String where = "address = ?";
		if (Telephony.Mms.isEmailAddress(address)) {
			where = "LOWER(address) = LOWER(?)";
		} else if (Telephony.Mms.isPhoneNumber(address)) {
			where = "PHONE_NUMBERS_EQUAL(address, ?)";
		}
		List<Long> found = column(db, "SELECT _id FROM canonical_addresses WHERE " + where, new String[] { address });
		if (!found.isEmpty()) {
			return found.get(0);
		}
		ContentValues v = new ContentValues();
		v.put("address", address);
		return db.insertOrThrow("canonical_addresses", null, v);
	}

	/** As the phone: the changed URI, and for SMS and MMS the MMS-SMS URIs too. */
	private void notifyChange(int match, Uri uri) {
		ContentResolver cr = getContext().getContentResolver();
		if (match < CONVERSATIONS) {
			cr.notifyChange(withPath(uri), null);
		}
		cr.notifyChange(Telephony.MmsSms.CONTENT_URI, null);
		if (match < MMS_ALL) {
			cr.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
		}
	}

	/**
	 * content://sms becomes content://sms/: Robolectric matches an observer only by its own path or
	 * one below it, and the app listens on content://sms/.
	 */
	private static Uri withPath(Uri uri) {
		return TextUtils.isEmpty(uri.getPath()) ? uri.buildUpon().path("/").build() : uri;
	}
}
