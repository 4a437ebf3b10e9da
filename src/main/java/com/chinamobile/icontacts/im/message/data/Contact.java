/*
 * get returns the single cached Contact for a number, creating it if needed and loading it either
 * on the calling thread or on one background thread. load copies the name and ids it finds into
 * that object under the contact's lock and notifies listeners only when something changed.
 * invalidateCache marks every cached contact unloaded and queues it again, so objects already
 * handed out update in place.
 */
package com.chinamobile.icontacts.im.message.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 号码对应的联系人：姓名、联系人ID和原生联系人（raw contact）ID。
 * 按号码缓存，查询走手机的联系人库；联系人库变化后 invalidateCache，
 * 重新查询中姓名或ID变了的联系人通知 UpdateListener。
 */
public class Contact {

	/**
	 * 联系人信息在后台查询后发生变化时回调（在后台线程中）。
	 */
	public interface UpdateListener {
		/**
		 * Called on whichever thread ran the load: the loader thread, or the caller of get with
		 * canBlock true.
		 */
		void onUpdate(Contact updated);
	}

	/**
	 * Entries are only ever added, so a number keeps the same Contact object for the life of the
	 * process.
	 */
	private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();

	private static final HashSet<UpdateListener> sListeners = new HashSet<UpdateListener>();

	/** 后台查询联系人的线程 */
	private static final ExecutorService sLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Contact-loader");
			t.setDaemon(true);
			return t;
		}
	});

	private final String mNumber;
	private String mName;
	private int mContactId;
	private int mRawContactId;
	/** 是否已按当前联系人库查过 */
	private boolean mLoaded;

	public Contact(String number) {
		mNumber = number;
	}

	/**
	 * 取号码对应的联系人，结果不为 null。
	 *
	 * @param number 号码
	 * @param canBlock true 时未查过的号码当场查询；false 时先返回只有号码的联系人，在后台查询，
	 *            查到后通知 UpdateListener
	 */
	public static Contact get(String number, boolean canBlock) {
		if (TextUtils.isEmpty(number)) {
			// An empty or null number gets a new contact that is not cached and is never loaded:
			// its name is null and its ids are 0.
			return new Contact(number);
		}
		Contact contact;
		// Lookup and insert share one lock, so two threads asking for the same number get the same
		// object.
		synchronized (sCache) {
			contact = sCache.get(number);
			if (contact == null) {
				contact = new Contact(number);
				sCache.put(number, contact);
			}
		}
		// The query runs outside the cache lock, so a slow lookup does not hold up callers asking
		// about other numbers.
		if (!contact.isLoaded()) {
			if (canBlock) {
				load(contact);
			} else {
				asyncLoad(contact);
			}
		}
		return contact;
	}

	/**
	 * @return 号码对应的联系人姓名，没有时为 null
	 */
	public static String getNameByNumber(String number) {
		return get(number, true).getName();
	}

	/**
	 * @return 号码对应的原生联系人ID，没有时为 0
	 */
	public static int getRawIdByNumber(String number) {
		return get(number, true).getRawContactId();
	}

	/**
	 * 联系人详情（ContactDetailActivity）按原生联系人ID打开，所以这里给的也是原生联系人ID。
	 *
	 * @return 号码对应的原生联系人ID，没有时为 0
	 */
	public static int getIdByNumber(String number) {
		return get(number, true).getRawContactId();
	}

	/**
	 * 联系人库已变化：所有缓存的联系人重新在后台查询。
	 */
	public static void invalidateCache() {
		List<Contact> contacts;
		synchronized (sCache) {
			// Copying under the lock lets the loop below run without holding it while get keeps
			// adding entries.
			contacts = new ArrayList<Contact>(sCache.values());
		}
		for (Contact contact : contacts) {
			synchronized (contact) {
				contact.mLoaded = false;
			}
			asyncLoad(contact);
		}
	}

	public static void addListener(UpdateListener l) {
		synchronized (sListeners) {
			sListeners.add(l);
		}
	}

	public static void removeListener(UpdateListener l) {
		synchronized (sListeners) {
			sListeners.remove(l);
		}
	}

	private static void asyncLoad(final Contact contact) {
		sLoader.execute(new Runnable() {
			@Override
			public void run() {
				// Checked again when the task runs, so a contact queued twice before loading is
				// queried only once.
				if (!contact.isLoaded()) {
					load(contact);
				}
			}
		});
	}

	/**
	 * 按号码查联系人库，把结果记入 contact；姓名或ID有变化时通知监听者。
	 */
	private static void load(Contact contact) {
		Contact found = IContactIMAccessor.getInstance().getContactInfoForPhoneNumber(contact.mNumber);
		boolean changed;
		synchronized (contact) {
			// No match resets the contact to a null name and ids 0. A contact last seen with ids 5
			// and 7 whose entry was deleted changes to 0 and 0, and listeners hear of it; an
			// unknown number that stays at 0 and 0 notifies no one.
			String name = found != null ? found.mName : null;
			int contactId = found != null ? found.mContactId : 0;
			int rawContactId = found != null ? found.mRawContactId : 0;
			changed = !TextUtils.equals(name, contact.mName) || contactId != contact.mContactId
					|| rawContactId != contact.mRawContactId;
			contact.mName = name;
			contact.mContactId = contactId;
			contact.mRawContactId = rawContactId;
			contact.mLoaded = true;
		}
		if (changed) {
			List<UpdateListener> listeners;
			synchronized (sListeners) {
				// Listeners are called from a copy, outside the lock, so one may remove itself
				// during onUpdate.
				listeners = new ArrayList<UpdateListener>(sListeners);
			}
			for (UpdateListener l : listeners) {
				l.onUpdate(contact);
			}
		}
	}

	private synchronized boolean isLoaded() {
		return mLoaded;
	}

	public String getNumber() {
		return mNumber;
	}

	public synchronized String getName() {
		return mName;
	}

	public synchronized void setName(String name) {
		mName = name;
	}

	public synchronized int getContactId() {
		return mContactId;
	}

	public synchronized void setContactId(int contactId) {
		mContactId = contactId;
	}

	public synchronized int getRawContactId() {
		return mRawContactId;
	}

	public synchronized void setRawContactId(int rawContactId) {
		mRawContactId = rawContactId;
	}

	/**
	 * @return 联系人的 Uri，号码不属于任何联系人时为 null
	 */
	public synchronized Uri getUri() {
		return mContactId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId)
				: null;
	}
}
