/*
 * Shows the device contacts in a searchable, indexed list with an optional multi-select mode. A
 * background task reads the contacts (mobile only, or mobile plus SIM when the SIM setting is on),
 * stores the result in the shared contact cache, and passes it to the adapter behind the ListView.
 * Typing in the search bar filters the current list, while a search by id list replaces it and is
 * kept in mSearchIdsCache so that later reloads apply it again. Long presses open a menu dialog
 * whose choice is sent to the menu listener with the remembered position. Observer change events
 * mark the data as stale and reload it while loading is started.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.adapter.ContactListAdapter;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.ContextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Itself acts as the listener for scrolling, item taps, the add button, search text, contact
 * content changes and index bar touches, so every callback shares the fields below.
 */
public class ContactListView extends BaseView
        implements
            AbsListView.OnScrollListener,
            AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener,
            View.OnClickListener,
            TextWatcher,
            BaseContentObserver.OnContentChangeListener,
            IndexBarView.OnIndexTouchListener {

    private final String TAG = ContactListView.class.getSimpleName();

    private ListView mListView;
    private Button mAddGroupContact;
    private OnContactItemSelectedListener mSelectedListener;
    private ContactListAdapter mAdapter;
    private OnContactListClickListener mClickListener;

    private OnContactListMenuClickListener mMenuClickListener;
    private ContactsShareData mShareData;

    private ContactList mContactList;
    private EditText mContactSearchBar;
    private LinearLayout mSearchBarLayout;
    private LinearLayout mCenterBoxLayout;

    private ProgressBar mContactLoadingBar;
    private ContactListStateListener mStateListener;

    /**
     * Set when a load begins and read when it finishes, to measure how long the load took.
     */
    private long mStartTime;

    private SharedPreferences mSharedPreferences;

    private IContactIMAccessor mAccessor;

    /**
     * Contact ids from the last searchContacts call, or null when no id search is active; a
     * non-null value makes each reload show only these contacts.
     */
    private List<Integer> mSearchIdsCache;

    private View mEmptyView;

    private IndexPopView mIndexPopView;

    private IndexBarView mIndexBarView;

    /**
     * Position of the last long-pressed row, used later by the menu callback, the delete dialog
     * and createEditContactIntent.
     */
    private int mCurrentPosition;

    /**
     * Id of the add button; onClick passes view ids like this one to OnContactListClickListener.
     */
    public static final int BUTTON_ADD_CONTACT_NOW = R.id.add_group_contact;

    /**
     * Menu ids equal the index of each entry in menuOption, because the dialog reports the tapped
     * row's index as the menu id.
     */
    public static final int MENU_CALL_PHONE = 0;
    public static final int MENU_SEND_MESSAGE = 1;
    public static final int MENU_SEND_CARD = 2;
    public static final int MENU_EDIT_CONTACT = 3;
    public static final int MENU_DELTET_CONTACT = 4;
    public static final int MENU_ADD_BLACK_TABLE = 5;
    public static final int MENU_ADD_WHITE_TABLE = 6;

    /**
     * Field initializers run only after the superclass constructor returns, so these arrays depend
     * on mContext already being set at that point. The entry order must match the MENU_*
     * constants.
     */
    private String menuOption[] = {mContext.getString(R.string.contact_menu_option_call),
            mContext.getString(R.string.contact_menu_option_send_message),
            mContext.getString(R.string.contact_menu_option_send_card),
            mContext.getString(R.string.contact_menu_option_edit),
            mContext.getString(R.string.contact_menu_option_delete),
            mContext.getString(R.string.contact_menu_option_add_black),
            mContext.getString(R.string.contact_menu_option_add_white)};
    /**
     * Reduced menu for SIM contacts: its indexes 0 and 1 line up with MENU_CALL_PHONE and
     * MENU_SEND_MESSAGE.
     */
    private String simMenuOption[] = {mContext.getString(R.string.contact_menu_option_call),
            mContext.getString(R.string.contact_menu_option_send_message)};

    private boolean mIsDisplayCheckBox = false;

    /**
     * Receives load, tap, long-press and search events so the hosting screen can follow the list's
     * state.
     */
    public interface ContactListStateListener {
        void onContactsUpdated(ContactList contactList);

        void onContactItemClick(SimpleContact item, int position, boolean isChecked);

        void onContactItemLongClick(SimpleContact item, int position);

        void onContactsSearch(Editable s, ContactList newList);

        void onContactsStartLoading();
    }

    public interface OnContactListClickListener {
        void onContactListButtonClick(int buttonId);
    }

    /**
     * 联系人列表菜单监听器
     * 
     */
    public interface OnContactListMenuClickListener {
        void onContactListMenuClick(int menuId, int position);
    }

    /**
     * 联系人项被选中绑定事件,适用多选模式
     * 
     */
    public interface OnContactItemSelectedListener {

        void onContactItemSelected(int position, SparseBooleanArray selectionStates);

        void onContactsSelectionChange(SparseBooleanArray selectionStates);

    }

    private final boolean DEBUG = false;

    /**
     * Starts true so the first startLoading reads from the accessor rather than from the cache.
     */
    private boolean isDataChanged = true;

    /**
     * True between startLoading and stopLoading; onContentChange reloads right away only while
     * this is set.
     */
    private boolean isStarted = false;

    public void setListView() {
        // Leaves 80 pixels of bottom padding so the last rows can scroll clear of anything drawn
        // over the list's bottom edge.
        mListView.setPadding(0, 0, 0, 80);
    }

    public OnContactItemSelectedListener getOnContactItemSelectedListener() {
        return mSelectedListener;
    }

    public void setOnContactItemSelectedListener(OnContactItemSelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    public void setOnMenuClickListener(OnContactListMenuClickListener listener) {
        mMenuClickListener = listener;
    }

    public void setStateListener(ContactListStateListener stateListener) {
        mStateListener = stateListener;
    }

    public void setOnClickListener(OnContactListClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void addIndexPopView(IndexPopView indexPopView) {
        // After this call, onScroll and onScrollStateChanged keep the pop view updated with the
        // first letter of the top visible contact.
        mIndexPopView = indexPopView;
        mCenterBoxLayout.addView(indexPopView);
    }

    public ContactListView(Context context) {
        super(context, R.layout.contact_list_view);
    }

    @SuppressWarnings("deprecation")
    private ContactListView(Context context, ContactList list) {
        super(context, R.layout.contact_list_view);

        if (list == null || list.size() == 0) {
            loadData();
        }
        else {
            loadCacheListData(list);
        }
    }

    @SuppressWarnings("deprecation")
    private void loadCacheListData(ContactList list) {
        // Needs mAdapter to exist already, since it is used straight after the superclass
        // constructor.
        mContactList = list;
        mAdapter.changeDataSet(list);
        updateSerachBarHint();
    }

    /**
     * Factory variants that take a container add the new view to it; the others leave attaching to
     * the caller.
     */
    public static ContactListView create(Context context, ViewGroup container) {
        ContactListView contactListView = new ContactListView(context);
        container.addView(contactListView);
        return contactListView;
    }

    public static ContactListView create(Context context) {
        ContactListView contactListView = new ContactListView(context);
        return contactListView;
    }

    public static ContactListView create(Context context, ViewGroup container, ContactList list) {
        ContactListView contactListView = new ContactListView(context, list);
        container.addView(contactListView);
        return contactListView;
    }

    public static ContactListView create(Context context, ContactList list) {
        ContactListView contactListView = new ContactListView(context, list);
        return contactListView;
    }

    /**
     * When a change was reported since the last load, or no load has run yet, the contacts are
     * fetched again; otherwise the cached list is shown.
     */
    public void startLoading() {
        isStarted = true;
        if (isDataChanged) {
            loadData();
        }
        else {
            loadCacheData();
        }
    }

    public void stopLoading() {
        isStarted = false;
    }

    /**
     * Each call starts a new task. AsyncTask.execute must be called on the UI thread, and the pre
     * and post steps then run there.
     */
    public synchronized void loadData() {
        LoadContactListTask task = new LoadContactListTask();
        task.execute();
    }

    private class LoadContactListTask extends AsyncTask<Object, Integer, ContactList> {

        @Override
        protected void onPostExecute(ContactList result) {
            super.onPostExecute(result);
            // The cache must be stored before the id search is reapplied, because searchContacts
            // reads from the shared cache. When an id search is active, mContactList is then
            // replaced by its filtered result.
            mContactList = result;
            mShareData.setContactListCache(result);
            resumeSearchIdsCacheListIfNeeded(result);
            mContactLoadingBar.setVisibility(View.GONE);

            if (mStateListener != null) {
                mStateListener.onContactsUpdated(result);
            }

            mAddGroupContact.setEnabled(true);
            long loadTime = SystemClock.uptimeMillis() - mStartTime;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared when a load starts, so a content change during loading still leaves
            // the next startLoading doing a reload.
            isDataChanged = false;
            mContactLoadingBar.setVisibility(View.VISIBLE);
            mAddGroupContact.setEnabled(false);
            if (mStateListener != null) {
                mStateListener.onContactsStartLoading();
            }
            mStartTime = SystemClock.uptimeMillis();
        }

        @Override
        protected ContactList doInBackground(Object... arg0) {
            ContactList list = null;
            // Defaults to false, so without the setting only the mobile contacts are read.
            boolean isOpenSim = mSharedPreferences.getBoolean(GlobalConfig.SETTING_OPEN_SIM_CONTACTS,
                    false);
            if (isOpenSim) {
                list = mAccessor.getMobileAndSimContactList();
            }
            else {
                list = mAccessor.getContactList();
            }
            return list;
        }

    }

    @Override
    protected void initVar(Context context) {
        super.initVar(context);
        // All four objects are ready before the views are set up, since initView hands mAdapter to
        // the ListView.
        mAccessor = IContactIMAccessor.getInstance();
        mShareData = ContactsShareData.getInstance();
        mAdapter = new ContactListAdapter(mContext, this);
        mSharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME,
                Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        super.initView();
        mListView = (ListView) findViewById(R.id.contact_list);
        mEmptyView = (View) findViewById(R.id.empty_view);
        // The ListView shows mEmptyView and hides itself whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        mAddGroupContact = (Button) findViewById(R.id.add_group_contact);
        mContactSearchBar = (EditText) findViewById(R.id.contact_search_bar);
        mSearchBarLayout = (LinearLayout) findViewById(R.id.contact_search_bar_layout);
        mCenterBoxLayout = (LinearLayout) findViewById(R.id.contact_list_center_box);
        mContactLoadingBar = (ProgressBar) findViewById(R.id.contact_loading_bar);
    }

    @Override
    protected void addListener() {
        super.addListener();
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mAddGroupContact.setOnClickListener(this);
        mContactSearchBar.addTextChangedListener(this);
    }

    public void setSelection(String index) {
        // The index string is looked up in the adapter's current list; when it has no entry
        // (null), the list does not scroll.
        Integer choice = mAdapter.getContactList().getIndexPosition(index);
        if (choice != null) {
            mListView.setSelection(choice);
        }
    }

    private void resumeSearchIdsCacheListIfNeeded(ContactList list) {
        // Keeps an active id search in force across reloads: for example, after searchContacts
        // with ids 3 and 8, a reload still shows only those two contacts.
        if (mSearchIdsCache != null) {
            searchContacts(mSearchIdsCache);
        }
        else {
            mAdapter.changeDataSet(list);
            updateSerachBarHint();
        }
    }

    public void loadCacheData() {
        // Used when the data has not changed: shows the shared cache again without querying
        // contacts.
        mContactList = mShareData.getContactListCache(true);
        resumeSearchIdsCacheListIfNeeded(mContactList);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Checks the adapter first, because getItem on an empty adapter has no row to return.
        if (!mAdapter.isEmpty()) {
            SimpleContact item = (SimpleContact) mAdapter.getItem(firstVisibleItem);
            if (item != null && mIndexPopView != null && !TextUtils.isEmpty(item.getName())) {
                // Shows the first character of the top visible contact's name in upper case; for
                // example, a name starting with "z" shows "Z". Contacts with an empty name leave
                // the pop text unchanged.
                mIndexPopView.updateShowText(item.getName().substring(0, 1).toUpperCase());
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mIndexPopView != null) {
            mIndexPopView.setScrollState(scrollState);
        }
        // The photo loader is resumed on every scroll state change, including idle.
        ContactPhotoLoader.getInstance().resume();
        switch (scrollState) {
            // The keyboard is hidden when a fling or a touch scroll starts, but not when scrolling
            // stops.
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                hideSoftInput();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                hideSoftInput();
                break;
            default:
                break;
        }
    }

    public void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused child, so when no child has focus the keyboard
        // is left as it is.
        View v = getFocusedChild();
        if (v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In checkbox mode only mobile contacts toggle their box; SIM rows ignore the tap. The
        // checked state reported below is read after the toggle, and each row view is taken to be
        // a ContactListItem.
        if (isDisplayCheckBox() && getItem(position).getAccountType().equals("MOBILE_CONTACT")) {
            ((ContactListItem) view).clickCheckBox();
        }

        if (mStateListener != null) {
            mStateListener.onContactItemClick(getItem(position), position,
                    ((ContactListItem) view).isChecked());
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleContact item = getItem(position);
        // Remembered for the later menu choice, since the dialog callback only receives the tapped
        // menu index.
        mCurrentPosition = position;

        if (mStateListener != null) {
            mStateListener.onContactItemLongClick(item, position);
        }
        boolean isConsume = false;
        if (mMenuClickListener != null) {
            // Mobile contacts get the full seven-item menu and SIM contacts the two-item one; any
            // other account type gets no dialog.
            if ("MOBILE_CONTACT".equals(item.getAccountType())) {
                ContextAdapter menuAdapter = new ContextAdapter(mContext, menuOption);
                Dialog d = createContextMenu(menuAdapter, listMenuListener);
                d.show();
            }
            else if ("SIM_CONTACT".equals(item.getAccountType())) {
                ContextAdapter menuAdapter = new ContextAdapter(mContext, simMenuOption);

                Dialog d = createContextMenu(menuAdapter, listMenuListener);
                d.show();
            }
            // The long press counts as handled whenever a menu listener is set, even when no
            // dialog was shown.
            isConsume = true;
        }
        return isConsume;
    }

    @Override
    public void onClick(View view) {
        if (mClickListener != null) {
            mClickListener.onContactListButtonClick(view.getId());
        }
    }

    private Dialog createContextMenu(ContextAdapter contextAdapter,
            DialogInterface.OnClickListener menuItemClickListener) {
        Dialog dialog = new AlertDialog.Builder(mContext).setAdapter(contextAdapter,
                menuItemClickListener).create();
        return dialog;
    }

    private DialogInterface.OnClickListener listMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mMenuClickListener != null) {
                // which is the row index in whichever menu array was shown, so it can be compared
                // with the MENU_* constants directly.
                mMenuClickListener.onContactListMenuClick(which, mCurrentPosition);
            }
        }

    };

    private DialogInterface.OnClickListener contactDeleteOkListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            List<Integer> ids = new ArrayList<Integer>();
            // Deletes the contact at the last long-pressed position by its raw id, passed as a
            // one-element list.
            SimpleContact contact = (SimpleContact) mAdapter.getItem(mCurrentPosition);
            ids.add(contact.getRawId());
            // The contacts observer is closed while the cached list deletes the contact and
            // reopened afterwards; the view then reloads from the cache itself.
            ContactsObserver.getObserver().closeObserver();
            mShareData.getContactListCache(false).deleteContacts(ids);
            ContactsObserver.getObserver().openObserver(500L);
            loadCacheData();

            if (mStateListener != null) {
                // Reports the adapter's list after the reload, which is the id-search result when
                // one is active.
                mStateListener.onContactsUpdated(getContactList());
            }
        }
    };

    public void showDeleteContactDialog() {
        // The dialog names the contact at mCurrentPosition, so a long press must have set that
        // position first.
        String message = mContext.getString(R.string.contact_delete_message, getItem(mCurrentPosition)
                .getName());
        createSimpleDialog(mContext.getString(R.string.contact_delete_title), message,
                contactDeleteOkListener).show();
    }

    private AlertDialog createSimpleDialog(String title, String message,
            DialogInterface.OnClickListener okListener) {

        // The cancel button has no listener and only dismisses the dialog; only the OK button
        // deletes.
        return new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setPositiveButton(
                mContext.getString(R.string.contact_delete_ok), okListener).setNegativeButton(
                mContext.getString(R.string.contact_delete_cancel), null).create();
    }

    public Intent createEditContactIntent() {
        // The adapter's item id for the remembered row is narrowed to int for the accessor.
        return mAccessor.getEditContactIntent((int) mAdapter.getItemId(mCurrentPosition));
    }

    public void clearSearchBar() {
        // Clearing only when there is text avoids firing afterTextChanged, and with it a redundant
        // filter and an onContactsSearch callback, on an empty bar.
        if (!TextUtils.isEmpty(mContactSearchBar.getText())) {
            mContactSearchBar.setText(null);
        }
    }

    public void setSearchBarDisplay(boolean isDisplay) {
        if (isDisplay) {
            mSearchBarLayout.setVisibility(View.VISIBLE);
        }
        else {
            mSearchBarLayout.setVisibility(View.GONE);
        }
    }

    public void updateSerachBarHint() {
        // The hint shows how many rows the adapter currently holds; for example, with 120 rows it
        // formats the count 120 into the hint string.
        String format = mContext.getString(R.string.contact_search_bar_hint, mAdapter.getCount());
        mContactSearchBar.setHint(format);
    }

    public void searchContacts(List<Integer> contactIds) {
        // Stored before anything else so that reloads keep showing this id selection. Clearing the
        // bar fires afterTextChanged on the previous mContactList, before it is replaced below.
        mSearchIdsCache = contactIds;
        clearSearchBar();
        mContactList = mShareData.getContactListCache(false).searchContactRaw(contactIds);
        mAdapter.changeDataSet(mContactList);
        updateSerachBarHint();
    }

    public void setOrginContactsData() {
        // Drops the id search so that later loads show the full list again.
        mSearchIdsCache = null;
        clearSearchBar();
        mContactList = mShareData.getContactListCache(true);
        mAdapter.changeDataSet(mContactList);
        updateSerachBarHint();
    }

    public ContactListAdapter getContactListAdapter() {
        return mAdapter;
    }

    /**
     * Selected contacts keyed by contact id; a key is present only while that contact is selected.
     */
    private SparseBooleanArray mSelectionStates = new SparseBooleanArray();

    /**
     * The same selection keyed by raw contact id, kept in step with mSelectionStates.
     */
    protected SparseBooleanArray mSelectionRawStates = new SparseBooleanArray();

    public SparseBooleanArray getSelectionStates() {
        return mSelectionStates;
    }

    public SparseBooleanArray getSelectionRawStates() {
        return mSelectionRawStates;
    }

    public void clearSelectionStates() {
        getSelectionStates().clear();
        getSelectionRawStates().clear();
    }

    public void setDisplayCheckBox(boolean isDisplay) {
        // Leaving checkbox mode clears both selections, and the redraw removes the boxes from the
        // visible rows.
        if (!isDisplay) {
            clearSelectionStates();
        }
        mIsDisplayCheckBox = isDisplay;
        notifyDataSetChanged();
    }

    public boolean isDisplayCheckBox() {
        return mIsDisplayCheckBox;
    }

    public ContactList getContactList() {
        // Returns the adapter's current list, which after a text search is the filtered result
        // rather than mContactList.
        return mAdapter != null ? mAdapter.getContactList() : null;
    }

    public ContactListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each search runs on mContactList, the full or id-filtered list, not on the previous
        // search result, so deleting characters widens the matches again. When no list has loaded
        // yet, the listener receives null.
        ContactList tempContactList = null;
        if (mContactList != null) {
            tempContactList = mContactList.searchContact(s.toString());
            mAdapter.changeDataSet(tempContactList);
        }

        if (mStateListener != null) {
            mStateListener.onContactsSearch(s, tempContactList);
        }
    }

    @Override
    public void onContentChange(int whoChanged) {
        // Only change code 1 is handled. While stopped, the flag stays set and the next
        // startLoading does the reload.
        switch (whoChanged) {
            case 1:
                isDataChanged = true;
                if (isStarted) {
                    startLoading();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onIndex(String word) {
        setSelection(word);
    }

    public void addIndexBarView(IndexBarView indexBarView) {
        // Registers this view for index touches, so touching a letter scrolls the list through
        // onIndex and setSelection.
        LinearLayout barLayout = (LinearLayout) findViewById(R.id.right_bar_layout);
        barLayout.addView(indexBarView);
        mIndexBarView = indexBarView;
        mIndexBarView.setListener(this);
    }

    public void removeContactsChangeListener() {
        ContactsObserver.getObserver().removeOnContentChangeListener(this);
    }

    public void addContactsChangeListener() {
        ContactsObserver.getObserver().addOnContentChangeListener(this);
    }

    public void setEmptyViewDisplay(boolean flag) {
        if (flag) {
            mListView.setEmptyView(mEmptyView);
        }
        else {
            // Once detached, the ListView no longer controls the empty view, so it is hidden here
            // so that it does not stay on screen.
            mListView.setEmptyView(null);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses which selection array the selection listener receives: raw-id keys when true,
     * contact-id keys when false.
     */
    public boolean isDisplayRow = false;

    public void selectAllContact() {
        // Only mobile contacts in the adapter's current, possibly filtered, list are marked.
        // Selections made outside that list stay as they were.
        ContactList list = mAdapter.getContactList().getAccountContacts("MOBILE_CONTACT");
        for (SimpleContact contact : list) {
            mSelectionStates.put(contact.getId(), true);
            mSelectionRawStates.put(contact.getRawId(), true);
        }
        if (mSelectedListener != null) {
            if (isDisplayRow) {
                mSelectedListener.onContactsSelectionChange(mSelectionRawStates);
            }
            else {
                mSelectedListener.onContactsSelectionChange(mSelectionStates);
            }
        }
        notifyDataSetChanged();

    }

    public void selectNoneContact() {
        clearSelectionStates();
        if (mSelectedListener != null) {
            if (isDisplayRow) {
                mSelectedListener.onContactsSelectionChange(mSelectionRawStates);
            }
            else {
                mSelectedListener.onContactsSelectionChange(mSelectionStates);
            }
        }
        notifyDataSetChanged();
    }

    public void selectInverseContact() {
        ContactList list = mAdapter.getContactList().getAccountContacts("MOBILE_CONTACT");
        // Each mobile contact in the current list is flipped in both arrays. For example, with
        // contact 7 selected and contact 9 not, afterwards 9 is selected and 7's key is deleted,
        // not set to false.
        for (SimpleContact contact : list) {
            if (mSelectionStates.indexOfKey(contact.getId()) >= 0) {
                mSelectionStates.delete(contact.getId());
            }
            else {
                mSelectionStates.put(contact.getId(), true);
            }

            if (mSelectionRawStates.indexOfKey(contact.getRawId()) >= 0) {
                mSelectionRawStates.delete(contact.getRawId());
            }
            else {
                mSelectionRawStates.put(contact.getRawId(), true);
            }
        }
        if (mSelectedListener != null) {
            if (isDisplayRow) {
                mSelectedListener.onContactsSelectionChange(mSelectionRawStates);
            }
            else {
                mSelectedListener.onContactsSelectionChange(mSelectionStates);
            }
        }
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // A null check is needed because the adapter is created only in initVar.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public SimpleContact getItem(int position) {

        // The cast assumes the adapter holds only SimpleContact rows.
        return (SimpleContact) mAdapter.getItem(position);
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Only the adapter's rows change; mContactList is kept, so the next search bar change filters
     * mContactList rather than this list.
     */
    public void changeDataSet(ContactList list) {
        if (mAdapter != null) {
            mAdapter.changeDataSet(list);
            updateSerachBarHint();
        }

    }
}
