/*
 * Defines the content provider authority and the URI, MIME types, default sort order and column
 * names of a sync-state table, for code that queries or updates it. Both classes only hold
 * constants, and their private constructors stop them from being instantiated.
 */
package com.chinamobile.icontracts.im.sync.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SyncStateContract {
    public static final String AUTHORITY = "com.chinamobile.icontracts.im.sync";
    
    private SyncStateContract() {
    }
    

    public static final class SyncState implements BaseColumns {
        public static final String TABLE_NAME = "syncstate";

        private SyncState() {
        }
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_NAME);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        public static final String DEFAULT_SORT_ORDER = "_id DESC";

        public static final String RAW_CONTACT_ID = "raw_contact_id";
        public static final String DELETED = "deleted";

        public static final String SERVER_ID = "server_id";

        public static final String DIRTY = "dirty";

        public static final String USERID = "userid";
        public static final String VERSION = "version";

    }
}
