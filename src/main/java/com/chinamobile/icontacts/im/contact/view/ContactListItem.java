/*
 * Renders one row of the plain contact list, showing the name, index key, photo and an optional
 * check box, and keeps the check state in the owning ContactListView. Unlike the expandable row,
 * it follows the list view's isDisplayRow flag. When the flag is set, the row reads its state from
 * and reports the raw-id selection map; otherwise it uses the contact-id map. Both maps are still
 * written on every check change, and bind reruns every display step on views found earlier in
 * initView.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

public class ContactListItem extends BaseItem<SimpleContact> {
    private static final String TAG = ContactListItem.class.getSimpleName();

    private final boolean DEBUG = false;

    private TextView mTextName;

    private TextView mTextIndexKey;

    private CheckBox mContactCheck;

    private ImageView mIconView;

    private SimpleContact mContact;

    /**
     * Shared owner of both selection maps; a null value leaves the check box hidden.
     */
    private ContactListView mContactListView;

    private int mPosition;

    public ContactListItem(Context context, ContactListView contactListView) {
        super(context, R.layout.contact_list_item);
        mContactListView = contactListView;
        initVar();
    }

    /**
     * Checking puts true under both ids and unchecking deletes both keys, so the two maps stay in
     * step whichever one is reported.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                mContactListView.getSelectionStates().put(mContact.getId(), isChecked);
                mContactListView.getSelectionRawStates().put(mContact.getRawId(), isChecked);
            } else {
                mContactListView.getSelectionStates().delete(mContact.getId());
                mContactListView.getSelectionRawStates().delete(mContact.getRawId());
            }

            if (mContactListView.getOnContactItemSelectedListener() != null) {
                // isDisplayRow picks the map passed to the listener, matching the map that
                // displayCheckBox reads for this row.
                if (mContactListView.isDisplayRow) {
                    mContactListView.getOnContactItemSelectedListener()
                            .onContactItemSelected(mPosition,
                                    mContactListView.getSelectionRawStates());
                } else {
                    mContactListView.getOnContactItemSelectedListener()
                            .onContactItemSelected(mPosition,
                                    mContactListView.getSelectionStates());
                }
            }
        }
    };

    protected void initVar() {
    }

    @Override
    protected void initView() {
        mTextName = (TextView) findViewById(R.id.contact_name);
        mTextIndexKey = (TextView) findViewById(R.id.contact_index_key);
        mContactCheck = (CheckBox) findViewById(R.id.contact_check);
        mIconView = (ImageView) findViewById(R.id.contact_icon);
    }

    private void displayName() {
        mTextName.setText(mContact.getName());
    }

    /**
     * 方法:显示indexKey
     */
    private void displayIndexKey() {
        // The upper-cased index key is shown only for contacts flagged to show it; other rows hide
        // the view.
        if (mContact.isShowIndexKey()) {
            mTextIndexKey.setVisibility(View.VISIBLE);
            mTextIndexKey.setText(mContact.getPingyin().getIndexKey()
                    .toUpperCase());
        } else {
            mTextIndexKey.setVisibility(View.GONE);
        }
    }

    /**
     * SIM contacts use id 0L with the fixed SIM icon as the image.
     */
    private void displayContactPhoto() {
        // Mobile and any other account type load by contact id, so a reused row never keeps the
        // previous icon.
        if (mContact.getAccountType().equals("SIM_CONTACT")) {
            // Sim联系人
            ContactPhotoLoader.getInstance().loadPhoto(mIconView, 0L,
                    R.drawable.sim_contact_icon);
        } else {
            // 手机联系人
            ContactPhotoLoader.getInstance().loadPhoto(mIconView,
                    mContact.getId());
        }
    }

    private void displayCheckBox() {
        // Only mobile contacts in check-box mode show a box; SIM and other accounts, and a null
        // list view, hide it.
        if (mContact.getAccountType().equals("MOBILE_CONTACT")) {
            if (mContactListView != null
                    && mContactListView.isDisplayCheckBox()) {
                mContactCheck.setVisibility(View.VISIBLE);
                // The listener is set after setChecked, so restoring the state does not fire it or
                // rewrite the maps.
                mContactCheck.setOnCheckedChangeListener(null);
                boolean isCheck;
                // Example: with isDisplayRow set, a contact with raw id 7 and contact id 3 shows
                // as checked only if the raw-id map holds 7.
                if (mContactListView.isDisplayRow) {
                    isCheck = mContactListView.getSelectionRawStates().get(
                            mContact.getRawId());
                } else {
                    isCheck = mContactListView.getSelectionStates().get(
                            mContact.getId());
                }
                mContactCheck.setChecked(isCheck);
                mContactCheck.setOnCheckedChangeListener(checkListener);
            } else {
                mContactCheck.setVisibility(View.GONE);
            }
        } else {
            mContactCheck.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(SimpleContact people, int position) {
        mContact = people;
        mPosition = position;
        displayData();
    }

    private void displayData() {
        displayName();
        displayIndexKey();
        displayContactPhoto();
        displayCheckBox();
    }

    /**
     * 方法:更新联系人列表选择
     */
    public void clickCheckBox() {
        // performClick toggles the box and runs checkListener when one is attached, updating both
        // maps as a tap would.
        mContactCheck.performClick();
    }

    public boolean isChecked() {
        // Returns the widget state, which bind last set from whichever map isDisplayRow picks.
        return mContactCheck.isChecked();
    }

    @Override
    public void unbind() {
    }
}
