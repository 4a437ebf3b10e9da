/*
 * Stands in for the phone's SIM contacts provider (authority icc, content://icc/adn) on the machines
 * where the app runs under Robolectric, which has none. Keeps the SIM contacts written to it in SQLite.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class IccProvider extends ContentProvider {

	private static final Uri ADN_URI = Uri.parse("content://icc/adn");

	private static final int ADN = 1;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("icc", "adn", ADN);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, emails TEXT)",
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase db() {
		return DeviceDb.open(getContext(), "icc.db", SCHEMA);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** As on the phone: every record in SIM order, with the columns name, number, emails and _id. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		Cursor c = db().rawQuery("SELECT name, number, emails, _id FROM adn ORDER BY _id", null);
		c.setNotificationUri(getContext().getContentResolver(), ADN_URI);
		return c;
	}

	/** A record from the values tag, number and emails, as the phone takes them. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		ContentValues v = new ContentValues();
		v.put("name", values.getAsString("tag"));
		v.put("number", values.getAsString("number"));
		v.put("emails", values.getAsString("emails"));
		long id = db().insertOrThrow("adn", null, v);
		getContext().getContentResolver().notifyChange(ADN_URI, null);
		return ContentUris.withAppendedId(ADN_URI, id);
	}

	/** The phone reads the record to delete from a where of the form tag='..' AND number='..'. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		String tag = "";
		String number = "";
		for (String term : (selection == null ? "" : selection).split(" AND ")) {
			String[] pair = term.split("=", 2);
			if (pair.length == 2) {
				String value = pair[1].trim();
				if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length() - 1);
				}
				if ("tag".equals(pair[0].trim())) {
					tag = value;
				} else if ("number".equals(pair[0].trim())) {
					number = value;
				}
			}
		}
		int count = db().delete("adn", "IFNULL(name, '') = ? AND IFNULL(number, '') = ?", new String[] { tag, number });
		if (count > 0) {
			getContext().getContentResolver().notifyChange(ADN_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Cannot update URI " + uri);
	}

	private static void check(Uri uri) {
		if (sMatcher.match(uri) != ADN) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
