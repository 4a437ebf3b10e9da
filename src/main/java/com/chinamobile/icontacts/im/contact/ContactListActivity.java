/*
 * Runs the contacts screen: a group list beside a contact list, an index bar, and a bottom bar
 * that switches between a default layout and a multi-select layout. Clicking a group sets
 * mCurrentGroupPosition and loads that group's contact ids into the contact list. That position
 * then decides which group menu items are enabled, whether the move-out button shows, and which
 * group the add and remove tasks target. Group and contact edits run in AsyncTasks that share one
 * waiting dialog, pause contact-change listening while they write, and reselect a group when done.
 * Menus, dialogs and the bottom bar all lead into the same helpers for calling, messaging,
 * deleting and black/white-list saving.
 */
package com.chinamobile.icontacts.im.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactUtils;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.contact.util.GroupUtils;
import com.chinamobile.icontacts.im.contact.view.BottomBarView;
import com.chinamobile.icontacts.im.contact.view.ContactListView;
import com.chinamobile.icontacts.im.contact.view.GroupListView;
import com.chinamobile.icontacts.im.contact.view.IndexBarView;
import com.chinamobile.icontacts.im.contact.view.IndexPopView;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.model.SimpleContact;
import com.chinamobile.icontacts.im.model.SkinPackageInfo;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.observer.GroupsObserver;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录主界面，包括群组管理与通讯录信息显示的浏览与管理
 */
