/*
 * Keeps one Conversation object per thread id in a shared static cache and fills it from either a
 * threads-table row or a plain SMS row, telling the two apart by whether a recipient_ids column
 * exists. Threads-table rows carry recipient ids, which are turned into numbers through a second
 * static cache loaded from the canonical addresses table, while SMS rows carry one address
 * directly. from() fills cached objects from list cursors, get() returns a cached object or
 * queries one thread, and startDelete drops the cache entry together with the thread's draft flag.
 * Field reads and fillFromCursor lock the instance, and each of the two maps is locked on itself.
 */
package com.chinamobile.icontacts.im.message.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一个短信/彩信会话（thread）：会话ID、收件人、摘要、时间、条数、是否有附件。
 * 按会话ID缓存。会话行可以来自会话表（content://mms-sms/conversations，
 * IContactIMAccessor.ALL_THREADS_PROJECTION），也可以来自 OPhone 的短信表查询
 * （thread_id、date、body、address、type）。
 */
public class Conversation {

	/** 收件人ID（recipient_ids）与号码的对应表 */
	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

	/** OPhone 上按会话读最新一条短信 */
	private static final String[] OPHONE_THREAD_PROJECTION = { "thread_id", "date", "body", "address", "type" };

	/**
	 * Keyed by thread id and guarded by locking on the map itself. Entries are added by from() and
	 * by get() when its query finds a row.
	 */
	private static final HashMap<Long, Conversation> sCache = new HashMap<Long, Conversation>();

	/** 收件人ID -> 号码 */
	private static final HashMap<String, String> sAddressCache = new HashMap<String, String>();

	private final Context mContext;
	private final long mThreadId;
	private ContactList mRecipients = new ContactList();
	private String mSnippet = "";
	private long mDate;
	private int mMessageCount;
	private boolean mHasAttachment;

	private Conversation(Context context, long threadId) {
		mContext = context;
		mThreadId = threadId;
	}

	/**
	 * 由会话列表游标的当前行得到会话；收件人的姓名在后台查询。
	 */
	public static Conversation from(Context context, Cursor cursor) {
		// Threads-table rows have recipient_ids and key the thread by _id, while SMS rows key it
		// by thread_id.
		boolean isThreadRow = cursor.getColumnIndex("recipient_ids") >= 0;
		long threadId = cursor.getLong(cursor.getColumnIndexOrThrow(isThreadRow ? "_id" : "thread_id"));
		Conversation conv;
		synchronized (sCache) {
			conv = sCache.get(threadId);
			if (conv == null) {
				// Storing the application context keeps the cached object from referencing the
				// caller's context.
				conv = new Conversation(context.getApplicationContext(), threadId);
				sCache.put(threadId, conv);
			}
		}
		// Filling runs outside the cache lock on every call, so an existing entry is refreshed
		// with the row the cursor is on.
		conv.fillFromCursor(cursor, false);
		return conv;
	}

