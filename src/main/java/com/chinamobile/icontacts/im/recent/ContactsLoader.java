/*
 * Process-wide loader for the contacts list, created once by init on the contacts URI, with an
 * observer registered at construction. Starting delivers any cached list at once. It reloads on a
 * background AsyncTask only when a content change is pending or nothing is cached, and results
 * come back on the main thread through deliverResult.
 */
package com.chinamobile.icontacts.im.recent;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.recent.adapter.ContactInfoLoader;
import android.content.Loader;

import java.util.ArrayList;

public class ContactsLoader extends Loader<ArrayList<?>> {

	private ForceLoadContentObserver mObserver;

	private Uri mLookupUri;

	private ArrayList<?> mData;

	private boolean mDestroyed;

	private static ContactsLoader sInstance;

	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new ContactsLoader(context,
					ContactsContract.Contacts.CONTENT_URI);
		}
	}

	public static ContactsLoader getInstance() {
		return sInstance;
	}

	private void unregisterObserver() {
		if (mObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					mObserver);
			mObserver = null;
		}
	}

	public ContactsLoader(Context context, Uri lookupUri) {
		super(context);
		mLookupUri = lookupUri;
		unregisterObserver();
		if (mObserver == null) {
			mObserver = new ForceLoadContentObserver();
		}

		getContext().getContentResolver().registerContentObserver(mLookupUri,
				false, mObserver);
	}

	public Uri getLookupUri() {
		return mLookupUri;
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		LoadContactTask task = new LoadContactTask();
		task.execute();
	}

	@Override
	protected void onReset() {
		unregisterObserver();
		mData = null;
		mDestroyed = true;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		ContactInfoLoader.getInstance().clear();
	}

	private final class LoadContactTask extends
			AsyncTask<Void, Void, ArrayList<?>> {

		@Override
		protected ArrayList<?> doInBackground(Void... args) {
			return IContactIMAccessor.getInstance().loadContacts(getContext());
		}

		@Override
		protected void onPostExecute(ArrayList<?> result) {

			// Ignores results that arrive after onReset, and null lists, keeping the previous
			// data.
			if (mDestroyed || result == null) {
				return;
			}

			// The old list is emptied before the new one replaces it, so holders of the old
			// reference see it empty.
			if (mData != null) {
				mData.clear();
				mData = null;
			}

			mData = result;
			deliverResult(mData);
		}

	}

}
