/*
 * Lets the user pick contacts in a ViewFlipper whose two children are switched by the contact_all
 * and contact_group buttons, with child 1 shown first. The chosen raw contact ids live in
 * mSelectionContactsId. The group helpers add or remove a whole group's members, and each tab
 * switch hands that array to the shown child. On OK, each selected id is looked up in the shared
 * contact cache and turned into a DetailContact with its addresses. The list goes to the static
 * listener that createIntent stored, and the activity then finishes.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.view.SelectContactsView;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.message.view.ChildContactListItem;
import com.chinamobile.icontacts.im.message.view.ExpandableContactsView;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.List;

public class ExpandableSelectionActivity extends Activity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener {

	private ViewFlipper mViewFlipper;
	private TextView mTxtCount;

	private Button mContactAll;
	private Button mContactContactGroup;
	private Button mBtnOk;

	private ExpandableContactsView mExpView;
	private SelectContactsView mSelView;

	private Context mContext;
	private ContactsShareData mShareData;
	private static final String RAW_CONTACT_IDS_KEY = "RAW_CONTACT_IDS_KEY";

	/**
	 * Keys are the selected raw contact ids; this class reads back only the keys, so a key's
	 * presence is what counts as selected.
	 */
	private SparseBooleanArray mSelectionContactsId = new SparseBooleanArray();

	/**
	 * Static so that createIntent can hand it to the activity instance without putting it in the
	 * intent. Each createIntent call replaces it, and nothing here clears it.
	 */
	private static OnContactsSelectedListener mListener;

	/**
	 * onClick casts the shown flipper child to this type and passes it this activity's own
	 * selection array, not a copy.
	 */
	public interface OnSelectionViewChanged {
		void initSelectionData(SparseBooleanArray selections);
	}

	public interface OnContactsSelectedListener {
		void onContactsSelectFinish(ArrayList<DetailContact> detailContactList);

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.group_selection_contacts_activity);

		mContext = this;
		// initSelected reads mSelView, which initView creates, so this order must stay.
		initVars();
		initView();
		initSelected();

	}

	private void initVars() {
		mShareData = ContactsShareData.getInstance();
		// Fills the shared caches that the group helpers and getSelectedContact later read.
		mShareData.loadGroupListCache();
		mShareData.loadExpandContactListCache();
	}

	public SparseBooleanArray getSparseContactsId() {
		return mSelectionContactsId;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ContactPhotoLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ContactPhotoLoader.getInstance().pause();
	}

	/**
	 * The list is cast to ArrayList, so another List type throws ClassCastException. A null list
	 * is stored as is, and initSelected then skips preselection.
	 */
	public static Intent createIntent(Context context,
			List<Integer> selectedRawContactIds,
			OnContactsSelectedListener listener) {
		mListener = listener;
		Intent intent = new Intent(context, ExpandableSelectionActivity.class);

		intent.putIntegerArrayListExtra(RAW_CONTACT_IDS_KEY,
				(ArrayList<Integer>) selectedRawContactIds);

		return intent;
	}

	public ExpandableContactsView getExpandableContactsView() {
		return mExpView;
	}

	private void initView() {
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flippr);
		mTxtCount = (TextView) findViewById(R.id.selection_count);

		mContactAll = (Button) findViewById(R.id.contact_all);
		mContactAll.setBackgroundResource(R.drawable.contact_bottom_bar_btn_bg);
		mContactAll.setOnClickListener(this);

		mContactContactGroup = (Button) findViewById(R.id.contact_group);
		mContactContactGroup.setOnClickListener(this);

		mBtnOk = (Button) findViewById(R.id.selection_ok);
		mBtnOk.setOnClickListener(this);

		mExpView = ExpandableContactsView.create(mContext, mViewFlipper);
		mExpView.initializeData(mContext);
		mExpView.setPadding(0, 0, 0, 70);
		mExpView.setOnChildClickListener(this);
		mExpView.setAdapter(mExpView.getExpandableAdapter());

		mSelView = SelectContactsView.create(mContext, mViewFlipper);

		// Child 1 is the one the contact_all button shows, matching the contact_all background set
		// above.
		mViewFlipper.setDisplayedChild(1);

		// The count starts at zero; initSelected replaces it once the preselected contacts are
		// applied.
		setSelectedCountTitle(0);
	}

	public void setSelectedCountTitle(int selectedCount) {
		String title = mContext.getString(
				R.string.contact_select_count_title_tip, selectedCount);
		mTxtCount.setText(title);
	}

	@Override
	public void onClick(View v) {
		OnSelectionViewChanged view;
		switch (v.getId()) {
		case R.id.selection_ok:
			// The listener gets the selection before finish closes the activity.
			finishSelection();
			finish();
			break;
		case R.id.contact_all:
			mViewFlipper.setDisplayedChild(1);
			// The shown child must implement OnSelectionViewChanged, or this cast throws.
			view = (OnSelectionViewChanged) mViewFlipper.getCurrentView();
			view.initSelectionData(mSelectionContactsId);

			mContactAll
					.setBackgroundResource(R.drawable.contact_bottom_bar_btn_bg);
			mContactContactGroup
					.setBackgroundResource(R.drawable.contact_bottom_bar_btn_bg_state);
			break;
		case R.id.contact_group:
			hideSoftInput();
			mViewFlipper.setDisplayedChild(0);
			view = (OnSelectionViewChanged) mViewFlipper.getCurrentView();
			view.initSelectionData(mSelectionContactsId);

			mContactAll
					.setBackgroundResource(R.drawable.contact_bottom_bar_btn_bg_state);
			mContactContactGroup
					.setBackgroundResource(R.drawable.contact_bottom_bar_btn_bg);
			break;
		}
	}

	private void hideSoftInput() {
		InputMethodManager mInputMethodManager;
		mInputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when an input method is active and some view has focus, since
		// the window token comes from the focused view.
		if (mInputMethodManager.isActive() && getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void finishSelection() {
		if (mListener != null) {
			mListener.onContactsSelectFinish(getSelectedContact());
		}
	}

	/**
	 * Ids with no match in the contact cache are skipped, so the result can be shorter than the
	 * selection. For example, three selected ids with one missing from the cache give two
	 * DetailContacts. Addresses are fetched once per contact through the accessor.
	 */
	private ArrayList<DetailContact> getSelectedContact() {

		ArrayList<DetailContact> mDetailContactList = new ArrayList<DetailContact>();

		for (Integer rawId : getSelectionContactsId()) {

			SimpleContact contact = mShareData.getContactListCache(false)
					.getByRawId(rawId);
			if (contact != null) {
				DetailContact detailContact = new DetailContact();

				detailContact.setId(contact.getId());
				detailContact.setRawId(contact.getRawId());
				detailContact.setName(contact.getName());
				detailContact.setAddressList(IContactIMAccessor.getInstance()
						.getContactAddress(contact.getRawId()));
				mDetailContactList.add(detailContact);
			}

		}

		return mDetailContactList;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Every child row is cast to ChildContactListItem. Toggling its checkbox does the
		// selecting, and returning false leaves the click unconsumed.
		ChildContactListItem clitem = (ChildContactListItem) v;
		clitem.clickCheckBox();
		return false;
	}

	/**
	 * Returns the ids in the array's key order, which is ascending, so the order of selection is
	 * not kept.
	 */
	protected List<Integer> getSelectionContactsId() {

		List<Integer> retList = new ArrayList<Integer>();

		int id;
		for (int i = 0; i < mSelectionContactsId.size(); i++) {
			id = mSelectionContactsId.keyAt(i);
			retList.add(id);
		}

		return retList;
	}

	/**
	 * Marks every member of the group found in the contact cache; members not in the cache are
	 * left out. An id that is already selected is simply overwritten, so selecting two groups that
	 * share a member keeps one entry.
	 */
	public void loadGroupChildSelection(int groupId) {
		List<Integer> childIdList = mShareData.getGroupListCache()
				.getById(groupId).getContactIdList();
		ContactList childList = mShareData.getContactListCache(true)
				.searchContactRaw(childIdList);
		int mChildId;
		for (int i = 0; i < childList.size(); i++) {
			mChildId = childList.get(i).getRawId();
			mSelectionContactsId.put(mChildId, true);
		}
	}

	/**
	 * Removes the group's members even if they were also selected through another group; removing
	 * an id that is not selected does nothing.
	 */
	public void deleteGroupChildSelection(int groupId) {
		List<Integer> childIdList = mShareData.getGroupListCache()
				.getById(groupId).getContactIdList();
		ContactList childList = mShareData.getContactListCache(true)
				.searchContactRaw(childIdList);
		int mChildId;
		for (int i = 0; i < childList.size(); i++) {
			mChildId = childList.get(i).getRawId();
			mSelectionContactsId.delete(mChildId);
		}
	}

	/**
	 * The preselected ids filter the selection view's own contact list, and that filtered list
	 * becomes its data set. The title count is then taken from that view's selection states, not
	 * from mSelectionContactsId.
	 */
	private void initSelected() {
		Intent intent = getIntent();
		ArrayList<Integer> selectedRawContactIds = intent
				.getIntegerArrayListExtra(RAW_CONTACT_IDS_KEY);
		if (selectedRawContactIds != null) {
			ContactList selectedContacts = mSelView.getContactListView()
					.getContactList()
					.searchContactRaw(selectedRawContactIds);

			mSelView.getContactListView().changeDataSet(selectedContacts);
		}
		int selectionCount = mSelView.getContactListView().getSelectionStates()
				.size();
		setSelectedCountTitle(selectionCount);
	}
}