public class ContactListActivity extends Activity implements GroupListView.OnGroupItemClickListener,
        ContactListView.ContactListStateListener, SelectContactsActivity.OnContactsSelectedListener,
        BottomBarView.ContactsBottomBarClickListener, GroupListView.GroupListStateListener,
        SelectGroupsActivity.OnGroupsSelectedListener, GroupListView.OnGroupListMenuClickListener,
        ContactListView.OnContactListClickListener, ContactListView.OnContactListMenuClickListener,
        ContactListView.OnContactItemSelectedListener, BottomBarView.ContactBottomBarStateListener, ViewLifeCycle,
        SkinManager.OnSkinChangeListener {
    private final String TAG = ContactListActivity.class.getSimpleName();

    /**
     * Index of the selected row in mGroupListView, not a group id. Position 0 disables the group
     * menu items and hides the move-out button. The group tasks turn it into a group id through
     * getItem.
     */
    private int mCurrentGroupPosition = 0;

    /*********************************************************************
     * 菜单ID集合区
     *********************************************************************/
    public static final int ADD_MEMBER_MENU_ID = Menu.FIRST + 19;
    /**
     * Each id is one above the previous. With Menu.FIRST equal to 1, the ids run from 20 (add
     * member) to 25 (select inverse), and onOptionsItemSelected switches on exactly these six.
     */
    public static final int EDIT_MEMBER_MENU_ID = ADD_MEMBER_MENU_ID + 1;
    public static final int DELETE_GROUP_MENU_ID = EDIT_MEMBER_MENU_ID + 1;

    public static final int SELECT_ALL_MENU_ID = DELETE_GROUP_MENU_ID + 1;
    public static final int SELECT_NONE_MENU_ID = SELECT_ALL_MENU_ID + 1;
    public static final int SELECT_INVERSE_MENU_ID = SELECT_NONE_MENU_ID + 1;
    /**
     * Assigned in onCreateOptionsMenu so that onPrepareOptionsMenu can change visibility and
     * enablement; they are null until the options menu is first created.
     */
    private MenuItem addMemberMenuItem;
    private MenuItem editMemberMenuItem;
    private MenuItem deleteGroupMenuItem;
    private MenuItem selectAllMenuItem;
    private MenuItem selectNoneMenuItem;
    private MenuItem selectInverseMenuItem;

    /**
     * Action codes given to createMultiAddressDialog; they decide whether the picked number is
     * dialled or opened in the message list.
     */
    private static final int CALL_PHONE = 3;
    private static final int SEND_MESSAGE = 4;
    /**
     * Choice codes for addNumberToBlackOrWhiteList. They match the flags saveBlackList and
     * saveWhiteList pass to BlackWhiteListDBManager (0 black, 1 white) and the mFlag values
     * showUserTips checks.
     */
    private static final int INSERT_BLACK_LIST = 0;
    private static final int INSERT_WHITE_LIST = 1;

    private ContactsShareData mShareData;

    /**
     * Raw contact ids of the last group clicked, set by onGroupItemClick and passed through
     * GroupUtils.filterContactIds to the contact picker. It stays null until the first group
     * click.
     */
    private List<Integer> contactIds;

    private final boolean DEBUG = false;

    private SharedPreferences mPerferences;
    /**
     * Preference key holding a View visibility constant (VISIBLE or GONE) for the group panel. It
     * is written on every toggle and read once at start-up by restoreSetting.
     */
    private static final String GROUP_DISPLAY_STATE = "GROUP_DISPLAY_STATE";

    private IContactIMAccessor mAccessor;
    private ContactsObserver mContactsObserver;
    private GroupsObserver mGroupsObserver;

    private Context mContext;                       // 上下文

    private BottomBarView mBottomBarView;           // 底部操作工作栏
    private ContactListView mContactListView;       // 联系人信息显示控件
    private GroupListView mGroupListView;           // 组信息显示控件
    private LinearLayout mGroupListLayout;          // 组信息显示的容器

    /**
     * Set true for bottom-bar state 1 and false for state 0 in onBottomBarStateChange.
     * onPrepareOptionsMenu reads it to swap the group items for the select items.
     */
    private boolean mIsSelectionState = false;       // 是否是多选状态

    private IndexBarView mIndexBarView;
    private IndexPopView mIndexPopView;

    /**
     * Shared by all three AsyncTasks: each onPreExecute stores a new non-cancelable dialog here,
     * and each onPostExecute dismisses whatever this field holds at that moment.
     */
    private ProgressDialog mWaittingDialog;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; it is used only to re-add the contact-change listener after a delay.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_activity);

        initVar(this);
        initView();
        addListener();
    }

    /**
     * @描述: 参数的初始化
     */
    private void initVar(Context context) {
        mContext = context;

        // The accessor, both observers and the share data are fetched from shared
        // getInstance/getObserver accessors; none of them is created here.
        mAccessor = IContactIMAccessor.getInstance();
        mContactsObserver = ContactsObserver.getObserver();
        mGroupsObserver = GroupsObserver.getObserver();

        mShareData = ContactsShareData.getInstance();

        // MODE_PRIVATE limits the settings file to this app. GROUP_DISPLAY_STATE is the only key
        // this class reads or writes in it.
        mPerferences = context.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @描述: 控件的初始化
     */
    private void initView() {

        mContactListView = ContactListView.create(mContext, (LinearLayout) findViewById(R.id.contacts_layout));
        mContactListView.isDisplayRow = true;
        mContactListView.setClickable(true);
        mContactListView.setFocusable(true);

        mIndexBarView = IndexBarView.create(mContext);
        // Bottom padding is 50 times the index bar's scale, truncated by the int cast: a scale of
        // 1.5 gives 75 pixels and 0.75 gives 37. The group list below gets the same padding.
        mContactListView.setPadding(0, 0, 0, (int) (mIndexBarView.getScale() * 50));

        mIndexPopView = IndexPopView.create(mContext, false);
        // One IndexPopView is shared by the index bar and the contact list, so both drive the same
        // popup.
        mIndexBarView.addIndexPopView(mIndexPopView);
        mContactListView.addIndexPopView(mIndexPopView);

        mContactListView.addIndexBarView(mIndexBarView);

        mGroupListLayout = (LinearLayout) findViewById(R.id.groups_layout);

        mGroupListLayout.setClickable(true);
        mGroupListLayout.setFocusableInTouchMode(true);

        mGroupListView = GroupListView.create(mContext, mGroupListLayout);
        mGroupListView.setPadding(0, 0, 0, (int) (mIndexBarView.getScale() * 50));

        mBottomBarView = BottomBarView.create(mContext, (LinearLayout) findViewById(R.id.contacts_bottom_bar_layout));

        // Called last, so the group layout and the bottom bar already exist if a saved hidden
        // state replays the toggle.
        restoreSetting();
    }

    /**
     * @描述: 恢复显示之前的设置
     */
    private void restoreSetting() {
        // With no saved value, the default VISIBLE matches the visible layout and nothing happens.
        // If GONE was saved, the hide-button click is replayed, which hides the panel, stores GONE
        // again and updates the button background.
        if (mGroupListLayout.getVisibility() != mPerferences.getInt(GROUP_DISPLAY_STATE, View.VISIBLE)) {
            onBarButtonClick(R.id.btn_menu_hidden);
        }
    }

    /**
     * @描述: 添加各个View的监听器
     */
    private void addListener() {
        mGroupListView.setOnGroupItemClickListener(this);
        mGroupListView.setStateListener(this);
        mGroupListView.setOnMenuClickListener(this);
        mGroupListView.addGroupsChangeListener();

        mContactListView.setStateListener(this);
        mContactListView.setOnClickListener(this);
        mContactListView.setOnContactItemSelectedListener(this);
        mContactListView.setOnMenuClickListener(this);
        mContactListView.addContactsChangeListener();

        mBottomBarView.setBottomBarClickListener(this);
        mBottomBarView.setBottomBarStateListener(this);

        mGroupsObserver.registerContentObserver();
        mContactsObserver.registerContentObserver();
    }
    
    @Override
    protected void onDestroy() {
        // Removes the view change listeners that addListener added.
        super.onDestroy();
        mContactListView.removeContactsChangeListener();
        mGroupListView.removeGroupsChangeListener();
    }


    /**
     * @描述: 当前被点击的组的位置是否有变化
     */
    private void ifNeedCancelSelectionState(int itemPosition) {
        // Runs before the caller updates mCurrentGroupPosition, so it compares against the
        // previously selected group. Clicking the same non-empty group keeps multi-select and only
        // refreshes button enablement. Clicking another group, or an empty one, returns the bottom
        // bar to state 0. Example: with position 2 current and 5 contacts in it, clicking 2 keeps
        // the selection, while clicking 3 cancels it.
        if ((mCurrentGroupPosition == itemPosition) && mGroupListView.getContactsCount(itemPosition) != 0) {
            bottomMenuEnabled();
        } else {
            cancelSelectionState();
        }
    }

    /**
     * @描述: 取消选择状态
     */
    private void cancelSelectionState() {
        // State 0 is the default bar layout. onBottomBarStateChange handles state 0 by clearing
        // mIsSelectionState and hiding the check boxes.
        mBottomBarView.setMenuLayoutState(0);
    }

    /**
     * @描述: 根据组内联系人数量显示或隐藏索引栏与搜索栏
     */
    private void displayOrHiddenEmptyLayout(int itemPosition) {
        // A group with zero contacts hides the index bar and the search bar; any positive count
        // shows both.
        if (mGroupListView.getContactsCount(itemPosition) > 0) {
            mIndexBarView.setVisibility(View.VISIBLE);
            mContactListView.setSearchBarDisplay(true);
        } else {
            mIndexBarView.setVisibility(View.GONE);
            mContactListView.setSearchBarDisplay(false);
        }
    }

    /*********************************************************************
     * 组相关的监听区
     *********************************************************************/

    @Override
    public void onGroupHeaderItemClick(int itemPosition) {
        // Unlike onGroupItemClick, restores the full original contact data and always shows the
        // index and search bars without checking a count. It leaves the contactIds field holding
        // the previous group's ids.
        ifNeedCancelSelectionState(itemPosition);
        mCurrentGroupPosition = itemPosition;
        mContactListView.setEmptyViewDisplay(false);

        mContactListView.setOrginContactsData();
        mIndexBarView.setVisibility(View.VISIBLE);
        mContactListView.setSearchBarDisplay(true);
    }

    /**
     * @描述: 点击组后显示该组的联系人
     */
    @Override
    public void onGroupItemClick(int groupId, int itemPosition, List<Integer> contactIds) {
        ifNeedCancelSelectionState(itemPosition);
        mCurrentGroupPosition = itemPosition;
        mContactListView.setEmptyViewDisplay(true);
        // Kept so that a later add-member action can pass these ids through
        // GroupUtils.filterContactIds to the picker.
        this.contactIds = contactIds;
        mContactListView.searchContacts(contactIds);
        Log.e(TAG, "in group " + groupId + " contactIds:" + contactIds);
        displayOrHiddenEmptyLayout(itemPosition);
    }

    /*********************************************************************
     * 联系人相关的监听区
     *********************************************************************/
    @Override
    public void onContactsStartLoading() {
    }

    @Override
    public void onContactItemClick(SimpleContact contact, int position, boolean isChecked) {
        // Details open only while check boxes are hidden. SIM contacts are opened by name and
        // number, phone-store contacts by raw id; any other account type string is ignored.
        if (!mContactListView.isDisplayCheckBox()) {
            if ("SIM_CONTACT".equals(contact.getAccountType())) {
                mContext.startActivity(ContactDetailActivity.createIntent(mContext, contact.getName(),
                        contact.getNumber(), contact.getAccountType()));

            } else if ("MOBILE_CONTACT".equals(contact.getAccountType())) {
                mContext.startActivity(ContactDetailActivity.createIntent(mContext, contact.getRawId(), contact
                        .getAccountType()));
            }
        }
    }

    /**
     * @描述: 搜索联系人
     */
    @Override
    public void onContactsSearch(Editable searchWords, ContactList list) {
        // An empty query reselects the current group and sets the empty-view flag on for a group
        // (its add-member prompt), not for all contacts. A non-empty query with no hits sets it
        // off. A query with hits changes nothing here.
        if (TextUtils.isEmpty(searchWords)) {
            mGroupListView.setItemSelected(mCurrentGroupPosition);
            mContactListView.setEmptyViewDisplay(mCurrentGroupPosition != 0);
        } else if (list != null && list.size() == 0) {
            mContactListView.setEmptyViewDisplay(false);
        }
    }

    /*********************************************************************
     * 群组操作相关监听区
     *********************************************************************/

    /**
     * @描述: 选择联系人结束后处理，即添加联系人到当前群组中
     */
    @Override
    public void onContactsSelectFinish(ArrayList<DetailContact> detailContactList) {
        // The target is always the currently selected group, so picked contacts are added to that
        // single group.
        final int groupId = mGroupListView.getItem(mCurrentGroupPosition).getId();
        ArrayList<Integer> groupIds = new ArrayList<Integer>();
        groupIds.add(groupId);

        // The task arguments must be in the order (raw contact ids, group ids), which
        // doInBackground reads as params[0] and params[1]. An empty pick shows a toast and starts
        // no task.
        if (detailContactList.size() > 0) {
            AddContactsIntoGroupTask task = new AddContactsIntoGroupTask();
            task.execute(getIdList(detailContactList), groupIds);
        } else {
            Toast.makeText(mContext, "未添加成员", Toast.LENGTH_SHORT).show();
        }
    }

    private void AddContactsIntoGroup(List<Integer> groupIds, List<Integer> contactIds) {
        for (Integer groupId : groupIds) {
            mGroupListView.getGroupList().addContactsIntoGroup(groupId, contactIds);
        }
        mGroupListView.notifyDataSetChanged();
        onGroupsUpdated(mGroupListView.getGroupList(), 3);
    }

    // 返回联系人的raw id列表
    private ArrayList<Integer> getIdList(ArrayList<DetailContact> list) {
        // Keeps the input order, and an empty list yields an empty id list. Example: contacts with
        // raw ids 7 and 12 give [7, 12].
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.get(i).getRawId());
        }
        return ids;
    }

    /*********************************************************************
     * 联系人改变或更新后监听
     *********************************************************************/

    @Override
    public void onContactsUpdated(ContactList list) {
        // Reselects the current group position whenever the contact data is updated.
        mGroupListView.setItemSelected(mCurrentGroupPosition);
    }

    /**
     * @描述: 返回键：多选状态下取消选择，否则关闭界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is handled. If the bottom bar is not in its default layout, BACK leaves
        // multi-select and returns true to consume the key. Otherwise it finishes the activity and
        // returns false. Every other key returns false.
        boolean isHandle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mBottomBarView.isMenuDefaultLayoutVisible()) {
                cancelSelectionState();
                isHandle = true;
            } else {
                finish();
            }
        }
        return isHandle;
    }

    /*********************************************************************
     * 联系人通用操作区
     *********************************************************************/

    /** 删除所有选中联系人 */
    private void deleteContacts() {
        // Uses the raw selection states, as removal from a group does. Every key becomes an id,
        // whatever its boolean value. With no key present, no task starts.
        SparseBooleanArray statesArray = mContactListView.getSelectionRawStates();

        if (statesArray.size() > 0) {
            List<Integer> ids = new ArrayList<Integer>();

            // 获取所有要删除的联系人的id列表
            for (int i = 0; i < statesArray.size(); i++) {
                ids.add(statesArray.keyAt(i));
            }

            DeleteContactsTask task = new DeleteContactsTask();
            task.execute(ids);
        }
    }

    /*********************************************************************
     * 移除组内好友处理区
     *********************************************************************/
    /**
     * @描述: 批量移除组员
     */
    private void deleteContactsFromGroup() {
        // Reads the keys first and then clears the selection, so the id list holds what was
        // selected at the click. Example: keys {4, 9} give ids [4, 9], which the task removes from
        // the current group.
        SparseBooleanArray statesArray = mContactListView.getSelectionRawStates();

        if (statesArray.size() > 0) {
            List<Integer> ids = new ArrayList<Integer>();

            // 获取所有要删除的联系人的id列表
            for (int i = 0; i < statesArray.size(); i++) {
                ids.add(statesArray.keyAt(i));
            }

            mContactListView.clearSelectionStates();

            DeleteContactsFromGroupTask task = new DeleteContactsFromGroupTask();
            task.execute(ids);
        }
    }

    /**
     * @描述: 延迟后重新注册联系人变化监听
     */
    private void addContactChangeListenerDelayed() {
        // Re-adds the contact-change listener 3000 ms later on the main thread. The add and
        // remove-from-group tasks call this in onPostExecute after detaching the listener in
        // onPreExecute.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mContactListView.addContactsChangeListener();
            }
        }, 3000);
    }

    /**
     * @描述: 设置组显示或隐藏设置
     */
    private void setGroupDiaplayOrHidden() {
        // Toggles between VISIBLE and GONE and saves the new value at once, so restoreSetting can
        // replay it on the next start.
        if (mGroupListLayout.getVisibility() == View.VISIBLE) {
            mGroupListLayout.setVisibility(View.GONE);
            saveGroupDisplayState(View.GONE);
        } else {
            mGroupListLayout.setVisibility(View.VISIBLE);
            saveGroupDisplayState(View.VISIBLE);
        }
    }

    /**
     * @描述: 保存组显示的状态
     */
    private void saveGroupDisplayState(int state) {
        SharedPreferences.Editor editor = mPerferences.edit();
        editor.putInt(GROUP_DISPLAY_STATE, state);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is not checked here.
        editor.commit();
    }

    /**
     * @描述: 进入多选状态
     */
    private void startSelectionState() {
        // Enters state 1 with the action buttons disabled; bottomMenuEnabled turns them on once a
        // selection exists.
        mBottomBarView.setMenuLayoutState(1);
        mBottomBarView.setMenuSelectionButtonEnabled(false);
    }

    /**
     * @描述: 当前选择的是第一个组时不显示“移出组成员”按钮
     */
    private void bottomMenuBtnMoveOutDisplay() {
        // Position 0 hides the move-out button, so contacts can be removed only from groups at
        // position 1 or later.
        if (mCurrentGroupPosition == 0) {
            mBottomBarView.getMenuSelectionButton(R.id.btn_action_move_out).setVisibility(View.GONE);
        } else {
            mBottomBarView.getMenuSelectionButton(R.id.btn_action_move_out).setVisibility(View.VISIBLE);
        }
    }

    /**
     * @描述: 当存在已选择的联系人时底部菜单按钮为可用状态
     */
    private void bottomMenuEnabled() {
        // The buttons are enabled exactly when at least one selection key is present; an empty
        // selection disables every selection button.
        if (mContactListView.getSelectionStates().size() > 0) {
            mBottomBarView.setMenuSelectionButtonEnabled(true);
        } else {
            mBottomBarView.setMenuSelectionButtonEnabled(false);
        }
    }

    /*********************************************************************
     * 组更新后的动作相关监听区
     *********************************************************************/

    /**
     * @描述: 组更新
     */
    @Override
    public void onGroupsUpdated(GroupList list, int updateType) {
        // updateType 0 selects the first group and 2 selects the last (size - 1). Any other value,
        // including the 3 and 4 passed by the group tasks, reselects mCurrentGroupPosition.
        // Example: with 6 groups, type 2 selects position 5.
        switch (updateType) {
            case 0:
                mGroupListView.setItemSelected(0);
                break;
            case 2:
                mGroupListView.setItemSelected(mGroupListView.getGroupList().size() - 1);
                break;
            default:
                mGroupListView.setItemSelected(mCurrentGroupPosition);
                break;
        }
    }

    /*********************************************************************
     * 添加到其它组选择相关监听区
     *********************************************************************/

    /**
     * @描述: 选择组结束后，将选中的联系人加入所选组
     */
    @Override
    public void onGroupsSelectFinish(ArrayList<Integer> ids) {
    	Log.e(TAG, "onGroupsSelectFinish");
    	for(int i=0;i<ids.size();i++){
    		Log.e(TAG, "id["+i+"]:"+ids.get(i));
    	}
        // Contacts come from the list's multi-select state and groups from the picker's result
        // ids. The selection is read, then cleared, and the task receives (raw contact ids, group
        // ids) in that order.
        SparseBooleanArray statesArray = mContactListView.getSelectionRawStates();
        ArrayList<Integer> contactIds = new ArrayList<Integer>();
        // 获取所要加入组的好友列表
        for (int i = 0; i < statesArray.size(); i++) {
            contactIds.add(statesArray.keyAt(i));
        }

        mContactListView.clearSelectionStates();

        AddContactsIntoGroupTask task = new AddContactsIntoGroupTask();
        task.execute(contactIds, ids);
    }

    /*********************************************************************
     * 启动其Activity相关区域,即启动其它Activity
     *********************************************************************/

    /**
     * @描述: 启动选择联系人
     */
    private void startSelectContactsActivity(int viewContext) {
        // viewContext is passed through unchanged, and every caller here uses 1. This activity is
        // handed over as the OnContactsSelectedListener, whose onContactsSelectFinish adds the
        // picked contacts to the current group.
        startActivity(SelectContactsActivity.createIntentRaw(mContext, viewContext, GroupUtils
                .filterContactIds(contactIds), this));
    }

    /**
     * @描述: 启动选择组信息
     */
    private void startSelectGroupsActivity() {
        // Hands this activity over as the OnGroupsSelectedListener, whose onGroupsSelectFinish
        // adds the selected contacts to the chosen groups.
        startActivity(SelectGroupsActivity.createIntent(mContext, 1,
                this));
    }

    /**
     * @描述: 启动拨号操作
     */
    private void startCallPhone(int itemPosition) {
        // Phone-store contacts may have several numbers: more than one opens a chooser, exactly
        // one is dialled at once, and a null or empty list shows the no-phone toast. SIM contacts
        // are dialled with their single number. Other account types do nothing.
        SimpleContact contact = mContactListView.getItem(itemPosition);
        if (contact.getAccountType().equals("MOBILE_CONTACT")) {
            List<Address> addresses = mAccessor.getContactAddress(contact.getRawId());
    
            if (addresses != null && addresses.size() > 0) {
                if (addresses.size() > 1) {
                    createMultiAddressDialog(addresses, CALL_PHONE).show();
                } else {
                    callPhone(addresses.get(0).getValue());
                }
            } else {
                showToastTips(getString(R.string.contact_no_phone_tips));
            }
        } else if (contact.getAccountType().equals("SIM_CONTACT")) {
            callPhone(contact.getNumber());
        }
    }

    /**
     * @描述: 弹出对话框供选择号码
     */
    private AlertDialog createMultiAddressDialog(List<Address> addressList, final int action) {
        // The item array holds the address values in list order, so the dialog's which index maps
        // straight back to a number. action is final so the listener can capture it; a code other
        // than CALL_PHONE or SEND_MESSAGE makes a click do nothing.
        final String[] items = new String[addressList.size()];

        for (int i = 0; i < addressList.size(); i++) {
            items[i] = addressList.get(i).getValue();
        }

        return new AlertDialog.Builder(mContext).setTitle(R.string.select_call_address).setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (action == CALL_PHONE) {
                            callPhone(items[which]);
                        } else if (action == SEND_MESSAGE) {
                            startMessageListActivity(items[which]);
                        }
                    }
                }).create();
    }

    /**
     * @描述: 跳转到消息列表
     */
    private void startMessageListActivity(String number) {
        mContext.startActivity(MessageListActivity.createIntent(mContext, number));
    }

    /**
     * @描述: 拨打电话
     */
    private void callPhone(String callNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://"
                + MessageUtils.addressFilter(callNumber)));
        mContext.startActivity(intent);
    }

    /**
     * @描述: 编辑新信息
     */
    private void startSendMessagesActivity(List<Integer> ids) {
        // The cast requires ids to be an ArrayList at run time. The bottom-bar path builds one;
        // the group menu path passes the group's contact id list.
        Intent newMsgIntent = ComposeMessageActivity.createIntent(mContext, (ArrayList<Integer>) ids);
        newMsgIntent.putExtra("CASE_TAG_KEY", 1);
        mContext.startActivity(newMsgIntent);
    }

    /*********************************************************************
     * 菜单创建相关区域
     *********************************************************************/

    /**
     * @描述: 在显示菜单前对其有效性进行设置
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Multi-select shows only the three select items. Otherwise the group items show: at
        // position 0 they are all disabled, and at other positions add and delete are enabled
        // while edit depends on the member count.
        if (mIsSelectionState) {
            normalMenuItemVisible(menu, false);
        } else {
            normalMenuItemVisible(menu, true);
            if (mCurrentGroupPosition == 0) {
                normalMenuItemEnabled(menu, false);
            } else {
                normalMenuItemEnabled(menu, true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @描述: 只有当前选择组有效时，编辑组成员与删除组才可用
     */
    private void normalMenuItemEnabled(Menu menu, boolean isEnabled) {
        // Relies on onCreateOptionsMenu having assigned the item fields, which Android does before
        // the first onPrepareOptionsMenu. Edit members is enabled only for a group with at least
        // one contact.
        if (isEnabled) {
            if (mGroupListView.getContactsCount(mCurrentGroupPosition) > 0) {
                editMemberMenuItem.setEnabled(true);
            } else {
                editMemberMenuItem.setEnabled(false);
            }

            addMemberMenuItem.setEnabled(true);
            deleteGroupMenuItem.setEnabled(true);
        } else {
            addMemberMenuItem.setEnabled(false);
            editMemberMenuItem.setEnabled(false);
            deleteGroupMenuItem.setEnabled(false);
        }
    }

    /**
     * @描述: 根据状态分别设置不同项可见
     */
    private void normalMenuItemVisible(Menu menu, boolean isVisible) {
        // The group items and the select items are always shown as opposite sets.
        if (isVisible) {
            menu.getItem(menu.size() - 1).setVisible(true);
            addMemberMenuItem.setVisible(true);
            editMemberMenuItem.setVisible(true);
            deleteGroupMenuItem.setVisible(true);

            selectAllMenuItem.setVisible(false);
            selectNoneMenuItem.setVisible(false);
            selectInverseMenuItem.setVisible(false);
        } else {
            menu.getItem(menu.size() - 1).setVisible(false);
            addMemberMenuItem.setVisible(false);
            editMemberMenuItem.setVisible(false);
            deleteGroupMenuItem.setVisible(false);

            selectAllMenuItem.setVisible(true);
            selectNoneMenuItem.setVisible(true);
            selectInverseMenuItem.setVisible(true);
        }
    }

    /*********************************************************************
     * 菜单交互监听区域
     *********************************************************************/
    // 将名片发送出去
    private void sendCard(int itemPosition) {
        // Loads the full contact by raw id, turns it into a card with
        // ContactUtils.createContactCard, and opens the composer with the card's string form and
        // false.
        mContext.startActivity(ComposeMessageActivity.createIntent(mContext, ContactUtils.createContactCard(
                mAccessor.getDetailContact(mContactListView.getItem(itemPosition).getRawId())).toString(), false));
    }

    // 编辑信息
    private void startSendMessage(int itemPosition) {
        SimpleContact contact = mContactListView.getItem(itemPosition);
        // Phone-store contacts with several numbers open the chooser with SEND_MESSAGE, and the
        // picked number goes straight to the message list. A single number must pass
        // MessageUtils.isPhone, or a toast names it as illegal. No number gives the no-phone
        // toast. SIM contacts open the message list with their number directly.
        if (contact.getAccountType().equals("MOBILE_CONTACT")) {
            List<Address> addressList = mAccessor.getContactAddress(contact.getRawId());
            if (addressList.size() > 1) {
                createMultiAddressDialog(addressList, SEND_MESSAGE).show();
            } else if (addressList.size() > 0) {
                String mNumber = addressList.get(0).getValue();
                if (MessageUtils.isPhone(mNumber)) {
                    startMessageListActivity(addressList.get(0).getValue());
                } else {
                    // 提示用户号码非法
                    showToastTips(getString(R.string.recent_tips_illegal_number, mNumber));
                }
            } else {
                showToastTips(getString(R.string.contact_no_phone_tips));
            }
        } else if (contact.getAccountType().equals("SIM_CONTACT")) {
            startMessageListActivity(contact.getNumber());
        }
    }

    private AlertDialog createSimpleDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // The positive button runs the given listener. The negative button has no listener, so it
        // only closes the dialog.
        return new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setPositiveButton(
                getString(R.string.contact_delete_ok), listener).setNegativeButton(
                getString(R.string.contact_delete_cancel), null).create();
    }

    /**
     * Nothing is deleted until the user confirms; deleteContacts reads the selection when the user
     * confirms.
     */
    private void showDeleteContactsDialog() {
        createSimpleDialog(getString(R.string.contact_delete_title), getString(R.string.contact_delete_message2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteContacts();
                    }
                }).show();
    }

    /**
     * A null list does nothing. More than one number goes through the batch save, whose status is
     * passed to showUserTips, so only statuses 0, 1 and 2 produce a toast. A single
     * number goes through insertBlackWhiteList. That path calls get(0), which is satisfied because
     * getContactAddressFromListData never returns an empty list.
     */
    private void saveBlackList(List<String> addressList, String contactName) {
        if (addressList != null) {
            if (addressList.size() > 1) {
                int batchStatus = BlackWhiteListDBManager.batchSaveBlackWhiteList(addressList, contactName,
                        0);
                showUserTips(batchStatus, contactName, 0);
            } else {
                int intStatus = BlackWhiteListDBManager.insertBlackWhiteList(addressList.get(0), contactName,
                        0);
                showUserTips(intStatus, contactName, 0);
            }
        }
    }

    /**
     * Same flow as saveBlackList with flag 1, so the white-list messages of showUserTips are used.
     */
    private void saveWhiteList(List<String> addressList, String contactName) {
        if (addressList != null) {
            if (addressList.size() > 1) {
                int batchStatus = BlackWhiteListDBManager.batchSaveBlackWhiteList(addressList, contactName,
                        1);
                showUserTips(batchStatus, contactName, 1);
            } else {
                int intStatus = BlackWhiteListDBManager.insertBlackWhiteList(addressList.get(0), contactName,
                        1);
                showUserTips(intStatus, contactName, 1);
            }
        }
    }

    /**
     * @描述: 加入黑/白名单结果提示
     */
    private void showUserTips(int intStatus, String mName, int mFlag) {
        // mFlag picks the list (0 black, 1 white) and intStatus picks the message: 0 failure, 1
        // success, 2 the already-exists text filled with mName. Other flags or statuses show
        // nothing.
        if (mFlag == 0) {
            switch (intStatus) {
                case 0:
                    showToastTips(getString(R.string.add_black_list_failure));
                    break;
                case 1:
                    showToastTips(getString(R.string.add_black_list_success));
                    break;
                case 2:
                    showToastTips(getString(R.string.name_is_exist, mName));
                    break;
                default:
                    break;
            }
        } else if (mFlag == 1) {
            switch (intStatus) {
                case 0:
                    showToastTips(getString(R.string.add_white_list_failure));
                    break;
                case 1:
                    showToastTips(getString(R.string.add_white_list_success));
                    break;
                case 2:
                    showToastTips(getString(R.string.name_is_exist, mName));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @描述: 将联系人的号码直接加入黑/白名单
     */
    private void insertBlackListOrWhiteList(int itemPosition, int whiteOrBlack) {
        SimpleContact simpleContact = mContactListView.getItem(itemPosition);
        List<Address> addresses = mAccessor.getContactAddress(simpleContact.getRawId());
        final List<String> data = getContactAddressFromListData(addresses);

        if (data != null) {
            final String name = mContactListView.getItem(itemPosition).getName();
            if (whiteOrBlack == INSERT_BLACK_LIST) {
                saveBlackList(data, name);
            } else if (whiteOrBlack == INSERT_WHITE_LIST) {
                saveWhiteList(data, name);
            }
        } else {
            showToastTips(getString(R.string.contact_no_phone_tips));
        }
    }

    /**
     * The numbers are resolved before the question is asked, so a contact without numbers gets the
     * no-phone toast and no dialog. data and name are final so the confirm listener can capture
     * them. Nothing is saved unless the positive button is pressed.
     */
    private void addNumberToBlackOrWhiteList(int itemPosition, int whiteOrBlack) {
        SimpleContact simpleContact = mContactListView.getItem(itemPosition);
        List<Address> addresses = mAccessor.getContactAddress(simpleContact.getRawId());
        final List<String> data = getContactAddressFromListData(addresses);

        if (data != null) {
            final String name = mContactListView.getItem(itemPosition).getName();
            if (whiteOrBlack == INSERT_BLACK_LIST) {
                createSimpleDialog(getString(R.string.contact_menu_option_add_black), getString(
                        R.string.msg_ensure_add_blackList, name), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveBlackList(data, name);
                    }

                }).show();

            } else if (whiteOrBlack == INSERT_WHITE_LIST) {
                createSimpleDialog(getString(R.string.contact_menu_option_add_white), getString(
                        R.string.msg_ensure_add_whiteList, name), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveWhiteList(data, name);
                    }

                }).show();
            }
        } else {
            showToastTips(getString(R.string.contact_no_phone_tips));
        }
    }

    /** 获取联系人地址 */
    private List<String> getContactAddressFromListData(List<Address> addresses) {
        // Returns null rather than an empty list when there is no address, and callers test for
        // null to show the no-phone toast. Otherwise the values keep the address order; two
        // addresses give a two-element list.
        List<String> data = null;

        if (addresses != null && addresses.size() > 0) {
            data = new ArrayList<String>();

            for (int i = 0; i < addresses.size(); i++) {
                data.add(addresses.get(i).getValue());

            }
            return data;
        }
        return data;
    }

    // 将群组内所有成员加入白名单
    private void insertGroupToWhiteList(int itemPosition) {
        // The group and its id list are read on the main thread before the worker starts. The
        // worker then makes two accessor calls per contact off the main thread.
        final Group group = mGroupListView.getItem(itemPosition);
        final List<Integer> ids = group.getContactIdList();
        showToastTips(getString(R.string.adding_white_list), Toast.LENGTH_SHORT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Contacts without addresses are skipped. Each other contact's numbers go to the
                // batch save with flag 1 under that contact's name; the returned counts are not
                // shown.
                for (int i = 0; i < ids.size(); i++) {
                    List<Address> addressList = mAccessor.getContactAddress(ids.get(i));
                    SimpleContact contact = mAccessor.getSimpleContact(ids.get(i));
                    if (addressList != null && addressList.size() > 0) {
                        BlackWhiteListDBManager.batchSaveBlackWhiteList(getContactAddressFromListData(addressList),
                                contact.getName(), 1);
                    }
                }

                // Toasts have to be shown from the main thread, so the finish message is posted
                // with runOnUiThread once every contact has been processed.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String tips = getString(R.string.add_group_white_list_finish, group.getName());
                        showToastTips(tips);
                    }
                });
            }
        }).start();
    }

    /**
     * This overload uses LENGTH_LONG. The two-argument form lets the caller pick the duration, as
     * the white-list start toast does with LENGTH_SHORT.
     */
    private void showToastTips(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    private void showToastTips(String message, int duration) {
        Toast.makeText(mContext, message, duration).show();
    }

    /*********************************************************************
     * 菜单子项动作监听区
     *********************************************************************/

    /**
     * @描述: 创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds six items in this order with the ids above. All of them stay in the menu;
        // onPrepareOptionsMenu only changes their visibility and enablement.
        addMemberMenuItem = menu.add(Menu.NONE, ADD_MEMBER_MENU_ID, Menu.NONE, R.string.group_menu_option_add_member)
                .setIcon(R.drawable.menu_icon_add_contact);
        editMemberMenuItem = menu.add(Menu.NONE, EDIT_MEMBER_MENU_ID, Menu.NONE,
                R.string.group_menu_option_edit_member).setIcon(R.drawable.menu_icon_manage_group);
        deleteGroupMenuItem = menu.add(Menu.NONE, DELETE_GROUP_MENU_ID, Menu.NONE, R.string.group_menu_option_delete)
                .setIcon(R.drawable.menu_icon_remove);

        selectAllMenuItem = menu.add(Menu.NONE, SELECT_ALL_MENU_ID, Menu.NONE, R.string.contact_menu_select_all).setIcon(
                R.drawable.select_all);
        selectNoneMenuItem = menu.add(Menu.NONE, SELECT_NONE_MENU_ID, Menu.NONE, R.string.contact_menu_select_none)
                .setIcon(R.drawable.select_none);
        selectInverseMenuItem = menu.add(Menu.NONE, SELECT_INVERSE_MENU_ID, Menu.NONE,
                R.string.contact_menu_select_inverse).setIcon(R.drawable.select_inverse);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @描述: 菜单单击监听
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id maps to one action, and the result of super is returned for every item, handled
        // or not.
        switch (item.getItemId()) {
            case ADD_MEMBER_MENU_ID:
                startSelectContactsActivity(1);
                break;
            case EDIT_MEMBER_MENU_ID:
                startSelectionState();
                break;
            case DELETE_GROUP_MENU_ID:
                mGroupListView.showDeleteGroupDialog();
                break;
            case SELECT_ALL_MENU_ID:
                mContactListView.selectAllContact();
                break;
            case SELECT_NONE_MENU_ID:
                mContactListView.selectNoneContact();
                break;
            case SELECT_INVERSE_MENU_ID:
                mContactListView.selectInverseContact();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*********************************************************************
     * 底部功能栏动作监听区
     *********************************************************************/

    /**
     * @描述: 底部按钮栏的监听
     */
    @Override
    public void onBarButtonClick(int whichId) {
        // Also reached from restoreSetting with btn_menu_hidden at start-up. Request code 10 is
        // the one onActivityResult checks for the create-contact result.
        switch (whichId) {
            case R.id.btn_menu_add:
                startActivityForResult(mAccessor.getCreateContactIntent(null), 10);
                break;
            case R.id.btn_menu_hidden:
                setGroupDiaplayOrHidden();
                mBottomBarView.setClickButtonBackground(R.id.btn_menu_hidden);
                break;
            case R.id.btn_menu_selection:
                startSelectionState();
                break;
            case R.id.btn_action_delete:
                showDeleteContactsDialog();
                break;
            case R.id.btn_action_send_messages:
                // Uses the raw selection keys, like deleteContacts. Every key becomes an id for
                // the composer, so an empty selection opens it with an empty list.
                SparseBooleanArray statesArray = mContactListView.getSelectionRawStates();
                List<Integer> ids = new ArrayList<Integer>();

                // 获取所有选中联系人的id列表
                for (int i = 0; i < statesArray.size(); i++) {
                    ids.add(statesArray.keyAt(i));
                }
                startSendMessagesActivity(ids);
                break;
            case R.id.btn_action_move_out:
                deleteContactsFromGroup();
                break;
            case R.id.btn_action_copy_to_other:
                // The selected contacts are read later, in onGroupsSelectFinish, from the
                // selection state at that time.
                startSelectGroupsActivity();
                break;
            default:
                break;
        }
    }

    /**
     * @描述: 组菜单item的点击监听
     */
    @Override
    public void onGroupListMenuClick(int menuItemId, int itemPosition, int groupPosition) {

        // Acts only for groupPosition 0 or 1; any other value ignores the menu. Case 3 messages
        // the members of the group at mCurrentGroupPosition, while case 5 whitelists the group at
        // itemPosition.
        if (groupPosition == 1 || groupPosition == 0) {
            switch (menuItemId) {
                case 0:
                    startSelectContactsActivity(1);
                    break;
                case 1:
                    mGroupListView.showDeleteGroupDialog();
                    break;
                case 2:
                    mGroupListView.showEditGroupDialog();
                    break;
                case 3:
                	startSendMessagesActivity(mGroupListView.getItem(mCurrentGroupPosition).getContactIdList());
                    break;
                case 4:
                    startSelectionState();
                    break;
                case 5:
                    insertGroupToWhiteList(itemPosition);
                    break;
                default:
                    break;
            }
        }
    }

    /*********************************************************************
     * 通讯录功能栏监听区
     *********************************************************************/
    @Override
    public void onContactListButtonClick(int buttonId) {
        // Only add_group_contact is handled; it opens the same picker as the add-member menu item.
        switch (buttonId) {
            case R.id.add_group_contact:
                startSelectContactsActivity(1);
                break;
            default:
                break;
        }
    }

    /*********************************************************************
     * 通讯录菜单监听区
     *********************************************************************/
    @Override
    public void onContactListMenuClick(int menuItemId, int itemPosition) {
        // menuItemId 0 to 6 selects the action for the contact at itemPosition. Case 3 starts the
        // edit intent with request code 12, which onActivityResult checks. Cases 5 and 6 pass the
        // black or white choice code to the confirm flow.
        switch (menuItemId) {
            case 0:
                startCallPhone(itemPosition);
                break;
            case 1:
                startSendMessage(itemPosition);
                break;
            case 2:
                sendCard(itemPosition);
                break;
            case 3:
                startActivityForResult(mContactListView.createEditContactIntent(), 12);
                break;
            case 4:
                mContactListView.showDeleteContactDialog();
                break;
            case 5:
                addNumberToBlackOrWhiteList(itemPosition, INSERT_BLACK_LIST);
                break;
            case 6:
                addNumberToBlackOrWhiteList(itemPosition, INSERT_WHITE_LIST);
                break;
            default:
                break;
        }
    }

    @Override
    public void onContactItemSelected(int itemPosition, SparseBooleanArray selectedStates) {
        // 根据选中项更新底部菜单可用状态
        bottomMenuEnabled();
    }

    @Override
    public void onContactsSelectionChange(SparseBooleanArray selectedStates) {
        // Rechecks button enablement against the current selection.
        bottomMenuEnabled();
    }

    /*********************************************************************
     * Bottom栏动作监听，如多选状态下对按钮的处理
     *********************************************************************/
    @Override
    public void onBottomBarStateChange(int state) {
        // State 1 turns on the check boxes, sets move-out visibility for the current group and
        // updates button enablement. State 0 hides the check boxes. Any other state changes
        // nothing.
        switch (state) {
            case 0:
                mIsSelectionState = false;
                mContactListView.setDisplayCheckBox(false);
                break;
            case 1:
                mIsSelectionState = true;
                mContactListView.setDisplayCheckBox(true);
                bottomMenuBtnMoveOutDisplay();
                bottomMenuEnabled();
                break;
            default:
                break;
        }
    }

    /*********************************************************************
     * 从Activity回调相关方法
     *********************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK with non-null data. ContentUris.parseId reads the trailing
        // numeric id of the returned URI and throws if the last segment is not a number.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 10: {
                    int id = (int) ContentUris.parseId(data.getData());
                    break;
                }
                case 12: {
                    int id = (int) ContentUris.parseId(data.getData());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /*********************************************************************
     * 与数据更新操作相关类区域
     *********************************************************************/
    private class DeleteContactsTask extends AsyncTask<List<Integer>, Integer, Void> {

        @Override
        protected Void doInBackground(java.util.List<Integer>... params) {
            // Runs on a worker thread; the id list is the single argument built by deleteContacts.
            mAccessor.deleteContacts(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Reopens the observer that onPreExecute closed and then sends one change notice. The
            // list reloads and the selection is cleared after the dialog is dismissed.
            ContactsObserver.getObserver().openObserver(500);
            ContactsObserver.getObserver().notifyContentChange();

            mWaittingDialog.dismiss();
            
            mContactListView.startLoading();
            mContactListView.clearSelectionStates();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Closed before the dialog appears and before doInBackground starts, so the observer
            // stays closed for the whole delete.
            ContactsObserver.getObserver().closeObserver();

            mWaittingDialog = ApplicationUtils.createWaittingDialog(mContext, "正在删除联系人...");
            mWaittingDialog.setCancelable(false);
            mWaittingDialog.show();
        }
    }

    /**
     * 将联系人逐一添加到选择好的组
     */
    private class AddContactsIntoGroupTask extends AsyncTask<ArrayList<Integer>, Integer, Void> {
        protected Void doInBackground(ArrayList<Integer>... params) {
        	// params[0] holds raw contact ids and params[1] group ids, and the same ids are
        	// added to each group in turn on a worker thread. Example: contacts [3, 8] with groups
        	// [2, 5] make two addContactsIntoGroup calls.
        	ArrayList<Integer> groupIds = params[1];
        	for(Integer id : groupIds)
				mGroupListView.getGroupList().addContactsIntoGroup(id, params[0]);
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Schedules the listener removed in onPreExecute to return 3000 ms later, then
			// refreshes the group list. Type 3 falls into the default branch of onGroupsUpdated,
			// which reselects the current group.
			addContactChangeListenerDelayed();
			mGroupListView.notifyDataSetChanged();
			onGroupsUpdated(mGroupListView.getGroupList(),
					3);
            mWaittingDialog.dismiss();
            Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Detaches the contact list from the contacts observer before the writes begin;
			// addContactChangeListenerDelayed attaches it again afterwards.
			mContactsObserver.removeOnContentChangeListener(mContactListView);
			mWaittingDialog = ApplicationUtils.createWaittingDialog(mContext,
					"正在添加组成员...");
			mWaittingDialog.setCancelable(false);
			mWaittingDialog.show();
		}
	}
            
    
    /**
     * 将选中的联系人从当前组中移出
     */
    private class DeleteContactsFromGroupTask extends
    		AsyncTask<List<Integer>, Integer, Void>{
    	

		@Override
		protected Void doInBackground(List<Integer>... params) {
			// Reads the target group from mCurrentGroupPosition when the worker runs and removes
			// the given ids from that group.
			mGroupListView.getGroupList().deleteGroupContacts(
					mGroupListView.getItem(mCurrentGroupPosition).getId(),
					params[0]);
			Log.e(TAG, "DeleteContactsFromGroupTask--->doInBackground--finish");
			return null;
		}
		

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			addContactChangeListenerDelayed();
			mGroupListView.notifyDataSetChanged();
			// Type 4 falls into the default branch of onGroupsUpdated, which reselects the current
			// group.
			onGroupsUpdated(mGroupListView.getGroupList(), 4);
			
			
			mWaittingDialog.dismiss();
			Log.e(TAG, "onPostExecute--->addContactChangeListenerDelayed");
		}
		
		
		

		protected void onPreExecute() {
			super.onPreExecute();
			
			// Uses the contact list's own remove method, whereas the add task removes the listener
			// through the observer; in both cases the delayed add attaches it again.
			mContactListView.removeContactsChangeListener();
			
			mWaittingDialog = ApplicationUtils.createWaittingDialog(mContext, "正在移出联系人...");
			mWaittingDialog.setCancelable(false);
			mWaittingDialog.show();
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open options menu and pauses photo loading and both lists' loaders. onResume
        // restarts them in reverse order and then refreshes the contact list.
        closeOptionsMenu();
        ContactPhotoLoader.getInstance().pause();
        mContactListView.stopLoading();
        mGroupListView.stopLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mContactListView.startLoading();        
        mGroupListView.startLoading();
        ContactPhotoLoader.getInstance().resume();
        mContactListView.notifyDataSetChanged();
    }

    @Override
    public void onViewHide() {
        // The ViewLifeCycle hide and show callbacks run the same steps as onPause and onResume.
        onPause();
    }

    @Override
    public void onViewShow() {
        onResume();
    }

    @Override
    public void onContactItemLongClick(SimpleContact contact, int position) {
    }

    @Override
    public void onGroupItemLongClick(int groupId, int position) {
    }

    @Override
    public void onSkinChanged(SkinPackageInfo skin) {
        // A skin change refreshes only the group list; the contact list is not redrawn here.
        mGroupListView.notifyDataSetChanged();
    }
}