	/**
	 * 取会话，结果不为 null；threadId 不大于 0 时是没有收件人的空会话。
	 *
	 * @param allowQuery true 时不在缓存中的会话从会话表读出（读到的才缓存），收件人的姓名当场查询
	 */
	public static Conversation get(Context context, long threadId, boolean allowQuery) {
		Context appContext = context.getApplicationContext();
		// Ids of zero or less get a new, uncached object with no recipients, snippet "" and date
		// 0.
		if (threadId <= 0) {
			return new Conversation(appContext, threadId);
		}
		Conversation conv;
		synchronized (sCache) {
			conv = sCache.get(threadId);
		}
		if (conv != null) {
			// Contact.get is called with canBlock true for each recipient number, but the returned
			// contacts are not stored and mRecipients stays as it was.
			if (allowQuery) {
				for (Contact contact : conv.getRecipients()) {
					Contact.get(contact.getNumber(), true);
				}
			}
			return conv;
		}
		conv = new Conversation(appContext, threadId);
		// Without allowQuery, a cache miss returns an empty object that is not cached, so a later
		// call with allowQuery can still load the thread.
		if (!allowQuery) {
			return conv;
		}
		Cursor cursor = null;
		try {
			String[] args = { String.valueOf(threadId) };
			// On this branch the SMS table is read newest first, so moveToFirst lands on the
			// thread's latest message. Otherwise the single threads row with a matching _id is
			// read.
			if (ApplicationUtils.isOphone()) {
				cursor = appContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, OPHONE_THREAD_PROJECTION,
						"thread_id=?", args, "date DESC");
			} else {
				cursor = appContext.getContentResolver().query(IContactIMAccessor.sAllThreadsUri,
						IContactIMAccessor.ALL_THREADS_PROJECTION, "_id=?", args, null);
			}
			// If no row comes back, the empty object is returned and is not cached.
			if (cursor != null && cursor.moveToFirst()) {
				conv.fillFromCursor(cursor, true);
				synchronized (sCache) {
					sCache.put(threadId, conv);
				}
			}
		} finally {
			ApplicationUtils.closeCursor(cursor);
		}
		return conv;
	}

	/**
	 * 删除会话中的短信和彩信；deleteAll 为 false 时保留锁定的消息。
	 */
	public static void startDelete(Context context, boolean deleteAll, int threadId) {
		Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
		// A null where clause deletes every message, while "locked=0" keeps the locked ones.
		context.getContentResolver().delete(uri, deleteAll ? null : "locked=0", null);
		synchronized (sCache) {
			// The cast makes the key box to Long. An Integer key would match no entry.
			sCache.remove((long) threadId);
		}
		// The draft flag is cleared here too, so hasDraft reports false for the deleted thread
		// until DraftCache is refreshed or set again.
		DraftCache.getInstance().setDraftState(threadId, false);
	}

	/**
	 * 在后台删除已没有消息的会话。
	 */
	public static void asyncDeleteObsoleteThreads(Context context) {
		final ContentResolver resolver = context.getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on its own thread. Any failure is only logged, and nothing is reported
					// back to the caller.
					resolver.delete(Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
				} catch (Exception e) {
					LogCat.getInstance().log(e);
				}
			}
		}, "DeleteObsoleteThreads").start();
	}

	/**
	 * 清空会话缓存。
	 */
	public static void clearCahce() {
		synchronized (sCache) {
			sCache.clear();
		}
	}

	/**
	 * Replaces snippet, date and recipients from the cursor's current row, and the date column is
	 * required in both row shapes. Message count and the attachment flag are set only from threads
	 * rows, so an SMS row leaves them at their earlier values.
	 */
	private synchronized void fillFromCursor(Cursor c, boolean canBlock) {
		List<String> numbers = new ArrayList<String>();
		int recipientIds = c.getColumnIndex("recipient_ids");
		mDate = c.getLong(c.getColumnIndexOrThrow("date"));
		if (recipientIds >= 0) {
			mMessageCount = c.getInt(c.getColumnIndexOrThrow("message_count"));
			mSnippet = MessageUtils.extractEncStrFromCursor(c, c.getColumnIndexOrThrow("snippet"),
					c.getColumnIndexOrThrow("snippet_cs"));
			mHasAttachment = c.getInt(c.getColumnIndexOrThrow("has_attachment")) != 0;
			numbers = getNumbersByRecipientIds(mContext, c.getString(recipientIds));
		} else {
			String body = c.getString(c.getColumnIndexOrThrow("body"));
			mSnippet = body != null ? body : "";
			// An SMS row has one address. A null or empty address is dropped later by
			// ContactList.getByNumbers, which leaves no recipients.
			numbers.add(c.getString(c.getColumnIndexOrThrow("address")));
		}
		mRecipients = ContactList.getByNumbers(numbers, canBlock);
	}

	/**
	 * 把以空格分隔的收件人ID换成号码；缓存中没有的ID先重读对应表。
	 */
	private static List<String> getNumbersByRecipientIds(Context context, String spaceSepIds) {
		List<String> numbers = new ArrayList<String>();
		if (TextUtils.isEmpty(spaceSepIds) || TextUtils.isEmpty(spaceSepIds.trim())) {
			return numbers;
		}
		// Splits on runs of spaces: " 4  9 " trims to "4  9" and gives ["4", "9"].
		String[] ids = spaceSepIds.trim().split(" +");
		synchronized (sAddressCache) {
			// One missing id is enough to reload the whole table once. Ids still missing after
			// that are skipped, so the result can be shorter than the id list.
			for (String id : ids) {
				if (!sAddressCache.containsKey(id)) {
					fillAddressCache(context);
					break;
				}
			}
			for (String id : ids) {
				String number = sAddressCache.get(id);
				if (number != null) {
					numbers.add(number);
				}
			}
		}
		return numbers;
	}

	/**
	 * Called only while the sAddressCache lock is held. Keys are the _id as a decimal string so
	 * they match the split recipient ids.
	 */
	private static void fillAddressCache(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CANONICAL_ADDRESSES_URI, new String[] { "_id", "address" },
					null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				sAddressCache.put(String.valueOf(cursor.getLong(0)), cursor.getString(1));
			}
		} finally {
			ApplicationUtils.closeCursor(cursor);
		}
	}

	public long getThreadId() {
		return mThreadId;
	}

	/**
	 * @return 收件人，没有时是空列表
	 */
	public synchronized ContactList getRecipients() {
		return mRecipients;
	}

	public synchronized int getMessageCount() {
		return mMessageCount;
	}

	/**
	 * Ids of zero or less give false without asking DraftCache.
	 */
	public boolean hasDraft() {
		return mThreadId > 0 && DraftCache.getInstance().hasDraft(mThreadId);
	}

	public void setDraftState(boolean hasDraft) {
		DraftCache.getInstance().setDraftState(mThreadId, hasDraft);
	}

	/**
	 * 把会话中未读的短信和彩信标为已读。
	 */
	public void markAsRead() {
		// Ids of zero or less name no stored thread, so nothing is updated.
		if (mThreadId <= 0) {
			return;
		}
		ContentValues values = new ContentValues(1);
		values.put("read", 1);
		String[] args = { String.valueOf(mThreadId) };
		ContentResolver resolver = mContext.getContentResolver();
		// Only unread rows are touched, and the SMS and MMS tables are updated separately with the
		// same thread id.
		resolver.update(Telephony.Sms.CONTENT_URI, values, "thread_id=? AND read=0", args);
		resolver.update(Telephony.Mms.CONTENT_URI, values, "thread_id=? AND read=0", args);
	}

	/**
	 * @return 最新消息的摘要；没有主题的彩信为 "[无主题]"；不为 null
	 */
	synchronized String getSnippet() {
		return mSnippet;
	}

	/**
	 * @return 最新消息的时间（毫秒）
	 */
	synchronized long getDate() {
		return mDate;
	}

	synchronized boolean hasAttachment() {
		return mHasAttachment;
	}
}
