/*
 * Renders one group row in a contact picker hosted by ExpandableSelectionActivity, since every
 * handler casts mContext to it. bind stores the group and row position, then displayData fills the
 * row and wires the row click. The check box mirrors two stores on the activity: a group selection
 * keyed by group id and the sparse array of selected contact ids. Toggling the box updates both
 * and refreshes the adapter; tapping the row expands or collapses the group.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.message.ExpandableSelectionActivity;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.util.DuplicateUtils;

import java.util.List;

public class GroupContactListItem extends BaseItem<Group> {
    private RelativeLayout groupLayout;
    private CheckBox checkBox;
    private TextView nameTextView;
    private TextView countTextView;
    private Group mGroup;
    private ImageView fuck_you;
    /**
     * Group position from bind, used by displayImage and the row click to query, expand or
     * collapse this group, so it must match the adapter's current index.
     */
    private int position;

    public GroupContactListItem(Context context) {

        super(context, R.layout.sms_group_list_item);
    }

    @Override
    protected void initView() {
        groupLayout = (RelativeLayout) findViewById(R.id.group_layout);
        nameTextView = (TextView) findViewById(R.id.group_name);
        countTextView = (TextView) findViewById(R.id.group_count);
        checkBox = (CheckBox) findViewById(R.id.group_check);
        fuck_you = (ImageView) findViewById(R.id.fuck_you_show_child);
        checkBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(Group object, int groupPosition) {
        mGroup = object;
        position=groupPosition;
        displayData();
    }

    private void displayData() {
        displayImage();
        displayName();
        displayCount();
        displayCheckBox();
        // Runs after displayCheckBox, so the box's final checked state comes from whether every
        // member contact is selected, not from the stored group flag.
        checkSelectionState();
        groupLayout.setOnClickListener(itemLayoutListener);
    }

    /**
     * Picks the indicator background from the list's expanded state for this position, so the
     * image follows expand and collapse after each rebind.
     */
    private void displayImage() {
        ExpandableListView eListView = ((ExpandableSelectionActivity) mContext).getExpandableContactsView();
        fuck_you.setBackgroundResource(R.drawable.fuck_you_ui1);
        
        if (eListView.isGroupExpanded(position)) {
            fuck_you.setBackgroundResource(R.drawable.fuck_you_ui);

        } else {
            fuck_you.setBackgroundResource(R.drawable.fuck_you_ui1);
        }

    }

    private void displayCheckBox() {
        checkBox.setOnClickListener(checkListener);
        boolean isCheck = ((ExpandableSelectionActivity) mContext).getExpandableContactsView().getSelectionGroup()
                .get(mGroup.getId());
        checkBox.setChecked(isCheck);
    }

    private void displayName() {
        nameTextView.setText(DuplicateUtils.formatEllipsisText(mGroup.getName(), 8));
    }

    private void displayCount() {
        // Shows the member count in parentheses, e.g. a count of 5 gives "(5人)".
        countTextView.setText("(" + mGroup.getCount() + "人)");
    }

    public void checkSelectionState() {
        SparseBooleanArray selectedIds = ((ExpandableSelectionActivity) mContext).getSparseContactsId();
        List<Integer> childrenRawIds = mGroup.getContactIdList();
        // Starts false, and the loop breaks at the first unselected member, so the box is checked
        // only when the list is non-empty and all members are selected; an empty group stays
        // unchecked.
        boolean isAll = false;
        for (int i = 0; i < childrenRawIds.size(); i++) {
            if (contians(selectedIds, childrenRawIds.get(i))) {
                isAll = true;
            } else {
                isAll = false;
                break;
            }
        }
        checkBox.setChecked(isAll);
    }

    /**
     * Checking records the group id and asks the activity to select its children; unchecking
     * removes both. Either way the title is reset from the selected-contact count and the adapter
     * redraws, which rebinds rows and reruns checkSelectionState.
     */
    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isChecked = ((CheckBox) v).isChecked();

            if (isChecked) {
                ((ExpandableSelectionActivity) mContext).getExpandableContactsView().getSelectionGroup()
                        .put(mGroup.getId(), isChecked);
                 
                ((ExpandableSelectionActivity) mContext).loadGroupChildSelection(mGroup.getId());
            } else {

                ((ExpandableSelectionActivity) mContext).getExpandableContactsView().getSelectionGroup()
                        .delete(mGroup.getId());
                 
                ((ExpandableSelectionActivity) mContext).deleteGroupChildSelection(mGroup.getId());
            }

            ((ExpandableSelectionActivity) mContext).setSelectedCountTitle(((ExpandableSelectionActivity) mContext)
                    .getSparseContactsId().size());
            ((ExpandableSelectionActivity) mContext).getExpandableContactsView().getExpandableAdapter()
                    .notifyDataSetChanged();
        }
    };

    /**
     * Linear scan over keys only, so a key stored with a false value still counts as selected; the
     * Integer is unboxed for the comparison.
     */
    private boolean contians(SparseBooleanArray selectedIds, Integer contactId) {

        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.keyAt(i) == contactId) {
                return true;
            }

        }
        return false;
    }

    View.OnClickListener itemLayoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ExpandableListView eListView = ((ExpandableSelectionActivity) mContext).getExpandableContactsView();
            if (eListView.isGroupExpanded(position)) {
                eListView.collapseGroup(position);
            } else {
                eListView.expandGroup(position);
            }
        }
    };

    /**
     * Toggles the box and fires checkListener, so programmatic selection takes the same path as a
     * tap.
     */
    public void clickCheckBox() {
        checkBox.performClick();
    }

    @Override
    public void unbind() {
    }

}
