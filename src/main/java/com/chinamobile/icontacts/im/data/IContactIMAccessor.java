/*
 * Wraps the platform contacts, call log, SMS and MMS providers behind one abstract accessor. init
 * picks the concrete subclass by SDK level, loads it by reflection, and after that getInstance
 * hands out that single object. Queries use the static context stored by init and return model
 * objects such as contact lists, groups and message lists, or raw cursors that the caller must
 * close. Call-log and SMS counts feed a static weight map that the comparator used by runQuery
 * reads, so loadCallLogs1 has to run before a search for results to be ranked by contact
 * frequency. Several message queries pass whole SQL clauses inside the projection array, and group
 * and contact writes are built as content provider batch operations flagged as coming from a sync
 * adapter.
 */
package com.chinamobile.icontacts.im.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.contact.util.GroupUtils;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.Conversation;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.util.SqliteWrapper;
import com.chinamobile.icontacts.im.message.model.FetionMessage;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.util.MessageReceiver;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BaseAddress;
import com.chinamobile.icontacts.im.model.CallerInfoQuery;
import com.chinamobile.icontacts.im.model.ContactsSource;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Email;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.PingYin;
import com.chinamobile.icontacts.im.model.RawContact;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.model.WeightEntity;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.PinyinUtils;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *
 * 简化联系人的相关操作（如：读取联系人，编辑联系人）
 *
 */
public abstract class IContactIMAccessor {
    /**
     * 调试开关
     */
    private static final boolean DEBUG = false;

    private static final String TAG = IContactIMAccessor.class.getSimpleName();

    /**
     * Set by init and read by almost every instance method for its ContentResolver, so anything
     * called before init fails on a null context.
     */
    public static Context mContext;

    /**
     * SMS rows of type 3 are drafts. insertDraftSmsMessage writes that type, readDraftSmsMessage
     * and deleteDraftSmsMessage select by this clause, and the message lists leave it out with
     * type!=3.
     */
    public static final String SMS_DRAFT_WHERE = "type=3";

    /**
     * Alias given to the per-thread unread count in refreshMessageNoReadCountMap and read back
     * under the same name, so both uses must stay in step.
     */
    public static final String noReadCount = "noReadCount";

    /**
     * Alias of the single aggregated unread SMS count built and read in getAllUnReadSmsCount.
     */
    public static final String allUnReadCount = "allUnReadCount";

    // 通话记录的查询
    static final String[] CALL_LOG_PROJECTION = new String[] { Calls._ID, Calls.NUMBER,
        Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.CACHED_NAME, Calls.CACHED_NUMBER_TYPE,
        Calls.CACHED_NUMBER_LABEL, };

    /**
     * Positions within CALL_LOG_PROJECTION. Reordering that array without renumbering these makes
     * loadCallLogs1 read the wrong columns.
     */
    static final int ID_COLUMN_INDEX = 0;
    static final int NUMBER_COLUMN_INDEX = 1;
    static final int DATE_COLUMN_INDEX = 2;
    static final int DURATION_COLUMN_INDEX = 3;
    static final int CALL_TYPE_COLUMN_INDEX = 4;
    static final int CALLER_NAME_COLUMN_INDEX = 5;
    static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
    static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;

    /**
     * Decoded from resources on every init call, replacing any earlier bitmap.
     */
    protected static Bitmap defaultIconBitmap = null;

    /**
     * Created once, by init through newInstance. getInstance throws until it is set.
     */
    private static IContactIMAccessor sInstance;

    protected Uri contactUri; // 联系人主路径

    protected PinyinUtils pinyinUtil; // 首字母检索

    /**
     * Threads URI with simple=true, queried with ALL_THREADS_PROJECTION by the conversation cursor
     * methods.
     */
    public static final Uri sAllThreadsUri = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    /**
     * 默认的联系人排序
     */
    public static final String CONTACT_DEFAULT_SORT = "display_name COLLATE LOCALIZED ASC";

    /**
     * Thread columns shared by both conversation cursor methods and getHaveLockedMessagesCursor.
     */
    public static final String[] ALL_THREADS_PROJECTION = { "_id", "date",
        "message_count", "recipient_ids", "snippet",
        "snippet_cs", "read", "error", "has_attachment", };

    /**
     * Column set that mappingSmsMessage reads by name. Dropping one makes every row fail its
     * getColumnIndexOrThrow and be skipped.
     */
    public static final String[] ALL_SMS_PROJECTION = { "_id", "thread_id", "address",
        "date", "type", "body", "status", "read" };

    /**
     * Columns that mappingMmsMessage reads by name. The date column here holds seconds and is
     * scaled to milliseconds there.
     */
    public static final String[] ALL_MMS_PROJECTION = { "_id", "thread_id", "sub",
        "sub_cs", "date", "m_type", "msg_box", "read" };

    /**
     * 优化后的查询联系人信息
     */
    public static final Uri PHONES_WITH_PRESENCE_URI = ContactsContract.Data.CONTENT_URI;

    /**
     * 版本14以下按号码查询联系人的语句，'+'会被替换为号码的最小匹配串
     */
    public static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL(data1,?) AND "
        + "mimetype='vnd.android.cursor.item/phone_v2' AND raw_contact_id IN "
        + "(SELECT raw_contact_id " + " FROM phone_lookup"
        + " WHERE normalized_number GLOB('+*'))";

    /**
     * 版本14及以上按号码查询联系人的语句
     */
    public static final String CALLER_ID_SELECTION1 = "PHONE_NUMBERS_EQUAL(data1,?) AND "
        + "mimetype='vnd.android.cursor.item/phone_v2'";

    /**
     * Its order fixes CONTACT_ID_COLUMN, RAW_CONTACT_ID_COLUMN and CONTACT_NAME_COLUMN below,
     * which getContactInfoForPhoneNumber reads by position.
     */
    public static final String[] CALLER_ID_PROJECTION = new String[] {
        "contact_id", "raw_contact_id", "display_name" };

    /**
     * 打开编辑联系人的界面
     *
     * @return
     */
    public abstract Intent getEditContactIntent(int contactId);

    public static final int CONTACT_ID_COLUMN = 0; // 联系人ID列
    public static final int RAW_CONTACT_ID_COLUMN = 1; // 原生联系人ID列
    public static final int CONTACT_NAME_COLUMN = 2; // 联系人姓名列

    /**
     * Maps thread id to SMS type. Filled by refreshMessageTypeMap and emptied by clearCache.
     */
    public final Map<Integer, Integer> mTypeMap = new HashMap<Integer, Integer>();
    /**
     * Maps thread id to the unread SMS plus MMS count. Filled by refreshMessageNoReadCountMap and
     * emptied by clearCache.
     */
    public final Map<Integer, Integer> mUnreadCountMap = new HashMap<Integer, Integer>(); // 会话未读数量

    /**
     * Call-log-only weights copied in loadCallLogs1. loadMessagesWeight starts from this copy when
     * it adds SMS counts, so repeated calls do not stack the message part.
     */
    public static HashMap<String, Integer> weightMapTemp = new HashMap<String, Integer>();

    /**
     *
     * 取得联系人的权重
     *
     */
    private static final HashMap<String, Integer> weightMap = new HashMap<String, Integer>();

    /**
     * 根据权重进行排序，权重高的在前
     */
    private static final Comparator<ContactsSource> comparator1 = new Comparator<ContactsSource>() {
        @Override
        public int compare(ContactsSource lhs, ContactsSource rhs) {

            // Orders entries by the weightMap value of their number, larger first. Weights 12 and
            // 5 give -1, so 12 comes first, and equal weights give 0. A number with no weight
            // sorts after any weighted one. Collections.sort is stable, so entries comparing equal
            // keep the order they were added in.
            int result = 1;
            Integer key1Value = weightMap.get(lhs.getNumber());
            Integer key2Value = weightMap.get(rhs.getNumber());
            if (key1Value == null && key2Value == null) {// 二个权重都是空的
                result = 0;
            } else if (key1Value == null && key2Value != null) {// 第一个是空的
                result = 1;
            } else if (key1Value != null && key2Value == null) {// 第二个是空的
                result = -1;
            } else if (key1Value >= key2Value) {
                result = key1Value.equals(key2Value) ? 0 : -1;
            } else {
                result = 1;
            }
            return result;
        }
    };

    /**
     * ADN table of the SIM card, read row by row in getSimContactList. getSimContactCount parses
     * the same string again.
     */
    protected final Uri SIM_CONTACT_URI = Uri.parse("content://icc/adn");

    protected Comparator<ContactsSource> ContactsSourceComparator = new Comparator<ContactsSource>() {
        @Override
        public int compare(ContactsSource obj1, ContactsSource obj2) {
            // Plain String.compareTo on names, so ordering follows UTF-16 code units, not locale
            // or pinyin.
            return obj1.getName().compareTo(obj2.getName());
        }
    };

    /**
     * 根據打電話次數比較
     */
    protected Comparator<WeightEntity> callLog1Comparator = new Comparator<WeightEntity>() {
        @Override
        public int compare(WeightEntity lhs, WeightEntity rhs) {
            // Higher call count first: counts 5 and 2 give -1, putting 5 ahead.
            int rv = lhs.getCount() < rhs.getCount() ? 1 : ((lhs.getCount() == rhs.getCount()) ? 0 : -1);
            return rv;
        }
    };

    /**
     * 按时间降序排序
     */
    protected Comparator<CallerInfoQuery> callLogComparator = new Comparator<CallerInfoQuery>() {
        /**
         * 降序排列
         */
        @Override
        public int compare(CallerInfoQuery lhs, CallerInfoQuery rhs) {
            // Later date first: dates 1000 and 900 give -1, so the newer call log entry leads.
            int rv = lhs.getDate() < rhs.getDate() ? 1 : ((lhs.getDate() == rhs.getDate()) ? 0 : -1);
            return rv;
        }
    };

    public abstract ArrayList<ContactsSource> loadContacts(Context context);

    public abstract ContactList getContactList();

    public abstract ContactList getExpandContactList();

    public abstract List<Integer> getRawContactIds();

    public abstract DetailContact getDetailContact(int contactId);

    public abstract List<Address> getContactAddress(int contactId);

    public abstract List<Email> getContactEmail(int contactId);

