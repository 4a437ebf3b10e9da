/*
 * Shared by the stand-ins for the phone's content providers (contacts, SMS/MMS, call log, SIM) on the
 * machines where the app runs under Robolectric: opens their SQLite files and builds their queries.
 */
package device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

final class DeviceDb {

	/** One helper per database file, so a stand-in registered under several authorities shares its rows. */
	private static final Map<String, SQLiteOpenHelper> sHelpers = new HashMap<String, SQLiteOpenHelper>();

	private DeviceDb() {
	}

	static synchronized SQLiteDatabase open(Context context, String name, final String[] schema) {
		String path = context.getDatabasePath(name).getPath();
		SQLiteOpenHelper helper = sHelpers.get(path);
		if (helper == null) {
			helper = new SQLiteOpenHelper(context, name, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					for (String sql : schema) {
						db.execSQL(sql);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			sHelpers.put(path, helper);
		}
		return helper.getWritableDatabase();
	}

	/**
	 * SELECT with the projection joined as it is: the app puts SQL of its own into projections and
	 * sort orders (FROM ... GROUP BY ... --, LIMIT), which the phone's providers hand to SQLite unchecked.
	 */
	static Cursor select(SQLiteDatabase db, String[] projection, String from, String where, String[] args,
			String sortOrder) {
		String columns = projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection);
		if (columns.contains("--")) {
			// the app's statement ends in a comment: what a provider appends, and the arguments
			// bound there, are not read
			return db.rawQuery("SELECT " + columns, null);
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(columns);
		sql.append(" FROM ").append(from);
		if (!TextUtils.isEmpty(where)) {
			sql.append(" WHERE ").append(where);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		return db.rawQuery(sql.toString(), args);
	}

	/** The two conditions joined by AND; either may be empty. */
	static String and(String a, String b) {
		if (TextUtils.isEmpty(a)) {
			return b;
		}
		if (TextUtils.isEmpty(b)) {
			return a;
		}
		return "(" + a + ") AND (" + b + ")";
	}

	/** The arguments with first put in front (for a condition that and() puts before the caller's). */
	static String[] args(String first, String[] rest) {
		int n = rest == null ? 0 : rest.length;
		String[] all = new String[n + 1];
		all[0] = first;
		for (int i = 0; i < n; i++) {
			all[i + 1] = rest[i];
		}
		return all;
	}

	/** The arguments of a { where, args... } array. */
	static String[] rest(String[] where) {
		String[] rest = new String[where.length - 1];
		System.arraycopy(where, 1, rest, 0, rest.length);
		return rest;
	}
}
