/*
 * Shows the contact groups in a ListView backed by a GroupListAdapter, and lets the user pick,
 * check, create, rename and delete groups. Data comes either from a GroupList passed to the
 * constructor or from a background load through IContactIMAccessor, whose result is also stored in
 * the shared ContactsShareData cache. Create, edit and delete run on a worker thread against that
 * cache, then post back through mHandler to refresh the adapter and notify the
 * GroupListStateListener. Clicks are routed by mode: select state, manage state or normal. The
 * group with id 0 is treated as a header row at position 0, and mCurrentPosition records the last
 * clicked row for the menus and dialogs.
 */
package com.chinamobile.icontacts.im.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.contact.adapter.GroupListAdapter;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.util.GroupList;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.model.Group;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.GroupsObserver;
import com.chinamobile.icontacts.im.util.ContextAdapter;

import java.util.List;

public class GroupListView extends BaseView implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,BaseContentObserver.OnContentChangeListener {
	
	private final String TAG = GroupListView.class.getSimpleName();
	private ListView mListView;
	private ImageButton mAddGroup;
	private EditText mTextGroupName;
	
	private LinearLayout mLayout;
	private GroupListAdapter mAdapter;
	private IContactIMAccessor mAccessor;
	private ContactsShareData mShareData;

	
	/**
	 * Long-press menu labels for a group that has members; their order matches the OPTION_MEMBER_*
	 * constants, so the index that listMenuHaveMemberListener receives is one of those values.
	 */
	private final String[] menuOptionHaveMember = new String[]{
		mContext.getString(R.string.group_menu_option_add_member),
		mContext.getString(R.string.group_menu_option_delete),
		mContext.getString(R.string.group_menu_option_edit),
		mContext.getString(R.string.group_menu_option_send_messages),
		mContext.getString(R.string.group_menu_option_edit_member),
		mContext.getString(R.string.group_menu_option_add_white)};
	
	/**
	 * Shorter menu for a group with no members; its indices match the OPTION_NO_MEMBER_*
	 * constants.
	 */
	private final String[] menuOptionNoMember = new String[]{
		mContext.getString(R.string.group_menu_option_add_member),
		mContext.getString(R.string.group_menu_option_delete),
		mContext.getString(R.string.group_menu_option_edit)};
	
	public static final int OPTION_MEMBER_ADD_CONTACTS = 0;
	public static final int OPTION_MEMBER_DELETE_GROUP = 1;
	public static final int OPTION_MEMBER_EDIT_GROUP = 2;
	public static final int OPTION_MEMBER_SEND_MESSAGES = 3;
	public static final int OPTION_MEMBER_EDIT_CONTACTS = 4;
	public static final int OPTION_MEMBER_ADD_WHITE = 5;
	
	public static final int OPTION_NO_MEMBER_ADD_CONTACTS = 0;
	public static final int OPTION_NO_MEMBER_DELETE_GROUP = 1;
	public static final int OPTION_NO_MEMBER_EDIT_GROUP = 2;
	
	/**
	 * Passed as the flag argument of onGroupListMenuClick, so the receiver knows which of the two
	 * menus the item index belongs to.
	 */
	public static final int FLAG_NO_MEMBER_MENU_OPTION = 0;
	public static final int FLAG_HAVE_MEMBER_MENU_OPTION = 1;
	public static final int FLAG_MANAGE_GROUP_MENU_OPTION = 2;
	
	/**
	 * Row of the last click or long press; the delete and edit actions and both menu listeners
	 * read it, so it must be set before those dialogs are shown.
	 */
	private int mCurrentPosition = 0;
	/**
	 * When true, the next normal-state click is reported even if it lands on mCurrentPosition
	 * again; setItemSelected sets it and onItemClick clears it after reporting.
	 */
	private boolean mIsUpdate = false;
	private boolean mIsDisplaySelectState = false;
	private boolean mIsDisplayManageState = false;
	
