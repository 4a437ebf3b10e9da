/*
 * Process-wide registry of MMS-part listeners that callers notify by hand; no content URI is
 * watched. addObserver rejects null and duplicates. The two notify methods copy the set under the
 * instance lock, then call each listener outside it. The changed flag is kept apart, and no method
 * here reads it except hasChanged.
 */
package com.chinamobile.icontacts.im.observer;

import android.util.Log;

import java.util.HashSet;

public class MmsPartObserver {
	private final String TAG = MmsPartObserver.class.getSimpleName();
	private boolean changed = false;
	private static MmsPartObserver instance;

	public static MmsPartObserver getInstance() {
		if (instance == null) {
			instance = new MmsPartObserver();
		}
		return instance;
	}
	public synchronized void addObserver(MmsPartChangeListener o) {
		if (o == null) {
			throw new NullPointerException();
		}
		if (!mListeners.contains(o)) {
			mListeners.add(o);
		}
	}

	public synchronized void deleteObserver(MmsPartChangeListener o) {
		if(o == null){
			Log.e(TAG, "are you sure you has put a listerner into the hashset?");
			throw new NullPointerException();
		}
		synchronized (mListeners) {
			mListeners.remove(o);
		}
	}

	/**
	 * Guarded by the instance lock; the HashSet alone also keeps entries unique.
	 */
	private HashSet<MmsPartChangeListener> mListeners = new HashSet<MmsPartChangeListener>();

	public void notifyMmsChange() {
		HashSet<MmsPartChangeListener> __listener;
		synchronized (this) {
			// The snapshot lets a listener remove itself during the callback without a
			// ConcurrentModificationException.
			__listener = (HashSet<MmsPartChangeListener>) mListeners.clone();
		}
		for (MmsPartChangeListener l : __listener) {
			l.onMmsPartChange();
		}
	}
	public void notifyClearMmsPart(){
		HashSet<MmsPartChangeListener> __listener;
		synchronized (this) {
			__listener = (HashSet<MmsPartChangeListener>) mListeners.clone();
		}
		for (MmsPartChangeListener l : __listener) {
			l.clearMmsPart();
		}
	}
	public synchronized void deleteObservers() {
		mListeners.clear();
	}

	protected synchronized void setChanged() {
		changed = true;
	}

	protected synchronized void clearChanged() {
		changed = false;
	}

	public synchronized boolean hasChanged() {
		return changed;
	}

	public synchronized int countObservers() {
		// Counts via a copied array; equals mListeners.size().
		return mListeners.toArray().length;
	}
	
	// 回调接口
	public interface MmsPartChangeListener {
		void onMmsPartChange();
		void clearMmsPart();
	}
}
