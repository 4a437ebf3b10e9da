/*
 * Constants shared by the provider and its clients: the authority and, for the SyncInfo and
 * history tables, their column names, MIME types and content URIs. Each CONTENT_URI is the
 * authority plus the path that the provider's UriMatcher matches; appending /<id> selects one row.
 */
package com.chinamobile.icontacts.im.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * iContacts provider constants
 */
public final class IContacts {
	/**
	 * Must match the host part of each CONTENT_URI below, which the provider matches against this
	 * value.
	 */
	public static final String AUTHORITY = "com.chinamobile.icontacts.im.rms";

	private IContacts() {
	}

	/**
	 * Table constants for SyncInfo table
	 * 
	 * 
	 */
	public static final class SyncInfo implements BaseColumns {

		/**
		 * The dir type is returned by getType for the whole-table URI, the item type for a single
		 * row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.icontacts.SyncInfo";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.icontacts.SyncInfo";
		public static final String KEY_CONTACT_ID = "contact_id";
		public static final String KEY_SOURCE_ID = "source_id";
		public static final String KEY_HASH_CODE = "hash_code";
		public static final String KEY_VERSION = "version";

		/**
		 * No TABLE_NAME here; the provider names this table SyncInfo, matching this path.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.chinamobile.icontacts.im.rms/SyncInfo");

		private SyncInfo() {
		}
	}

	/**
	 * Table constants for SyncHistory table
	 * 
	 * 
	 */
	public static final class SyncHistory implements BaseColumns {
		/**
		 * Also the URI path segment; the table and the path share the name.
		 */
		public static final String TABLE_NAME = "history";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.icontacts.history";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.icontacts.history";
		public static final String ACTION = "action";
		public static final String RESULT = "result";
		public static final String CODE = "errorCode";
		public static final String MESSAGE = "errorMsg";
		public static final String SERVERBEFORE = "serverbefore";
		public static final String SERVERAFTER = "serverafter";
		public static final String SERVERSKIP = "serverskip";
		public static final String SERVEREQUAL = "serverequal";
		public static final String SERVERSECCESS = "serverseccess";
		public static final String SERVERFAIL = "serverfail";
		public static final String SERVERADDIDS = "serverAddIds";
		public static final String SERVERUPDATEIDS = "serverUpdateIds";
		public static final String SERVERDELETEIDS = "serverDeleteIds";
		public static final String LOCADD = "locadd";
		public static final String LOCREPLACE = "locreplace";
		public static final String LOCDELETE = "locdelete";
		/**
		 * SERVERNOTSYNC is created as a column but left out of the provider's history projection
		 * map.
		 */
		public static final String SERVERNOTSYNC = "serverNotSync";
		public static final String CREATED_DATE = "created";

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.chinamobile.icontacts.im.rms/history");

		private SyncHistory() {
		}
	}

}