	/**
	 * Whether a long press also runs the normal click handling before the menu opens.
	 */
	private boolean mIsDoClick = true;
	/**
	 * True while the id-0 group is shown as the row at position 0; clicks there go to
	 * onGroupHeaderItemClick and no option menu is offered for it.
	 */
	private boolean mIsHaveHeader = true;
	
	/**
	 * Told after a reload or a group change; the int constants say which operation caused the
	 * update.
	 */
	public interface GroupListStateListener{
		int DELETE_GROUP = 0x00;
		int EDIT_GROUP = 0x01;
		int CREATE_GROUP = 0x02;
		int ADD_CONTACTS_INTO_GROUP = 0x03;
		int DELTET_CONTACTS_FROM_GROUP = 0x04;
		int OTHER = 0x05;
		public void onGroupsUpdated(GroupList GroupList,int groupOperationFlag);
	}
	
	
	public interface OnGroupItemSelectedListener{
	    public void onGroupItemSelected(int position,SparseBooleanArray selectionStates);
	}
	
	public interface OnGroupListMenuClickListener{
		void onGroupListMenuClick(int whichClick,int itemPosition,int flag);
	}
	
	private OnGroupListMenuClickListener mMenuClickListener;
	public interface OnGroupItemClickListener{
		void onGroupItemClick(int id,int position,List<Integer> contactids);
		void onGroupItemLongClick(int id,int position);
		void onGroupHeaderItemClick(int position);
	}
	
    private OnGroupItemSelectedListener mSelectedListener;
    private OnGroupItemClickListener mItemClickListener;
    
    /** The handler. */
    private Handler mHandler = new Handler();

	public OnGroupItemSelectedListener getOnGroupItemSelectedListener() {
		return mSelectedListener;
	}
	

	public void setOnGroupItemSelectedListener(OnGroupItemSelectedListener listener) {
		mSelectedListener = listener;
	}
	
	public void setOnMenuClickListener(OnGroupListMenuClickListener listener){
	    mMenuClickListener = listener;
	}
	private GroupListStateListener mStateListener;
	public void setStateListener(GroupListStateListener listener){
		mStateListener = listener;
	}
	/**
	 * Forwarded straight to the ListView, so it only works once initView has set mListView.
	 */
	public void setOnScorllListener(final AbsListView.OnScrollListener listener){
		mListView.setOnScrollListener(listener);
	}
	public void setOnGroupItemClickListener(OnGroupItemClickListener listener){
		mItemClickListener = listener;
	}
	

	/**
	 * Load initialize data.
	 *
	 * @param arrayList the array list
	 */
	private void loadCacheListData(GroupList arrayList) {
		mAdapter.changeDataSet(arrayList);
	}
	/**
	 *
	 * <p>Title: init</p>
	 * <p>Description: Initialize mVarties.
	 * </p>
	 * @param context
	 * @see com.chinamobile.icontacts.im.app.BaseView#initVar(android.content.Context)
	 */
	protected void initVar(Context context) {
		// Creates the adapter with this view as its owner and fetches the accessor and
		// shared-cache singletons used by the loaders and the group operations.
		super.initVar(context);
		mAdapter = new GroupListAdapter(mContext,this);
		mAccessor = IContactIMAccessor.getInstance();
		mShareData = ContactsShareData.getInstance();
	}
	public static GroupListView create(Context context){
		return new GroupListView(context);
	}
	/**
	 * Adds the new view to the given layout before returning it.
	 */
	public static GroupListView create(Context context,ViewGroup layout){
		GroupListView mGroupListView = new GroupListView(context);
		layout.addView(mGroupListView);
		return mGroupListView;
	}
	public static GroupListView create(Context context,GroupList groupList){
		return new GroupListView(context,groupList);
	}
	
