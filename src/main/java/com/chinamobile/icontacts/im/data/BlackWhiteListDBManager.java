/*
 * Stores and reads phone-number entries for a blacklist and a whitelist kept together in one
 * SQLite table, told apart by a flag column of 0 or 1. Every method reaches the table through
 * DatabaseHelper.getDatabase(), so DatabaseHelper.init must have run first. New entries go through
 * insertBlackWhiteList, which refuses a number already present under the same flag.
 * batchSaveBlackWhiteList deletes each matching number before calling it, so a batch replaces
 * entries rather than duplicating them. Number lookups and deletes compare with
 * PHONE_NUMBERS_EQUAL, while name and id lookups compare exactly. Every query and delete method
 * catches and logs exceptions and returns 0 or an empty list, so a failed query reads the same as
 * no match.
 */
package com.chinamobile.icontacts.im.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.chinamobile.icontacts.im.model.BlackWhite;
import com.chinamobile.icontacts.im.util.ApplicationUtils;

import java.util.ArrayList;
import java.util.List;

public class BlackWhiteListDBManager {

    private static final String TAG = BlackWhiteListDBManager.class.getSimpleName();

    /**
     * Result codes of insertBlackWhiteList and batchSaveBlackWhiteList: 0 when SQLite rejected the
     * row, 1 when it was written, 2 when an existing entry stopped the write.
     */
    public static final int STATUS_CODE_FAIL = 0;

    public static final int STATUS_CODE_SUCCEED = 1;

    public static final int STATUS_CODE_EXIST = 2;
    /**
     * The flag column and the switches in the save methods, which pick the matching duplicate
     * check, both use these two values.
     */
    public static final int TB_BLACK_FLAG = 0;
    public static final int TB_WHITE_FLAG = 1;

    /**
     * Column names of the shared table; BaseColumns supplies _ID, which matches the _id primary
     * key created in DatabaseHelper.onCreate.
     */
    public static final class BlackWhiteList implements BaseColumns {
        private BlackWhiteList() {
        }

        /** 黑白名单表名 */
        public static final String TABLE_NAME = "BLACKWHITELIST";
        /** 号码 */
        public static final String NUMBER = "number";
        /** 名称 */
        public static final String NAME = "name";
        /** 黑/白名单标志：该字段如果是0的话，该记录为黑名单；如果是1的话，该记录为白名单 */
        public static final String FLAG = "flag";
    }

    /**
     * 返回 -1 表示列表为空；名称已有多条记录时返回 STATUS_CODE_EXIST；否则按最后一次插入的结果返回
     */
    public static synchronized int batchSaveBlackWhiteList(List<String> numberList, String mName,
            int mFlag) {
        // is keeps only the last insert's result; it stays -1 when the list is empty or the flag
        // is neither 0 nor 1, and -1 maps to STATUS_CODE_SUCCEED below.
        int is = -1;
        int result = STATUS_CODE_EXIST;

        // Only a null list yields -1; an empty list just runs the loop zero times.
        if (numberList == null) {
            result = -1;
            return result;
        } else {
            switch (mFlag) {
                case TB_BLACK_FLAG:
                    // The early return needs two or more rows already under this name and flag, so
                    // a name with exactly one row still goes ahead and gains more numbers.
                    if (checkBlackByName(mName) > 1) {
                        return result;
                    }

                    break;

                case TB_WHITE_FLAG:
                    if (checkWhiteByName(mName) > 1) {
                        return result;
                    }
                    break;

                default:
                    break;
            }

            // Each number is handled on its own: a failure does not stop the loop and is
            // overwritten by later results, so with three numbers where only the third is written
            // the batch still returns STATUS_CODE_SUCCEED.
            int len = numberList.size();
            for (int i = 0; i < len; i++) {
                String number = numberList.get(i);
                switch (mFlag) {
                    case TB_BLACK_FLAG:
                        // Both the lookup and the delete match with PHONE_NUMBERS_EQUAL, so a
                        // stored row in another format is replaced as well.
                        if (checkBlackByNumber(number) > 0) {
                            deleteBlackWhiteListByNumber(number, mFlag);
                        }
                        is = insertBlackWhiteList(number, mName, mFlag);
                        break;

                    case TB_WHITE_FLAG:
                        if (checkWhiteByNumber(number) > 0) {
                            deleteBlackWhiteListByNumber(number, mFlag);
                        }
                        is = insertBlackWhiteList(number, mName, mFlag);
                        break;

                    default:
                        break;
                }

            }

            // Only 0 (STATUS_CODE_FAIL) counts as failure; an insert answering STATUS_CODE_EXIST
            // (2) also ends as STATUS_CODE_SUCCEED.
            result = is == 0 ? STATUS_CODE_FAIL : STATUS_CODE_SUCCEED;
        }
        return result;
    }

