/*
 * Serves the SyncInfo and history SQLite tables of contacts.db through content URIs. sUriMatcher
 * turns each URI into a table code or a single-row code. query builds the SELECT with
 * SQLiteQueryBuilder, insert accepts only table URIs, and update and delete AND a row id with the
 * caller's where clause. Each write notifies the ContentResolver so that observers, and cursors
 * tied by setNotificationUri, can reload. DatabaseHelper creates both tables and, on upgrade,
 * drops and recreates them.
 */
package com.chinamobile.icontacts.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.provider.IContacts.SyncHistory;
import com.chinamobile.icontacts.im.provider.IContacts.SyncInfo;

import java.util.HashMap;

/**
 * iContact Provider
 */
public class IContactsProvider extends ContentProvider {

	/**
	 * Odd codes address a whole table, even codes a single row of it.
	 */
	private static final int SYNCINFOS = 1;
	private static final int SYNCINFO_ID = 2;
	private static final int HISTORYS = 3;
	private static final int HISTORY_ID = 4;

	private static final UriMatcher sUriMatcher;
	/**
	 * Projection maps pass each allowed column name through unchanged; a plain column name outside
	 * the map makes SQLiteQueryBuilder throw IllegalArgumentException.
	 */
	private static HashMap<String, String> sSyncInfoProjectionMap;
	private static HashMap<String, String> syncHistoryProjectionMap;
	public static final String SYNC_INFO_TABLE_NAME = "SyncInfo";
	private static final String DATABASE_NAME = "contacts.db";
	/**
	 * Raising this runs onUpgrade, which deletes all stored rows.
	 */
	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper mOpenHelper;

