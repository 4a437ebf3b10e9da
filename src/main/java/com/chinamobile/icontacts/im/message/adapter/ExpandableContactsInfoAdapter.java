/*
 * Serves two parallel lists, held by reference, to an expandable list: the groups and the contact
 * list of each group. Ids come from the group id and the contact's raw id, and each row view is
 * bound to its model on every call.
 */
package com.chinamobile.icontacts.im.message.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.message.view.ChildContactListItem;
import com.chinamobile.icontacts.im.message.view.GroupContactListItem;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.SimpleContact;

import java.util.List;

/**
 * 按分组选择联系人的列表：一级为分组（GroupContactListItem），二级为该组的联系人（ChildContactListItem）。
 * children.get(i) 是 groups.get(i) 的成员。行视图本身就是 item，点击联系人时 ExpandableSelectionActivity 把它转回
 * ChildContactListItem。
 */
public class ExpandableContactsInfoAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private List<Group> mGroups;
	/**
	 * Needs one entry per group; a null entry shows its group as empty.
	 */
	private List<ContactList> mChildren;

	public ExpandableContactsInfoAdapter(Context context, List<Group> groups,
			List<ContactList> children) {
		mContext = context;
		mGroups = groups;
		mChildren = children;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ContactList list = mChildren.get(groupPosition);
		// A null list counts as zero children, so the list view asks getChild for none of them.
		return list == null ? 0 : list.size();
	}

	@Override
	public Group getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public SimpleContact getChild(int groupPosition, int childPosition) {
		return mChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getGroup(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The raw contact id identifies child rows and, together with the group ids, backs
		// hasStableIds.
		return getChild(groupPosition, childPosition).getRawId();
	}

	@Override
	public boolean hasStableIds() {
		// True promises the list view that group ids and raw ids stay tied to the same items when
		// the data changes.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupContactListItem item;
		// A recycled row is reused only when it is a group item; otherwise a new one is made.
		if (convertView instanceof GroupContactListItem) {
			item = (GroupContactListItem) convertView;
		} else {
			item = new GroupContactListItem(mContext);
		}
		item.bind(getGroup(groupPosition), groupPosition);
		return item;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildContactListItem item;
		if (convertView instanceof ChildContactListItem) {
			item = (ChildContactListItem) convertView;
		} else {
			item = new ChildContactListItem(mContext);
		}
		// The child row receives its group's id along with the contact.
		item.bind(getChild(groupPosition, childPosition), getGroup(groupPosition).getId());
		return item;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable for child clicks to reach the activity's listener.
		return true;
	}
}