    /**
     * The same number may be held once in each list. Being static synchronized, this method and
     * batchSaveBlackWhiteList share the class lock, so their check-then-insert steps don't
     * interleave with each other, though the unsynchronized deletes can run alongside. Unlike the
     * query methods, it lets database exceptions propagate.
     */
    public static synchronized int insertBlackWhiteList(String mPhone, String mName, int mFlag) {
        int result = STATUS_CODE_EXIST;
        // A flag other than 0 or 1 falls to default, skips the duplicate check and is written as
        // given.
        switch (mFlag) {
            case TB_BLACK_FLAG:
                if (checkBlackByNumber(mPhone) > 0) {
                    return result;
                }

                break;

            case TB_WHITE_FLAG:
                if (checkWhiteByNumber(mPhone) > 0) {
                    return result;
                }

                break;

            default:
                break;
        }

        ContentValues cv = new ContentValues();
        cv.put(BlackWhiteList.NUMBER, mPhone);
        // A null or empty name falls back to the number, so rows written here get a name for the
        // name-grouped list queries.
        if (TextUtils.isEmpty(mName)) {
            cv.put(BlackWhiteList.NAME, mPhone);
        } else {
            cv.put(BlackWhiteList.NAME, mName);
        }
        cv.put(BlackWhiteList.FLAG, mFlag);

        // insert() returns -1 when the row could not be written
        result = DatabaseHelper.getDatabase().insert(BlackWhiteList.TABLE_NAME, null, cv) == -1 ? STATUS_CODE_FAIL
                : STATUS_CODE_SUCCEED;

        return result;
    }

