/*
 * Turns a GroupList into rows of GroupListItem views. It follows the same path as the contact
 * adapter: changeDataSet copies the caller's groups into the adapter's own list and notifies
 * observers. getView reuses or creates a row and binds the group at that position to it.
 */
package com.chinamobile.icontacts.im.contact.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.contact.view.GroupListItem;
import com.chinamobile.icontacts.im.contact.view.GroupListView;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.util.LogCat;

public class GroupListAdapter extends BaseAdapter {

	/**
	 * Owned by the adapter; callers' lists are copied into it instead of being stored.
	 */
	private final GroupList mGroupList;
	private Context mContext;
	private GroupListView mGroupListView;
	private boolean mDataValid;

	public GroupListAdapter(Context context, GroupListView groupListView) {
		this.mGroupList = new GroupList();
		this.mContext = context;
		this.mGroupListView = groupListView;
		this.mDataValid = mGroupList != null ? true : false;
	}

	public GroupList getGroupList() {
		return mGroupList;
	}

	/**
	 * The notification is sent after the copy, so observers redraw from the new contents.
	 */
	public void changeDataSet(GroupList mGrouplist) {
		initDataSet(mGrouplist);

		mDataValid = mGroupList != null ? true : false;

		if (mDataValid) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Unlike the contact adapter, this builds no cache after copying. A null argument makes addAll
	 * throw.
	 */
	private void initDataSet(GroupList mGroup) {
		mGroupList.clear();
		mGroupList.addAll(mGroup);
	}

	@Override
	public int getCount() {
		if (mDataValid && mGroupList != null) {
			return mGroupList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// An empty list yields null instead of an index error. A position past the end of a
		// non-empty list still throws.
		if (mDataValid && mGroupList != null && mGroupList.size() > 0) {
			return mGroupList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (mDataValid && mGroupList != null && mGroupList.size() > 0) {
			// The row id is the group's own id.
			return mGroupList.get(position).getId();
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

		if (convertView == null) {
			view = newView(position, parent);
		} else {
			view = convertView;
		}

		bindView(view, position);

		return view;
	}

	/**
	 * Rows must be GroupListItem views. A failed cast or bind is logged, and the row keeps its old
	 * content.
	 */
	private void bindView(View view, int position) {
		try {
			((BaseItem<Group>) (GroupListItem) view).bind(mGroupList.get(position), position);
		} catch (Exception e) {
			LogCat.getInstance().log(e);
		}
	}

	private View newView(int position, ViewGroup parent) {
		return new GroupListItem(mContext, mGroupListView);
	}
}
