/*
 * Stands in for the phone's contacts provider (authority com.android.contacts) on the machines where
 * the app runs under Robolectric, which has none. Keeps what is written to it in SQLite; a new raw contact
 * is a contact of its own (the contact id is the raw contact id) until it is joined to another
 * (AggregationExceptions TYPE_KEEP_TOGETHER), as the phone's contacts app joins them.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ContactsProvider extends ContentProvider {

	private static final String AUTHORITY = ContactsContract.AUTHORITY;

	private static final int CONTACTS = 1;
	private static final int CONTACTS_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int RAW_CONTACTS_ID = 5;
	private static final int DATA = 6;
	private static final int PHONES = 8;
	private static final int EMAILS = 9;
	private static final int GROUPS = 10;
	private static final int GROUPS_ID = 11;
	private static final int PHONE_LOOKUP = 12;
	private static final int AGGREGATION_EXCEPTIONS = 13;

	/**
	 * Only these URIs are matched. Others that the phone's contacts provider serves, such as
	 * contacts/#, data/# or contacts/lookup/..., give NO_MATCH: queries, updates and deletes then
	 * throw IllegalArgumentException from table(), and inserts throw
	 * UnsupportedOperationException.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
		sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		sMatcher.addURI(AUTHORITY, "data", DATA);
		sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
		sMatcher.addURI(AUTHORITY, "data/emails", EMAILS);
		sMatcher.addURI(AUTHORITY, "groups", GROUPS);
		sMatcher.addURI(AUTHORITY, "groups/#", GROUPS_ID);
		sMatcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	/** The data row id of a raw contact's photo, the super-primary one first. */
	private static final String PHOTO_ID = "(SELECT p._id FROM data p WHERE p.raw_contact_id = raw_contacts._id"
			+ " AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND p.data15 IS NOT NULL"
			+ " ORDER BY p.is_super_primary DESC, p._id LIMIT 1)";

	/**
	 * In both views in_visible_group is the constant 1 and lookup is the contact id as text,
	 * whereas the phone's provider derives visibility from group settings and builds lookup keys
	 * that are not the contact id.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT,"
				+ " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
				+ " deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT, custom_ringtone TEXT,"
				+ " send_to_voicemail INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
				+ " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
				+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
				+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
				+ " data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
				+ " data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
				+ " title TEXT, notes TEXT, system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
				+ " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
				+ " auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0,"
				+ " group_is_read_only INTEGER NOT NULL DEFAULT 0,"
				+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
		// data rows with the columns of their raw contact and contact, as the phone's data view
		"CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
				+ " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
				+ " raw_contacts.sourceid AS sourceid, raw_contacts.version AS version,"
				+ " raw_contacts.dirty AS dirty, raw_contacts.deleted AS deleted,"
				+ " raw_contacts.display_name AS display_name, raw_contacts.custom_ringtone AS custom_ringtone,"
				+ " raw_contacts.send_to_voicemail AS send_to_voicemail, raw_contacts.starred AS starred,"
				+ " raw_contacts.times_contacted AS times_contacted,"
				+ " raw_contacts.last_time_contacted AS last_time_contacted, " + PHOTO_ID + " AS photo_id,"
				+ " 1 AS in_visible_group"
				+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
				+ " WHERE raw_contacts.deleted = 0",
		// one row per contact, named after its first raw contact
		"CREATE VIEW view_contacts AS SELECT contact_id AS _id, _id AS name_raw_contact_id, display_name,"
				+ " custom_ringtone, send_to_voicemail, starred, times_contacted, last_time_contacted,"
				+ " " + PHOTO_ID + " AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data h JOIN raw_contacts hr ON h.raw_contact_id = hr._id"
				+ " WHERE hr.contact_id = raw_contacts.contact_id AND hr.deleted = 0"
				+ " AND h.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " 1 AS in_visible_group, CAST(contact_id AS TEXT) AS lookup"
				+ " FROM raw_contacts WHERE deleted = 0 AND _id = (SELECT MIN(n._id) FROM raw_contacts n"
				+ " WHERE n.contact_id = raw_contacts.contact_id AND n.deleted = 0)",
	};

	/** Contacts (with their number, type and label) whose phone number equals the one given. */
	private static final String PHONE_LOOKUP_FROM = "(SELECT c.*, d.data1 AS number, d.data2 AS type,"
			+ " d.data3 AS label, d._id AS data_id FROM view_contacts c"
			+ " JOIN raw_contacts r ON r.contact_id = c._id AND r.deleted = 0 JOIN data d ON d.raw_contact_id = r._id"
			+ " WHERE d.mimetype = ? AND PHONE_NUMBERS_EQUAL(d.data1, ?))";

	/** The raw contact's display name: its name, else nickname, organization, phone or email. */
	private static final String UPDATE_DISPLAY_NAME = "UPDATE raw_contacts SET display_name ="
			+ " (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND data1 IS NOT NULL"
			+ " AND data1 <> '' AND mimetype IN (?, ?, ?, ?, ?)"
			+ " ORDER BY CASE mimetype WHEN ? THEN 0 WHEN ? THEN 1 WHEN ? THEN 2 WHEN ? THEN 3 ELSE 4 END,"
			+ " is_super_primary DESC, is_primary DESC, _id LIMIT 1)"
			+ " WHERE _id = ?";

	private static final String[] NAME_KINDS = { StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
		Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };

	/** Set while a batch runs on this thread: changes are announced once at its end. */
	private final ThreadLocal<boolean[]> mBatch = new ThreadLocal<boolean[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase db() {
		return DeviceDb.open(getContext(), "contacts2.db", SCHEMA);
	}

	@Override
	public String getType(Uri uri) {
		// Always null, unlike the phone's contacts provider, which gives MIME types such as
		// ContactsContract.Contacts.CONTENT_TYPE for the URIs it knows.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = sMatcher.match(uri);
		String[] where = where(match, uri, selection, selectionArgs);
		String from = match == PHONE_LOOKUP ? PHONE_LOOKUP_FROM : table(match, uri);
		Cursor c = DeviceDb.select(db(), projection, from, where[0], DeviceDb.rest(where), sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = db();
		boolean syncAdapter = isSyncAdapter(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		Uri result;
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS: {
			if (!syncAdapter) {
				v.put("dirty", 1);
			}
			long id = db.insertOrThrow("raw_contacts", "account_name", v);
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			break;
		}
		case DATA: {
			long id = db.insertOrThrow("data", null, v);
			touchRawContact(db, v.getAsLong("raw_contact_id"), syncAdapter);
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			break;
		}
		case GROUPS: {
			if (!syncAdapter) {
				v.put("dirty", 1);
			}
			long id = db.insertOrThrow("groups", "title", v);
			result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
			break;
		}
		default:
			throw new UnsupportedOperationException("Cannot insert into URI " + uri);
		}
		notifyChange(syncAdapter);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		boolean syncAdapter = isSyncAdapter(uri);
		int match = sMatcher.match(uri);
		if (match == AGGREGATION_EXCEPTIONS) {
			return join(db, values);
		}
		String[] where = where(match, uri, selection, selectionArgs);
		int count = 0;
		for (long id : ids(db, table(match, uri), where[0], DeviceDb.rest(where))) {
			String[] arg = { String.valueOf(id) };
			switch (match) {
			case RAW_CONTACTS:
			case RAW_CONTACTS_ID:
				count += updateRawContact(db, id, values, syncAdapter);
				break;
			case CONTACTS:
				// the contact's options are kept on its raw contacts
				for (long rawId : ids(db, "raw_contacts", "contact_id = ?", arg)) {
					updateRawContact(db, rawId, values, syncAdapter);
				}
				count++;
				break;
			case GROUPS:
			case GROUPS_ID:
				ContentValues v = new ContentValues(values);
				if (!syncAdapter && !v.containsKey("dirty")) {
					v.put("dirty", 1);
				}
				count += db.update("groups", v, "_id = ?", arg);
				db.execSQL("UPDATE groups SET version = version + 1 WHERE _id = ?", arg);
				break;
			default: // the data URIs
				Long rawId = rawContactOfData(db, id);
				count += db.update("data", values, "_id = ?", arg);
				touchRawContact(db, rawId, syncAdapter);
				break;
			}
		}
		if (count > 0) {
			notifyChange(syncAdapter);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		boolean syncAdapter = isSyncAdapter(uri);
		int match = sMatcher.match(uri);
		if (match == CONTACTS) {
			throw new UnsupportedOperationException("Cannot delete URI " + uri);
		}
		String[] where = where(match, uri, selection, selectionArgs);
		int count = 0;
		for (long id : ids(db, table(match, uri), where[0], DeviceDb.rest(where))) {
			String[] arg = { String.valueOf(id) };
			switch (match) {
			case RAW_CONTACTS:
			case RAW_CONTACTS_ID:
				if (syncAdapter) {
					// the sync adapter removes the row; others leave it marked for the sync adapter
					db.delete("data", "raw_contact_id = ?", arg);
					count += db.delete("raw_contacts", "_id = ?", arg);
				} else {
					count += db.update("raw_contacts", marked(), "_id = ?", arg);
					db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", arg);
				}
				break;
			case GROUPS:
			case GROUPS_ID:
				// the group's memberships go in either case
				db.delete("data", "mimetype = ? AND data1 = ?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, arg[0] });
				count += syncAdapter ? db.delete("groups", "_id = ?", arg) : db.update("groups", marked(), "_id = ?", arg);
				break;
			default: // the data URIs
				Long rawId = rawContactOfData(db, id);
				count += db.delete("data", "_id = ?", arg);
				touchRawContact(db, rawId, syncAdapter);
				break;
			}
		}
		if (count > 0) {
			notifyChange(syncAdapter);
		}
		return count;
	}

	/** A batch is applied in one transaction, and its changes announced once. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = db();
		boolean[] changed = { false };
		mBatch.set(changed);
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
			mBatch.remove();
			if (changed[0]) {
				notifyChange(false);
			}
		}
	}

	private static boolean isSyncAdapter(Uri uri) {
		return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	private static ContentValues marked() {
		ContentValues v = new ContentValues();
		v.put("deleted", 1);
		v.put("dirty", 1);
		return v;
	}

	/** Changes a raw contact as the phone does: a new version, dirty unless the sync adapter writes. */
	private int updateRawContact(SQLiteDatabase db, long rawId, ContentValues values, boolean syncAdapter) {
		ContentValues v = new ContentValues(values);
		if (!syncAdapter && !v.containsKey("dirty")) {
			v.put("dirty", 1);
		}
		String[] id = { String.valueOf(rawId) };
		int n = db.update("raw_contacts", v, "_id = ?", id);
		if (!v.containsKey("version")) {
			db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", id);
		}
		return n;
	}

	/**
	 * Joins the contacts of two raw contacts into the first one's contact (TYPE_KEEP_TOGETHER); the
	 * other types are not kept.
	 */
	private int join(SQLiteDatabase db, ContentValues values) {
		// The phone's provider also acts on TYPE_KEEP_SEPARATE and TYPE_AUTOMATIC and stores each
		// exception as a row; here those types change nothing and return 0, and no row is stored,
		// so a query of aggregation_exceptions throws IllegalArgumentException from table().
		if (values.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) {
			return 0;
		}
		db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
				+ " WHERE contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[] {
			values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1), values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2) });
		notifyChange(false);
		return 1;
	}

	/** After a change of its data: a new version, dirty unless the sync adapter writes, the name again. */
	private void touchRawContact(SQLiteDatabase db, Long rawId, boolean syncAdapter) {
		if (rawId == null) {
			return;
		}
		String id = String.valueOf(rawId);
		db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
				+ " WHERE _id = ?", new String[] { id });
		db.execSQL(UPDATE_DISPLAY_NAME, new String[] { NAME_KINDS[0], NAME_KINDS[1], NAME_KINDS[2],
			NAME_KINDS[3], NAME_KINDS[4], NAME_KINDS[0], NAME_KINDS[1], NAME_KINDS[2], NAME_KINDS[3], id });
	}

	private static Long rawContactOfData(SQLiteDatabase db, long dataId) {
		Cursor c = db.rawQuery("SELECT raw_contact_id FROM data WHERE _id = ?",
				new String[] { String.valueOf(dataId) });
		try {
			return c.moveToFirst() ? c.getLong(0) : null;
		} finally {
			c.close();
		}
	}

	private static String table(int match, Uri uri) {
		switch (match) {
		case CONTACTS:
			return "view_contacts";
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID:
			return "raw_contacts";
		case CONTACTS_PHOTO:
		case DATA:
		case PHONES:
		case EMAILS:
			return "view_data";
		case GROUPS:
		case GROUPS_ID:
			return "groups";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** Selection and arguments with what the URI names: { where, args... }. */
	private static String[] where(int match, Uri uri, String selection, String[] selectionArgs) {
		String condition;
		String arg;
		switch (match) {
		case RAW_CONTACTS_ID:
		case GROUPS_ID:
			condition = "_id = ?";
			arg = uri.getLastPathSegment();
			break;
		case CONTACTS_PHOTO:
			condition = "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)";
			arg = uri.getPathSegments().get(1);
			break;
		case PHONES:
		case EMAILS:
			condition = "mimetype = ?";
			arg = match == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
			break;
		case PHONE_LOOKUP:
			// the arguments of PHONE_LOOKUP_FROM come first
			return DeviceDb.args(selection, DeviceDb.args(Phone.CONTENT_ITEM_TYPE,
					DeviceDb.args(uri.getLastPathSegment(), selectionArgs)));
		default:
			return DeviceDb.args(selection, selectionArgs);
		}
		return DeviceDb.args(DeviceDb.and(condition, selection), DeviceDb.args(arg, selectionArgs));
	}

	/** The ids of the rows that the selection picks, read before they are changed. */
	private static Set<Long> ids(SQLiteDatabase db, String from, String selection, String[] args) {
		Set<Long> ids = new HashSet<Long>();
		Cursor c = DeviceDb.select(db, new String[] { "_id" }, from, selection, args, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * The phone announces every change under its authority; observers here listen on the tables
	 * (Robolectric matches an observer only by its own URI or those below it), so each is told.
	 */
	private void notifyChange(boolean syncAdapter) {
		boolean[] batch = mBatch.get();
		if (batch != null) {
			batch[0] = true;
			return;
		}
		android.content.ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(ContactsContract.AUTHORITY_URI, null, !syncAdapter);
		cr.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, !syncAdapter);
		cr.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null, !syncAdapter);
		cr.notifyChange(ContactsContract.Data.CONTENT_URI, null, !syncAdapter);
		cr.notifyChange(ContactsContract.Groups.CONTENT_URI, null, !syncAdapter);
	}
}