	static {
		// NO_MATCH makes unknown URIs return -1, which every method rejects with
		// IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(IContacts.AUTHORITY, "SyncInfo", SYNCINFOS); // 全表
		// # matches only a numeric segment, so for SyncInfo/7 under AUTHORITY the code is
		// SYNCINFO_ID and getPathSegments().get(1) is 7.
		sUriMatcher.addURI(IContacts.AUTHORITY, "SyncInfo/#", SYNCINFO_ID); // 单列
		sUriMatcher.addURI(IContacts.AUTHORITY, "history", HISTORYS);
		sUriMatcher.addURI(IContacts.AUTHORITY, "history/#", HISTORY_ID);

		sSyncInfoProjectionMap = new HashMap<String, String>();
		sSyncInfoProjectionMap.put(SyncInfo._ID, SyncInfo._ID);
		sSyncInfoProjectionMap.put(SyncInfo.KEY_CONTACT_ID,
				SyncInfo.KEY_CONTACT_ID);
		sSyncInfoProjectionMap.put(SyncInfo.KEY_SOURCE_ID,
				SyncInfo.KEY_SOURCE_ID);
		sSyncInfoProjectionMap
				.put(SyncInfo.KEY_HASH_CODE, SyncInfo.KEY_HASH_CODE);
		sSyncInfoProjectionMap.put(SyncInfo.KEY_VERSION, SyncInfo.KEY_VERSION);

		// SERVERNOTSYNC is not added, though the history table has that column.
		syncHistoryProjectionMap = new HashMap<String, String>();
		syncHistoryProjectionMap.put(SyncHistory._ID, SyncHistory._ID);
		syncHistoryProjectionMap.put(SyncHistory.ACTION, SyncHistory.ACTION);
		syncHistoryProjectionMap.put(SyncHistory.RESULT, SyncHistory.RESULT);
		syncHistoryProjectionMap.put(SyncHistory.CODE, SyncHistory.CODE);
		syncHistoryProjectionMap.put(SyncHistory.MESSAGE, SyncHistory.MESSAGE);
		syncHistoryProjectionMap.put(SyncHistory.SERVERBEFORE,
				SyncHistory.SERVERBEFORE);
		syncHistoryProjectionMap.put(SyncHistory.SERVERAFTER,
				SyncHistory.SERVERAFTER);
		syncHistoryProjectionMap.put(SyncHistory.SERVERSKIP,
				SyncHistory.SERVERSKIP);
		syncHistoryProjectionMap.put(SyncHistory.SERVEREQUAL,
				SyncHistory.SERVEREQUAL);
		syncHistoryProjectionMap.put(SyncHistory.SERVERSECCESS,
				SyncHistory.SERVERSECCESS);
		syncHistoryProjectionMap.put(SyncHistory.SERVERFAIL,
				SyncHistory.SERVERFAIL);
		syncHistoryProjectionMap.put(SyncHistory.SERVERADDIDS,
				SyncHistory.SERVERADDIDS);
		syncHistoryProjectionMap.put(SyncHistory.SERVERUPDATEIDS,
				SyncHistory.SERVERUPDATEIDS);
		syncHistoryProjectionMap.put(SyncHistory.SERVERDELETEIDS,
				SyncHistory.SERVERDELETEIDS);
		syncHistoryProjectionMap.put(SyncHistory.LOCADD, SyncHistory.LOCADD);
		syncHistoryProjectionMap.put(SyncHistory.LOCREPLACE,
				SyncHistory.LOCREPLACE);
		syncHistoryProjectionMap
				.put(SyncHistory.LOCDELETE, SyncHistory.LOCDELETE);
		syncHistoryProjectionMap.put(SyncHistory.CREATED_DATE,
				SyncHistory.CREATED_DATE);

	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case SYNCINFOS: {
			qb.setTables(SYNC_INFO_TABLE_NAME);
			qb.setProjectionMap(sSyncInfoProjectionMap);
			break;
		}
		// No projection map is set here, so the caller's projection reaches the SQL unchanged,
		// unlike the other three branches.
		case SYNCINFO_ID: {
			qb.setTables(SYNC_INFO_TABLE_NAME);
			String noteId = uri.getPathSegments().get(1);
			// The builder ANDs appendWhere text with the caller's selection, giving for example
			// _id=7 AND (selection).
			qb.appendWhere(SyncInfo._ID + "=" + noteId);
			break;
		}
		case HISTORYS: {
			qb.setTables(SyncHistory.TABLE_NAME);
			qb.setProjectionMap(syncHistoryProjectionMap);
			break;
		}
		case HISTORY_ID: {
			qb.setTables(SyncHistory.TABLE_NAME);
			qb.setProjectionMap(syncHistoryProjectionMap);
			String historyId = uri.getPathSegments().get(1);
			qb.appendWhere(SyncHistory._ID + "=" + historyId);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// No groupBy or having; selectionArgs fill the ? placeholders in selection.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Registers with descendants, so writes notified on a row URI also reach a cursor on the
		// table URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case SYNCINFOS:
			return SyncInfo.CONTENT_TYPE;
		case SYNCINFO_ID:
			return SyncInfo.CONTENT_ITEM_TYPE;
		case HISTORYS:
			return SyncHistory.CONTENT_TYPE;
		case HISTORY_ID:
			return SyncHistory.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Row URIs and unknown URIs both fail here, before any database work.
		if (sUriMatcher.match(uri) != SYNCINFOS
				&& sUriMatcher.match(uri) != HISTORYS) {
			throw new IllegalArgumentException("UnknowURI" + uri);
		}

		ContentValues values;

		// Copied so the copy, not the caller's object, goes to db.insert; null becomes an empty
		// set.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Stays 0 only if the switch matched nothing, which the check above rules out; db.insert
		// returns -1 on failure.
		long rowId = 0;
		switch (sUriMatcher.match(uri)) {
		case SYNCINFOS:
			rowId = db.insert(SYNC_INFO_TABLE_NAME, null, values);
			break;
		case HISTORYS:
			rowId = db.insert(SyncHistory.TABLE_NAME, null, values);
			break;
		default:
			break;
		}

		// Any failure, including an empty values set that SQLite rejects, ends at the SQLException
		// below.
		if (rowId > 0) {

			Uri noteUri = null;
			// The returned URI is the table's CONTENT_URI plus the new row id, e.g. history/12.
			if (sUriMatcher.match(uri) == HISTORYS) {
				noteUri = ContentUris.withAppendedId(SyncHistory.CONTENT_URI,
						rowId);
			} else if (sUriMatcher.match(uri) == SYNCINFOS) {
				noteUri = ContentUris.withAppendedId(SyncInfo.CONTENT_URI,
						rowId);
			}

			// Notifies the new row's URI, which table-level cursors also receive.
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SYNCINFOS:
			count = db.delete(SYNC_INFO_TABLE_NAME, where, whereArgs);
			break;

		case SYNCINFO_ID:
			// The id comes straight from the numeric path segment; with where status=1 the clause
			// becomes _id=7 AND (status=1), and an empty where leaves just _id=7.
			String syncId = uri.getPathSegments().get(1);
			count = db.delete(SYNC_INFO_TABLE_NAME,
					SyncInfo._ID
							+ "="
							+ syncId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case HISTORYS:
			count = db.delete(SyncHistory.TABLE_NAME, where, whereArgs);
			break;
		case HISTORY_ID:
			String id = uri.getPathSegments().get(1);
			count = db.delete(SyncHistory.TABLE_NAME, SyncHistory._ID + "="
					+ id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SYNCINFOS:
			count = db.update(SYNC_INFO_TABLE_NAME, values, where, whereArgs);
			break;
		case SYNCINFO_ID:
			String syncId = uri.getPathSegments().get(1);
			// Same id-plus-where composition as delete; whereArgs bind only the ? placeholders in
			// the caller's where.
			count = db.update(SYNC_INFO_TABLE_NAME, values, SyncInfo._ID
					+ "="
					+ syncId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case HISTORYS:
			count = db.update(SyncHistory.TABLE_NAME, values, where, whereArgs);
			break;
		case HISTORY_ID:
			String noteId = uri.getPathSegments().get(1);
			count = db.update(SyncHistory.TABLE_NAME, values, SyncHistory._ID
					+ "="
					+ noteId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies the URI as given, even when no rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Named contacts.db at DATABASE_VERSION; SQLiteOpenHelper calls onCreate on first open and
	 * onUpgrade when the stored version is lower.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// INTEGER PRIMARY KEY makes _id the rowid, so the id that insert returns is the _id
			// that the row URIs use.
			db.execSQL("CREATE TABLE " + SYNC_INFO_TABLE_NAME + " ("
					+ SyncInfo._ID + " INTEGER PRIMARY KEY,"
					+ SyncInfo.KEY_CONTACT_ID + " INTEGER,"
					+ SyncInfo.KEY_SOURCE_ID + " INTEGER,"
					+ SyncInfo.KEY_HASH_CODE + " INTEGER,"
					+ SyncInfo.KEY_VERSION + " INTEGER" + ");");

			// The history table also carries SERVERNOTSYNC, which is absent from the projection
			// map.
			db.execSQL("CREATE TABLE " + SyncHistory.TABLE_NAME + " ("
					+ SyncHistory._ID + " INTEGER PRIMARY KEY,"
					+ SyncHistory.ACTION + " INTEGER,"
					+ SyncHistory.RESULT + " INTEGER,"
					+ SyncHistory.SERVERNOTSYNC + "  INTEGER,"
					+ SyncHistory.CODE + " INTEGER," + SyncHistory.MESSAGE
					+ " TEXT," + SyncHistory.SERVERBEFORE + " INTEGER,"
					+ SyncHistory.SERVERAFTER + " INTEGER,"
					+ SyncHistory.SERVERSKIP + " INTEGER,"
					+ SyncHistory.SERVEREQUAL + " INTEGER,"
					+ SyncHistory.SERVERSECCESS + " INTEGER,"
					+ SyncHistory.SERVERFAIL + " INTEGER,"
					+ SyncHistory.SERVERADDIDS + " INTEGER,"
					+ SyncHistory.SERVERUPDATEIDS + " INTEGER,"
					+ SyncHistory.SERVERDELETEIDS + " INTEGER,"
					+ SyncHistory.LOCADD + " INTEGER,"
					+ SyncHistory.LOCREPLACE + " INTEGER,"
					+ SyncHistory.LOCDELETE + " INTEGER,"
					+ SyncHistory.CREATED_DATE + " INTEGER" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Ignores oldVersion and newVersion: every upgrade drops both tables, losing their
			// rows, then rebuilds the current schema.
			db.execSQL("DROP TABLE IF EXISTS " + SYNC_INFO_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SyncHistory.TABLE_NAME);
			onCreate(db);
		}

	}

}
