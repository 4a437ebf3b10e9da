/*
 * Stands in for the phone's media store (authority media: content://media/<volume>/images/media,
 * .../video/media, .../audio/media and their items) on the machines where the app runs under
 * Robolectric, which has none. Keeps the pictures, videos and sounds written to it, as the gallery,
 * the camera or the sound recorder write them: a row for each, and its bytes in a file of its own
 * (the row's _data), written and read through openFile.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MediaProvider extends ContentProvider {

	private static final String[] SCHEMA = {
		"CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT, _data TEXT,"
				+ " _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER)",
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase db() {
		return DeviceDb.open(getContext(), "media.db", SCHEMA);
	}

	/** The MIME type of an item, as the row keeps it. */
	@Override
	public String getType(Uri uri) {
		if (id(uri) == null) {
			return null;
		}
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] where = where(uri, selection, selectionArgs);
		Cursor c = DeviceDb.select(db(), projection, "media", where[0], DeviceDb.rest(where), sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A new item of the collection; without a _data of its own, its bytes go to a new file of the
	 * store, which the writer then fills through openFile.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		if (id(uri) != null) {
			throw new IllegalArgumentException("Cannot insert into URI " + uri);
		}
		ContentValues v = new ContentValues(values);
		v.put("volume", path.get(0));
		v.put("kind", path.get(1));
		if (!v.containsKey("date_added")) {
			v.put("date_added", System.currentTimeMillis() / 1000L);
		}
		SQLiteDatabase db = db();
		long id = db.insertOrThrow("media", "_data", v);
		if (!v.containsKey("_data")) {
			String name = v.getAsString("_display_name");
			File file = new File(getContext().getDir("media", Context.MODE_PRIVATE), id + "_"
					+ (name != null ? name : path.get(1)));
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot create " + file, e);
			}
			ContentValues data = new ContentValues();
			data.put("_data", file.getPath());
			db.update("media", data, "_id = ?", new String[] { String.valueOf(id) });
		}
		Uri item = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(item, null);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int count = db().update("media", values, where[0], DeviceDb.rest(where));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] where = where(uri, selection, selectionArgs);
		int count = db().delete("media", where[0], DeviceDb.rest(where));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/** The bytes of an item, kept in its _data file. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (id(uri) == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return openFileHelper(uri, mode);
	}

	/** The item id of content://media/VOLUME/KIND/media/ID, null for a collection. */
	private static String id(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 4 && "media".equals(path.get(2))) {
			return path.get(3);
		}
		if (path.size() == 3 && "media".equals(path.get(2))) {
			return null;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** Selection and arguments: { where, args... }, limited to the URI's volume, kind and item. */
	private static String[] where(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		String id = id(uri);
		String own = id == null ? "volume = ? AND kind = ?" : "volume = ? AND kind = ? AND _id = ?";
		String[] ownArgs = id == null ? new String[] { path.get(0), path.get(1) }
				: new String[] { path.get(0), path.get(1), id };
		String[] rest = selectionArgs == null ? new String[0] : selectionArgs;
		String[] args = new String[ownArgs.length + rest.length + 1];
		args[0] = DeviceDb.and(own, selection);
		System.arraycopy(ownArgs, 0, args, 1, ownArgs.length);
		System.arraycopy(rest, 0, args, 1 + ownArgs.length, rest.length);
		return args;
	}
}
