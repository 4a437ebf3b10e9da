/*
 * Renders one contact row of an expandable list and records its check state in the owning
 * ContactListView. bind stores the contact and position, and displayData then fills in the name,
 * the number, a location looked up through Jni.findLoc, the index key, the photo and the check
 * box. The check listener writes into the list view's two shared selection maps, keyed by contact
 * id and by raw id, and reports the id-keyed map with this row's position. The views come from
 * initView, so they must be found before bind runs.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.jni.Jni;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

public class ContactExpandListItem extends BaseItem<SimpleContact> {
    private static final String TAG = ContactExpandListItem.class.getSimpleName();

    private final boolean DEBUG = false;

    private TextView mTextName;

    private TextView mTextNumber;

    private TextView mTextLocale;

    private TextView mTextIndexKey;

    private CheckBox mContactCheck;

    private ImageView mIconView;

    private SimpleContact mContact;

    /**
     * Owner of the selection maps that all rows share; when null, displayCheckBox hides the box.
     */
    private ContactListView mContactListView;

    private int mPosition;

    public ContactExpandListItem(Context context,
            ContactListView contactListView) {
        super(context, R.layout.contact_expand_list_item);
        mContactListView = contactListView;
        initVar();
    }

    /**
     * Checking adds true under both ids, while unchecking deletes both keys rather than storing
     * false, so the maps hold only selected contacts.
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

            // Only the id-keyed map is reported, even though the raw-id map is updated too.
            if (mContactListView.getOnContactItemSelectedListener() != null) {
                mContactListView.getOnContactItemSelectedListener()
                        .onContactItemSelected(mPosition,
                                mContactListView.getSelectionStates());
            }
        }
    };

    protected void initVar() {
    }

    @Override
    protected void initView() {
        mTextName = (TextView) findViewById(R.id.contact_name);
        mTextNumber = (TextView) findViewById(R.id.contact_number);
        mTextLocale = (TextView) findViewById(R.id.contact_Locale);
        mTextIndexKey = (TextView) findViewById(R.id.contact_index_key);
        mContactCheck = (CheckBox) findViewById(R.id.contact_check);
        mIconView = (ImageView) findViewById(R.id.contact_icon);
    }

    private void displayName() {
        mTextName.setText(mContact.getName());
    }

    private void displayNumber() {
        mTextNumber.setText(mContact.getNumber());
    }

    private void displayLocale() {
        // The lookup uses the number text, and an empty or null result clears the field so a
        // reused row shows no old location.
        String loc = Jni.findLoc(mContact.getNumber());
        if (!TextUtils.isEmpty(loc)) {
            // Removes only the last character, and only when the suffix ends the text.
            if (loc.endsWith("\u5e02")) {
                // 去掉自带的"市"字
                loc = loc.substring(0, loc.length() - 1);
            }
            mTextLocale.setText(loc);
        } else {
            mTextLocale.setText("");
        }
    }

    /**
     * 方法:显示indexKey
     */
    private void displayIndexKey() {
        // The index key is upper-cased before display, and rows not flagged to show it hide the
        // view entirely.
        if (mContact.isShowIndexKey()) {
            mTextIndexKey.setVisibility(View.VISIBLE);
            mTextIndexKey.setText(mContact.getPingyin().getIndexKey()
                    .toUpperCase());
        } else {
            mTextIndexKey.setVisibility(View.GONE);
        }
    }

    private void displayContactPhoto() {
        // SIM contacts get the fixed SIM icon through id 0L, and mobile contacts load their photo
        // by contact id.
        if (mContact.getAccountType().equals("SIM_CONTACT")) {
            // Sim联系人
            ContactPhotoLoader.getInstance().loadPhoto(mIconView, 0L,
                    R.drawable.sim_contact_icon);
        } else if (mContact.getAccountType().equals("MOBILE_CONTACT")) {
            // 手机联系人
            ContactPhotoLoader.getInstance().loadPhoto(mIconView,
                    mContact.getId());
        }
    }

    private void displayCheckBox() {
        // Only mobile contacts, with the list view in check-box mode, show a check box; every
        // other row hides it.
        if (mContact.getAccountType().equals("MOBILE_CONTACT")) {
            if (mContactListView != null
                    && mContactListView.isDisplayCheckBox()) {
                mContactCheck.setVisibility(View.VISIBLE);
                mContactCheck.setOnCheckedChangeListener(checkListener);
                boolean isCheck = mContactListView.getSelectionStates().get(
                        mContact.getId());
                mContactCheck.setChecked(isCheck);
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
        // Each bind reruns all display steps for the new contact and position.
        displayData();
    }

    private void displayData() {
        displayName();
        displayNumber();
        displayLocale();
        displayIndexKey();
        displayContactPhoto();
        displayCheckBox();
    }

    /**
     * 方法:更新联系人列表选择
     */
    public void clickCheckBox() {
        // performClick toggles the box and runs checkListener when one is attached, so the maps
        // and the list listener update as they would for a tap.
        mContactCheck.performClick();
    }

    public boolean isChecked() {
        // Reflects the widget, whose state bind last set from the id-keyed map.
        return mContactCheck.isChecked();
    }

    @Override
    public void unbind() {
    }
}
