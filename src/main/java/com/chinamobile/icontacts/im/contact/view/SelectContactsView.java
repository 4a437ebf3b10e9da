/*
 * Builds a contact selection page: a ContactListView with checkboxes over the shared cached
 * contact list, plus an index bar and a letter pop view wired into that list. Selection changes
 * from the list are forwarded to the hosting ExpandableSelectionActivity. That activity receives
 * the new selected count for its title and a copy of the selection states. initSelectionData works
 * in the other direction, loading saved states into the list and redrawing it. The create factory
 * places the new view inside a ViewFlipper.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.ExpandableSelectionActivity;

public class SelectContactsView extends BaseView implements View.OnClickListener,
        ContactListView.OnContactItemSelectedListener, ExpandableSelectionActivity.OnSelectionViewChanged {

    private IContactIMAccessor mAccessor;
    private IndexBarView mIndexBarView;
    private ContactListView mContactListView;
    private IndexPopView mIndexPopView;

    public SelectContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SelectContactsView(Context context) {
        super(context, R.layout.selection_contact_view);
    }

    public static SelectContactsView create(Context context, ViewFlipper layout) {
        SelectContactsView mFlipperContactTempView = new SelectContactsView(context);
        layout.addView(mFlipperContactTempView);
        return mFlipperContactTempView;
    }

    @Override
    protected void initVar(Context context) {
        super.initVar(context);
        mContext = context;
        mAccessor = IContactIMAccessor.getInstance();

    }

    public ContactListView getContactListView() {
        return mContactListView;
    }

    @Override
    protected void initView() {
        super.initView();
        
        ContactList contactsCache = ContactsShareData.getInstance().getContactListCache(true);
        
        mContactListView = ContactListView
                .create(mContext, (LinearLayout) findViewById(R.id.selection_contacts_view),
                        contactsCache);

        mContactListView.isDisplayRow = true;
        mContactListView.setListView();
        mContactListView.setDisplayCheckBox(true);

        mContactListView.setEmptyViewDisplay(false);
        // The pop view is not added to any window or layout; it is only handed to the bar and the
        // list.
        mIndexPopView = IndexPopView.create(mContext, false);
        // The bar is not added to a parent here but passed to the list, and the same pop view is
        // given to both so that they update one box.
        mIndexBarView = IndexBarView.create(mContext);
        mIndexBarView.addIndexPopView(mIndexPopView);
        mContactListView.addIndexPopView(mIndexPopView);
        mContactListView.addIndexBarView(mIndexBarView);
        mContactListView.hideSoftInput();
    }

    @Override
    protected void addListener() {
        super.addListener();
        // mContactListView is created in initView, so this relies on initView having run first.
        mContactListView.setOnContactItemSelectedListener(this);
    }

    public SparseBooleanArray getSelectionRawStates() {
        return mContactListView.getSelectionRawStates();
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onContactItemSelected(int position, SparseBooleanArray sparseBooleanArray) {
        // The title count is the array's size, meaning the number of keys it holds.
        if (mContext instanceof ExpandableSelectionActivity) {
            ((ExpandableSelectionActivity) mContext).setSelectedCountTitle(sparseBooleanArray
                    .size());
        }
        // The activity's id map is cleared and refilled with every key and value, so it mirrors
        // the list's states exactly; from this point the context is cast without a check, so it
        // must be an ExpandableSelectionActivity.
        int key = 0;
        boolean value = false;
        ((ExpandableSelectionActivity) mContext).getSparseContactsId().clear();
        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            key = sparseBooleanArray.keyAt(i);
            value = sparseBooleanArray.get(key);
            ((ExpandableSelectionActivity) mContext).getSparseContactsId().put(key, value);
        }
    }

    @Override
    public void onContactsSelectionChange(SparseBooleanArray mSelectionData) {
        if (mContext instanceof ExpandableSelectionActivity) {
            ((ExpandableSelectionActivity) mContext).setSelectedCountTitle(mSelectionData.size());
        }
    }

    @Override
    public void initSelectionData(SparseBooleanArray mSelectionData) {
        // Clearing first means keys absent from mSelectionData end up unselected instead of
        // keeping their old states.
        mContactListView.clearSelectionStates();
        int key = 0;
        boolean value = false;
        for (int i = 0; i < mSelectionData.size(); i++) {
            key = mSelectionData.keyAt(i);
            value = mSelectionData.get(key);
            mContactListView.getSelectionRawStates().put(key, value);
        }
        // The states are written straight into the list's array, so the adapter has to be told to
        // redraw the checkboxes.
        mContactListView.getContactListAdapter().notifyDataSetChanged();
    }
}
