/*
 * Process-wide loader for the system call log. init creates the single instance on the call log
 * URI, and construction registers a content observer on that URI. Each load runs
 * IContactIMAccessor.loadCallLogs1 on an AsyncTask and delivers the list on the main thread. Every
 * forced load first clears ContactInfoLoader's cache.
 */
package com.chinamobile.icontacts.im.recent;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CallLog;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.recent.adapter.ContactInfoLoader;
import android.content.Loader;

import java.util.ArrayList;

public class CallLogLoader extends Loader<ArrayList<?>> {

	private ForceLoadContentObserver mObserver;

	private Uri mLookupUri;

	private ArrayList<?> mData;

	private boolean mDestroyed;

	private static CallLogLoader sInstance;

	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new CallLogLoader(context, CallLog.Calls.CONTENT_URI);
		}
	}

	public static CallLogLoader getInstance() {
		return sInstance;
	}

	private void unregisterObserver() {
		if (mObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	private void registerObserver() {
		if (mObserver == null) {
			mObserver = new ForceLoadContentObserver();
		}

		getContext().getContentResolver().registerContentObserver(mLookupUri, false, mObserver);
	}

	public CallLogLoader(Context context, Uri lookupUri) {
		super(context);
		mLookupUri = lookupUri;
		// mObserver is still null during construction, so only the registration takes effect.
		// notifyForDescendants is false, so only the URI itself is watched.
		unregisterObserver();
		registerObserver();
	}

	public Uri getLookupUri() {
		return mLookupUri;
	}

	@Override
	protected void onStartLoading() {
		// Below API 14 the cached list is delivered at once, and a reload happens only after a
		// content change or when nothing is cached; from API 14 every start reloads.
		if (Build.VERSION.SDK_INT < 14) {
			if (mData != null) {
				deliverResult(mData);
			}
			if (takeContentChanged() || mData == null) {
				forceLoad();
			}
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		ContactInfoLoader.getInstance().clear();
		LoadCallerTask task = new LoadCallerTask();
		task.execute();
	}

	@Override
	protected void onReset() {
		unregisterObserver();
		mData = null;
		mDestroyed = true;
	}

	private final class LoadCallerTask extends AsyncTask<Void, Void, ArrayList<?>> {

		@Override
		protected ArrayList<?> doInBackground(Void... args) {
			final ContentResolver resolver = getContext().getContentResolver();

			return IContactIMAccessor.getInstance().loadCallLogs1(resolver);
		}

		@Override
		protected void onPostExecute(ArrayList<?> result) {

			// Results arriving after onReset, or a null list, are dropped and the current data is
			// kept.
			if (mDestroyed || result == null) {
				return;
			}

			// The previous list is emptied before being replaced, so anyone still holding that
			// reference sees an empty list.
			if (mData != null) {
				mData.clear();
				mData = null;
			}

			mData = result;
			deliverResult(mData);
		}

	}

}
