/*
 * Lists contact groups as expandable parents, with each group's contacts as children, for a
 * selection screen. initializeData loads the groups, builds matching lists of groups and their
 * contacts, and creates the adapter. It must run before getExpandableAdapter or initSelectionData,
 * because both use the adapter. initSelectionData trims the activity's selected-contact map to ids
 * still marked in the given data and then refreshes the list.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.ExpandableSelectionActivity;
import com.chinamobile.icontacts.im.message.adapter.ExpandableContactsInfoAdapter;
import com.chinamobile.icontacts.im.model.Group;

import java.util.ArrayList;
import java.util.List;

public class ExpandableContactsView extends ExpandableListView implements
		ExpandableSelectionActivity.OnSelectionViewChanged {

	private ExpandableContactsInfoAdapter mExpAdapter;
	private List<Group> group;
	private List<ContactList> child;
	private GroupList groupList;
	private Context mContext;
	private ContactsShareData mShareData;
	private SparseBooleanArray mSelectionGroupId = new SparseBooleanArray();

	public ExpandableContactsView(Context context,AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.sms_group_list_selection_view, null);
		// Passing null removes the default expand and collapse arrow.
		setGroupIndicator(null);
	}
	
    /**
     * Builds the view with no attributes and adds it to the flipper before returning it.
     */
    public static ExpandableContactsView create(Context context,
                ViewFlipper layout) {
        ExpandableContactsView view = new ExpandableContactsView(context, null);
        layout.addView(view);
        return view;
    }
    
    public SparseBooleanArray getSelectionGroup() {
    	return mSelectionGroupId;
    }
    
    public ExpandableContactsInfoAdapter getExpandableAdapter() {
    	return mExpAdapter;
    }
    
    public void initializeData(Context context) {
    	mContext = context;
    	mShareData = ContactsShareData.getInstance();
    	groupList = IContactIMAccessor.getInstance(). getGroupList(false);		//获取分组列表
    	group = new ArrayList<Group>();
    	child = new ArrayList<ContactList>();
        // Index i of child holds the contacts of index i of group, which is the pairing the
        // adapter receives.
        for(int i = 0; i < groupList.size(); i++)
        {
        	Group tempGroup = groupList.get(i);
        	group.add(tempGroup);
        	// The group's contact ids come from the shared group cache and are then resolved
        	// through the raw contact search.
        	List<Integer> ids = mShareData.getGroupListCache().getById(tempGroup.getId()).getContactIdList();
        	ContactList list = mShareData.getContactListCache(true).searchContactRaw(ids);
        	child.add(list);
        }
    	mExpAdapter = new ExpandableContactsInfoAdapter(mContext, group, child);
    }

	@Override
	public void initSelectionData(SparseBooleanArray mSelectionData) {
		// 倒序遍历，删除时不会跳过后面的元素
		for(int i = ((ExpandableSelectionActivity)mContext).getSparseContactsId().size() - 1; i >= 0; i--) {
			int key = ((ExpandableSelectionActivity)mContext).getSparseContactsId().keyAt(i);
			// Keys missing from mSelectionData read as false and are removed. For example, map
			// keys {3, 5, 8} with 3 and 8 marked leaves {3, 8}.
			if(!mSelectionData.get(key))
			{
				((ExpandableSelectionActivity)mContext).getSparseContactsId().delete(key);
			}
		}
		mExpAdapter.notifyDataSetChanged();
	}
	
}
