/*
 * Stands in for the phone's call log provider (authority call_log, content://call_log/calls) on the
 * machines where the app runs under Robolectric, which has none. Keeps the calls written to it in SQLite.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

public class CallLogProvider extends ContentProvider {

	private static final int CALLS = 1;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
				+ " date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER,"
				+ " numberlabel TEXT, countryiso TEXT, geocoded_location TEXT, is_read INTEGER)",
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase db() {
		return DeviceDb.open(getContext(), "calllog.db", SCHEMA);
	}

	@Override
	public String getType(Uri uri) {
		// Always null, unlike the phone's call log provider, which gives
		// CallLog.Calls.CONTENT_TYPE for the calls URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] where = where(uri, selection, selectionArgs);
		Cursor c = DeviceDb.select(db(), projection, "calls", where[0], DeviceDb.rest(where),
				TextUtils.isEmpty(sortOrder) ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CALLS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = db().insertOrThrow("calls", "number", values);
		notifyChange();
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int count = db().update("calls", values, where[0], DeviceDb.rest(where));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int count = db().delete("calls", where[0], DeviceDb.rest(where));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** Selection and arguments: { where, args... }. */
	private static String[] where(Uri uri, String selection, String[] selectionArgs) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return DeviceDb.args(selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The app listens on content://call_log/calls itself (without the URIs below it). */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}
}
