/*
 * Opens the app's SQLite database through one process-wide SQLiteOpenHelper that init(Context)
 * creates and getDatabase() hands to the data managers, so init must run before any database
 * access. Creating the database builds the list, keyword and intercepted-message tables, then
 * starts a background task that fills the keyword table with a default set. Upgrading keeps the
 * list and message rows by renaming those tables aside, rebuilding the schema through onCreate and
 * copying back the columns both versions share. The keyword table is dropped instead and refilled
 * by that same task.
 */
package com.chinamobile.icontacts.im.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "icontacts.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older file is opened.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * When non-null, getDatabase returns this instead of asking the helper.
     */
    private static SQLiteDatabase mDatabase;

    private static DatabaseHelper instance;

    /**
     * Later calls keep the first helper and ignore their context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names must match BlackWhiteListDBManager.BlackWhiteList. Unlike intercept_sms,
        // _id here has no AUTOINCREMENT, so SQLite may reuse the ids of deleted rows.
        String sqlBlackWhitelist = "CREATE TABLE BLACKWHITELIST (_id INTEGER PRIMARY KEY,"
                + "flag INTEGER NOT NULL,number TEXT NOT NULL,name TEXT);";

        String sqlKeywordList = "CREATE TABLE KEYWORDLIST (_id INTEGER PRIMARY KEY,"
                + "grade INTEGER,keyword TEXT NOT NULL,mold TEXT,isoff INTEGER,"
                + "type INTEGER NOT NULL);";

        String sqlSmsList = "CREATE TABLE intercept_sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "thread_id INTEGER,"
                + "address TEXT,"
                + "person INTEGER,"
                + "date INTEGER,"
                + "rev_date INTEGER,"
                + "protocol INTEGER,"
                + "read INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT -1,"
                + "type INTEGER,"
                + "reply_path_present INTEGER,"
                + "subject TEXT,"
                + "body TEXT,"
                + "service_center TEXT,"
                + "locked INTEGER DEFAULT 0,"
                + "folder_id INTEGER,"
                + "broadcast INTEGER DEFAULT 0,"
                + "security INTEGER DEFAULT 0"
                + ");";

        // None of these statements uses IF NOT EXISTS, so onUpgrade must move or drop the old
        // tables before calling onCreate.
        db.execSQL(sqlBlackWhitelist);
        db.execSQL(sqlKeywordList);
        db.execSQL(sqlSmsList);

        // The seeding runs on a background thread, so onCreate does not wait for it and the
        // keyword table may still be empty when creation ends; because onUpgrade calls onCreate,
        // it also runs after each upgrade.
        LoadKeyWordDataTask keyWordDataTask = new LoadKeyWordDataTask();
        keyWordDataTask.execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both kept tables must be renamed before onCreate recreates them under their own names.
        // Each flag records whether that table existed in the old file, so copyBack runs only for
        // tables that were actually moved.
        boolean keepBlackWhitelist = moveAside(db, "BLACKWHITELIST");
        String sqlKeywordList = "DROP TABLE IF EXISTS KEYWORDLIST";
        boolean keepSmsList = moveAside(db, "intercept_sms");
        db.execSQL(sqlKeywordList);
        onCreate(db);
        if (keepBlackWhitelist) {
            copyBack(db, "BLACKWHITELIST");
        }
        if (keepSmsList) {
            copyBack(db, "intercept_sms");
        }
    }

    /**
     * Returns false and changes nothing when the table is absent; otherwise it first drops any
     * existing <table>_old so the rename can't collide with it.
     */
    private static boolean moveAside(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[] { table });
        try {
            if (!c.moveToFirst()) {
                return false;
            }
        } finally {
            c.close();
        }
        db.execSQL("DROP TABLE IF EXISTS " + table + "_old");
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + table + "_old");
        return true;
    }

    /**
     * Copies only columns present in both tables, quoted and in the old table's order. For
     * BLACKWHITELIST at this schema, all four columns _id, flag, number and name match, so rows
     * keep their ids. A column present only in the old table is lost when it is dropped. If no
     * column is shared, no rows are copied, but the _old table is still dropped.
     */
    private static void copyBack(SQLiteDatabase db, String table) {
        List<String> newCols = columnsOf(db, table);
        StringBuilder cols = new StringBuilder();
        for (String col : columnsOf(db, table + "_old")) {
            if (newCols.contains(col)) {
                if (cols.length() > 0) {
                    cols.append(',');
                }
                cols.append('"').append(col).append('"');
            }
        }
        if (cols.length() > 0) {
            db.execSQL("INSERT INTO " + table + " (" + cols + ") SELECT " + cols + " FROM "
                    + table + "_old");
        }
        db.execSQL("DROP TABLE " + table + "_old");
    }

    private static List<String> columnsOf(SQLiteDatabase db, String table) {
        List<String> cols = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                cols.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        return cols;
    }

    /**
     * Before init has run, getInstance() returns null and this call throws a NullPointerException,
     * which the BlackWhiteListDBManager queries and deletes catch but insertBlackWhiteList does
     * not. Writes use this same handle.
     */
    public static SQLiteDatabase getDatabase() {
        return mDatabase != null ? mDatabase : getInstance().getReadableDatabase();
    }

    /**
     * Seeds KEYWORDLIST through KeyWordListDBManager, one row per call in the order listed; the
     * table already exists because onCreate runs its CREATE statements before starting this task.
     */
    private class LoadKeyWordDataTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected Object doInBackground(Object... params) {

            KeyWordListDBManager.insertKeyWordList(0, "av女", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "a片", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "惠&精装&送", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "推销员&班&訓练", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "埔王&性价比", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "富安娜&折上折", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "富安娜&抢购", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "墅&样板&预约", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "江景&畅享&认购", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "我司&电&税&等", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "天钻&抢购&精装", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "关稽&税汇&贸政", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "卖铺&稳赚&轴批", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "cbd&星品&绝版", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "房&朝南&龙华", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "【系统提示】", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "技巧&至关&采购", "商业广告", 1, 1);

            KeyWordListDBManager.insertKeyWordList(0, "江南西&纯街铺&街面", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "技巧&老师&课", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "发&正&票&规&验", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "兴业银&支&益理", "", 1, 1);
            KeyWordListDBManager
                    .insertKeyWordList(0, "技巧&深圳&ｋｐｉ", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "折&羊&鄂尔多斯", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "富力&房&装", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "房&装&金港", "商业广告", 1, 1);

            KeyWordListDBManager.insertKeyWordList(2, "23日&2853998&会所&佳丽&潮州汇景&综艺广场",
                    "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "建仓&股&获利", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "%&主&任&您&行&询&钱", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(3, "？致电83759795，学", "商业广告", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "白皮书", "反动信息", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "办证", "反动信息", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "抽奖", "反动信息", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "风雨神州论坛", "反动信息", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "复仇", "反动信息", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "上门&小姐&深圳&热线", "涉黄", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "港生&港身&预约", "涉黑", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "宁波&建仓&收益&鑫发", "涉黑", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "中华&芙蓉&黄鹤楼", "涉黑", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "售绝&战训&赚&顶", "涉黑", 1, 1);

            KeyWordListDBManager.insertKeyWordList(2, "qq：1822581309", "涉黑", 1, 1);
            KeyWordListDBManager.insertKeyWordList(2, "24小时&上门&小姐&服务", "涉黄", 1, 1);
            KeyWordListDBManager.insertKeyWordList(2, "找清纯:学生妹做朋友 卜公13528001948", "涉黑", 1,
                    1);
            KeyWordListDBManager.insertKeyWordList(2, "66606388&优秀技师&沐浴体验&金城桑拿", "涉黄", 1,
                    1);
            KeyWordListDBManager.insertKeyWordList(0, "减免稅&政策&稽查", "SP诱骗欺诈", 1, 1);
            KeyWordListDBManager.insertKeyWordList(2, "12590&什么&我&歌", "SP诱骗欺诈", 1, 1);
            KeyWordListDBManager.insertKeyWordList(2, "12590&按", "SP诱骗欺诈", 1, 1);
            KeyWordListDBManager.insertKeyWordList(0, "你拔１259o２5423听吧", "SP诱骗欺诈", 1, 1);
            KeyWordListDBManager.insertKeyWordList(1, "建仓&股&获利", "诈骗信息", 1, 1);

            KeyWordListDBManager.insertKeyWordList(2, "cntvcwtv3.com", "诈骗信息", 1, 1);
            KeyWordListDBManager.insertKeyWordList(2, "你电话１259o２5423听吧&歌", "诈骗信息", 1, 1);

            return params;
        }

    }
}
