/*
 * Keeps an in-memory set of thread ids that have drafts. The set is loaded from the SMS and MMS
 * providers and changed afterwards by setDraftState. The singleton is created lazily, and its
 * creation performs the full load under the class lock.
 */
package com.chinamobile.icontacts.im.message.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.HashSet;

/**
 * 记录哪些会话有草稿（短信 type=3 或彩信 msg_box=3）。第一次 getInstance 时从短信库读出，
 * 以后由 setDraftState 与 refresh 保持一致。读库用 IContactIMAccessor 的 Context，
 * 所以 IContactIMAccessor.init 要先做。
 */
public class DraftCache {

	private static final String[] THREAD_ID_PROJECTION = { "thread_id" };

	/**
	 * Created on the first getInstance call and guarded by the class lock.
	 */
	private static DraftCache sInstance;

	/**
	 * Guarded by locking on the set itself.
	 */
	private final HashSet<Long> mDraftThreads = new HashSet<Long>();

	private DraftCache() {
	}

	public static synchronized DraftCache getInstance() {
		if (sInstance == null) {
			sInstance = new DraftCache();
			sInstance.refresh();
		}
		return sInstance;
	}

	/**
	 * 重新从短信库和彩信库读出有草稿的会话。
	 */
	public void refresh() {
		// Ids are collected into a local set first and swapped in under the lock, so hasDraft
		// never sees a half-built set.
		HashSet<Long> threads = new HashSet<Long>();
		readThreadIds(threads, Telephony.Sms.CONTENT_URI, IContactIMAccessor.SMS_DRAFT_WHERE);
		readThreadIds(threads, Telephony.Mms.CONTENT_URI, "msg_box=3");
		synchronized (mDraftThreads) {
			mDraftThreads.clear();
			mDraftThreads.addAll(threads);
		}
	}

	private void readThreadIds(HashSet<Long> threads, Uri uri, String where) {
		Cursor cursor = null;
		try {
			// A query failure is logged and skipped, so that provider's drafts are missing from
			// the result.
			cursor = IContactIMAccessor.mContext.getContentResolver().query(uri, THREAD_ID_PROJECTION, where, null, null);
			while (cursor != null && cursor.moveToNext()) {
				threads.add(cursor.getLong(0));
			}
		} catch (Exception e) {
			LogCat.getInstance().log(e);
		} finally {
			ApplicationUtils.closeCursor(cursor);
		}
	}

	public void setDraftState(long threadId, boolean hasDraft) {
		// Ids of zero or less are ignored, which matches Conversation.hasDraft never asking about
		// them.
		if (threadId <= 0) {
			return;
		}
		synchronized (mDraftThreads) {
			if (hasDraft) {
				mDraftThreads.add(threadId);
			} else {
				mDraftThreads.remove(threadId);
			}
		}
	}

	boolean hasDraft(long threadId) {
		synchronized (mDraftThreads) {
			return mDraftThreads.contains(threadId);
		}
	}
}