	public static GroupListView create(Context context,GroupList groupList,ViewGroup layout){
		GroupListView mGroupListView = new GroupListView(context,groupList);
		layout.addView(mGroupListView);
		return mGroupListView;
	}
	private GroupListView(Context context) {
		super(context,R.layout.group_list_view);
		
	}
	private GroupListView(Context context,GroupList groupList){
		super(context,R.layout.group_list_view);
		// A null or empty list starts a background load; any other list is shown as is, with no
		// query.
		if (groupList == null || groupList.size() == 0){
			loadData();
		}else{
			loadCacheListData(groupList);
		}
	}
	/**
	 *
	 * <p>Title: initView</p>
	 * <p>Description: Initialize GUI.
	 * </p>
	 * @see com.chinamobile.icontacts.im.app.BaseView#initView()
	 */
	protected void initView() {
		super.initView();
		mListView = (ListView) findViewById(R.id.group_list);
		mListView.setAdapter(mAdapter);
		mAddGroup = (ImageButton) findViewById(R.id.add_group);
		mLayout = (LinearLayout)findViewById(R.id.group_list_layout);
		// Marks row 0 as focused if the list already has a row.
		setGroupBackground(0);
	}
	
	/**
	 *
	 * <p>Title: addListener</p>
	 * <p>Description:Set Listener </p>
	 * @see com.chinamobile.icontacts.im.app.BaseView#addListener()
	 */
	protected void addListener() {
		super.addListener();
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mAddGroup.setOnClickListener(this);
	}
	/**
	 * Sizes the group layout to a quarter of the display's pixel height, read from the activity
	 * window; mContext must be an Activity for the cast to succeed.
	 */
	private void setWidth(){
		Activity activity = (Activity) mContext;
		Window window = activity.getWindow();
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = window.getWindowManager().getDefaultDisplay();  
		display.getMetrics(outMetrics);
		int mWidth = outMetrics.heightPixels;
		mLayout.getLayoutParams().width = mWidth/4;
	}
	
	private boolean isStarted;
	/**
	 * Starts true, so the first startLoading runs a full load instead of reading the cache.
	 */
	private boolean isDataChanged = true;
	/**
	 * Loads from the accessor when a change was reported; otherwise it reuses the shared cache.
	 */
	public void startLoading(){
		isStarted = true;
		if (isDataChanged){
			loadData();
		}
		else{
			loadCacheData();
		}
	}
	
	/**
	 * After this, onContentChange only records changes, and the next startLoading picks them up.
	 */
	public void stopLoading(){
		isStarted = false;
	}
	
	/**
	 * Each call starts a new LoadGroupsInfoTask; the lock covers only creating and starting the
	 * task, not the load itself.
	 */
	public synchronized void loadData(){
		LoadGroupsInfoTask loadAndInsert = new LoadGroupsInfoTask();
		loadAndInsert.execute();
	}
	
	private class LoadGroupsInfoTask extends 
		AsyncTask<Void, Integer, GroupList> {
		@Override
		protected GroupList doInBackground(Void... params) {
			startTime = SystemClock.uptimeMillis();
			// The result is stored in the shared cache before it is returned, so loadCacheData and
			// the create, edit and delete workers all act on this same list.
			GroupList mGroupList = mAccessor.getGroupList(true);
			mShareData.setGroupListCache(mGroupList);
			return mGroupList;
		}
		@Override
		protected void onPostExecute(GroupList result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the adapter can be changed directly.
			mAdapter.changeDataSet(result);
			if (!mIsHaveHeader) {
				// the header, hidden before the load, stays out of the shown list
				mAdapter.getGroupList().remove(mAdapter.getGroupList().getById(0));
			}
			if (mStateListener != null){
				// OTHER marks a plain reload rather than a user edit.
				mStateListener.onGroupsUpdated(result,GroupListStateListener.OTHER);
			}
			long loadingTime = SystemClock.uptimeMillis() - startTime;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	/**
	 * Simulates a click on position and clamps a position past the end to the last row. For
	 * example, with 5 rows, position 7 clicks row 4. mIsUpdate makes the click report even if that
	 * row is already current. With no rows nothing is clicked, and mIsUpdate stays set for the
	 * next real click.
	 */
	public void setItemSelected(int position){
		mIsUpdate = true;
		if (  position < mAdapter.getCount())
		{
			// The visible row is passed as the clicked view when it is on screen, so in select
			// state its checkbox is the one ticked.
			onItemClick(mListView,getRowView(position),position,mAdapter.getItemId(position));
		}else{
			if (mAdapter.getCount() > 0 ){
				onItemClick(mListView,getRowView(mAdapter.getCount()-1),mAdapter.getCount()-1,mAdapter.getItemId(mAdapter.getCount()-1));
			}
		}
	}
	
	private View getRowView(int position){
		// The child index is offset by the first visible position: with rows 3 to 9 on screen,
		// position 5 is child 2.
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		// An off-screen row yields a new GroupListItem, so the select-state cast in onItemClick
		// still works, though that checkbox is not on screen.
		return row != null ? row : new GroupListItem(mContext,this);
	}
	
	public void setAddGroupButtonVisibility(int visibility){
		mAddGroup.setVisibility(visibility);
	}
	

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_group:
				showAddGroupDialog();
				break;
			default:
				break;
		}
	}
	
