/*
 * Shows a checkable contact list, seeds its checks from ids carried by the launching Intent, and
 * keeps mDetailContactList in step with each check and uncheck. When OK is tapped, that list goes
 * to the static listener that createIntent or createIntentRaw stored. Callers must build the
 * Intent through one of those factories so the flag, the ids and the listener are all set before
 * the activity starts. initSelected, run again once a list that had to be loaded is there, decides
 * whether selection works by contact id or by raw contact id (isRaw), and every later add and
 * remove follows that mode. FLAG_MESSAGE also loads
 * phone addresses for each pick and hides the bulk-selection menu.
 */
package com.chinamobile.icontacts.im.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.view.ContactListView;
import com.chinamobile.icontacts.im.contact.view.IndexBarView;
import com.chinamobile.icontacts.im.contact.view.IndexPopView;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.SimpleContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人
 *
 */
public class SelectContactsActivity extends Activity implements View.OnClickListener, ContactListView.ContactListStateListener,
        ContactListView.OnContactItemSelectedListener {

	private final String TAG = SelectContactsActivity.class.getSimpleName();
	
	/**
	 * Values for FLAY_KEY; an Intent without that extra is treated as FLAG_GROUP (see initVar).
	 */
	public static final int FLAG_MESSAGE = 0; // 群发消息
	public static final int FLAG_GROUP = 1; //选择的群成员
	public static final int FLAG_MANAGE = 2; //编辑群成员

	private static final String FLAY_KEY = "FLAY_KEY";
	/**
	 * Extra keys for the preset ids; each factory puts only one of the two lists, and which one is
	 * present sets isRaw.
	 */
	private static final String CONTACT_IDS_KEY = "CONTACT_IDS_KEY";
	private static final String RAW_CONTACT_IDS_KEY = "RAW_CONTACT_IDS_KEY";
	
	private IContactIMAccessor mAccessor;

	private Context mContext;

	private int mPosition;
	private int flag;
	private Button mBtnOk;
	private TextView mTxtCount;

	private IndexPopView mIndexPopView;
	private IndexBarView mIndexBarView;
	private ContactListView mContactListView;
	
	private MenuItem selectAllMenuItem;
	private MenuItem selectNoneMenuItem;
	private MenuItem selectInverseMenuItem;

	/**
	 * 联系人数据
	 */
	private ArrayList<DetailContact> mDetailContactList = new ArrayList<DetailContact>();

	// 调试开关
	private final boolean DEBUG = false;
	/**
	 * True when the activity was started with raw contact ids; it picks which id field the add and
	 * remove helpers match on, and it is copied into the list view's isDisplayRow.
	 */
	private boolean isRaw = false;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the window and layout are
		// built with it.
		if(Build.VERSION.SDK_INT < 14){            
            setTheme(android.R.style.Theme_Light);
        }else{
            setTheme(android.R.style.Theme_Holo_Light);
        }
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selection_contact_activity);
		// The order matters: initVar reads the flag and the accessor, initView builds
		// mContactListView, and initSelected needs all of them.
		initVar(this);
		initView();
		addListener();
		initSelected();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开页面时隐藏输入法
		InputMethodManager m = (InputMethodManager) 
		SelectContactsActivity.this.getSystemService(INPUT_METHOD_SERVICE);  
		// The window token comes from the focused view, so the keyboard is only hidden when some
		// view has focus.
		if(m.isActive() && SelectContactsActivity.this.getCurrentFocus() != null)
		{
		((InputMethodManager) SelectContactsActivity.
		this.getSystemService(INPUT_METHOD_SERVICE)).
		hideSoftInputFromWindow(SelectContactsActivity.this.
				getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);}
	}

	/**
	 * Turns the preset id lists from the Intent into checked rows and DetailContact entries; when
	 * both lists are present, the raw branch runs last and leaves isRaw true.
	 */
	private void initSelected() {

		ArrayList<Integer> contactIds = (ArrayList<Integer>) getIntent().getIntegerArrayListExtra(CONTACT_IDS_KEY);
		if (contactIds != null) {
			isRaw = false;
			for (Integer contactId : contactIds) {
				// Ids already in the list are skipped, so a duplicate id in the extra gives one
				// entry; ids not found in the contact list are ignored.
				if (!isContain(contactId)) {
					SimpleContact contact = mContactListView.getContactList().getById(contactId);
					if (contact != null) {
						mContactListView.getSelectionStates().put(contactId, true);
						DetailContact detailContact = new DetailContact();
						detailContact.setId(contact.getId());
						detailContact.setRawId(contact.getRawId());
						detailContact.setName(contact.getName());
						detailContact.setAddressList(mAccessor.getContactAddress(contact.getId()));
						mDetailContactList.add(detailContact);
					}
				}
			}
		}
		
		ArrayList<Integer> rawContactIds = (ArrayList<Integer>) getIntent().getIntegerArrayListExtra(RAW_CONTACT_IDS_KEY);
		if (rawContactIds != null) {
			isRaw = true;
			// In raw mode the view is narrowed to the contacts matching the given raw ids;
			// FLAG_MANAGE instead shows the full cache and pre-checks those raw ids.
			ContactList list = mContactListView.getContactList().searchContactRaw(rawContactIds);
			if(flag == FLAG_MANAGE){//从群编辑页面进入该页面
				list = ContactsShareData.getInstance().getContactListCache(true);
				for (Integer contactId : rawContactIds) {
					if (!isContainRaw(contactId)) {
						SimpleContact contact = mContactListView.getContactList().getByRawId(contactId);
						if (contact != null) {
							mContactListView.getSelectionRawStates().put(contactId, true);
							DetailContact detailContact = new DetailContact();
							detailContact.setId(contact.getId());
							detailContact.setRawId(contact.getRawId());
							detailContact.setName(contact.getName());
							detailContact.setAddressList(mAccessor.getContactAddress(contact.getId()));
							mDetailContactList.add(detailContact);
						}
					}
				}
			}
			mContactListView.changeDataSet(list);
		}
		// The count label is taken from the selection states that match the id mode.
		setSelectedCountTitle(isRaw ? mContactListView.getSelectionRawStates().size()
				: mContactListView.getSelectionStates().size());
		mContactListView.isDisplayRow = isRaw;
		mContactListView.notifyDataSetChanged();
	}

	/**
	 * Linear scan of the selected entries by contact id; called once per preset id, so seeding
	 * costs n×m comparisons.
	 */
	private boolean isContain(Integer id) {
		boolean b = false;
		for (int i = 0; i < mDetailContactList.size(); i++) {
			if (mDetailContactList.get(i).getId() == id) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Same scan as isContain, but it matches on raw id.
	 */
	private boolean isContainRaw(Integer id) {
		boolean b = false;
		for (int i = 0; i < mDetailContactList.size(); i++) {
			if (mDetailContactList.get(i).getRawId() == id) {
				b = true;
				break;
			}
		}
		return b;
	}

	private void initVar(Context context) {
		mContext = context;
		mAccessor = IContactIMAccessor.getInstance();

		// FLAG_GROUP is the default when the caller put no flag.
		flag = getIntent().getIntExtra(FLAY_KEY,FLAG_GROUP);
	}

	private void initView() {

		// The list is filled from the shared contact cache rather than a fresh query.
		mContactListView = ContactListView.create(mContext, (LinearLayout) findViewById(R.id.selection_contacts_layout),
				ContactsShareData.getInstance().getContactListCache(true));

		mContactListView.setDisplayCheckBox(true);
		mContactListView.setEmptyViewDisplay(false);

		mIndexPopView = IndexPopView.create(mContext, false);
		mIndexBarView = IndexBarView.create(mContext);
		mIndexBarView.addIndexPopView(mIndexPopView);
		mContactListView.addIndexPopView(mIndexPopView);
		mContactListView.addIndexBarView(mIndexBarView);

		mTxtCount = (TextView) findViewById(R.id.selection_count);
		mBtnOk = (Button) findViewById(R.id.selection_ok);

		mContactListView.hideSoftInput();
	}

	private void addListener() {
		mContactListView.setStateListener(this);
		mContactListView.setOnContactItemSelectedListener(this);
		mBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The listener gets the list before finish() so it sees the final selection.
		case R.id.selection_ok: // 选择完毕
			finishSelection();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing is delivered when no listener is stored, for example after onDestroy has cleared it.
	 */
	private void finishSelection() {
		if(mListener != null)
		{
			mListener.onContactsSelectFinish(mDetailContactList);	
		}
	}

	/**
	 * 创建选择联系人的Intent
	 * 
	 * @param context
	 * @param flag
	 *            标识<br>
	 *            FLAG_GROUP - 选择群组<br>
	 *            FLAG_MESSAGE - 群发消息
	 * @return
	 */
	public static Intent createIntent(Context context, int flag,List<Integer> contactids,OnContactsSelectedListener listener) {
		// The listener is static, so each factory call replaces it and the most recently created
		// Intent's listener wins.
		mListener = listener;
		Intent intent = new Intent(context, SelectContactsActivity.class);
		intent.putExtra(FLAY_KEY, flag);
		// The cast needs the caller's list to be an ArrayList, or a ClassCastException is thrown
		// here.
		intent.putIntegerArrayListExtra(CONTACT_IDS_KEY, (ArrayList<Integer>) contactids);
		return intent;
	}
	
	public static Intent createIntentRaw(Context context, int flag,List<Integer> rawIds,OnContactsSelectedListener listener) {
		mListener = listener;
		Intent intent = new Intent(context, SelectContactsActivity.class);
		intent.putExtra(FLAY_KEY, flag);
		intent.putIntegerArrayListExtra(RAW_CONTACT_IDS_KEY, (ArrayList<Integer>) rawIds);
		return intent;
	}
	@Override
	public void onContactItemClick(SimpleContact contact, int position, boolean isChecked) {
		mPosition = position;
		
		if (flag == FLAG_MESSAGE) {
			if (isChecked) {
				if (isRaw) {
					addSelectedContactRaw(contact, true);
				} else {
					addSelectedContact(contact, true);
				}
			} else {
				// 如果已经存在就删除
				if (isRaw) {
					removeSelectedContactRaw(contact);
				} else {
					removeSelectedContact(contact);
				}
			}
		} else if (flag == FLAG_MANAGE || flag == FLAG_GROUP) {
			if (isChecked) {
				if (isRaw) {
					addSelectedContactRaw(contact, false);
				} else {
					addSelectedContact(contact, false);
				}
			} else {
				if (isRaw) {
					removeSelectedContactRaw(contact);
				} else {
					removeSelectedContact(contact);
				}
			}
		}
	}
	
	/**
	 * Removes only the first entry with the same raw id.
	 */
	private void removeSelectedContactRaw(SimpleContact contact) {
		// 如果已经存在就删除
		synchronized (mDetailContactList) {
			for (int i = 0; i < mDetailContactList.size(); i++) {
				if (mDetailContactList.get(i).getRawId() == contact.getRawId()) {
					mDetailContactList.remove(i);
					break;
				}
			}
		}
	}

	/**
	 *  isLoadDetail true 群发信息 false 保存群信息
	 * @param contact
	 * @param isLoadDetail
	 */
	private void addSelectedContactRaw(SimpleContact contact, boolean isLoadDetail) {
		// Appends without checking for an existing entry. When isLoadDetail is set, addresses are
		// looked up by raw id; if none come back, a toast names the contact and the entry is still
		// added with no address list.
		DetailContact detailContact = new DetailContact();
		detailContact.setId(contact.getId());
		detailContact.setRawId(contact.getRawId());
		detailContact.setName(contact.getName());
		if (isLoadDetail) {
			List<Address> addressList = mAccessor.getContactAddress(contact.getRawId());
			if(addressList.size()>0)
			{
				detailContact.setAddressList(addressList);  
			}else
			{
				Toast.makeText(mContext, getString(R.string.contact_no_phone_tips2, contact.getName()), Toast.LENGTH_SHORT).show();               
			}

		}
		synchronized (mDetailContactList) {
			mDetailContactList.add(detailContact);
		}
	}

	private void removeSelectedContact(SimpleContact contact) {
		// 如果已经存在就删除
		synchronized (mDetailContactList) {
			for (int i = 0; i < mDetailContactList.size(); i++) {
				if (mDetailContactList.get(i).getId() == contact.getId()) {
					mDetailContactList.remove(i);
					break;
				}
			}
		}
	}

	/**
	 *  isLoadDetail true 群发信息 false 保存群信息
	 * @param contact
	 * @param isLoadDetail
	 */
	private void addSelectedContact(SimpleContact contact, boolean isLoadDetail) {
		// Same as addSelectedContactRaw, but it is used in contact-id mode; addresses are also
		// looked up by raw id here.
		DetailContact detailContact = new DetailContact();
		detailContact.setId(contact.getId());
		detailContact.setRawId(contact.getRawId());
		detailContact.setName(contact.getName());
		if (isLoadDetail) {
			List<Address> addressList = mAccessor.getContactAddress(contact.getRawId());
			if(addressList.size()>0)
			{
				detailContact.setAddressList(addressList);  
			}else
			{
				Toast.makeText(mContext, getString(R.string.contact_no_phone_tips2, contact.getName()), Toast.LENGTH_SHORT).show();               
			}

		}
		synchronized (mDetailContactList) {
			mDetailContactList.add(detailContact);
		}
	}

	@Override
	public void onContactItemLongClick(SimpleContact contact, int position) {
	}

	@Override
	public void onContactsSearch(Editable searchWords, ContactList list) {
	}

	/**
	 * The list loads here when the shared contact cache was still empty; the preset ids are then
	 * applied to what it loaded.
	 */
	@Override
	public void onContactsUpdated(ContactList list) {
		initSelected();
	}

	@Override
	public void onContactsStartLoading() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu fields are set in onCreateOptionsMenu, which the framework calls before the
		// first prepare.
		if(flag == FLAG_MESSAGE){
			selectAllMenuItem.setVisible(false);
			selectNoneMenuItem.setVisible(false);
			selectInverseMenuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 23, 24 and 25 must match the cases in onOptionsItemSelected.
		selectAllMenuItem = menu.add(0, 23, 0, 
				R.string.contact_menu_select_all).setIcon(R.drawable.select_all);
		selectNoneMenuItem = menu.add(0, 24, 0, 
				R.string.contact_menu_select_none).setIcon(R.drawable.select_none);
		selectInverseMenuItem = menu.add(0, 25, 0, 
				R.string.contact_menu_select_inverse).setIcon(R.drawable.select_inverse);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 23: // 选择全部
			mContactListView.selectAllContact();
			break;
		case 24: // 全不选
			mContactListView.selectNoneContact();
			break;
		case 25:
			mContactListView.selectInverseContact();
			break;
		default:
			break;
		}
		// After any menu item, including unknown ones, the detail list is rebuilt from the
		// selection states that the rows show (raw ids in raw mode).
		fillData(isRaw ? mContactListView.getSelectionRawStates() : mContactListView.getSelectionStates());

		return true;
	}
	private void fillData(SparseBooleanArray selectionStates) {
		// Clears and re-adds one entry per selection key, with no addresses, looked up by raw id
		// or through getByIdPosition on the non-refreshing cache.
		mDetailContactList.clear();
		ContactList cache = ContactsShareData.getInstance().getContactListCache(false);
		for (int i = 0; i < selectionStates.size(); i++) {
			int key = selectionStates.keyAt(i);
			SimpleContact contact = isRaw ? cache.getByRawId(key) : cache.getByIdPosition(key);
			addSelectedContact(contact,false);
		}
	}

	private void setSelectedCountTitle(int count) {
		String title = mContext.getString(R.string.contact_select_count_title_tip,
				Integer.valueOf(count));
		mTxtCount.setText(title);
	}

	@Override
	public void onContactItemSelected(int position, SparseBooleanArray selectedStates) {
		// The label shows the size of the states the list view passes in.
		setSelectedCountTitle(selectedStates.size());
	}

	@Override
	public void onContactsSelectionChange(SparseBooleanArray selectedStates) {
		setSelectedCountTitle(selectedStates.size());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static listener stops it from being held after this activity is gone.
		mListener = null;
	}
	
	public interface OnContactsSelectedListener
	{
		public void onContactsSelectFinish(ArrayList<DetailContact> selectedContacts);
	}
	
	/**
	 * Static so the factory methods can set it before any instance exists.
	 */
	private static OnContactsSelectedListener mListener;
}
