/*
 * Keeps each synced contact's sync state in one SQLite table and serves it through a content
 * provider that accepts only the table's uri. Queries, updates and deletes get their selection
 * from where(), which rejects any other uri, while insert checks the uri itself. Every write
 * notifies observers of the uri, and query registers its cursor on that same uri, so open cursors
 * learn of changes. DatabaseHelper builds the table on first open and rebuilds it empty when
 * DATABASE_VERSION changes.
 */
package com.chinamobile.icontracts.im.sync.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.chinamobile.icontracts.im.sync.provider.SyncStateContract.SyncState;

/**
 * Keeps the sync state of each synced contact (SyncStateContract): its raw contact id, its id on
 * the server, the user it was synced for and its version at that time.
 */
public class SyncStateProvider extends ContentProvider {

	private static final String DATABASE_NAME = "syncstate.db";
	private static final int DATABASE_VERSION = 1;

	private static final int SYNCSTATES = 1;

	/**
	 * Only the table's path under SyncStateContract.AUTHORITY matches, as code SYNCSTATES; every
	 * other uri gives NO_MATCH and so an IllegalArgumentException below.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(SyncStateContract.AUTHORITY, SyncState.TABLE_NAME, SYNCSTATES);
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened or created on the first
		// get*Database call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case SYNCSTATES:
			return SyncState.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The uri is checked inside where(), so an unknown uri throws before any query runs; a
		// null sortOrder falls back to the contract's default.
		Cursor c = db.query(SyncState.TABLE_NAME, projection, where(uri, selection), selectionArgs,
				null, null, sortOrder == null ? SyncState.DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != SYNCSTATES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// With empty values SQLite needs one named column, so RAW_CONTACT_ID is inserted as null;
		// the DELETED and DIRTY columns still take their default 0.
		long rowId = db.insert(SyncState.TABLE_NAME, SyncState.RAW_CONTACT_ID, values);
		// SQLiteDatabase.insert returns -1 on failure, so only a real row id yields a uri;
		// otherwise a SQLException is thrown instead of a null return.
		if (rowId > 0) {
			Uri stateUri = ContentUris.withAppendedId(SyncState.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(stateUri, null);
			return stateUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(SyncState.TABLE_NAME, values, where(uri, selection), selectionArgs);
		// Observers are notified even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(SyncState.TABLE_NAME, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/** The selection, for the one uri that the app uses (the table's). */
	private static String where(Uri uri, String selection) {
		switch (sUriMatcher.match(uri)) {
		case SYNCSTATES:
			return selection;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// DELETED and DIRTY are NOT NULL with default 0; the other state columns may stay
			// null.
			db.execSQL("CREATE TABLE " + SyncState.TABLE_NAME + " (" + SyncState._ID
					+ " INTEGER PRIMARY KEY," + SyncState.RAW_CONTACT_ID + " INTEGER,"
					+ SyncState.DELETED + " INTEGER NOT NULL DEFAULT 0," + SyncState.SERVER_ID
					+ " INTEGER," + SyncState.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
					+ SyncState.USERID + " TEXT," + SyncState.VERSION + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops all stored state rather than migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + SyncState.TABLE_NAME);
			onCreate(db);
		}
	}
}