    /**
     * 初始化
     *
     * @param context 环境参数
     */
    public static void init(Context context) {
        // The context and icon are replaced on every call, but the accessor instance is built only
        // the first time.
        mContext = context;
        defaultIconBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.default_contact_head_icon, null);
        if (sInstance == null) {
            String className = selectClassName();
            newInstance(className);
        }
    }

    /**
     * Reads the whole call log newest first and collapses rows that share a caller-ID min-match
     * key into one CallerInfoQuery, bumping its count for each further row. It returns those
     * entries sorted newest first. As a side effect it rebuilds the static weightMap and
     * weightMapTemp that runQuery's comparator reads.
     */
    public ArrayList<CallerInfoQuery> loadCallLogs1(ContentResolver resolver) {
        long current = SystemClock.uptimeMillis();
        Cursor cursor = resolver.query(Calls.CONTENT_URI, CALL_LOG_PROJECTION, null, null, Calls.DEFAULT_SORT_ORDER);
        // Both weight maps are emptied before the rebuild, so weights from an earlier run do not
        // mix with the new ones.
        weightMap.clear();
        weightMapTemp.clear();

        Log.e(null, "loadCalls:" + cursor.getCount());
        HashMap<String, CallerInfoQuery> contactList = new HashMap<String, CallerInfoQuery>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                // Numbers reducing to the same min-match key, such as the same number written with
                // and without a country prefix, share one entry.
                String key = PhoneNumberUtils.toCallerIDMinMatch(number);
                // Rows arrive newest first, so the first row for a key fixes the name, type, date
                // and duration kept. Later, older rows only raise its count.
                if (!contactList.containsKey(key)) {
                    CallerInfoQuery callLog = new CallerInfoQuery();
                    callLog.setName(cursor.getString(CALLER_NAME_COLUMN_INDEX)); // 名称
                    callLog.setNumber(number); // 号码
                    callLog.setNumberLabel(cursor.getString(CALLER_NUMBERLABEL_COLUMN_INDEX)); // label
                    callLog.setNumberType(cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX)); // type
                    callLog.setDate(cursor.getLong(DATE_COLUMN_INDEX)); // 日期
                    callLog.setCallType(cursor.getInt(CALL_TYPE_COLUMN_INDEX)); // 来电去电类型
                    callLog.setDuration(cursor.getLong(DURATION_COLUMN_INDEX)); // 通话时长
                    contactList.put(key, callLog);
                } else {
                    CallerInfoQuery callLog = contactList.get(key);
                    callLog.setCount();
                    contactList.put(key, callLog);
                }
            } while (cursor.moveToNext());

        }
        closeCursor(cursor);

        // One WeightEntity per distinct key copies that entry's number and count, so the two lists
        // can be sorted by different rules.
        ArrayList<CallerInfoQuery> mData = new ArrayList<CallerInfoQuery>();
        ArrayList<WeightEntity> mWeightData = new ArrayList<WeightEntity>();
        for (Iterator<CallerInfoQuery> iterator = contactList.values().iterator(); iterator.hasNext();) {
            WeightEntity cwe = new WeightEntity();
            CallerInfoQuery calllog = iterator.next();
            cwe.setCount(calllog.getCount());
            cwe.setNumber(calllog.getNumber());
            mWeightData.add(cwe);
            mData.add(calllog);
        }
        contactList.clear();
        // The returned list is ordered by date; the weight list is ordered by call count, most
        // calls first.
        Collections.sort(mData, callLogComparator);
        Collections.sort(mWeightData, callLog1Comparator);
        int size = mWeightData.size();
        // Weight is count times 4, so 3 calls give 12. The break comes after the entry at index 51
        // has been stored, so at most 52 numbers, the most-called ones, get a call weight.
        for (int i = 0; i < size; i++) {
            WeightEntity cwe = mWeightData.get(i);
            weightMap.put(cwe.getNumber(), cwe.getCount() * 4);
            if (i > 50) {
                break;
            }
        }
        // weightMapTemp keeps the call-only weights, and loadMessagesWeight then rebuilds
        // weightMap from them plus SMS counts.
        weightMapTemp.putAll(weightMap);
        loadMessagesWeight();
        long diff = SystemClock.uptimeMillis() - current;
        Log.e(null, "loadCalls:size=" + mData.size() + "," + diff + "/ms");
        return mData;
    }

    /**
     * 创建对应SDK的实例对象。
     */
    private static void newInstance(String className) {
        // The named class must extend IContactIMAccessor and have an accessible no-argument
        // constructor. Any lookup or construction failure surfaces from init as
        // IllegalStateException.
        try {
            Class<? extends IContactIMAccessor> clazz = Class
                    .forName(className).asSubclass(IContactIMAccessor.class);
            sInstance = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 根据不同的SDK版本，选择对应的实现类
     *
     * @return 返回选择的实现类的包名.类名 eg:com.chinamobile.icontacts.im.data.IContactIMAccessorSdk5
     */
    private static String selectClassName() {
        // On a non-OPhone device at SDK level 8 this yields
        // com.chinamobile.icontacts.im.data.IContactIMAccessorSdk5. The OPhone check runs first,
        // so it takes precedence over any SDK level.
        String packageName = "com.chinamobile.icontacts.im.data.";
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String sdkClass = "IContactIMAccessor";

        // 如果是欧朋Ophone
        if (ApplicationUtils.isOphone()) {
            // OPhone3
            sdkClass = sdkClass + "OPhone";
        } else if (sdkVersion < 5) { // SDK3或SDK4
            sdkClass = sdkClass + "Sdk3_4";
        } else { // SDK5或以上
            sdkClass = sdkClass + "Sdk5";
        }

        return packageName + sdkClass;
    }

    /**
     * 根据平台，选择单例模式，保证内部实例唯一。
     *
     * @return IContactIMAccessorOPhone、IContactIMAccessorSdk3_4或者IContactIMAccessorSdk5
     */
    public static synchronized IContactIMAccessor getInstance() {

        // Callers must have run init at least once; otherwise this throws NullPointerException
        // instead of returning null.
        if (sInstance == null) {
            throw new NullPointerException(
                    "对象没有初始化，你调用了init()方法了吗？");
        }
        return sInstance;
    }

    /**
     * 关闭游标
     */
    public void closeCursor(Cursor cursor) {
        ApplicationUtils.closeCursor(cursor);
    }

    /**
     * 将SIM卡的联系人变成contactlist对象
     *
     * @return
     */
    public ContactList getSimContactList() {
        // Reads the SIM ADN table sorted by name and builds SimpleContact entries with made-up
        // IDs, so they can be indexed next to phone contacts.
        ContactList contactList = new ContactList();
        ContentResolver cr = mContext.getContentResolver();
        Cursor simCursor = cr.query(SIM_CONTACT_URI, null, null, null, "name ASC");
        if (simCursor != null) {
            int simNameIndex = simCursor.getColumnIndex("name");
            int simPhoneIndex = simCursor.getColumnIndex("number");

            // Some SIM providers expose the name under tag instead of name.
            if (simNameIndex == -1) { // 没有name列时使用tag列
                simNameIndex = simCursor.getColumnIndex("tag"); // 有时，存在SIM卡的tag:联系人姓名
            }
            // Counting down from 0 gives -1, -2 and so on, which stay apart from the positive IDs
            // the contacts provider assigns. loadContactPhoto returns null for these negative IDs.
            int contactId = 0; // 因为SIM卡上得联系人没有ID，所以为了建索引，自动分配ID
            while (simCursor.moveToNext()) {
                // The counter drops for every row, including rows skipped below for an empty name,
                // so the IDs handed out may have gaps.
                --contactId; // 从0递减，作为ID。
                SimpleContact contact = new SimpleContact();
                // Rows without a name are left out of the list.
                if (!TextUtils.isEmpty(simCursor.getString(simNameIndex))) {
                    contact.setName(simCursor.getString(simNameIndex)); // SIM中的名称
                    PingYin pingyin = new PingYin(contact.getName());
                    contact.setPingyin(pingyin); // 拼音
                    contact.setId(contactId); // ID
                    contact.setNumber(simCursor.getString(simPhoneIndex)); // 暂未处理多号码
                    contact.setAccountType("SIM_CONTACT"); // 组别：SIM卡联系人
                    ContactUtils.updateIndexKey(contact); // 更新拼音索引
                    contactList.add(contact);
                }
            }
        }
        // Sorting runs even when the cursor is null, giving an empty sorted list.
        contactList.sortAndCreateCache();
        closeCursor(simCursor);

        return contactList;
    }

    /**
     * 加载联系人（包括SIM卡、手机上所有的）
     *
     * @return
     */
    public ContactList getMobileAndSimContactList() {
        // Phone contacts come from the subclass's getContactList and SIM contacts are appended.
        // The merged list is sorted again so both sources interleave by name.
        ContactList contactList = getContactList();
        contactList.addAll(getSimContactList());
        contactList.sortAndCreateCache(); // 按名称排序
        return contactList;
    }

    /**
     * 根据联系人的ID从数据中查询联系人的图片
     *
     * @param contactID
     * @return
     */
    public Bitmap loadContactPhoto(long contactID) {
        // Negative IDs are the SIM contacts made in getSimContactList, which have no stored photo.
        if (contactID < 0) {
            return null;
        }
        Uri uri_person_id = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
                contactID);
        return Contacts.People.loadContactPhoto(mContext, uri_person_id, 0, null);
    }

    /**
     * 获取本地（非SIM卡）联系人总数
     *
     * @return
     */
    public int getLocalContactsCount() {
        // Counts raw contacts not flagged deleted whose account type is null or differs from all
        // four types in account_type1 to account_type4. A row of type vnd.sec.contact.sim, for
        // example, is not counted.
        String SELECTION = ContactsContract.RawContacts.DELETED + "=0 AND " + // 是未删除联系人
                "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL" + // 是电话薄
                " OR " + // 或
                "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + "<>'" + account_type1 + "'" +
                " AND " + // 不是SIM卡
                ContactsContract.RawContacts.ACCOUNT_TYPE + "<>'" + account_type2 + "'" +
                " AND " + // 不是SIM卡
                ContactsContract.RawContacts.ACCOUNT_TYPE + "<>'" + account_type3 + "'" +
                " AND " + // 不是SIM卡
                ContactsContract.RawContacts.ACCOUNT_TYPE + "<>'" + account_type4 + "'" +
                ")" + ")";

        int count = 0;
        Cursor c = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                null, SELECTION, null, null);
        count = c.getCount();
        closeCursor(c);
        return count;
    }

    /**
     * 获取SIM卡联系人数量
     *
     * @return
     */
    public int getSimContactCount() {
        // Returns 0 when the query throws or gives no cursor; the error is only logged.
        int count = 0;
        Uri simContactUri = Uri.parse("content://icc/adn");
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(simContactUri, null, null,
                    null, null);
            if (c != null) {
                count = c.getCount();
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return count;
    }

    /**
     * 获取添加或者编辑联系人的Intent。 <br>
     * 过程中，已经调用了统计收集方法。
     *
     * @param
     * @return
     */
    public Intent getInsertOrEditContactIntent(List<BaseAddress> baseAddresList) {
        // The usage statistic is recorded before the intent is built, whether or not the caller
        // starts it.
        iContactStats.getInstance(mContext).set_Contact_Operate(); // 统计
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, contactUri);
        if (baseAddresList != null && baseAddresList.size() > 0) {
            // setType clears the contactUri data set in the constructor, so with addresses the
            // intent carries only the type and extras.
            intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
            // Extras with the same key overwrite each other, so only the last Address and the last
            // Email in the list reach the intent. Other BaseAddress subtypes are ignored.
            for (BaseAddress baseAddress : baseAddresList) {
                if (baseAddress instanceof Address) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, baseAddress.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, baseAddress.getType());
                } else if (baseAddress instanceof Email) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, baseAddress.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, baseAddress.getType());
                }
            }
        }
        return intent;
    }

    /**
     * 获取新建联系人的Intent <br>
     * 过程中，已经调用了统计收集方法。
     *
     * @param
     * @return 新建联系人的Intent
     */
    public Intent getCreateContactIntent(List<BaseAddress> baseAddresList) {
        iContactStats.getInstance(mContext).set_Contact_Operate(); // 统计
        // Differs from getInsertOrEditContactIntent only by ACTION_INSERT. The same extras rules
        // apply, including the cleared data URI and only the last phone and email surviving.
        Intent intent = new Intent(Intent.ACTION_INSERT, contactUri);
        if (baseAddresList != null && baseAddresList.size() > 0) {
            intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
            for (BaseAddress baseAddress : baseAddresList) {
                if (baseAddress instanceof Address) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, baseAddress.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, baseAddress.getType());
                } else if (baseAddress instanceof Email) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, baseAddress.getValue());
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, baseAddress.getType());
                }
            }
        }
        return intent;
    }

    // 过滤通讯地址中的无用字符，如果需要过滤字符集请将”-“和 “.”放入字符集中。
    protected String numberFilter(String address) {
        // For example 138-0013.8000 becomes 13800138000. Null and empty input are returned
        // unchanged.
        if (!TextUtils.isEmpty(address)) {
            address = address.replace("-", "");
            address = address.replace(".", "");
        }
        return address;
    }

    /**
     * 验证联系人该通讯组人中是否已经存在该通讯方式
     *
     * @param String 通讯方式
     * @param List<? extends BaseAddress> 通讯方式集合
     * @return trur： 已经存在相同的通讯方式 <br>
     *         false： 不存在相同的通讯方式
     */
    protected boolean isContainValue(String address, List<? extends BaseAddress> addressList) {
        // Each entry is compared with exact String.equals, so 138-0013 and 1380013 count as
        // different values.
        boolean flag = false; // 默认值为是未包含
        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getValue().equals(address)) {
                flag = true; // 包含
                break; // 已经在集合中找到相同的单位，直接跳出循环。
            }
        }
        return flag;
    }

    /**
     * 获取指定联系人的默认铃声
     * 
     * @param rawContactId 联系人的ID
     * @return
     */
    public Uri getRingtoneUri(int rawContactId) {
        // Resolves the raw ID to its aggregate contact first, then reads that contact's
        // CUSTOM_RINGTONE.
        Cursor cursor = null;
        String ringstring = null;
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.CUSTOM_RINGTONE },
                    ContactsContract.Contacts._ID + "=?",
                    new String[] { String.valueOf(getContactIdFromRawContactId(rawContactId)) },
                    null);
            // A null cursor or missing column throws into the catch below, so failures also end in
            // null.
            if (cursor.moveToFirst()) {
                ringstring = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE));
            }
            // No stored ringtone gives null rather than a parsed empty URI.
            if (ringstring == null) {
                return null;
            } else {
                return Uri.parse(ringstring);
            }
        } catch (Exception e) {
            Log.d(TAG, "getRingtoneUri exception" + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * 保存联系人的默认铃声
     * 
     * @param rawContactId 联系人的ID
     * @param ringstring 保存的铃声
     */
    public int saveRingtone(int rawContactId, String ringstring) {
        // The raw contact row is updated first and then its aggregate contact, so both carry the
        // same ringtone.
        ContentValues values = new ContentValues();

        // 先按传入的ID更新原生联系人表中的铃声
        values.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, ringstring);
        mContext.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values,
                ContactsContract.RawContacts._ID + " = " + rawContactId, null);

        // 获取联系人表中的_id、在根据_id去更新铃声
        int contactId = getContactIdFromRawContactId(rawContactId);
        // The same ContentValues is reused for the second update. The returned count comes from
        // the contact update only.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringstring);
        return mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + " = " + contactId, null);
    }

    /**
     * 查询所有的联系人组
     * 
     * @return GroupList 对象
     */
    public GroupList getGroupList(boolean addAllContact) {
        String[] parmes = new String[] { Groups._ID, Groups.TITLE };
        String parwhere = Groups.DELETED + "=?";
        String[] parValues = new String[] { "0" };

        // Groups marked deleted are left out; the others are filtered by GroupUtils.isDisplayGroup.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, parmes, parwhere, parValues, null);

        GroupList groupList = new GroupList();
        // With addAllContact, the synthetic all-people group with id 0 is placed first.
        if (addAllContact) {
            groupList.add(getDefaultGroup());
        }

        // Groups whose title fails GroupUtils.isDisplayGroup are skipped. Each kept group costs
        // one more member query in getGroupFromCursor.
        while (cursor != null && cursor.moveToNext()) {
            String groupName = cursor.getString(cursor.getColumnIndexOrThrow(Groups.TITLE));
            if (GroupUtils.isDisplayGroup(groupName)) {
                Group group = getGroupFromCursor(cursor);
                groupList.add(group);
            }
        }

        closeCursor(cursor);
        return groupList;
    }

    /**
     * 获得“未分组”的联系人组
     * 
     * @return 未分组的联系组
     */
    protected Group getNoGroup() {
        // Id -1 marks the ungrouped bucket, apart from the all-people group's 0 and from provider
        // group IDs.
        Group group = new Group();
        group.setFocuse(false); // 不获取焦点
        group.setId(-1); // 未分组的组id为-1
        group.setName("未分组");
        return group;
    }

    /**
     * 查询指定的组
     *
     * @param groupId 组ID
     * @return group 组名
     */
    public Group getGroup(int groupId) {
        // Stays null when no group row has that ID.
        Group group = null;

        String[] parmes = new String[] { Groups._ID, Groups.TITLE };
        String where = Groups._ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(groupId), };

        Cursor cursor = mContext.getContentResolver().query(Groups.CONTENT_URI, parmes, where, whereArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            group = getGroupFromCursor(cursor);
        }
        closeCursor(cursor);

        return group;
    }

    /**
     * 添加“所有人”组（id:0）
     * 
     * @return
     */
    public Group getDefaultGroup() {
        Group group = new Group();
        group.setFocuse(false); // 不获取焦点
        // Id 0 is reserved here for the synthetic all-people group; it does not come from the
        // provider.
        group.setId(0); // “所有人”组的id为0
        group.setName("所有人");
        return group;
    }

    /**
     * 根据游标构建联系人组对象
     * 
     * @param c 游标
     * @return
     */
    protected Group getGroupFromCursor(Cursor c) {
        // The cursor must hold _ID and TITLE, since getColumnIndexOrThrow throws otherwise. The
        // title goes through GroupUtils.filterName, and the member list comes from the subclass's
        // getGroupMembers.
        Group group = new Group();
        int groupId = c.getInt(c.getColumnIndexOrThrow(Groups._ID));
        group.setId(groupId);
        group.setName(GroupUtils.filterName(c.getString(c.getColumnIndexOrThrow(Groups.TITLE))));
        group.setContactIdList(getGroupMembers(groupId));
        return group;
    }

    /**
     * 新增联系人组
     */
    public abstract int createNewGroup(String groupName);

    /**
     * 为联系人组加入联系人
     *
     * @param groupId
     * @return
     */
    public abstract int addContactsIntoGroup(int groupId,
            List<Integer> contactidList);

    /**
     * 删除联系人组
     *
     * @param groupId
     * @return
     */
    public int deleteGroup(int groupId) {
        int rows = 0;
        try {
            // The sync-adapter flag makes the provider remove the group row outright instead of
            // only marking it deleted.
            Uri groupUri = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);
            groupUri = groupUri.buildUpon().appendQueryParameter(
                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            // Failures are printed and the method returns 0.
            rows = mContext.getContentResolver().delete(groupUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * 修改Group
     *
     * @param groupId
     * @param groupName
     * @return
     */
    public int editGroupName(int groupId, String groupName) {
        Uri url = ContentUris.withAppendedId(Groups.CONTENT_URI, groupId);
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, groupName);
        // Returns the number of rows changed: 0 if no group has that ID.
        int rows = mContext.getContentResolver().update(url, values, null, null);
        return rows;
    }

    /**
     * 更新联系人组状态
     * 
     * @param visibility 可见状态， true状态为1， flase则为0
     * @return
     */
    public int updateGroupVisibility(boolean visibility) {
        // No selection is given, so every group row gets the same visibility.
        ContentValues values = new ContentValues();
        values.put(Groups.GROUP_VISIBLE, visibility ? 1 : 0);
        int rows = mContext.getContentResolver().update(Groups.CONTENT_URI, values, null, null);
        return rows;
    }

    /**
     * 从联系人组中删除联系人
     * 
     * @param groupId
     * @param contactidList
     * @return
     */
    public abstract int deleteContactsFromGroup(int groupId, List<Integer> contactidList);

    /**
     * 通过Id获得该组所有联系人ID
     * 
     * @param groupId
     * @return
     */
    public abstract List<Integer> getGroupMembers(int groupId);

    /**
     * 判断联系人是否已存在组中
     * 
     * @param groupId 组
     * @param contactidList 联系人
     * @return 联系人ID与是否存在的映射
     */
    public abstract Map<Integer, Boolean> isExistContactsInGroup(int groupId, List<Integer> contactidList);

    /**
     * 删除联系人集合
     * 
     * @param contactidList 欲删除的联系人ID
     */
    public abstract int deleteContacts(List<Integer> contactidList);

    /**
     * Raw ID集合转换为联系人ID集合
     * 
     * @param rawIds 原生联系人ID集合
     * @return
     */
    public List<Integer> getContactIdsFromRawContactIds(List<Integer> rawIds) {
        List<Integer> contactIds = new ArrayList<Integer>();
        String columnName = ContactsContract.RawContacts._ID;
        // For raw IDs [3, 7] the loop builds "_id IN (3,7," and the trailing comma is cut, ending
        // as "_id IN (3,7)". An empty list adds no comma and yields "_id IN ()".
        String where = columnName + " IN (";
        for (Integer rawContactID : rawIds) {
            where += rawContactID + ",";
        }
        if (where.length() > 0) {
            if (where.charAt(where.length() - 1) == ',') {
                where = where.substring(0, where.length() - 1);
            }
        }
        where += ")";
        Cursor c = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID },
                where, null, null);
        // One contact ID per matching raw contact, in provider order, so two raw contacts of one
        // contact give that ID twice.
        while (c != null && c.moveToNext()) {
            contactIds.add(c.getInt(0));
        }
        closeCursor(c);
        return contactIds;
    }

    /**
     * 依据联系人的RawID，返回联系人ID
     * 
     * @param rawContactId RawContact的ID
     * @return
     */
    public int getContactIdFromRawContactId(int rawContactId) {
        String where = ContactsContract.RawContacts._ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(rawContactId), };
        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts.CONTACT_ID }, where, whereArgs, null);
        // Returns 0 when the raw contact does not exist.
        int contactId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            contactId = cursor.getInt(cursor
                    .getColumnIndexOrThrow(ContactsContract.RawContacts.CONTACT_ID));
        }
        closeCursor(cursor);
        return contactId;
    }

    /**
     * 获取联系人单个电话号码
     * 
     * @return
     */
    public abstract SimpleContact getSimpleContact(int rawContactId);

    /**
     * 联系人ID集合转换为原生ID集合
     * 
     * @return
     */
    public List<Integer> getRawContactIdsFromContactIds(List<Integer> ids) {
        List<Integer> rawContactIds = new ArrayList<Integer>();
        String columnName = ContactsContract.RawContacts.CONTACT_ID;
        // Builds the IN list the same way as getContactIdsFromRawContactIds, here on contact_id:
        // [4, 9] becomes "contact_id IN (4,9)".
        String where = columnName + " IN (";
        for (Integer contactID : ids) {
            where += contactID + ",";
        }
        if (where.length() > 0) {
            if (where.charAt(where.length() - 1) == ',') {
                where = where.substring(0, where.length() - 1);
            }
        }
        where += ")";
        Cursor c = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID },
                where, null, null);
        // A contact with several raw contacts contributes all of their IDs.
        while (c != null && c.moveToNext()) {
            rawContactIds.add(c.getInt(0));
        }
        closeCursor(c);
        return rawContactIds;
    }

    /**
     * 获取第一个联系人在通讯录中的rawContactId
     * 
     * @param contactid
     * @return
     */
    public int getRawContactIdFromContactId(int contactid) {
        String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] whereArgs = new String[] { String.valueOf(contactid), };
        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID }, where, whereArgs, null);
        // No sort order is passed, so with several raw contacts the one returned is whichever the
        // provider lists first. Returns 0 when there are none.
        int RawId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            RawId = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
        }
        closeCursor(cursor);
        return RawId;
    }

    /**
     * 获取联系人组
     * 
     * @return
     */
    public Uri getGroupUri() {
        return ContactsContract.Groups.CONTENT_URI;
    }

    /**
     * 判断是否存在重复的联系人组
     *
     * @param groupName 联系人组
     * @return
     */
    public long isExistGroup(String groupName) {
        // -1 means no non-deleted group has the trimmed title. Any exception also leaves -1.
        long id = -1L; // 未找到重复
        try {
            String[] parmes = new String[] { Groups._ID };
            String parwhere = Groups.DELETED + "=? AND " + Groups.TITLE + "=?";
            String[] parValues = new String[] { "0", groupName.trim() };

            Cursor cursor = mContext.getContentResolver().query(Groups.CONTENT_URI, parmes, parwhere, parValues, null);
            if (cursor != null && cursor.moveToFirst()) {
                int titleIndex = cursor.getColumnIndex(Groups._ID);
                id = cursor.getInt(titleIndex); // 找到重复，并返回重复组ID。
            }
            closeCursor(cursor);
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * 根据原生联系人ID获取它所对应的联系人组集合
     * 
     * @param rawContactId
     * @return
     */
    public GroupList getContactInGroups(int rawContactId) {
        GroupList groupList = new GroupList();
        // Group membership rows keep the group row ID in DATA1.
        String where = ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND "
                + ContactsContract.Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "'";
        String[] whereArgs = new String[] { String.valueOf(rawContactId) };
        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.DATA1 }, where, whereArgs, null);
        while (cursor != null && cursor.moveToNext()) {
            int index = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            int groupId = cursor.getInt(index);
            // Groups are resolved through the ContactsShareData cache, not the provider, so a
            // group missing from the cache is dropped from the result.
            Group group = ContactsShareData.getInstance().getGroupListCache()
                    .getById(groupId);
            if (group != null) {
                groupList.add(group);
            }
        }
        closeCursor(cursor);
        return groupList;
    }

    /**
     *
     * 删除空白组
     *
     */
    public int deleteEmptyGroups() {
        // Checks only the groups that pass the display filter in getGroupList. The count rises for
        // every empty group found, whether or not deleteGroup removed a row.
        int totalDelete = 0;
        GroupList listgroup = getGroupList(false);
        for (Group group : listgroup) {
            if (group.getContactIdList().size() == 0) {
                deleteGroup(group.getId());
                totalDelete++;
            }
        }
        return totalDelete;
    }

    /**
     * 插入网络图片到联系人
     *
     * @param contactid
     * @param filepath
     * @throws Exception
     */
    public void insertNetworkImage(int contactid, String filepath) throws Exception {
        // The file is decoded and recompressed as JPEG at quality 100, then stored through the
        // legacy People API. If the file cannot be decoded, the compress call throws and the
        // exception reaches the caller.
        byte[] photo = null;
        Bitmap add_bitmap = BitmapFactory.decodeFile(filepath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        add_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        photo = baos.toByteArray();
        Contacts.People.setPhotoData(mContext.getContentResolver(),
                ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactid), photo);
        photo = null;
    }

    /**
     * Adds per-thread SMS counts to the call-log weights and republishes the sums in weightMap. It
     * starts from weightMapTemp, so the result depends on loadCallLogs1 having filled that copy.
     */
    public void loadMessagesWeight() {
        Cursor cursor2 = null;

        HashMap<String, Integer> MweightMap1 = new HashMap<String, Integer>();
        MweightMap1.putAll(weightMapTemp);

        // The second entry carries its own FROM, WHERE, GROUP BY and LIMIT clauses and ends with
        // "--". That marks the rest of the statement the provider builds as an SQL comment, so the
        // query yields up to 50 rows of address and per-thread message count.
        String[] WEIGHT_PROJECTION = new String[] { "address", // 0
                "count(thread_id"
                + ") as count from sms where date!=0 and address!='' and thread_id!=0 group by "
                + "+thread_id limit 50 --", }; // 1

        try {
            cursor2 = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, WEIGHT_PROJECTION, null, null, null);
            while (cursor2 != null && cursor2.moveToNext()) {
                String address = cursor2.getString(cursor2.getColumnIndex("address"));
                int messageWeight = cursor2.getInt(cursor2.getColumnIndex("count"));
                // Weights are keyed by the exact number string, so an SMS address adds to a call
                // weight only when written identically. A number with 12 from calls and 5 messages
                // ends at 17, while a differently formatted address starts its own entry at 5.
                Integer weight = MweightMap1.get(address);
                if (weight != null) {
                    int count = weight + messageWeight;
                    MweightMap1.put(address, count);
                } else {
                    MweightMap1.put(address, messageWeight);
                }
            }
            // weightMap is replaced only after the whole cursor has been read. An exception before
            // this point leaves weightMap as it was.
            weightMap.clear();
            for (String number : MweightMap1.keySet()) {
                weightMap.put(number, MweightMap1.get(number));
            }
            MweightMap1.clear();
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor2);
        }
    }

    /**
     * 按首字母、拼音及号码匹配联系人，结果按权重排序
     *
     * @param sources
     * @param pattern
     * @return
     */
    public List<?> runQuery(List<?> sources, String pattern) {
        // 返回值
        List<ContactsSource> mData = new ArrayList<ContactsSource>();
        long current = SystemClock.uptimeMillis();
        // Each source with a name and at least one number is tested in three tiers, and a hit
        // skips the later tiers: a KMP match on sortkey1, a segment-start match on sortkey, then a
        // KMP match on each number. Hits become one copy per number, and the tiers are
        // concatenated in that order. The stable weight sort keeps tier order among equal weights.
        // A null sources gives an empty list.
        if (sources != null) {
            List<ContactsSource> mDataFullSpelling = new ArrayList<ContactsSource>();
            List<ContactsSource> mDataAbbreviation = new ArrayList<ContactsSource>();
            List<ContactsSource> mDataNumber = new ArrayList<ContactsSource>();
            int size = sources.size();
            for (int i = 0; i < size; i++) {
                // Elements are cast, so anything other than a ContactsSource throws
                // ClassCastException.
                ContactsSource source = (ContactsSource) sources.get(i);
                // 判断是否含有号码
                if (source.getNumbers().isEmpty()) {
                    continue;
                }
                // 判断是否有名称
                if (source.getName() == null) {
                    continue;
                }
                // 判断是否符合首字母查找
                int matchPos = KMPmatch(source.getSortkey1(), pattern);
                if (matchPos > -1) {
                    Spannable spannable = null;
                    // 全拼匹配
                    if (source.getSortkey1().length() == source.getPinyin().length()) {
                        // When sortkey1 is as long as the pinyin, positions line up one to one, so
                        // the match is coloured in place. A hit at 2 with a 3-character pattern
                        // colours pinyin characters 2 to 4.
                        spannable = new SpannableString(source.getPinyin());
                        spannable.setSpan(new ForegroundColorSpan(Color.RED), matchPos,
                                matchPos + pattern.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else { // 首字母匹配,全拼显示全文设置高量匹配的首字母
                        spannable = new SpannableString(source.getPinyin());
                        // Otherwise sortkey1 holds one dial-key digit per pinyin segment. The loop
                        // walks the "_"-separated segments, adds up their lengths to find where each
                        // segment starts, and colours the first letter of pattern.length()
                        // segments from matchPos on. With sortkey "94264_726" (ZHANG SAN on the dial
                        // keys) and a match at 0 of length 2, positions 0 and 5 are coloured.
                        StringTokenizer tokenizer = new StringTokenizer(
                                source.getSortkey(), "_");
                        int position = 0;
                        int len = 0;
                        for (int count = 0; tokenizer.hasMoreTokens(); count++) {
                            String token = tokenizer.nextToken();
                            if (count >= matchPos) {
                                if (len < pattern.length()) {
                                    spannable.setSpan(new ForegroundColorSpan(Color.RED), position, position + 1,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                len++;
                            }
                            position += token.length();
                        }
                    }
                    // 获得号码，加入到结果集
                    int numberSize = source.getNumbers().size();
                    for (int j = 0; j < numberSize; j++) {
                        // Every number of a matching contact becomes its own result copy sharing
                        // one name span, so a contact with two numbers appears twice.
                        ContactsSource temp = new ContactsSource(source);
                        String number = (String) source.getNumbers().get(j);
                        temp.setNameSpan(spannable);
                        temp.setNumberSpan(null);
                        temp.setNumber(number);
                        mDataFullSpelling.add(temp);
                    }
                    // A first-letter hit skips the pinyin and number tests for this contact.
                    continue;
                }
                // 判断联系人拼音是否被匹配上
                matchPos = indexOfName(source.getSortkey(), pattern);
                // indexOfName accepts only matches starting at the beginning of a sortkey segment,
                // so a search cannot begin mid-syllable.
                if (matchPos > -1) {
                    Spannable spannable = new SpannableString(source.getPinyin());
                    spannable.setSpan(new ForegroundColorSpan(Color.RED),
                            matchPos, matchPos + pattern.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int numberSize = source.getNumbers().size();
                    for (int j = 0; j < numberSize; j++) {
                        ContactsSource temp = new ContactsSource(source);
                        String number = (String) source.getNumbers().get(j);

                        // 获得号码，加入到结果集
                        temp.setNameSpan(spannable);
                        temp.setNumberSpan(null);
                        temp.setNumber(number);
                        mDataAbbreviation.add(temp);
                    }
                } else { // 判断电话号码
                    // Numbers are tested one by one, so only the numbers containing the pattern
                    // are added. Each one has the hit coloured in the number and no name span.
                    int numberSize = source.getNumbers().size();
                    for (int j = 0; j < numberSize; j++) {
                        ContactsSource temp = new ContactsSource(source);
                        String number = (String) source.getNumbers().get(j);
                        // 获得号码，加入到结果集
                        matchPos = KMPmatch(number, pattern);
                        if (matchPos > -1) {
                            Spannable spannable = new SpannableString(number);
                            spannable.setSpan(new ForegroundColorSpan(Color.RED), matchPos, matchPos + pattern.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            temp.setNameSpan(null);
                            temp.setNumberSpan(spannable);
                            temp.setNumber(number);
                            mDataNumber.add(temp);
                        }
                    }

                }
            }
            // 进行排序
            if (!mDataFullSpelling.isEmpty()) {
                mData.addAll(mDataFullSpelling);
            }
            if (!mDataAbbreviation.isEmpty()) {
                mData.addAll(mDataAbbreviation);
            }
            if (!mDataNumber.isEmpty()) {
                mData.addAll(mDataNumber);
            }
            // The sort reads the static weightMap. If that map is empty, every comparison is 0 and
            // the tier order stands.
            Collections.sort(mData, comparator1);
        }
        long diff = SystemClock.uptimeMillis() - current;
        Log.e(null, "runQuery:" + diff + "/ms");
        return mData;
    }

    /**
     * 比较联系人是否包含匹配字符，匹配必须从某个拼音分段的开头开始
     *
     * @param names 源字符
     * @param searchStr 匹配字符
     * @return
     */
    public int indexOfName(String names, String searchStr) {
        // KMP over the segments joined without "_", with one extra rule: a match may only begin at
        // a segment start (len == j) and stays alive only while characters keep matching (state).
        // For "zhang_san" and "san" the scan reaches j=5, the start of "san", and returns 5. For
        // "an" both a's sit mid-segment, so the result is -1.
        StringTokenizer tokenizer = new StringTokenizer(names, "_");
        StringBuffer buffer = new StringBuffer();
        int plen = searchStr.length();
        int count = 0;
        int i = 0;
        int j = 0;
        // searchStr must be non-empty, because computeFailFunction writes failure[0].
        int[] failure = computeFailFunction(searchStr);
        int len = 0;
        boolean state = false;
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            buffer.append(token);
            count += token.length();
            // Characters are consumed only up to the end of the segments read so far; the outer
            // loop then appends the next segment.
            while (j < count) {
                if (searchStr.charAt(i) == buffer.charAt(j) && (len == j || state)) {
                    state = true;
                    if (i == plen - 1) {
                        return j - plen + 1;
                    }
                    i++;
                    j++;
                } else {
                    // After a partial match breaks, state is cleared, so the shifted match can
                    // continue only if j sits at a segment start.
                    if (i > 0) {
                        state = false;
                        i = failure[i - 1];
                    } else {
                        state = false;
                        j++;
                    }
                }
            }
            // len now holds the index in buffer where the next segment begins.
            len += token.length();
        }
        return -1;
    }

    /**
     * String查找算法 KMP
     *
     * @param source 源字符
     * @param search 交查找字符
     * @return 查找命中源字符下标
     */
    public int KMPmatch(String source, String search) {
        // Standard KMP: returns the first index where search occurs in source, or -1. With source
        // "13800138000" and search "0013", the match covers indices 3 to 6, so it returns 3.
        // search must be non-empty.
        int i = 0;
        int j = 0;
        int tlen = source.length();
        int plen = search.length();
        int[] failure = computeFailFunction(search);
        while (i < tlen) {
            if (search.charAt(j) == source.charAt(i)) {
                if (j == plen - 1) {
                    return i - plen + 1;
                }
                i++;
                j++;
            } else {
                // On a mismatch after j matched characters, j falls back to failure[j-1] while i
                // stays put. Since i never moves backwards, the scan is linear in the source
                // length.
                if (j > 0) {
                    j = failure[j - 1];
                } else {
                    i++;
                }
            }
        }
        return -1;
    }

    /**
     * 计算KMP查找的失败函数
     *
     * @param srting 指定查找字符
     * @return 失败函数数组
     */
    public static int[] computeFailFunction(String srting) {
        // failure[i] is the length of the longest proper prefix of the string that is also a
        // suffix of its first i+1 characters. For "abab" the array is [0,0,1,2]. An empty string
        // throws at failure[0].
        int[] failure = new int[srting.length()];
        failure[0] = 0;
        int i = 1;
        int j = 0;
        int m = srting.length();
        while (i < m) {
            if (srting.charAt(j) == srting.charAt(i)) {
                failure[i] = j + 1;
                i++;
                j++;
            } else if (j > 0) {
                // On a mismatch, j drops to the next shorter border without advancing i.
                j = failure[j - 1];
            } else {
                failure[i] = 0;
                i++;
            }
        }
        return failure;
    }

    /**
     * 查询所有的未读短信
     *
     * @param regex 排序使用的列名
     * @return
     */
    public MessageList getUnreadMessageList(String regex) {
        // The cursor is closed here after it is read.
        Cursor cursor = getUnreadMessageListCursor(regex);
        MessageList mlist = new MessageList();
        // Each row becomes an SmsMessage with its address set as the sender. Rows come in the
        // order chosen by regex.
        while (cursor != null && cursor.moveToNext()) {
            SmsMessage mdo = new SmsMessage();
            int messageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            int threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
            String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
            String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            mdo.setId(messageId);
            mdo.setThreadId(threadId);
            mdo.setFrom(address);
            mdo.setBody(body);
            mdo.setDate(date);
            mlist.add(mdo);
        }
        closeCursor(cursor);
        return mlist;
    }

    /**
     * 查询所有包括草稿的会话
     *
     * @return
     */
    public Cursor getConversationListCursor() {
        Cursor cursor = null;
        try {
            // Threads with a zero date or zero ID are excluded. Returns null if the query throws;
            // otherwise the caller owns the cursor and must close it.
            String where = "date!=0 and _id!=0";
            cursor = mContext.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, where, null,
                    "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
        return cursor;
    }

    /**
     * 取得所有Sms短信息数量
     *
     * @return
     */
    public int getAllSmsMessageCount() {
        // Drafts, which are type 3 rows as in SMS_DRAFT_WHERE, are left out of the count.
        String where = "type!=3";
        Cursor cursor = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "_id" }, where, null,
                null);
        // Only the count of the cursor is returned.
        int count = cursor.getCount();
        closeCursor(cursor);
        return count;
    }

    /**
     * 查询所有的未读短信会话
     *
     * @return
     */
    public Cursor getUnreadConversationListCursor() {
        Cursor cursor = null;
        try {
            // Same query as getConversationListCursor plus read=0, so only threads flagged unread
            // come back.
            String where = "date!=0 and _id!=0 and read=0";
            cursor = mContext.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, where, null,
                    "date DESC");
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
        return cursor;
    }

    /**
     * 查询所有未读短信
     *
     * @param regex 排序使用的列名
     * @return
     */
    public Cursor getUnreadMessageListCursor(String regex) {
        // regex is used as a column name. It is wrapped in double quotes with inner quotes
        // doubled, so date becomes "date" as an SQL identifier. A null regex gives order by null,
        // which imposes no order.
        String orderColumn = regex == null ? null : "\"" + regex.replace("\"", "\"\"") + "\"";
        // The last entry carries the FROM, WHERE and ORDER BY clauses and ends with "--" so the
        // provider's remaining SQL is commented out. It keeps unread, non-draft rows that have a
        // date, a thread and a non-empty address.
        String[] ALL_UNREAD_SMS_PROJECTION = new String[] { "_id", // 0
                "thread_id", // 1
                "date", // 2
                "body", // 3
                "address", // 4
                "type from sms where read=0 and type!=3"
                + " and date!=0 and thread_id!=0 and address"
                + "!='' order by " + orderColumn + " desc --", }; // 5

        return mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, ALL_UNREAD_SMS_PROJECTION, null, null, null);
    }

    /**
     * 检索会话内部未读的短信数量
     */
    public void refreshMessageNoReadCountMap() {
        // The map is emptied first, so an exception part way leaves only the counts read before
        // it.
        mUnreadCountMap.clear();

        Cursor cursor = null;
        Cursor cursor1 = null;

        try {
            // Counts unread SMS per thread, under the noReadCount alias, in one grouped query.
            String[] ALL_UNREAD_SMS_PROJECTION1 = new String[] {
                    "thread_id", // 0
                    "count(_id) as " + noReadCount + " from sms"
                    + " where read=0"
                    + " group by thread_id --",
            }; // 1

            cursor = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, ALL_UNREAD_SMS_PROJECTION1, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                int thread_id = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow(noReadCount));
                mUnreadCountMap.put(thread_id, count);
            }

            String[] All_Unread_Mms_Projection1 = new String[] {
                    "thread_id", // 0
                    "count(_id) as " + noReadCount
                    + " from pdu where read=0 group by thread_id --", }; // 1

            cursor1 = mContext.getContentResolver().query(Telephony.Mms.CONTENT_URI, All_Unread_Mms_Projection1, null, null, null);
            while (cursor1 != null && cursor1.moveToNext()) {
                int thread_id = cursor1.getInt(cursor1.getColumnIndexOrThrow("thread_id"));
                int count = cursor1.getInt(cursor1.getColumnIndexOrThrow(noReadCount));
                // MMS counts are added to any SMS count already stored for the thread: 2 unread
                // SMS and 1 unread MMS in one thread give 3.
                if (mUnreadCountMap.get(thread_id) != null) {
                    int tempCount = mUnreadCountMap.get(thread_id);
                    mUnreadCountMap.put(thread_id, tempCount + count);
                } else {
                    mUnreadCountMap.put(thread_id, count);
                }
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {

            closeCursor(cursor);
            closeCursor(cursor1);
        }
    }

    /**
     * 设置短信的已读状态
     *
     */
    public void setSmsRead(int id, int read) {
        try {
            ContentValues values = new ContentValues();
            values.put("read", read);
            // Updates only the row with that _id. Failures are logged and otherwise ignored.
            mContext.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, "_id=?",
                    new String[] { String.valueOf(id) });
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        }
    }

    /**
     * 检索会话的所有类型，检索
     */
    public void refreshMessageTypeMap() {
        // Exceptions are not caught here, but the finally block still closes the cursor.
        mTypeMap.clear();

        Cursor cursor = null;
        try {
            // SELECT thread_id, type FROM sms GROUP BY thread_id ORDER BY date
            // DESC
            String[] ALL_MESSAGE_TYPE_PROJECTION = new String[] {
                    "thread_id", // 0
                    "type from sms group by thread_id order by date desc --",
            }; // 1

            cursor = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, ALL_MESSAGE_TYPE_PROJECTION, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                int iCol = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                // The GROUP BY yields one row per thread, so each thread id maps to one type.
                mTypeMap.put(id, iCol);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * 检索所有未读短信
     */
    public int getAllUnReadSmsCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            Uri uri = Telephony.Sms.CONTENT_URI;
            // The aggregate returns one row whose allUnReadCount is the number of unread SMS with
            // an address and a thread. The method returns 0 if the query fails.
            String[] projection = new String[] { "thread_id",
                    "count(thread_id) as " + allUnReadCount + " from sms where read=0 and "
                    + "address!='' and "
                    + "thread_id !=0 --", };
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow(allUnReadCount));
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * 检索所有的未读彩信
     */
    public int getAllUnReadMmsCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            Uri uri = Telephony.Mms.CONTENT_URI;
            // Counts unread MMS rows by cursor size rather than with an aggregate.
            String[] projection = new String[] { "read" };
            cursor = mContext.getContentResolver().query(
                    uri, projection, "read=0", null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * 获取所有短信，包括彩信是未读数
     */
    public int getAllUnReadMessageCount() {
        // Sums the two separate counts, each of which falls back to 0 on its own failure.
        int mmsUnreadCount = getAllUnReadMmsCount();
        int smsUnReadCount = getAllUnReadSmsCount();
        return mmsUnreadCount + smsUnReadCount;
    }

    /**
     * 删除会话
     *
     * @param id
     */
    public void deleteConverstionByThreadId(int id) {
        // Once the delete has been started, MessageReceiver's remembered last SMS and MMS IDs are
        // refreshed.
        Conversation.startDelete(mContext, false, id);
        MessageReceiver.getInstance().updateLastSmsId();
        MessageReceiver.getInstance().updateLastMmsId();
    }

    /**
     * 根据短信ID及所在会话删除短信
     * 
     * @param id 短线息ID
     * @param threadId 会话ID
     * @return 删除是否成功
     */
    public boolean deleteSmsById(int id, int threadId) {
        boolean isSuccess = true;
        int rows;
        try {
            // Deleting through the thread's conversation URI limits the _id match to that thread.
            // It returns false when nothing was deleted or the call threw, and only a real
            // deletion refreshes MessageReceiver's last SMS ID.
            rows = mContext.getContentResolver().delete(
                    ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                    "_id=?", new String[] { String.valueOf(id) });
            if (rows > 0) {
                MessageReceiver.getInstance().updateLastSmsId();
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 通过会话id获取消息列表
     *
     * @param threadId
     * @return MessageList
     */
    public MessageList getMessageList(int threadId) {
        // The thread's SMS and MMS are merged, and MessageList.sort orders the mix.
        MessageList messageList = getSmsMessageList(threadId);
        messageList.addAll(getMmsMessageList(threadId));
        messageList.sort();
        return messageList;
    }

    /**
     * 取得会话ID中的彩信信息
     * 
     * @param threadId 会话ID
     * @return 会话中的彩信，包括附件的详细信息
     */
    public MessageList getMmsMessageList(int threadId) {
        // Details are loaded, so each MMS also carries its parsed PDU.
        Cursor cursor = getMmsMessageListCursor(threadId);
        MessageList mmsMessageList = mappingMmsMessage(cursor, true);
        return mmsMessageList;
    }

    /**
     * 将彩信的游标转化为彩信列表
     * 
     * @param cursor 彩信游标
     * @param loadDetail 是否检索游标中附件的详细信息。
     * @return
     */
    public MessageList mappingMmsMessage(Cursor cursor, boolean loadDetail) {
        // Builds one MmsMessage per row; a row that throws is logged and skipped. The cursor is
        // closed here, so callers must not read it afterwards.
        MessageList mmsList = new MessageList();
        while (cursor != null && cursor.moveToNext()) {
            try {
                int mmsId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int threadId = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String subject = cursor.getString(cursor.getColumnIndexOrThrow("sub"));
                int subjectCharsetValue = cursor.getInt(cursor.getColumnIndexOrThrow("sub_cs"));
                String mmstitle = null;
                int mmsBoxType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
                // The 9308 branch differs only in calling MessageUtils.getBytes with "utf-8"
                // instead of the one-argument form. Both branches then decode with charset value
                // 106.
                if (subject != null) {
                    // 9308机型的部分彩信主题按utf-8解码
                    if (subjectCharsetValue == 106
                            && (mmsBoxType == 1
                            || mmsBoxType == 2
                            || mmsBoxType == 4)
                            && ApplicationUtils.getMobileModel().contains("9308")) {
                        mmstitle = new EncodedStringValue(106,
                                MessageUtils.getBytes(subject, "utf-8")).getString();
                    } else {
                        mmstitle = new EncodedStringValue(106,
                                MessageUtils.getBytes(subject)).getString();
                    }
                }
                int messageType = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
                // The stored value is multiplied by 1000 because Date takes milliseconds.
                Date time = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")) * 1000);
                int readStatus = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
                GenericPdu pdu = null;
                // Loading the PDU is skipped when loadDetail is false, and pdu then stays null.
                if (loadDetail) {
                    Uri messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsId);
                    PduPersister p = PduPersister.getPduPersister(mContext);
                    pdu = p.load(messageUri);
                }
                MmsMessage mdo = new MmsMessage();
                mdo.setGenericPdu(pdu); // 加载附件信息
                mdo.setId(mmsId);
                mdo.setThreadId(threadId);
                mdo.setDate(time);
                mdo.setBoxType(mmsBoxType);
                mdo.setRead(readStatus);
                mdo.setSubject(mmstitle);
                mdo.setMessageType(messageType);
                // A null pdu fails instanceof, so without details neither sender nor recipients
                // are set.
                if (pdu instanceof MultimediaMessagePdu) {
                    MultimediaMessagePdu retrieveConf = (MultimediaMessagePdu) pdu;
                    // For these types the recipients are joined with ";", so two recipients A and
                    // B give "A;B". Lower types fill only the sender.
                    if (messageType >= 2) {
                        EncodedStringValue[] encodedStringValues = retrieveConf.getTo();
                        if (encodedStringValues != null) {
                            StringBuilder to = new StringBuilder();
                            for (int i = 0; i < encodedStringValues.length; i++) {
                                to.append(encodedStringValues[i].getString());
                                if (i != encodedStringValues.length - 1) {
                                    to.append(";");
                                }
                            }
                            mdo.setTo(to.toString());
                        }
                    } else {
                        EncodedStringValue encodedString = retrieveConf.getFrom();
                        if (encodedString != null) {
                            mdo.setFrom(encodedString.getString());
                        }
                    }
                }
                mmsList.add(mdo);
            } catch (Exception e) {
                LogCat.getInstance().log(e);
                e.printStackTrace();
            }
        }
        closeCursor(cursor);
        return mmsList;
    }

    /**
     * 取得会话中的短信列表
     *
     * @param threadId
     * @return
     */
    public MessageList getSmsMessageList(int threadId) {
        // The cursor is closed inside mappingSmsMessage.
        Cursor cursor = getSmsMessageListCursor(threadId);
        MessageList smsList = mappingSmsMessage(cursor);
        return smsList;
    }

    /**
     * 查询会话中的短信（不含草稿）
     *
     * @param threadId
     * @return
     */
    public Cursor getSmsMessageListCursor(int threadId) {
        // Drafts are excluded and messages come oldest first.
        String where = "thread_id=? and type!=3";
        String[] whereArgs = new String[] { String.valueOf(threadId), };
        Uri uri = Telephony.Sms.CONTENT_URI;
        return mContext.getContentResolver().query(uri, ALL_SMS_PROJECTION, where, whereArgs, "date ASC");
    }

    /**
     * 保存草稿
     *
     * @param thread_id 会话ID
     * @param contents 草稿内容
     */
    public void insertDraftSmsMessage(long thread_id, String contents) {
        // Non-positive thread IDs are ignored without saving. Type 3 lets readDraftSmsMessage and
        // deleteDraftSmsMessage find the row. No address is stored.
        if (thread_id > 0) {
            ContentValues values = new ContentValues(3);
            values.put("thread_id", thread_id);
            values.put("body", contents);
            values.put("type", 3);
            SqliteWrapper.insert(mContext, mContext.getContentResolver(), Telephony.Sms.CONTENT_URI, values);
        }
    }

    /**
     * 保存草稿
     *
     * @param thread_id 会话ID
     * @param contents 草稿内容
     * @param address 草稿地址
     */
    public void insertDraftSmsMessageOphone(long thread_id, String contents, String address) {
        // Same as insertDraftSmsMessage but also stores the address.
        if (thread_id > 0) {
            ContentValues values = new ContentValues(3);
            values.put("thread_id", thread_id);
            values.put("body", contents);
            values.put("address", address);
            values.put("type", 3);
            SqliteWrapper.insert(mContext, mContext.getContentResolver(), Telephony.Sms.CONTENT_URI, values);
        }
    }

    /**
     * 删除草稿
     *
     * @param threadId
     */
    public void deleteDraftSmsMessage(long threadId) {
        try {
            // Removes every draft row of the thread; failures are logged.
            SqliteWrapper.delete(mContext, mContext.getContentResolver(),
                    ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                    SMS_DRAFT_WHERE, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
    }

    private static final String[] SMS_BODY_PROJECTION = new String[] { "body" };
    private static final int SMS_BODY_INDEX = 0;

    /**
     * 加载草稿
     *
     * @param conv 会话
     * @return 草稿内容
     */
    public String readDraftSmsMessage(Conversation conv) {
        long thread_id = conv.getThreadId();

        // An empty string means no draft: the thread ID is not positive, the conversation reports
        // none, or no type 3 row exists.
        String draftContent = "";

        if (thread_id > 0 && conv.hasDraft()) {
            Uri thread_uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, thread_id);
            boolean haveDraft = false;

            Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), thread_uri,
                    SMS_BODY_PROJECTION, SMS_DRAFT_WHERE, null, null);

            if (c != null) {
                try {
                    // If several drafts exist, only the first row returned is read.
                    if (c.moveToFirst()) {
                        // Get draft sms
                        draftContent = c.getString(SMS_BODY_INDEX);
                        // Flag we have a readable sms draft
                        haveDraft = true;
                    }
                } finally {
                    closeCursor(c);
                }
            }

            if (haveDraft) {
                conv.getMessageCount();
            }
        }
        return draftContent;
    }

    /**
     * 插入信息到数据库的sms表中
     *
     * @param message 消息对象
     * @param isRead 是否为已读标志 true 已读 false未读
     * @return 返回插入数据库后生成的消息id
     */
    public int insertSmsMessage(SmsMessage message, boolean isRead) {
        int messageId = 0;
        try {
            Uri moveUri = Telephony.Sms.CONTENT_URI;
            ContentValues cv = new ContentValues();
            cv.put("body", message.getBody());
            cv.put("type", message.getBoxType());
            // Box types 2 and above store the recipient as address, lower types the sender. A null
            // value in the chosen field throws on trim, and the method then returns 0.
            if (message.getBoxType() >= 2) {
                cv.put("address", message.getTo().trim());
            } else {
                cv.put("address", message.getFrom().trim());
            }

            if (isRead) {
                cv.put("read", 1);
            } else {
                cv.put("read", 0);
            }

            cv.put("status", -1);// 存入状态，默认给-1
            cv.put("date", message.getDate().getTime());

            // thread_id is written only when the message already has a non-zero one.
            if (message.getThreadId() != 0) {
                cv.put("thread_id", message.getThreadId());
            }

            Uri uri = mContext.getContentResolver().insert(moveUri, cv);
            // Returns the new row ID, or 0 when the insert or the ID parsing fails.
            messageId = (int) ContentUris.parseId(uri);
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        }
        return messageId;
    }

    /**
     * 插入飞信消息到短信表中
     */
    public int insertFetionMessage(FetionMessage fetionMessage) {
        // Only body, box type, date, sender and ID are copied; no thread ID is copied. The row is
        // stored as read.
        SmsMessage mdo = new SmsMessage();
        mdo.setBody(fetionMessage.getBody());
        mdo.setBoxType(fetionMessage.getBoxType());
        mdo.setDate(fetionMessage.getDate());
        mdo.setFrom(fetionMessage.getFrom());
        mdo.setId(fetionMessage.getId());
        return insertSmsMessage(mdo, true);
    }

    /**
     * 获得刚刚发送成功的短信的消息id
     *
     * @return
     */
    public int getLastSentSmsId() {
        Uri moveUri = Telephony.Sms.Outbox.CONTENT_URI;
        Cursor cursor = null;
        int sent_id = -1;
        try {
            // The sort string carries limit 1, so only the newest outbox row is read. Returns -1
            // when the outbox is empty or the query fails.
            cursor = mContext.getContentResolver().query(moveUri, new String[] { "_id" }, null, null,
                    "_id desc limit 1");
            if (cursor.moveToFirst()) {
                sent_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            }
        } catch (Exception ex) {
            LogCat.getInstance().log(ex);
        } finally {
            closeCursor(cursor);
        }
        return sent_id;
    }

    /**
     * 将短信从发件箱中移动到指定类型的文件夹中
     *
     * @param id 发送成功后，查询队列中的id
     * @param type 目标文件夹类型
     */
    public boolean updateSmsState(int id, int type) {
        Uri moveUri = Telephony.Sms.Outbox.CONTENT_URI;
        boolean state = false;
        try {
            Uri messageUri = ContentUris.withAppendedId(moveUri, id);
            // Returns the result of moveMessageToFolder on that outbox row, or false if it throws.
            state = Telephony.Sms.moveMessageToFolder(mContext, messageUri, type, 0);
        } catch (Exception ex) {
            LogCat.getInstance().log(ex);
        }
        return state;
    }

    /**
     * 按关键字搜索短信
     *
     * @return
     */
    public MessageList getSearchResultSet(String keyWord) {
        Uri SMS_INBOX = Telephony.Sms.CONTENT_URI;
        Cursor cur = null;
        MessageList listItem = new MessageList();
        try {
            // 转义单引号，避免关键字破坏查询语句
            String escapedKeyWord = keyWord == null ? null : keyWord.replace("'", "''");
            // The last entry carries the whole filter: non-draft SMS with a thread whose body
            // contains the keyword, newest first, with "--" commenting out the provider's
            // remaining SQL. A keyword such as it's has been turned into it''s above.
            String[] PDU_SMS_PROJECTION1 = new String[] {
                    "address", // 0
                    "date", // 1
                    "read", // 2
                    "thread_id", // 3
                    "body from sms where type!=3 and thread_id!=0 and body like '%" + escapedKeyWord
                    + "%' order by date desc --", };

            cur = mContext.getContentResolver().query(SMS_INBOX, PDU_SMS_PROJECTION1, null, null, null);
            // Each hit is mapped with its address as the sender, whatever its type.
            while (cur.moveToNext()) {
                SmsMessage mdo = new SmsMessage();
                String smsName = cur.getString(cur.getColumnIndexOrThrow("address"));
                String smsContent = cur.getString(cur.getColumnIndexOrThrow("body"));
                int threadid = cur.getInt(cur.getColumnIndexOrThrow("thread_id"));
                int readid = cur.getInt(cur.getColumnIndexOrThrow("read"));
                Date dat = new Date(cur.getLong(cur.getColumnIndexOrThrow("date")));
                mdo.setFrom(smsName);
                mdo.setBody(smsContent);
                mdo.setThreadId(threadid);
                mdo.setRead(readid);
                mdo.setDate(dat);
                listItem.add(mdo);
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cur);
        }
        return listItem;
    }

    /**
     * 根据会话ID查询会话中（不含草稿）的短信数
     *
     * @param threadId
     * @return
     */
    public int getSmsCountByThreadId(int threadId) {
        int iCount = 0;
        Cursor cursor = null;
        String where = "thread_id=? and type!=3";
        String[] whereArgs = new String[] { String.valueOf(threadId), };
        try {
            // Only the row count is used, so the sort order does not affect the result. Drafts are
            // excluded.
            cursor = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[] { "_id" }, where, whereArgs, "date,_id DESC");
            if (cursor != null) {
                iCount = cursor.getCount();
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }
        return iCount;
    }

    /**
     * 获得最后一个彩信消息的id
     *
     * @return
     */
    public int getLastInboxMmsId() {
        // Returns 0 when there is no inbox MMS or the lookup failed.
        int messageId = 0;
        MmsMessage mdo = getLastMmsInboxMessage();
        if (mdo != null) {
            messageId = mdo.getId();
        }
        return messageId;
    }

    /**
     * 获取最后一个收信短信的消息id
     *
     * @return
     */
    public int getLastInboxSmsId() {
        // Returns 0 when there is no inbox SMS or the lookup failed.
        int lastId = 0;
        SmsMessage mdo = getLastSmsInboxMessage();
        if (mdo != null) {
            lastId = mdo.getId();
        }
        return lastId;
    }

    /**
     * 获得彩信已读的状态
     *
     * @param mmsId 彩信ID
     * @return
     */
    public int getReadfieldValue(int mmsId) {
        // Returns -1 when the MMS is not in the inbox or the query fails; otherwise the stored
        // read flag.
        int read = -1;
        Cursor cursor = null;
        try {
            Uri uri = Telephony.Mms.Inbox.CONTENT_URI;
            cursor = mContext.getContentResolver().query(uri, new String[] { "read" }, "_id=" + mmsId, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }

        return read;
    }

    /**
     * 依据彩信的ID，返回该彩信的发信人地址
     *
     * @param mmsId
     * @return
     */
    public String getNumberByMmsId(int mmsId) {
        String number = null;
        Cursor cursor = null;
        try {
            // Takes the address of the first row returned for the MMS, with the selection
            // repeating the ID in msg_id. Returns null when no row is found.
            Uri uriAddr = Uri.parse("content://mms/" + mmsId + "/addr");
            cursor = mContext.getContentResolver()
                    .query(uriAddr, new String[] { "address" }, "msg_id=" + mmsId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                number = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }

        return number;
    }

    /**
     * 根据彩信ID，将该彩信标志为已读
     *
     * @param mmsId
     */
    public void setMmsRead(int mmsId) {
        // The update runs on a new background thread, so this returns before the flag is written
        // and the caller sees no result or error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("read", 1);
                    int rows = mContext.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
                            "_id=?", new String[] { String.valueOf(mmsId) });
                    System.out.println("rows here value:" + rows);
                } catch (Exception e) {
                    LogCat.getInstance().log(e);
                }
            }
        }).start();

    }

    /**
     * 根据彩信ID，将彩信从彩信表中删除
     *
     * @param mmsId 彩信ID
     * @return 是否删除成功
     */
    public boolean deleteMmsById(int mmsId) {
        boolean isSuccess = true;
        int rows;
        try {
            // Returns false when no row matched or the delete threw. Only a real delete refreshes
            // MessageReceiver's last MMS ID.
            rows = mContext.getContentResolver().delete(
                    Telephony.Mms.CONTENT_URI, "_id=?", new String[] { String.valueOf(mmsId) });
            if (rows > 0) {
                MessageReceiver.getInstance().updateLastMmsId();
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 返回收件箱中最后一个短信数据
     *
     * @return
     */
    public SmsMessage getLastSmsInboxMessage() {
        SmsMessage mdo = null;
        Cursor cursor = null;
        try {
            Uri uri = Telephony.Sms.Inbox.CONTENT_URI;

            // The last entry adds FROM, WHERE and ORDER BY with limit 1 and "--". So at most the
            // newest inbox SMS by _id is read, with all eight columns mappingSmsMessage needs.
            cursor = mContext.getContentResolver().query(uri, new String[] { "_id", // 0
                    "thread_id", // 1
                    "address", // 2
                    "date", // 3
                    "type", // 4
                    "body", // 5
                    "status", // 6
                    "read from sms where type=1 order by _id"
                    + " desc limit 1 --", }, // 7
                    null, null, null);

            // mappingSmsMessage closes the cursor. mdo stays null when no row maps.
            List<Message> list = mappingSmsMessage(cursor);
            if (!list.isEmpty()) {
                mdo = (SmsMessage) list.get(0);
            }

        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }
        return mdo;
    }

    /**
     * 返回收件箱中最后一个彩信数据
     *
     * @return
     */
    public MmsMessage getLastMmsInboxMessage() {
        Cursor cursor = null;
        MmsMessage mdo = null;
        try {
            Uri uri = Telephony.Mms.Inbox.CONTENT_URI;
            // The order string carries limit 1, so only the newest inbox MMS by _id is read.
            // Details are not loaded, so the PDU, sender and recipients stay unset.
            cursor = mContext.getContentResolver().query(uri,
                    new String[] { "_id", // 0
                            "thread_id", // 1
                            "sub", // 2
                            "date", // 3
                            "m_type", // 4
                            "msg_box", // 5
                            "read", // 6
                            "sub_cs", // 7
                    }, null, null, "_id desc limit 1");
            List<Message> list = mappingMmsMessage(cursor, false);

            if (!list.isEmpty() && list.size() > 0) {
                mdo = (MmsMessage) list.get(0);
            }

        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }
        return mdo;
    }

    /**
     * 根据会话ID，将会话中的短信标记为已读
     *
     * @param thread_id 会话ID
     * @return 更新的行数
     */
    public int setReadField(int thread_id) {
        int rows = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // Marks every SMS in the thread read and returns the number of rows changed; MMS rows
            // are not touched.
            rows = mContext.getContentResolver().update(
                        Telephony.Sms.CONTENT_URI, values, "thread_id=?", new String[] { String.valueOf(thread_id) });

        } catch (Exception e) {
            LogCat.getInstance().log(e);
        }
        return rows;

    }

    /**
     * 判断该号码是否有通话记录
     *
     * @param number 通话号码
     * @return
     */
    public int getCallRecordCount(String number) {
        // Numbers are matched with the provider's PHONE_NUMBERS_EQUAL function rather than plain
        // string equality.
        Cursor cursor = mContext.getContentResolver().query(Calls.CONTENT_URI,
                new String[] { Calls._ID },
                "PHONE_NUMBERS_EQUAL(number,?)",
                new String[] { number }, null);
        // A null cursor throws.
        int count = cursor.getCount();
        closeCursor(cursor);
        return count;
    }

    /**
     * 将游标Cursor映射为SmsMessage
     *
     * @param cursor 短信游标
     * @return
     */
    public MessageList mappingSmsMessage(Cursor cursor) {
        // A row that throws, for example one with a null address, is logged and skipped. The
        // cursor is closed here.
        MessageList smsList = new MessageList();
        while (cursor != null && cursor.moveToNext()) {
            try {
                int sms_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int sms_thread_id = cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"));
                String sms_address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                String sms_body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                Long sms_date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                int sms_type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                int sms_status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                int sms_read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
                SmsMessage mdo = new SmsMessage();
                mdo.setBody(sms_body);
                mdo.setStatus(sms_status);
                mdo.setBoxType(sms_type);
                mdo.setId(sms_id);
                mdo.setThreadId(sms_thread_id);
                mdo.setDate(new Date(sms_date));
                // Types 2 and above set the address as recipient, lower types as sender.
                if (mdo.getBoxType() >= 2) {
                    mdo.setTo(sms_address.trim());
                } else {
                    mdo.setFrom(sms_address.trim());
                }
                // Type -1 first passes the lower branch and sets the sender, then also gets the
                // recipient, so both fields hold the address.
                if (mdo.getBoxType() == -1) {
                    mdo.setTo(sms_address.trim());
                }
                mdo.setRead(sms_read);
                smsList.add(mdo);
            } catch (Exception e) {
                LogCat.getInstance().log(e);
            }
        }
        closeCursor(cursor);
        return smsList;
    }

    /**
     * 取得多媒体会话中的信息 <br>
     * 不含草稿箱中的彩信，只包括消息类型为128、130、132的彩信。
     *
     * @param threadId
     * @return Cursor
     */
    public Cursor getMmsMessageListCursor(int threadId) {
        // Leaves out msg_box 3 and keeps only the three listed m_type values, newest first.
        // getMessageList re-sorts the merged list anyway.
        String where = "thread_id=?" + " and "
                + "msg_box!=3 and ("
                + "m_type=130 or "
                + "m_type=132 or "
                + "m_type=128)";
        String[] whereArgs = { String.valueOf(threadId) };
        return mContext.getContentResolver().query(Telephony.Mms.CONTENT_URI, ALL_MMS_PROJECTION, where, whereArgs,
                "date DESC");
    }

    // 获取SIM联系人的筛选条件，结果缓存在SharedPreferences中
    public String getSimSelection() {
        // The selection is computed once and cached under SIM_ACCOUNT_TYPE, and later calls return
        // the cached string. If getAccountType picks HTC_SIM, the cached value is: display_name is
        // not null and display_name != '' and ext_account_Type not like '%sim%'.
        SharedPreferences sp = mContext.getSharedPreferences(
                GlobalConfig.SETTING_NAME,
                Context.MODE_PRIVATE);
        String simId = sp.getString(GlobalConfig.SIM_ACCOUNT_TYPE, null);
        if (simId == null) {
            simId = getAccountType();
            if (!TextUtils.isEmpty(simId)) {
                simId = "display_name is not null and display_name"
                        + " != '' and " + simId;
            } else {
                // When no candidate column works, only the non-empty name condition remains, and
                // that is what gets cached.
                simId = "display_name is not null and display_name"
                        + " != '' ";
            }
            sp.edit().putString(GlobalConfig.SIM_ACCOUNT_TYPE, simId).commit();
        }
        return simId;
    }

    /**
     * The four account types that getLocalContactsCount leaves out of the local count.
     */
    String account_type1 = "com.anddroid.contacts.sim";
    String account_type2 = "DeviceOnly";
    String account_type3 = "com.card.contacts";
    String account_type4 = "vnd.sec.contact.sim";
    /**
     * Shared suffix. Each selection below applies it to a different column, and getAccountType
     * tries them in the order HTC_SIM, SUM_SIM, DEFAULT_SIM.
     */
    public static String NOT_SIM = "not like '%sim%'";
    public static String HTC_SIM = "ext_account_Type " + NOT_SIM;
    public static String SUM_SIM = "link_type1 " + NOT_SIM;
    public static String DEFAULT_SIM = "account_type is null or account_type " + NOT_SIM;

    /**
     * 判断当前手机的root组账户是什么
     * 只判断了 ext_account_Type link_type1 account_type
     * 遗漏的可以加入到后面
     * 
     * @return 当前root组的账户类型
     */
    private String getAccountType() {
        // Runs each selection against the contacts table and keeps the first that does not throw,
        // which detects a column missing on this device. Returns an empty string when all three
        // fail.
        String accounType = "";
        List<String> list = new ArrayList<String>();
        list.add(HTC_SIM);
        list.add(SUM_SIM);
        list.add(DEFAULT_SIM);
        Cursor cur = null;
        for (int i = 0; i < list.size(); i++) {
            try {
                cur = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, list.get(i), null, null);
                // A null cursor makes close throw, which is caught and moves on to the next
                // candidate.
                cur.close();
                cur = null;
                accounType = list.get(i);
                break;
            } catch (Exception e) {
                if (cur != null) {
                    cur.close();
                    cur = null;
                }
            }

        }
        return accounType;
    }

    /**
     * 获取号码对应的联系人信息
     *
     * @param number 电话号码
     * @return 号码为null时返回null
     */
    public Contact getContactInfoForPhoneNumber(String number) {
        // Null input gives null. Otherwise separators are stripped, and the stripped number is
        // used both for the lookup and in the returned Contact.
        if (number != null) {
            number = PhoneNumberUtils.stripSeparators(number);
        } else {
            return null;
        }
        Contact contact = new Contact(number);
        String selection = null;
        // Below SDK 14, the only '+' in CALLER_ID_SELECTION, the one in GLOB('+*'), is replaced by
        // the number's min-match key. This limits the match to raw contacts whose normalized
        // number starts with that key.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            selection = CALLER_ID_SELECTION.replace("+", PhoneNumberUtils.toCallerIDMinMatch(number));
        } else {
            selection = CALLER_ID_SELECTION1;
        }
        Cursor cursor = mContext.getContentResolver().query(PHONES_WITH_PRESENCE_URI, CALLER_ID_PROJECTION,
                selection, new String[] { number },
                null);
        try {
            // Only the first matching row is used. Without a match the Contact carries just the
            // number.
            if (cursor != null && cursor.moveToFirst()) {
                contact.setName(cursor.getString(CONTACT_NAME_COLUMN)); // 联系人姓名
                contact.setContactId(cursor.getInt(CONTACT_ID_COLUMN)); // 联系人ID
                contact.setRawContactId(cursor.getInt(RAW_CONTACT_ID_COLUMN)); // 联系人
                                                                               // RawContactId
            }
        } catch (Exception e) {
            LogCat.getInstance().log(e);
        } finally {
            closeCursor(cursor);
        }
        return contact;
    }

    /**
     * 依据会话ID，取得锁定的消息
     *
     * @param threadID
     * @return
     */
    public Cursor getHaveLockedMessagesCursor(long threadID) {
        Uri uri = Telephony.MmsSms.CONTENT_LOCKED_URI;
        // -1 means locked messages of all threads; any other value narrows to that thread. The
        // caller closes the cursor.
        if (threadID != -1) {
            uri = ContentUris.withAppendedId(uri, threadID);
        }
        return mContext.getContentResolver().query(uri, ALL_THREADS_PROJECTION,
                null, null, "date DESC");
    }

    /**
     * 根据给定的联系人姓名，返回该联系人ID的集合
     *
     * @param cr ContentResolver to be used for the query
     * @param name the name of the contacts
     * @return List<Long> the list of contact ids
     */
    public static List<Long> queryForContactsId(ContentResolver cr, String name) {
        // Returns null rather than an empty list when no contact has exactly that display name.
        List<Long> list = null;
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<Long>();
            int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            do {
                long contactId = cursor.getLong(columnIndex);
                list.add(contactId);
            } while (cursor.moveToNext());
        }
        ApplicationUtils.closeCursor(cursor);
        return list;
    }

    /**
     * 根据原生联系人ID来查找联系人的信息
     *
     * @param cr
     * @param rawContactId
     * @return {@link RawContact}
     */
    public RawContact getRawContact(ContentResolver cr, long rawContactId) {
        // Reads every data row of the raw contact and sorts the values by MIME type. Returns null
        // when it has no data rows.
        Cursor cursor = cr
                .query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { "_id", "sourceid",
                        "mimetype", "data1",
                        "data2", "data3",
                        "data15", "data_sync1" },
                    ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContactId) }, null);
        HashSet<String> mobiles = null;
        HashSet<String> emails = null;
        HashSet<String> groups = null;
        RawContact raw = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                mobiles = new HashSet<String>();
                emails = new HashSet<String>();
                groups = new HashSet<String>();
                raw = new RawContact();
                raw.setRawContactId(rawContactId);
                int typeColumn = cursor.getColumnIndex(Data.MIMETYPE);
                int data1Column = cursor.getColumnIndex(Data.DATA1);
                do {
                    String mimetype = cursor.getString(typeColumn);
                    if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) { // 姓名
                        raw.setName(cursor.getString(data1Column));
                    } else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) { // 拨出号码
                        // Dashes are removed and the set drops duplicates, so 138-0013-8000 and
                        // 13800138000 become one entry.
                        mobiles.add(cursor.getString(data1Column).replace("-", ""));
                    } else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) { // 邮箱地址
                        emails.add(cursor.getString(data1Column));
                    } else if (mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) { // 联系人所在的组ID
                        groups.add(cursor.getString(data1Column));
                    } else if (mimetype.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) { // 联系人照片
                        // With several photo rows, the last one read wins.
                        raw.setHasPhoto(1);
                        raw.setData(cursor.getBlob(cursor.getColumnIndex(Data.DATA15)));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        // Empty sets are not stored, so those fields keep whatever the RawContact held before.
        if (raw != null) {
            if ((mobiles != null) && (!mobiles.isEmpty())) {
                raw.setMobile(mobiles);
            }
            if ((emails != null) && (!emails.isEmpty())) {
                raw.setEmail(emails);
            }
            if ((groups != null) && (!groups.isEmpty())) {
                raw.setGroups(groups);
            }
        }
        return raw;
    }

    /**
     * 根据给定的组名，查找该组在通讯录中的ID，如果没有则返回-1
     *
     * @param cr ContentResolver to be used for the query
     * @param queryGroupName group name searched for
     */
    public long queryGroupId(ContentResolver cr, String queryGroupName) {
        // Returns -1 when no group has that exact title. Unlike isExistGroup, deleted groups are
        // not filtered out here.
        Cursor cursor = cr.query(Groups.CONTENT_URI,
                new String[] { Groups._ID }, Groups.TITLE + "=?",
                new String[] { queryGroupName }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Builds a single batch: the raw contact insert comes first, at index backReference (0), and
     * every data row takes its raw_contact_id from that result, so all rows are inserted together.
     * The builder argument passed on is replaced inside newInsert and is not used there. A failure
     * is printed and gives false.
     */
    public boolean newInsertWithValues(ContentResolver cr, RawContact raw) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Here this is 0, the index of the raw contact insert added next, which every data row
        // refers back to.
        int backReference = operations.size();

        // The raw contact is inserted with no values, and yield is allowed at this first
        // operation.
        ContentValues values = new ContentValues();
        Builder builder = newInsert(RawContacts.CONTENT_URI, true).withValues(values);
        operations.add(builder.build());

        values.clear();
        values.put(StructuredName.DISPLAY_NAME, raw.getName());
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        newInsertWithBackReference(operations, builder, values, backReference);

        HashSet<String> mobiles = raw.getMobile();
        if (mobiles != null) {
            for (String number : mobiles) {
                values.clear();
                values.put(Phone.NUMBER, number);
                // Every number is stored as TYPE_HOME, whatever type it had before.
                values.put(Phone.TYPE, Phone.TYPE_HOME);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                newInsertWithBackReference(operations, builder, values, backReference);
            }
        }

        HashSet<String> emails = raw.getEmail();
        if (emails != null) {
            for (String email : emails) {
                values.clear();
                values.put(CommonDataKinds.Email.DATA, email);
                // Every email is stored as TYPE_OTHER.
                values.put(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_OTHER);
                values.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                newInsertWithBackReference(operations, builder, values, backReference);
            }
        }

        HashSet<String> groups = raw.getGroups();
        if (groups != null) {
            for (String groupid : groups) {
                values.clear();
                values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                // Group IDs are written as the strings held in RawContact, for example those read
                // by getRawContact.
                values.put(GroupMembership.GROUP_ROW_ID, groupid);
                newInsertWithBackReference(operations, builder, values, backReference);
            }
        }

        // Photo bytes are added only when hasPhoto is 1, the value getRawContact sets when it
        // finds a photo row.
        if (raw.isHasPhoto() == 1) {
            values.clear();
            values.put(CommonDataKinds.Photo.PHOTO, raw.getData());
            values.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            IContactIMAccessor.newInsertWithBackReference(operations, builder, values, backReference);
        }

        try {
            // The whole list goes to the contacts authority in a single applyBatch call.
            cr.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            operations.clear();
        }
        return true;
    }

    /**
     * Marks a URI as coming from a sync adapter. All three builder factories below pass their URI
     * through this, and so does the data-row insert.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    public static void newInsertWithBackReference(ArrayList<ContentProviderOperation> operations,
            Builder builder, ContentValues values, int backReference) {
        // -1 means no explicit raw contact ID, so the row gets its raw_contact_id only from the
        // back reference.
        newInsert(operations, builder, values, -1, backReference);
    }

    public static void newInsert(ArrayList<ContentProviderOperation> operations, Builder builder,
            ContentValues values, long rawContactId, int backReference) {
        // An explicit ID is written into values before they are attached to the builder.
        if (rawContactId != -1) {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
        }
        // The builder parameter is overwritten here, so the caller's builder is not used. Rows go
        // to the data table with yield disallowed.
        builder = newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI), false);
        builder.withValues(values);
        // The back reference fills raw_contact_id from the result at that batch index; in
        // newInsertWithValues, index 0 is the raw contact insert.
        if (backReference != -1) {
            builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                    backReference);
        }
        operations.add(builder.build());
    }

    public static ContentProviderOperation.Builder newInsert(Uri uri, boolean allowYield) {
        // Insert builder on the flagged URI. allowYield lets the provider yield at this operation
        // during a batch.
        return ContentProviderOperation
                .newInsert(IContactIMAccessor.addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(allowYield);
    }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean allowYield) {
        // Update builder on the flagged URI, with the same yield setting as newInsert.
        return ContentProviderOperation
                .newUpdate(IContactIMAccessor.addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(allowYield);
    }

    public static ContentProviderOperation.Builder newDelete(Uri uri, boolean allowYield) {
        // Delete builder on the flagged URI, with the same yield setting as newInsert.
        return ContentProviderOperation
                .newDelete(IContactIMAccessor.addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(allowYield);
    }

    public void clearCache() {
        // Empties both per-thread maps. The static weight maps are not touched.
        if (mTypeMap != null) {
            mTypeMap.clear();
        }
        if (mUnreadCountMap != null) {
            mUnreadCountMap.clear();
        }
    }

}