    /**
     * The query groups by name, so it returns one BlackWhite per distinct name under the flag,
     * ordered by descending _id. A name with several numbers contributes only the number and id of
     * the one row SQLite picks for that group. An exception mid-loop returns the entries read so
     * far.
     */
    public static List<BlackWhite> queryBlackWhiteList(int mFlag) {
        List<BlackWhite> bwList = new ArrayList<BlackWhite>();
        String where = BlackWhiteList.FLAG + "=?";
        String[] whereArgs = {
            String.valueOf(mFlag)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, BlackWhiteList.NAME,
                            null,
                            BlackWhiteList._ID + " DESC");
            while (cur.moveToNext()) {
                BlackWhite bw = new BlackWhite();
                bw.setId(cur.getInt(cur.getColumnIndex(BlackWhiteList._ID)));
                bw.setName(cur.getString(cur.getColumnIndex(BlackWhiteList.NAME)));
                bw.addPhone(cur.getString(cur.getColumnIndex(BlackWhiteList.NUMBER)));
                bwList.add(bw);
            }
        } catch (Exception e) {
            Log.d(TAG, "getBlacklist:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }
        return bwList;
    }

    /**
     * Counts rows with this _id in either list, so the result is 0 or 1 because _id is the primary
     * key.
     */
    public int getBlackWhiteListById(int mId) {
        String where = BlackWhiteList._ID + "=?";
        int num = 0;
        String[] whereArgs = {
            String.valueOf(mId)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, null, null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "getWhiteListByNumberAndName:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * Exact match on number, name and flag with no PHONE_NUMBERS_EQUAL loosening, so a differently
     * formatted number gives 0. String.valueOf turns a null number or name into the text "null".
     */
    public static int getBlackWhiteListByNumberAndName(String mNumber, String mName, int mFlag) {
        String where = BlackWhiteList.NUMBER + "=?" + " and " +
                BlackWhiteList.NAME + "=?" + " and " +
                BlackWhiteList.FLAG + "=?";
        int num = 0;
        String[] whereArgs = {
                String.valueOf(mNumber), String.valueOf(mName), String.valueOf(mFlag)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, null, null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "getWhiteListByNumberAndName:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * The GROUP BY makes this a count of distinct names under the flag, not of rows: two numbers
     * saved under one name count as 1.
     */
    public static int getBlackWhiteListSize(int mFlag) {
        int num = 0;
        String where = BlackWhiteList.FLAG + "=?";
        String[] whereArgs = {
            String.valueOf(mFlag)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, BlackWhiteList.NAME,
                            null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "getBlackWhiteListSize:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * Counts blacklist rows whose number PHONE_NUMBERS_EQUAL treats as equal to mNumber; the save
     * methods only test whether it is above 0.
     */
    public static int checkBlackByNumber(String mNumber) {
        String where = "PHONE_NUMBERS_EQUAL(" + BlackWhiteList.NUMBER + "," + "?" + ")" + " and "
                + BlackWhiteList.FLAG +
                "=?";
        int num = 0;
        String[] whereArgs = {
                mNumber, String.valueOf(BlackWhiteListDBManager.TB_BLACK_FLAG)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, null, null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "checkWhiteByNumber:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * Same loose match as checkBlackByNumber, against whitelist rows.
     */
    public static int checkWhiteByNumber(String mNumber) {
        String where = "PHONE_NUMBERS_EQUAL(" + BlackWhiteList.NUMBER + "," + "?" + ")" + " and "
                + BlackWhiteList.FLAG +
                "=?";
        int num = 0;
        String[] whereArgs = {
                mNumber, String.valueOf(BlackWhiteListDBManager.TB_WHITE_FLAG)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, null, null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "checkWhiteByNumber:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * Exact-name count of blacklist rows, read by batchSaveBlackWhiteList's more-than-one check.
     */
    private static int checkBlackByName(String mName) {
        String where = BlackWhiteList.NAME + "=?" + " and " + BlackWhiteList.FLAG +
                "=?";
        int num = 0;
        String[] whereArgs = {
                mName, String.valueOf(BlackWhiteListDBManager.TB_BLACK_FLAG)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, null, null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "checkBlackByName:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * Whitelist counterpart of checkBlackByName.
     */
    private static int checkWhiteByName(String mName) {
        String where = BlackWhiteList.NAME + "=?" + " and " + BlackWhiteList.FLAG +
                "=?";
        int num = 0;
        String[] whereArgs = {
                mName, String.valueOf(BlackWhiteListDBManager.TB_WHITE_FLAG)
        };
        Cursor cur = null;

        try {
            cur = DatabaseHelper
                    .getDatabase()
                    .query(BlackWhiteList.TABLE_NAME, null, where, whereArgs, null, null,
                            null);
            num = cur.getCount();
        } catch (Exception e) {
            Log.d(TAG, "checkBlackByName:" + e.getMessage());
        } finally {
            ApplicationUtils.closeCursor(cur);
        }

        return num;
    }

    /**
     * Empties one whole list and leaves the other untouched; errors are only logged.
     */
    public static void deleteBlackWhiteListByFlag(int mFlag) {
        String where = BlackWhiteList.FLAG + "=?";
        String[] whereArgs = {
            String.valueOf(mFlag)
        };

        try {
            DatabaseHelper.getDatabase().delete(BlackWhiteList.TABLE_NAME, where, whereArgs);
        } catch (Exception e) {
            Log.d(TAG, "deleteBlackWhiteListByFlag:" + e.getMessage());
        }

    }

    /**
     * Returns the number of rows removed, or 0 on error, so a caller can't tell an error from no
     * match.
     */
    public static int deleteBlackWhiteListByName(String mName, int mFlag) {
        int num = 0;
        String where = BlackWhiteList.NAME + "=?" + " and " + BlackWhiteList.FLAG + "=?";
        String[] whereArgs = {
                mName, String.valueOf(mFlag)
        };

        try {
            num = DatabaseHelper.getDatabase().delete(BlackWhiteList.TABLE_NAME, where, whereArgs);
        } catch (Exception e) {
            num = 0;
            Log.d(TAG, "deleteBlackWhiteListByName:" + e.getMessage());
        }

        return num;

    }

    /**
     * Same PHONE_NUMBERS_EQUAL match as the number lookups.
     */
    public static int deleteBlackWhiteListByNumber(String mNumber, int mFlag) {
        // Removes every row of this flag that matches loosely, which can be several when one
        // number was saved in different formats, and returns that count.
        int num = 0;
        String where = "PHONE_NUMBERS_EQUAL(" + BlackWhiteList.NUMBER + "," + "?" + ")" + " and "
                + BlackWhiteList.FLAG + "=?";
        String[] whereArgs = {
                mNumber, String.valueOf(mFlag)
        };

        try {
            num = DatabaseHelper.getDatabase().delete(BlackWhiteList.TABLE_NAME, where, whereArgs);
        } catch (Exception e) {
            num = 0;
            Log.d(TAG, "deleteBlackWhiteListByName:" + e.getMessage());
        }

        return num;

    }

    /**
     * Both id and flag must match, so an id belonging to the other list removes nothing.
     */
    public static void deleteBlackWhiteListById(int mId, int mFlag) {
        String where = BlackWhiteList._ID + "=?" + " and " + BlackWhiteList.FLAG + "=?";
        String[] whereArgs = {
                String.valueOf(mId), String.valueOf(mFlag)
        };

        try {
            DatabaseHelper.getDatabase().delete(BlackWhiteList.TABLE_NAME, where, whereArgs);
        } catch (Exception e) {
            Log.d(TAG, "deleteBlackWhiteListById:" + e.getMessage());
        }

    }

}
