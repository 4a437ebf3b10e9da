/*
 * Static methods over two tables: KEYWORDLIST, whose rows pair a keyword with a numeric type, and
 * intercept_sms, which holds intercepted messages. Before writing, keyword inserts and updates
 * call checkKeyWordByKeyWord and skip the write when the same keyword and type already exist. They
 * report one of the three status codes. isInterceptSms tests a message body against every stored
 * keyword, while insertSmsMessage stores a message and the read methods return lists, counts or a
 * per-address MessageList. The query and delete methods catch exceptions, log them and return an
 * empty list, 0 or false, so a caller cannot tell a failure from an empty result.
 */
package com.chinamobile.icontacts.im.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyWordListDBManager {

    private static final String TAG = KeyWordListDBManager.class.getSimpleName();
    /**
     * Result codes returned by the keyword insert and update methods and by insertSmsMessage;
     * EXIST means the keyword and type pair already has a row and nothing was written.
     */
    public static final int STATUS_CODE_FAIL = 0;
    public static final int STATUS_CODE_SUCCEED = 1;
    public static final int STATUS_CODE_EXIST = 2;
    public static final int KEYWORD_IFOFF = 0;

    public static final int KEYWORD_TYPE = 0;

    /**
     * Column names for KEYWORDLIST; the _ID column comes from BaseColumns, and the methods below
     * build their selections and ContentValues from these names.
     */
    public static final class KeyWordList implements BaseColumns {
        public static final String TABLE_NAME = "KEYWORDLIST";
        public static final String KEYWORD = "keyword";
        public static final String TYPE = "type";
        public static final String MOLD = "mold";
        public static final String IFOFF = "isoff";
        public static final String GRADE = "grade";

        /**
         * Private so the class is only a holder for constants.
         */
        private KeyWordList() {}
    }

    /**
     * Writes only the keyword and type columns, so grade, mold and isoff get no value from this
     * row. The result is SUCCEED when the insert returns a row id other than -1, and FAIL
     * otherwise; an exception from the insert is not caught here.
     */
    public static int insertKeyWordList(String mKeyword, int mType) {
        int result = STATUS_CODE_FAIL;
        // checkKeyWordByKeyWord also returns 0 when its query throws, so a failed check lets the
        // insert go ahead.
        if (checkKeyWordByKeyWord(mKeyword, mType) > 0) {
            result = STATUS_CODE_EXIST;
        } else {
            ContentValues values = new ContentValues();
            values.put(KeyWordList.KEYWORD, mKeyword);
            values.put(KeyWordList.TYPE, mType);
            long rowId = DatabaseHelper.getDatabase().insert(KeyWordList.TABLE_NAME, null, values);
            if (rowId != -1) {
                result = STATUS_CODE_SUCCEED;
            }
        }
        return result;
    }
    
    /**
     * The duplicate test looks only at keyword and type: a second call with the same keyword and
     * type but a different grade, mold or isoff returns EXIST and leaves the stored row unchanged.
     */
    public static int insertKeyWordList(int mGrade, String mKeyword, String mMold, int mIsOff, int mType) {
        int result = STATUS_CODE_FAIL;
        if (checkKeyWordByKeyWord(mKeyword, mType) > 0) {
            result = STATUS_CODE_EXIST;
        } else {
            ContentValues values = new ContentValues();
            values.put(KeyWordList.GRADE, mGrade);
            values.put(KeyWordList.KEYWORD, mKeyword);
            values.put(KeyWordList.MOLD, mMold);
            values.put(KeyWordList.IFOFF, mIsOff);
            values.put(KeyWordList.TYPE, mType);
            long rowId = DatabaseHelper.getDatabase().insert(KeyWordList.TABLE_NAME, null, values);
            if (rowId != -1) {
                result = STATUS_CODE_SUCCEED;
            }
        }
        return result;
    }

    /**
     * Re-saving a row whose keyword and type are unchanged returns EXIST, because the row itself
     * matches the check. For example, if row 5 holds "abc" with type 0, then
     * updateKeyWordList("abc", 5, 0) writes nothing.
     */
    public static int updateKeyWordList(String mKeyword, int mId, int mType) {
        int result = STATUS_CODE_FAIL;
        if (checkKeyWordByKeyWord(mKeyword, mType) > 0) {
            result = STATUS_CODE_EXIST;
        } else {
            String whereClause = KeyWordList._ID + "=?";
            String[] whereArgs = new String[] {
                String.valueOf(mId)
            };
            ContentValues values = new ContentValues();
            values.put(KeyWordList.KEYWORD, mKeyword);
            values.put(KeyWordList.TYPE, mType);
            long rowId = DatabaseHelper.getDatabase().update(KeyWordList.TABLE_NAME, values, whereClause, whereArgs);
            // update returns the number of rows changed, so 0 means no row has this _id and the
            // result stays FAIL.
            if (rowId != 0) {
                result = STATUS_CODE_SUCCEED;
            }
        }
        return result;
    }

    /**
     * Counts rows whose keyword equals mKeyword exactly and whose type equals mType. It returns 0
     * both when nothing matches and when the query throws, after logging the error.
     */
    public static int checkKeyWordByKeyWord(String mKeyword, int mType) {
        Cursor c = null;
        int count = 0;
        String selectClause = KeyWordList.KEYWORD + "=? and " + KeyWordList.TYPE + "=?";
        String[] selectArgs = new String[] {
            mKeyword, String.valueOf(mType)
        };
        try {
            c = DatabaseHelper.getDatabase().query(KeyWordList.TABLE_NAME, null, selectClause, selectArgs, null, null,
                    null);
            count = c.getCount();

        } catch (Exception e) {
            Log.d(TAG, "checkWhiteByNumber:" + e.getMessage());
        } finally {
            // Closing in finally releases the cursor on the success path and after a caught
            // exception.
            ApplicationUtils.closeCursor(c);
        }
        return count;
    }

    /**
     * Returns the _id of the first matching row, or 0 when nothing matches or the query fails. The
     * query has no order clause, so if several rows share the pair, which one comes first is up to
     * the database.
     */
    public static int getKeyWordId(String mKeyword, int mType) {
        int id = 0;
        String selectClause = KeyWordList.KEYWORD + "=? and " + KeyWordList.TYPE + "=?";
        String[] selectArgs = new String[] {
                mKeyword, String.valueOf(mType)
        };
            Cursor c = null;
            try {
                c = DatabaseHelper.getDatabase().query(KeyWordList.TABLE_NAME, null, selectClause, selectArgs, null, null, null);
                if (c != null && c.moveToFirst()) {
                    id = c.getInt(c.getColumnIndex(KeyWordList._ID));
                }
            } catch (Exception e) {
                Log.d(TAG, "checkBlackByName:" + e.getMessage());
            } finally {
                ApplicationUtils.closeCursor(c);
            }
            
        return id;
    }

    /**
     * Each BlackWhite carries only the row id and the keyword text, stored as its name, and the
     * list is ordered newest _id first. If a row fails partway through the loop, the rows already
     * read stay in the returned list.
     */
    public static List<BlackWhite> queryKeyWordList(int mType) {
        List<BlackWhite> keyWordList = new ArrayList<BlackWhite>();
        String selectClause = KeyWordList.TYPE + "=?";
        String[] selectArgs = new String[] {
            String.valueOf(mType)
        };
        Cursor c = null;
        try {
            c = DatabaseHelper.getDatabase().query(KeyWordList.TABLE_NAME, null, selectClause, selectArgs, null, null,
                    KeyWordList._ID + " DESC");
            while (c.moveToNext()) {
                BlackWhite keyword = new BlackWhite();
                keyword.setId(c.getInt(c.getColumnIndex(KeyWordList._ID)));
                keyword.setName(c.getString(c.getColumnIndex(KeyWordList.KEYWORD)));
                keyWordList.add(keyword);
            }
        } catch (Exception e) {
            Log.d(TAG, "queryKeyWordList:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        return keyWordList;
    }
    
    /**
     * Removes every keyword of the given type; the number of deleted rows is not reported, and
     * errors are only logged.
     */
    public static void deleteAllKeyWordList(int mType) {
        String selectClause = KeyWordList.TYPE + "=?";
        String[] selectArgs = new String[] {
            String.valueOf(mType)
        };
        try {
            DatabaseHelper.getDatabase().delete(KeyWordList.TABLE_NAME, selectClause, selectArgs);
        } catch (Exception e) {
            Log.d(TAG, "deleteAllKeyWordList:" + e.getMessage());
        }
    }

    /**
     * The count covers every row of this type; the DESC order clause does not change it.
     */
    public static int getKeyWordCount(int mType) {
        int count = 0;
        String selectClause = KeyWordList.TYPE + "=?";
        String[] selectArgs = new String[] {String.valueOf(mType)};
        Cursor c = null;
        try {
            c = DatabaseHelper.getDatabase().query(KeyWordList.TABLE_NAME, null, selectClause, selectArgs, null, null,
                    KeyWordList._ID + " DESC");
            count = c.getCount();
        } catch (Exception e) {
            Log.d(TAG, "getKeyWordCount:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        return count;
    }

    /**
     * Removes the row or rows that exactly match both keyword and type; nothing tells the caller
     * whether any row was found.
     */
    public static void deleteKeyWordListByKeyWord(String mKeyword, int mType) {
        String selectClause = KeyWordList.KEYWORD + "=? and " + KeyWordList.TYPE + "=?";
        String[] selectArgs = new String[] {mKeyword, String.valueOf(mType)};
        try {
            DatabaseHelper.getDatabase().delete(KeyWordList.TABLE_NAME, selectClause, selectArgs);
        } catch (Exception e) {
            Log.d(TAG, "deleteKeyWordListByKeyWord:" + e.getMessage());
        }
    }

//  ---------------------拦截短信---------------------------------------

    public static List<SmsMessage> getInterceptSmsList() {
        // Fills each SmsMessage with id, sender, body and date only, newest _id first. Thread id,
        // box type, status and read are not copied, so use getMessageList when those fields are
        // needed.
        List<SmsMessage> smsList = new ArrayList<SmsMessage>();
        Cursor c = null;
        try {
            c = DatabaseHelper.getDatabase().query(
                    "intercept_sms",
                    null, null, null, null, null,
                    "_id DESC");
            while (c.moveToNext()) {
                SmsMessage smsDo = new SmsMessage();
                smsDo.setId(c.getInt(c.getColumnIndex("_id")));
                smsDo.setFrom(c.getString(c.getColumnIndex("address")));
                smsDo.setBody(c.getString(c.getColumnIndex("body")));
                // date holds milliseconds since the epoch, as written by insertSmsMessage through
                // getTime(); getColumnIndexOrThrow makes a missing column throw, which ends the
                // loop with the rows read so far.
                smsDo.setDate(new Date(c.getLong(c.getColumnIndexOrThrow("date"))));
                smsList.add(smsDo);
            }
        } catch (Exception e) {
            Log.d(TAG, "getInterceptSmsList:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        return smsList;
    }

    /**
     * Total number of intercepted messages, read or unread.
     */
    public static int getInterceptSmsCount() {
        int count = 0;
        Cursor c = null;
        try {
            c = DatabaseHelper.getDatabase().query(
                    "intercept_sms",
                    null, null, null, null, null,
                    "_id DESC");
            count = c.getCount();
        } catch (Exception e) {
            Log.d(TAG, "getInterceptSmsCount:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        return count;
    }

    /**
     * Counts messages whose read column is 0; updateInterceptSms sets these to 1, after which this
     * count is 0.
     */
    public static int getInterceptUnReadSmsCount() {
        int count = 0;
        String selectClause = "read=?";
        String[] selectArgs = new String[] {
            String.valueOf(0)
        };
        Cursor c = null;
        try {
            c = DatabaseHelper.getDatabase().query(
                    "intercept_sms",
                    null, selectClause, selectArgs, null, null,
                    null);
            count = c.getCount();
        } catch (Exception e) {
            Log.d(TAG, "getInterceptSmsCount:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        return count;
    }

    /**
     * Stores the message without any duplicate check. Body and sender are trimmed before storage,
     * and a null body, sender or date throws a NullPointerException that is not caught here.
     */
    public static int insertSmsMessage(SmsMessage msg) {
        int result = STATUS_CODE_FAIL;
            ContentValues values = new ContentValues();
            values.put("thread_id", msg.getThreadId());
            values.put("body", msg.getBody().trim());
            values.put("address", msg.getFrom().trim());
            values.put("type", msg.getBoxType());
            values.put("status", msg.getStatus());
            values.put("read", msg.getRead());
            values.put("date", msg.getDate().getTime());
            long rowId = DatabaseHelper.getDatabase().insert("intercept_sms", null, values);
            if (rowId != -1) {
                result = STATUS_CODE_SUCCEED;
            }
        return result;
    }

    /**
     * Returns true only when at least one row with this _id was deleted; it returns false when no
     * row matches or when the delete throws.
     */
    public static boolean deleteInsertSmsMessage(int mId) {
        boolean isCount = false;
        String selectClause = "_id=?";
        String[] selectArgs = new String[] {String.valueOf(mId)};
        try {
            int count = DatabaseHelper.getDatabase()
                    .delete("intercept_sms", selectClause, selectArgs);
            if (count > 0) {
                isCount = true;
            } else {
                isCount = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "deleteKeyWordListByKeyWord:" + e.getMessage());
        }
        return isCount;
    }

    /**
     * Deletes every intercepted message from this address. The match is exact, and
     * insertSmsMessage stores addresses trimmed, so a number with surrounding spaces matches
     * nothing and the method returns false.
     */
    public static boolean deleteInsertSmsMessage(String mNumber) {
        boolean isCount = false;
        String selectClause = "address=?";
        String[] selectArgs = new String[] {mNumber};
        try {
            int count = DatabaseHelper.getDatabase()
                    .delete("intercept_sms", selectClause, selectArgs);
            if (count > 0) {
                isCount = true;
            } else {
                isCount = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "deleteKeyWordListByKeyWord:" + e.getMessage());
        }
        return isCount;
    }
    
    /**
     * Empties the intercept_sms table; errors are only logged.
     */
    public static void deleteInsertSmsMessage() {
        try {
            DatabaseHelper.getDatabase()
                    .delete("intercept_sms", null, null);
        } catch (Exception e) {
            Log.d(TAG, "deleteInsertSmsMessage:" + e.getMessage());
        }
    }

    // Matches the body against every stored keyword, regardless of keyword type.
    public static boolean isInterceptSms(String body) {
        boolean isIntercept = false;
        Cursor c = null;
        try {
            // The table is named by a literal string equal to KeyWordList.TABLE_NAME, and no type
            // filter is applied.
            c = DatabaseHelper.getDatabase().query("KEYWORDLIST",
                            null, null, null, null, null, "_id DESC");
            while (c.moveToNext()) {
                String keyWord = c.getString(c.getColumnIndex(KeyWordList.KEYWORD));
                // A keyword such as "惠&精装&送" matches only when every part joined by '&' is in the
                // body. This is a case-sensitive substring test, and the loop stops at the first
                // hit. An empty stored keyword matches every body, because String.contains("") is
                // always true. A null body or a null keyword throws inside the try, is logged, and
                // the method returns false.
                boolean all = true;
                // split drops trailing empty parts, so "惠&" tests only "惠", while a leading or
                // doubled '&' creates an empty part that every body passes. Every part is tested
                // even after one fails, because &= does not short-circuit.
                for (String part : keyWord.split("&")) {
                    all &= body.contains(part);
                }
                if (all) {
                    isIntercept = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getInterceptSmsList:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        return isIntercept;
    }

    /**
     * Marks every unread intercepted message as read in one update; unlike the query methods, this
     * does not catch exceptions.
     */
    public static void updateInterceptSms() {
        String selectClause = "read=?";
        String[] selectArgs = new String[] {
            String.valueOf(0)
        };
        ContentValues values = new ContentValues();
        values.put("read", 1);
        DatabaseHelper.getDatabase().update("intercept_sms", values, selectClause, selectArgs);
    }

    /**
     * Builds a full SmsMessage, with thread id, type, status and read, for each message whose
     * stored address equals mPhone exactly.
     */
    public static MessageList getMessageList(String mPhone) {
        MessageList smsList = new MessageList();
        Cursor c = null;
        String querySelection = "address=?";
        String[] selectionArgs = new String[] {
            mPhone
        };
        try {
            c = DatabaseHelper.getDatabase().query("intercept_sms", null, querySelection,
                    selectionArgs, null, null, "_id DESC");
            while (c != null && c.moveToNext()) {
                // With the try inside the loop, a row with a missing column or null address is
                // logged and skipped while the other rows are still read.
                try {
                    int sms_id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    int sms_thread_id = c.getInt(c.getColumnIndexOrThrow("thread_id"));
                    String sms_address = c.getString(c.getColumnIndexOrThrow("address"));
                    String sms_body = c.getString(c.getColumnIndexOrThrow("body"));
                    Long sms_date = c.getLong(c.getColumnIndexOrThrow("date"));
                    int sms_type = c.getInt(c.getColumnIndexOrThrow("type"));
                    int sms_status = c.getInt(c.getColumnIndexOrThrow("status"));
                    int sms_read = c.getInt(c.getColumnIndexOrThrow("read"));
                    SmsMessage mdo = new SmsMessage();
                    mdo.setBody(sms_body);
                    mdo.setStatus(sms_status);
                    mdo.setBoxType(sms_type);
                    mdo.setId(sms_id);
                    mdo.setThreadId(sms_thread_id);
                    mdo.setDate(new Date(sms_date));
                    // box types from 2 upward are outgoing messages
                    if (mdo.getBoxType() >= 2) {
                        mdo.setTo(sms_address.trim());
                    } else {
                        mdo.setFrom(sms_address.trim());
                    }
                    mdo.setRead(sms_read);
                    smsList.add(mdo);
                } catch (Exception e) {
                    LogCat.getInstance().log(e);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getMessageList:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(c);
        }
        // Sorting happens after the cursor is closed and uses MessageList's own order, so the _id
        // DESC order of the query is not what callers rely on.
        smsList.sort();
        return smsList;
    }

    
}