	/**
	 * A new EditText is made each time because a view can have only one parent. The OK handler
	 * ignores empty input. On a name that already exists it shows a toast and reopens the dialog.
	 */
	public void showAddGroupDialog(){
		mTextGroupName = new EditText(mContext);
		createInputDialog(mContext.getString(R.string.group_add_tip_title),
				mTextGroupName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String groupString = mTextGroupName.getText().toString();
						if (!TextUtils.isEmpty(groupString)) {
							if (!isExistGroupAndShowTips(groupString)) {
								addGroup();
							}else{
								showAddGroupDialog();
							}
						}
					}

				}).show();
	}
	
	public void showEditGroupDialog(){
		mTextGroupName = new EditText(mContext);
		mTextGroupName.setHint(R.string.group_edit_tip_hint);
		// On success the group is renamed, the field's input type is set to TYPE_NULL, and the
		// soft keyboard is hidden using the field's window token. An existing name reopens the
		// dialog, as in showAddGroupDialog.
		createInputDialog(mContext.getString(R.string.group_edit_tip_title),
				mTextGroupName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String groupString = mTextGroupName.getText().toString();
						if (!TextUtils.isEmpty(groupString)){
							if (!isExistGroupAndShowTips(groupString)){
								editGroup();
								InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm != null) {
									mTextGroupName.setInputType(InputType.TYPE_NULL);
									imm.hideSoftInputFromWindow(mTextGroupName.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
								}
							}else{
								showEditGroupDialog();
							}
						}
					}
				}).show();
	}
	
	private boolean isExistGroupAndShowTips(String groupString){
		boolean isExistGroup = false;
		// isExistGroup gives -1 when no group has the name; any other value counts as a match and
		// shows the toast.
		if (mAccessor.isExistGroup(groupString) != -1){
			showToastTips(mContext.getString(R.string.group_is_exist));
			isExistGroup = true;
		}
		return isExistGroup;
	}
	
	public void showDeleteGroupDialog(){
		// The message names the group at mCurrentPosition, so the long press that set that
		// position must come first.
		String delTip = mContext.getString(R.string.group_delete_tip_message,
				getItem(mCurrentPosition).getName());
		createSimpleDialog(mContext.getString(R.string.group_delete_tip_title),
				delTip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteGroup();
					}
				}).show();
	}
	private void addGroup(){
		// Creates the group in the shared cache on a worker thread, then posts the adapter refresh
		// and the CREATE_GROUP callback through mHandler. The name comes from mTextGroupName, the
		// field of the most recently opened input dialog.
		new Thread(new Runnable() {
		    public void run() {
		       mShareData.getGroupListCache().createNewGroup(mTextGroupName.getText().toString());
		       mHandler.post(new Runnable() {
		            public void run() {
		            	mAdapter.changeDataSet(mShareData.getGroupListCache());
		            	if (mStateListener != null){
		        			mStateListener.onGroupsUpdated(mShareData.getGroupListCache(),GroupListStateListener.CREATE_GROUP);
		        		}
		            }
		        });
		    }
		}).start();
	}
	private void editGroup(){
		new Thread(new Runnable() {
		    public void run() {
		       // The group id is looked up from mCurrentPosition on the worker thread. The
		       // callback below passes the adapter's list from getGroupList, not the cache.
		       mShareData.getGroupListCache().editGroup(getItem(mCurrentPosition).getId(),(mTextGroupName.getText().toString()));
		       mHandler.post(new Runnable() {
		            public void run() {
		            	mAdapter.changeDataSet(mShareData.getGroupListCache());
		            	if (mStateListener != null){
		        			mStateListener.onGroupsUpdated(getGroupList(),GroupListStateListener.EDIT_GROUP);
		        		}
		            }
		        });
		    }
		}).start();
	}
	

	/**
	 * Method:createInputDialog
	 * Description: Builds an input dialog with OK and cancel buttons.
	 * @param title
	 * @param editText
	 * @param okListener
	 * @return  AlertDialog
	 */
	private AlertDialog createInputDialog(String title,EditText editText,DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setPositiveButton(mContext.getString(R.string.group_add_ok), okListener);
		// The negative button has no listener, so cancel only closes the dialog.
		builder.setNegativeButton(mContext.getString(R.string.group_add_cancel),null);
		builder.setView(editText);
		return builder.create();
	}

	/**
	 *
	 * <p>Title: onItemClick</p>
	 * <p>Description:Set onItemClick</p>
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In select state the view must be a GroupListItem, and its checkbox is toggled. In manage
		// state every click is reported. In every mode the clicked position becomes current.
		if (mIsDisplaySelectState){
			((GroupListItem) view).clickCheckBox();
		}else if (mIsDisplayManageState){
			callBackItemClick(id,position);
		}else{
			// For example, with row 2 current, clicking row 2 again does nothing unless mIsUpdate
			// is set, while clicking row 3 highlights and reports it.
			if (mCurrentPosition != position || mIsUpdate){
				setGroupBackground(position);
				callBackItemClick(id,position);
				mIsUpdate = false;
			}
		}
		mCurrentPosition = position;
	}
	/**
	 * 
	 * Method:
	 * Description: If set isDo as false,it will not do onitemclick after onlongitemclick.
	 * @param isDo  void
	 */
	public void setOnItemLongClickDoOnItemClick(boolean isDo){
		mIsDoClick = isDo;
	}
	/**
	 *
	 * <p>Title: onItemLongClick</p>
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 * @return
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		// The listener hears every long press, before any mode check.
		if (mItemClickListener != null)
			mItemClickListener.onGroupItemLongClick((int)id, position);
		if (mIsDisplaySelectState){
			// In select state the event is left unconsumed and no menu opens.
			return false;
		}else{
			if (mIsDoClick){
				onItemClick(parent, view, position, id);
			}
			// Needed when mIsDoClick is false, since onItemClick has then not set it; the menu
			// listeners read this position.
			mCurrentPosition = position;
			// Whether a menu was shown decides whether the long press counts as consumed.
			return showOptionMenu(position);
		}
	}

	private void setGroupBackground(int position){
		// All focus flags are cleared first and then one is set, so at most one group is
		// highlighted; a position past the end leaves none.
		resetGroupBackground();
		if (mAdapter.getGroupList().size() > position){
			mAdapter.getGroupList().get(position).setFocuse(true);
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 *
	 * <p>Title: resetGroupBackground</p>
	 * <p>Description: Clears the focus flag of every group.</p>
	 */
	private void resetGroupBackground() {
		if (mAdapter.getGroupList()!= null){
			for (int i = 0; i < mAdapter.getGroupList().size();i++){
				mAdapter.getGroupList().get(i).setFocuse(false);
			}
		}
	}
	
	private void callBackItemClick(long id,int position){
		// With the header shown, position 0 goes to onGroupHeaderItemClick. Other rows pass their
		// group's contact ids, and the long id is narrowed to int.
		if (mIsHaveHeader && position == 0){
			if (mItemClickListener != null)
				mItemClickListener.onGroupHeaderItemClick(position);
		}else{
			if (mItemClickListener != null)
				mItemClickListener.onGroupItemClick((int)id, position,mAdapter.getGroupList().get(position).getContactIdList());
		}
	}
	/**
	 * 
	 * Method:
	 * Description: Shows the option menu for a group other than the header.
	 * @param position
	 * @return  boolean
	 */
	private boolean showOptionMenu(int position){
		boolean isShowOptionMenu = false;
		// No menu for the header row or in manage state. Otherwise the member count picks the
		// menu; for example, a group with 0 members gets the three-item menu.
		if ((mIsHaveHeader && position == 0) || mIsDisplayManageState){
			//do nothing...
		}else{
		    if (mAdapter.getGroupList().get(position).getCount() > 0) {
		    	createContextMenu(new ContextAdapter(mContext,menuOptionHaveMember),listMenuHaveMemberListener).show();
		    }else{
		    	createContextMenu(new ContextAdapter(mContext,menuOptionNoMember),listMenuNoMemberListener).show();
		    }
		    isShowOptionMenu = true;
		}
		return isShowOptionMenu;			
	}
	private DialogInterface.OnClickListener listMenuHaveMemberListener = new DialogInterface.OnClickListener() {
		// which is the index of the tapped item and matches OPTION_MEMBER_*; the position comes
		// from mCurrentPosition.
		public void onClick(DialogInterface dialog, int which) {
			if (mMenuClickListener != null){
			    mMenuClickListener.onGroupListMenuClick(which, mCurrentPosition,FLAG_HAVE_MEMBER_MENU_OPTION);
			}
		}
	};

	private DialogInterface.OnClickListener listMenuNoMemberListener = new DialogInterface.OnClickListener() {
		// which matches OPTION_NO_MEMBER_*; the flag tells the receiver that this shorter menu was
		// used.
		public void onClick(DialogInterface dialog, int which) {
			if (mMenuClickListener != null){
			    mMenuClickListener.onGroupListMenuClick(which, mCurrentPosition,FLAG_NO_MEMBER_MENU_OPTION);
			}
		}
	};
	
	private Dialog createContextMenu(ContextAdapter adapter,DialogInterface.OnClickListener listener){
		// A list dialog with no title whose rows come from the ContextAdapter, and each tap goes
		// to the given listener.
		Dialog dialog = new AlertDialog.Builder(mContext).setAdapter(adapter, listener).create();
		return dialog;
	}
	
	private void showToastTips(String message){
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
	/**
	 * Shows the shared cache without querying; the adapter gets whatever the cache currently
	 * holds.
	 */
	public void loadCacheData(){
		GroupList mGroupList = mShareData.getGroupListCache();
		mAdapter.changeDataSet(mGroupList);
	}
	/**
	 * 
	 * Method: getItem
	 * @param position
	 * @return  Group
	 */
	public Group getItem(int position){
		    return mAdapter != null ? (Group) mAdapter.getItem(position): null;
	}
	
	public int getContactsCount(int position){
		Group mGroup = getItem(position);
		if (mGroup != null){
			// The id-0 group counts every cached contact instead of its own member count; a null
			// item gives 0.
			return mGroup.getId() == 0 ? mShareData.getContactListCache(false).size() : mGroup.getCount();
		}else{
			return 0;
		}
	}
	/**
	 * 
	 * Method: deleteGroup
	 * Description: Deletes the group at the current position.
	 */
	private void deleteGroup(){
		// Deletes by an id looked up from mCurrentPosition on the worker thread, then refreshes
		// and reports DELETE_GROUP through mHandler.
		new Thread(new Runnable() {
		    public void run() {
		       mShareData.getGroupListCache().deleteGroup(getItem(mCurrentPosition).getId());
		       mHandler.post(new Runnable() {
		            public void run() {
		            	mAdapter.changeDataSet(mShareData.getGroupListCache());
		            	if (mStateListener != null){
		        			mStateListener.onGroupsUpdated(mShareData.getGroupListCache(),GroupListStateListener.DELETE_GROUP);
		        		}
		            }
		        });
		    }
		}).start();
	}

	private AlertDialog createSimpleDialog(String title,String message,DialogInterface.OnClickListener okListener) {
		AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(mContext.getString(R.string.group_delete_ok),okListener)
				.setNegativeButton(mContext.getString(R.string.group_delete_cancel), null)
				.create();
		return dialog;
	}
	
	public boolean isDisplaySelectState() {
		return mIsDisplaySelectState;
	}
	
	/**
	 * Holds the checked states for select state, and is cleared whenever that state is turned off.
	 */
	private SparseBooleanArray mSelectionStates = new SparseBooleanArray();
	public void clearSelectionStates(){
		getSelectionStates().clear();
	}
	
	public SparseBooleanArray getSelectionStates() {
		return mSelectionStates;
	}

	
	/**
	 * Entering select state hides the add button and clears row highlights. Leaving it clears
	 * every selection and shows the button again. The flag is set before the adapter is notified,
	 * so rows redraw in the new state.
	 */
	public void setDisplaySelectState(boolean isDisplayCheckBox) {
		if (!isDisplayCheckBox){
			this.clearSelectionStates();
			mAddGroup.setVisibility(View.VISIBLE);
		}else{
			mAddGroup.setVisibility(View.GONE);
			setSelectionStateBackground();
		}
     
		mIsDisplaySelectState = isDisplayCheckBox;
        mAdapter.notifyDataSetChanged();
	}
	
	public void setSelectionStateBackground(){
	    resetGroupBackground();
	    setBackgroundColor(Color.WHITE);
	}
	
	private void setManageStateBackground(){
		resetGroupBackground();
		setBackgroundColor(Color.WHITE);
	}
	
	public boolean isDisplayManageState() {
		return mIsDisplayManageState;
	}
	/**
	 * Turning manage state on first leaves select state, so these setters never leave both modes
	 * on. In both directions, highlights are cleared and the background is set to white.
	 */
	public void setDisplayManageState(boolean isDisplayMoreIcon) {
		if (isDisplayMoreIcon){
			setDisplaySelectState(false);
		}
		mIsDisplayManageState = isDisplayMoreIcon;
		setManageStateBackground();
	}
	
	long startTime;
	private final boolean DEBUG = false;
	
	/**
	 * Called by GroupsObserver once this view is registered. The change is always recorded, but a
	 * reload happens only while started; otherwise the next startLoading reloads.
	 */
	public void onContentChange(int whoChanged) {
		isDataChanged = true;
		if(isStarted)
		startLoading();
	}
	
	/**
	 * Pair with removeGroupsChangeListener, so the observer stops holding this view once it is no
	 * longer needed.
	 */
	public void addGroupsChangeListener(){
		GroupsObserver.getObserver().addOnContentChangeListener(this);
	}
	public void removeGroupsChangeListener(){
		GroupsObserver.getObserver().removeOnContentChangeListener(this);
	}
	public GroupListAdapter getAdapter(){
		return mAdapter;
	}
	
	public GroupList getGroupList(){
		return mAdapter != null ? mAdapter.getGroupList() : null;
	}
	
	public void notifyDataSetChanged(){
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	public void setHeaderItemShow(){
		mIsHaveHeader = true;
		// Adds the accessor's default group only when no group with id 0 is present, so repeated
		// calls add no duplicate.
		if (mAdapter.getGroupList().getById(0) == null){
			mAdapter.getGroupList().add(mAccessor.getDefaultGroup());
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public void setHeaderItemHidden(){
		// The flag is cleared first so clicks and menus stop treating row 0 as the header, and a
		// later reload in LoadGroupsInfoTask also leaves the id-0 group out while the flag stays
		// false.
		mIsHaveHeader = false;
		mAdapter.getGroupList().deleteGroup(0);
		mAdapter.notifyDataSetChanged();
	}
	
	public ListView getListView(){
		return mListView;
	}
}
