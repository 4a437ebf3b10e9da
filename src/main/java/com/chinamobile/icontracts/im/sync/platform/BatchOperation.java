package com.chinamobile.icontracts.im.sync.platform;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects operations on the contacts provider and applies them in one batch.
 */
public class BatchOperation {

	private static final String TAG = "BatchOperation";

	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations;

	public BatchOperation(Context context, ContentResolver resolver) {
		mResolver = resolver;
		mOperations = new ArrayList<ContentProviderOperation>();
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/**
	 * Applies the queued operations and empties the queue (back references of the next ones count
	 * from 0 again); returns the uris the provider gave, in order.
	 */
	public List<Uri> execute() {
		List<Uri> resultUris = new ArrayList<Uri>();
		if (mOperations.size() == 0) {
			return resultUris;
		}
		try {
			ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
			for (ContentProviderResult result : results) {
				if (result.uri != null) {
					resultUris.add(result.uri);
				}
			}
		} catch (OperationApplicationException e) {
			Log.e(TAG, "storing contact data failed", e);
		} catch (RemoteException e) {
			Log.e(TAG, "storing contact data failed", e);
		}
		mOperations.clear();
		return resultUris;
	}
}
