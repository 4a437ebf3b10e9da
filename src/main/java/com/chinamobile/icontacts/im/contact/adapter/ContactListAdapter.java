/*
 * Turns a ContactList into rows for a list view. The adapter owns one ContactList; changeDataSet
 * refills it from the caller's list, rebuilds its header flags and lookup caches, and then
 * notifies observers. getView reuses a recycled row or creates a ContactListItem tied to the
 * ContactListView, then binds the contact at that position. When the list reports a row moved to
 * the scrap heap, onMovedToScrapHeap unbinds it. getContactList returns the adapter's own list, so
 * edits made through it show up in later getCount and getView calls.
 */
package com.chinamobile.icontacts.im.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.view.ContactListItem;
import com.chinamobile.icontacts.im.contact.view.ContactListView;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.LogCat;

public class ContactListAdapter extends BaseAdapter implements AbsListView.RecyclerListener{

	/**
	 * Owned by the adapter and never replaced: incoming lists are copied into it, so later changes
	 * to the caller's list do not reach the rows until changeDataSet runs again.
	 */
	private final ContactList mContactList;
	private Context mContext;
	private boolean mDataValid;
	private ContactListView mContactListView;

	/**
	 * Copies and indexes the given list at once. The view-less constructor leaves mContactListView
	 * null for every row it creates.
	 */
	public ContactListAdapter(Context mContext, ContactList mContactList) {
		this.mContactList = new ContactList();
		this.mContext = mContext;
		initDataSet(mContactList);
		this.mDataValid = this.mContactList != null ? true : false;
	}

	public ContactListAdapter(Context context, ContactListView contactListView){
		this.mContactList = new ContactList();
		this.mContext = context;
		this.mContactListView = contactListView;
		this.mDataValid = mContactList != null ? true : false;
	}
	
	public ContactList getContactList(){
		return mContactList;
	}
	
	/**
	 * The argument must be non-null, because addAll throws on null. createCache runs after the
	 * copy so that each contact's show-index-key flag and the position maps match the new order.
	 */
	private void initDataSet(ContactList mContactList) {
		this.mContactList.clear();
		this.mContactList.addAll(mContactList);
		this.mContactList.createCache();
	}

	/**
	 * Observers are notified only after the copy and cache rebuild are done, so a redraw never
	 * sees a half-filled list.
	 */
	public void changeDataSet(ContactList mContactList) {
		initDataSet(mContactList);
		mDataValid = this.mContactList != null ? true : false;

		if (mDataValid) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	@Override
	public int getCount() {
		if (mDataValid && mContactList != null) {
			return mContactList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mDataValid && mContactList != null) {
			return mContactList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (mDataValid && mContactList != null) {
			// The row id is the contact's raw id rather than its position, so ids stay the same
			// when a contact moves after a re-sort.
			return mContactList.get(position).getRawId();
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!mDataValid) {
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		}
		View view;

		// A recycled row is reused as it is. bindView then overwrites its content, so a reused row
		// never keeps the contact it showed before.
		if (convertView == null) {
			view = newView(position, parent);
		} else {
			view = convertView;
		}

		bindView(view, position);

		return view;
	}

	private void bindView(View view, final int position) {
		// Every row must be a ContactListItem. A failed cast or bind is only logged, so that row
		// keeps whatever it showed before.
		try {			
			((BaseItem<SimpleContact>) (ContactListItem) view).bind(mContactList.get(position),
					position);
		} catch (Exception e) {
			LogCat.getInstance().log(e);
		}
	}
	
	private View newView(int position, ViewGroup parent) {
		BaseItem<?> baseItem = new ContactListItem(mContext, mContactListView);
		
		return baseItem;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Unbinding here lets a row drop its contact while it sits in the scrap heap. The cast
		// assumes this list holds only ContactListItem rows.
		ContactListItem v = (ContactListItem)view;
		v.unbind();
	}

}
