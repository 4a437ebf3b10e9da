/*
 * Shows the user's message conversations in a list with a header that holds a loading spinner and
 * a count line. Data flows from IContactIMAccessor through LoadConversationDataTask on a
 * background thread into ConversationListAdapter, and GetTypeAndUnreadMapTask then refreshes the
 * accessor's maps and redraws the rows. A delete mode, held in mIsDisplayDeleteCheckBox with
 * thread ids kept in mSelectionStates, shows a bottom bar, and DeleteConversationTask removes the
 * chosen threads while the observer is closed. A long press builds mNameAndNumber for a call,
 * delete and black list menu. Reloads are triggered by MessagesObserver changes,
 * MessageNotificationReceiver results and the first onResume.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.adapter.ConversationListAdapter;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.Conversation;
import com.chinamobile.icontacts.im.message.data.ConversationItemData;
import com.chinamobile.icontacts.im.message.data.DraftCache;
import com.chinamobile.icontacts.im.message.util.MessageNotification;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.message.view.ConversationListItem;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.receiver.MessageNotificationReceiver;
import com.chinamobile.icontacts.im.setting.SettingActivity;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.ContextAdapter;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity registers itself as the listener for list clicks, long clicks, scrolling, buttons,
 * content changes and receiver results, so every UI and data event ends up in one of its methods.
 */
public class ConversationListActivity extends Activity implements ReceiverCallBack, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        BaseContentObserver.OnContentChangeListener, ViewLifeCycle {
    private static final String TAG = ConversationListActivity.class.getSimpleName();
    private boolean Debug = false;
    /**
     * Stays true until the first onResume starts the initial load. Later resumes rely on content
     * changes and reStartData instead.
     */
    private boolean mIsFrist = true;
    /**
     * Set by the progress dialog's button, by cancelling that dialog or by onCancelled.
     * DeleteConversationTask checks it before each deletion and resets it in onPostExecute.
     */
    private boolean mIsCancel = false;
    private ListView mListView;
    private View mHeaderView;
    private LinearLayout mComposeMessage;
    private ProgressBar mLoadWaittingBar;
    private ProgressDialog mDelWaittingDialog;

    private TextView mConversationCount;

    private IContactIMAccessor mAccessor;

    private MessageNotificationReceiver mMsgNotificationReceiver;

    private ConversationListAdapter mAdapter;

    private Context mContext;

    /**
     * Replaced from the worker thread on every load and handed to the adapter. Only the last one
     * fetched is closed in onDestroy.
     */
    private Cursor mConvCursor;

    /**
     * Unread mode only takes effect while mUnreadMessagesCount is above zero. The count is re-read
     * on every load.
     */
    private boolean mIsShowUnreadMessages = false;
    private int mUnreadMessagesCount = 0;

    private LinearLayout mDeleteBottomBar;
    private boolean mIsDisplayDeleteCheckBox = false;

    private Button mCancelDeleteSelection;
    private Button mOkDeleteSelection;
    private Button mDeleteAllSelection;
    private Button mDeleteNoneSelection;

    /**
     * Arguments to changeSelectBtnState, naming which of the two select buttons to show.
     * DISPLAY_NONE_SELECT shows the "none" button after a select-all, and DISPLAY_ALL_SELECT shows
     * the "all" button.
     */
    private static final int DISPLAY_NONE_SELECT = 0x00;
    private static final int DISPLAY_ALL_SELECT = 0x01;

    /**
     * Options items with ids 1 to 5 in group 0, matched by number in onOptionsItemSelected and
     * rebuilt in onContentChange.
     */
    private MenuItem MENU_DELETE_CONVER;
    private MenuItem MENU_SEARCH_WORD;
    private MenuItem MENU_MESSAGE_UNREAD_LIST;
    private MenuItem MENU_MESSAGE_LIST;
    private MenuItem MENU_SET;

    private Menu mMenu;

    /**
     * Adapter position of the long-pressed row, which is its list position minus 1 for the header.
     * It stays -1 until the first long press.
     */
    private int mSelectionPosition = -1;

    /**
     * Result of queryBlackList for the long-pressed contact. A value above zero means the contact
     * is already listed, so the menu offers removal instead of adding.
     */
    private long mBlackCount = 0;

    /**
     * Two-element array indexed by NAME_INDEX and NUMBER_INDEX, built in initMenuData for each
     * long press and set to null after a black list insert.
     */
    private String[] mNameAndNumber;

    /**
     * Keyed by thread id, not by row position, so a selection refers to the same thread after the
     * cursor changes. Its size is the selected count shown in the header.
     */
    private SparseBooleanArray mSelectionStates = new SparseBooleanArray();

    private final int NAME_INDEX = 0;
    private final int NUMBER_INDEX = 1;
    public static final String MIME_TYPE1 = "vnd.android-dir/mms-sms";
    public static final String MIME_TYPE2 = "vnd.android.cursor.dir/mms";
    
    public static final int MESSAGE_CELL= 0;
    public static final int MESSAGE_DELE = 1;
    
    public static final int ADDBLACK_OR_MOVEBLACK = 2;
    
    private View tempView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.conversation_list_activity);

        initVars(this);

        initView();

        initdeleteSmsControls();


        addListener();

        addReceiver();
    }

    @SuppressWarnings("deprecation")
    private void initVars(Context context) {
        mContext = context;
        MessagesObserver.getObserver().addOnContentChangeListener(this);
        mAccessor = IContactIMAccessor.getInstance();
        mAdapter = new ConversationListAdapter(mContext, mConvCursor);

        Conversation.asyncDeleteObsoleteThreads(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mAccessor.clearCache();
        Conversation.clearCahce();

        ApplicationUtils.closeCursor(mConvCursor);
        this.unregisterReceiver(mMsgNotificationReceiver);
        Conversation.asyncDeleteObsoleteThreads(mContext);
        MessagesObserver.getObserver().removeOnContentChangeListener(this);
    }

    private void addListener() {
        // The scroll listener is detached while delete mode is on and restored when it ends; see
        // displayDeleteCheckBox.
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mComposeMessage.setOnClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mCancelDeleteSelection.setOnClickListener(this);
        mOkDeleteSelection.setOnClickListener(this);
        mDeleteAllSelection.setOnClickListener(this);
        mDeleteNoneSelection.setOnClickListener(this);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.smsListView);
        mComposeMessage = (LinearLayout) findViewById(R.id.new_msg);
        mListView.setScrollbarFadingEnabled(true);

        // The header holds the spinner and count line. Because it takes list position 0, list
        // positions are one higher than adapter positions in onItemClick and onItemLongClick.
        mHeaderView = View.inflate(mContext, R.layout.message_list_header_view, null);

        mLoadWaittingBar = (ProgressBar) mHeaderView.findViewById(R.id.sms_list_probar_waitting);
        mConversationCount = (TextView) mHeaderView.findViewById(R.id.sms_list_count);

        // Android versions before 4.4 require headers to be added before setAdapter, hence this
        // order.
        mListView.addHeaderView(mHeaderView);

        mListView.setAdapter(mAdapter);
    }

    public void initdeleteSmsControls() {
        mDeleteBottomBar = (LinearLayout) findViewById(R.id.smslist_delete_bottom_bar);
        mCancelDeleteSelection = (Button) findViewById(R.id.smslist_cancel_delete_selection);
        mOkDeleteSelection = (Button) findViewById(R.id.smslist_delete_selection);
        mDeleteAllSelection = (Button) findViewById(R.id.smslist_delete_all_selection);
        mDeleteNoneSelection = (Button) findViewById(R.id.smslist_delete_none_selection);
        // Only one of the all and none buttons is visible at a time. The "all" button is shown
        // first.
        mDeleteNoneSelection.setVisibility(View.GONE);
    }

    private void addReceiver() {
        mMsgNotificationReceiver = new MessageNotificationReceiver(this);
        // Results from this receiver arrive through the ReceiveResult callbacks. The receiver is
        // unregistered in onDestroy.
        registerReceiver(mMsgNotificationReceiver, new IntentFilter(MessageNotificationReceiver.Action));
    }

    /**
     * Values other than the two constants leave both buttons as they are.
     */
    private void changeSelectBtnState(int displayWhich) {
        switch (displayWhich) {
            case DISPLAY_NONE_SELECT:
                mDeleteNoneSelection.setVisibility(View.VISIBLE);
                mDeleteAllSelection.setVisibility(View.GONE);
                break;
            case DISPLAY_ALL_SELECT:
                mDeleteNoneSelection.setVisibility(View.GONE);
                mDeleteAllSelection.setVisibility(View.VISIBLE);
                break;
        }
    }

    public SparseBooleanArray getSelectionStates() {
        return mSelectionStates;
    }

    public void clearSelectionStates() {
        mSelectionStates.clear();
    }

    /**
     * Swaps back to the "all" button, empties the selection, redraws so the check boxes clear, and
     * sets the header to 0 selected.
     */
    private void selectNone() {
        if (null != mAdapter) {
            changeSelectBtnState(DISPLAY_ALL_SELECT);
            clearSelectionStates();
            mAdapter.notifyDataSetChanged();
            setSelectDeleteCount();
        }
    }

    /**
     * Walks every row of the adapter's cursor, not only the visible ones. Starting at -1 makes the
     * first moveToNext land on row 0. For example, threads 5, 9 and 12 give keys {5, 9, 12}, and
     * the header then reads 3 selected.
     */
    private void selectAll() {
        if (null != mAdapter) {
            clearSelectionStates();
            changeSelectBtnState(DISPLAY_NONE_SELECT);
            Cursor c = mAdapter.getCursor();
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                int threadId;
                // The thread id comes from the thread_id column when ApplicationUtils.isOphone()
                // is true, and from _id otherwise.
                if (ApplicationUtils.isOphone()) {
                    threadId = c.getInt(c.getColumnIndexOrThrow("thread_id"));
                } else {
                    threadId = c.getInt(c.getColumnIndexOrThrow("_id"));
                }
                mSelectionStates.put(threadId, true);
                Log.d(TAG, "deleteSelectionMap--->threadId:" + threadId);
            }

            mAdapter.notifyDataSetChanged();
            setSelectDeleteCount();
        }
    }

    /**
     * With nothing selected it just leaves delete mode and restores the total count. Otherwise it
     * asks for confirmation, showing the selected count, and delConOkListener starts the deletion.
     */
    private void showDeleteDialog() {
        final int delSize = mSelectionStates.size();
        if (0 == delSize) {
            displayDeleteCheckBox(false);
            setConversationListCount();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.msg_delete_session))
                    .setMessage(getString(R.string.msg_ensure_delete_conversation, delSize))
                    .setPositiveButton(getString(R.string.msg_ensure), delConOkListener)
                    .setNegativeButton(getString(R.string.msg_cancel), null);
            Dialog delSmsDialog = builder.create();
            delSmsDialog.show();
        }
    }

    private void cancelDeleteBar() {
        displayDeleteCheckBox(false);
        setConversationListCount();
    }

    /**
     * A new task is built on each call because an AsyncTask instance can only be executed once.
     */
    public void loadCursorData() {
        LoadConversationDataTask task = new LoadConversationDataTask();
        task.execute();
    }

    /**
     * In delete mode the header's count line is reused to show how many threads are selected.
     */
    private void setSelectDeleteCount() {
        int delCount = mSelectionStates.size();
        mConversationCount.setText(getString(R.string.msg_select_conversation, delCount));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof ConversationListItem) {
            if (isDisplayDeleteState()) {
                ((ConversationListItem) view).clickCheckBox();
                setSelectDeleteCount();
            } else {
                ConversationItemData data = ((ConversationListItem) view).getConversationData();
                if (data.getBodyType() == 1) {
                    Toast.makeText(mContext, "139邮箱信息", Toast.LENGTH_LONG).show();
                } else if (data.getBodyType() == 2) {
                    Toast.makeText(mContext, "微博信息", Toast.LENGTH_LONG).show();
                } else {
                    // The header view takes list position 0
                    ConversationItemData conv = new ConversationItemData(mContext, Conversation.from(mContext,
                            (Cursor) mAdapter.getItem(position - 1)));
                    // A null contact list and an empty one both lead to the composer.
                    if (null != conv.getContacts() && 0 != conv.getContacts().size()) {
                        startMessageListActivity(conv.getContacts().serialize(","));
                    } else {
                        startComposeMessageActivity(conv.getBody());
                    }
                }
            }
        }
    }

    private void startComposeMessageActivity(String body) {
        mContext.startActivity(ComposeMessageActivity.createIntent(mContext, body, false));
    }

    private void startMessageListActivity(String addresses) {
        mContext.startActivity(MessageListActivity.createIntent(mContext, addresses));
    }

    /**
     * ACTION_CALL dials at once without showing the dialer, which needs the CALL_PHONE permission.
     * The number is passed through MessageUtils.addressFilter before being put in the tel URI.
     */
    private void callPhone(String callNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://"
                + MessageUtils.addressFilter(callNumber)));
        mContext.startActivity(intent);
    }

    private DialogInterface.OnClickListener delConOkListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Checks the selection again when the button is pressed. An empty selection just
            // leaves delete mode.
            if (0 == mSelectionStates.size()) {
                displayDeleteCheckBox(false);
            } else {
                DeleteConversationTask delSmsTask = new DeleteConversationTask();
                delSmsTask.execute();
            }
        }
    };

    /**
     * Queries the black list first so that mBlackCount is set before mListMenuListener reads it.
     * The item order call, delete, then add or remove must match indices 0, 1 and 2 in that
     * listener.
     */
    private void initDialog(int line, String[] nameAndNumber) {
        mBlackCount = queryBlackList();
        String callPhone = getString(R.string.msg_call_phone);
        String deleteConversation = getString(R.string.msg_delete_conversation);
        if (mBlackCount <= 0) {
            createContextMenu(
                    new ContextAdapter(mContext, new String[] { callPhone, deleteConversation,
                            getString(R.string.msg_add_blackList) }), mListMenuListener).show();
        } else {
            createContextMenu(
                    new ContextAdapter(mContext, new String[] { callPhone, deleteConversation,
                            getString(R.string.msg_move_blackList) }), mListMenuListener).show();
        }
    }

    /**
     * Does nothing when the contact is already listed. The confirmation shows the name, or the
     * number when the name is empty, and mInsertBlackListListener does the insert.
     */
    private void addNumberToBlack() {
        if (mBlackCount <= 0) {
            String displayInfo;
            if (!TextUtils.isEmpty(mNameAndNumber[NAME_INDEX])) {
                displayInfo = mNameAndNumber[NAME_INDEX];
            } else {
                displayInfo = mNameAndNumber[NUMBER_INDEX];
            }

            createSimpleDialog(getString(R.string.msg_add_blackList),
                    getString(R.string.msg_ensure_add_blackList, displayInfo), mInsertBlackListListener)
                    .show();
        }
    }

    /**
     * Removes the entry at once, without asking. It matches by name when one is present and by
     * number otherwise, with the same list type 0 used by the insert and the query. A count above
     * 0 is reported as success.
     */
    private void moveNumberByBlack() {
        String displayInfo;
        int count = 0;
        if (!TextUtils.isEmpty(mNameAndNumber[NAME_INDEX])) {
            displayInfo = mNameAndNumber[NAME_INDEX];
            count = BlackWhiteListDBManager.deleteBlackWhiteListByName(displayInfo, 0);
        } else {
            displayInfo = mNameAndNumber[NUMBER_INDEX];
            count = BlackWhiteListDBManager.deleteBlackWhiteListByNumber(displayInfo, 0);
        }

        if (count > 0) {
            showToastMsg(new StringBuilder(String.valueOf(displayInfo)).append("\t成功移除黑名单!")
                    .toString());
        } else {
            showToastMsg("移除黑名单失败!");
        }
    }

    /**
     * The tapped item's index reaches the listener as "which", so the order of the adapter's
     * strings decides the meaning of each index.
     */
    private Dialog createContextMenu(ContextAdapter contextAdapter, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(mContext).setAdapter(contextAdapter, listener).create();
    }

    private void showToastMsg(String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The negative button has no listener, so it only closes the dialog.
     */
    private Dialog createSimpleDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.msg_ensure), okListener)
                .setNegativeButton(getString(R.string.msg_cancel), null).create();
    }

    /**
     * Used for group conversations, those with more than one recipient, which offer only deletion.
     * Item 0 asks for confirmation and then runs mDelOkListener on the long-pressed row.
     */
    private void initDialog(int line) {
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        createSimpleDialog(getString(R.string.msg_delete_session),
                                getString(R.string.msg_ensure_delete), mDelOkListener).show();
                        break;
                }
            }
        };

        new AlertDialog.Builder(mContext)
                .setAdapter(
                        new ContextAdapter(mContext, new String[] { getString(R.string.msg_delete_conversation) }),
                        deleteListener).show();
    }

    /**
     * Has a side effect: an empty name is overwritten with the number, so later name checks see
     * the number. For example, {"", "123"} becomes {"123", "123"} before the lookup for list type
     * 0.
     */
    private long queryBlackList() {
        if (TextUtils.isEmpty(mNameAndNumber[NAME_INDEX])) {
            mNameAndNumber[NAME_INDEX] = mNameAndNumber[NUMBER_INDEX];
        }

        long count = BlackWhiteListDBManager.getBlackWhiteListByNumberAndName(
                mNameAndNumber[NUMBER_INDEX], mNameAndNumber[NAME_INDEX], 0);
        return count;
    }

    /**
     * Indices follow the items built in initDialog: 0 calls the number, 1 confirms deletion, and 2
     * adds to or removes from the black list depending on mBlackCount.
     */
    private DialogInterface.OnClickListener mListMenuListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    callPhone(mNameAndNumber[NUMBER_INDEX]);
                    break;
                case 1:
                    createSimpleDialog(getString(R.string.msg_delete_session),
                            getString(R.string.msg_ensure_delete), mDelOkListener).show();
                    break;
                case 2:
                    if (mBlackCount <= 0) {
                        addNumberToBlack();
                    } else {
                        moveNumberByBlack();
                    }
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener mDelOkListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Takes the long-pressed row from the adapter at the time of the click and deletes its
            // thread. The long thread id is narrowed to int to match deleteConversation.
            Conversation conv = Conversation.from(mContext,
                    (Cursor) mAdapter.getItem(mSelectionPosition));

            deleteConversation((int) conv.getThreadId());
        }
    };

    /**
     * Insert status 1 means added, 2 means already listed and 0 means failed. Any other value
     * shows no toast. Exceptions are logged, and mNameAndNumber is cleared only when no exception
     * occurs.
     */
    private DialogInterface.OnClickListener mInsertBlackListListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                String displayInfo;
                int intStatus = BlackWhiteListDBManager.insertBlackWhiteList(
                        mNameAndNumber[NUMBER_INDEX], mNameAndNumber[NAME_INDEX], 0);
                if (!TextUtils.isEmpty(mNameAndNumber[NAME_INDEX])) {
                    displayInfo = mNameAndNumber[NAME_INDEX];
                } else {
                    displayInfo = mNameAndNumber[NUMBER_INDEX];
                }
                switch (intStatus) {
                    case 1:
                        showToastMsg(getString(R.string.msg_add_blacklist_success, displayInfo));
                        break;
                    case 2:
                        showToastMsg(getString(R.string.msg_exist_blacklist, displayInfo));
                        break;
                    case 0:
                        showToastMsg(getString(R.string.msg_add_blacklist_fail, displayInfo));
                        break;
                }
                mNameAndNumber = null;
            } catch (Exception e) {
                LogCat.getInstance().log(e);
            }
        }
    };

    /**
     * When ApplicationUtils.isOphone() is true, the thread's draft flag is cleared before
     * deletion. Exceptions are logged and swallowed, so DeleteConversationTask goes on with the
     * next id. It runs on a worker thread from that task and on the UI thread from mDelOkListener.
     */
    private void deleteConversation(int threadId) {
        try {
            if (ApplicationUtils.isOphone()) {
                DraftCache.getInstance().setDraftState(threadId, false);
            }
            mAccessor.deleteConverstionByThreadId(threadId);
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
    }

    /**
     * Entering the mode shows the selected count. Leaving it clears the selection through
     * setIsDisplayDeleteCheckBox, and callers then call setConversationListCount to restore the
     * total. Both paths reset to the "all" button and swap the compose button for the bottom bar
     * or back.
     */
    public void displayDeleteCheckBox(boolean isDisplay) {
        if (isDisplay) {
            mListView.setOnScrollListener(null);
            setSelectDeleteCount();
        } else {
            mListView.setOnScrollListener(this);
        }

        showDeleteBar(isDisplay);
        showNewMsgBtn(isDisplay);
        setIsDisplayDeleteCheckBox(isDisplay);
        changeSelectBtnState(DISPLAY_ALL_SELECT);
    }

    private void showNewMsgBtn(boolean isDisplay) {
        if (isDisplay) {
            mComposeMessage.setVisibility(View.GONE);
        } else {
            mComposeMessage.setVisibility(View.VISIBLE);
        }
    }

    private void showDeleteBar(boolean isShow) {
        if (isShow) {
            mDeleteBottomBar.setVisibility(View.VISIBLE);
        } else {
            mDeleteBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the keys into a list taken before the deletion starts. SparseBooleanArray keeps keys
     * in ascending order, so threads are deleted by ascending id. Every key is included whatever
     * its stored value.
     */
    protected List<Integer> deleteSelection() {
        List<Integer> threadIds = new ArrayList<Integer>();
        for (int i = 0; i < mSelectionStates.size(); i++) {
            threadIds.add(mSelectionStates.keyAt(i));
        }

        return threadIds;
    }

    /**
     * onPreExecute opens a progress dialog sized to the selection. doInBackground deletes the
     * threads one by one, publishing 1 to n, while the observer is closed. onPostExecute reloads
     * once and leaves delete mode. For example, if 4 are selected and cancel is pressed after the
     * second, progress stops at 2 of 4 and the other two threads remain.
     */
    final private class DeleteConversationTask extends AsyncTask<Void, Integer, Void> {

        private List<Integer> threadIds;

        @Override
        protected Void doInBackground(Void... params) {
            threadIds = deleteSelection();
            // The observer is closed during the loop so that each deletion does not start its own
            // reload. onPostExecute reopens it with 500L.
            MessagesObserver.getObserver().closeObserver();
            for (int i = 0; i < threadIds.size(); i++) {
                if (mIsCancel) {
                    break;
                }
                deleteConversation(threadIds.get(i));
                publishProgress(i + 1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadCursorData();
            // This clears mSelectionStates, which is safe here because the ids were copied before
            // deleting.
            displayDeleteCheckBox(false);
            mDelWaittingDialog.dismiss();
            MessagesObserver.getObserver().openObserver(500L);
            mIsCancel = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            mDelWaittingDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (0 < mSelectionStates.size()) {
                initwaittingDialog(getString(R.string.msg_process_delete_conversation));
                mDelWaittingDialog.setMax(mSelectionStates.size());
                mDelWaittingDialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mIsCancel = true;
        }

    }

    /**
     * A new dialog is built for each deletion. Its button and a cancel by back key or touch only
     * set mIsCancel, so the task stops before the next thread. AlertDialog buttons also close the
     * dialog.
     */
    private void initwaittingDialog(String msg) {
        mDelWaittingDialog = new ProgressDialog(mContext);
        mDelWaittingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDelWaittingDialog.setMessage(msg);
        mDelWaittingDialog.setIndeterminate(false);
        mDelWaittingDialog.setCancelable(true);
        mDelWaittingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.msg_cancel_operate), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsCancel = true;
                    }
                });

        mDelWaittingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mIsCancel = true;
            }
        });
    }

    /**
     * The number shown is the row count of the adapter's current cursor. The unread label is used
     * only when unread mode is on and the unread count is above 0, and a null adapter shows 0.
     */
    public void setConversationListCount() {
        if (null == mAdapter) {
            mConversationCount.setText(getString(R.string.msg_group_count_conversation, 0));
        } else {
            if (mIsShowUnreadMessages && mUnreadMessagesCount > 0) {
                mConversationCount.setText(getString(R.string.msg_unread_group_count_conversation,
                        mAdapter.getCount()));
            } else {
                mConversationCount.setText(getString(R.string.msg_group_count_conversation,
                        mAdapter.getCount()));
            }
        }

        mConversationCount.setVisibility(View.VISIBLE);
    }

    /**
     * Fast scroll turns on above 200 rows. For example, 201 rows enable it and 200 rows leave it
     * off.
     */
    private void setConversationListFastScroll() {
        if (mAdapter.getCount() > 200) {
            mListView.setFastScrollEnabled(true);
        } else {
            mListView.setFastScrollEnabled(false);
        }
    }

    public boolean isDisplayDeleteState() {
        return mIsDisplayDeleteCheckBox;
    }

    public void closeDisplayDeleteSms() {
        setIsDisplayDeleteCheckBox(false);
    }

    /**
     * Turning the mode off always drops the selection, so the next delete mode starts empty.
     */
    public void setIsDisplayDeleteCheckBox(boolean b) {
        mIsDisplayDeleteCheckBox = b;
        if (!b) {
            clearSelectionStates();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    /**
     * Every change of scroll state resumes the photo loader; the switch branches do nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ContactPhotoLoader.getInstance().resume();
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        this.tempView = view;
        if (view instanceof ConversationListItem) {
            mSelectionPosition = position - 1;
            if (!isDisplayDeleteState()) {
                initMenuData();
                return true;
            }
        }
        return false;
    }

    /**
     * The first recipient's number is used for calling and for the black list, and its name is
     * looked up from the number. If anything fails, for example a conversation with no recipients
     * so that get(0) throws, the error is logged and no menu appears.
     */
    private void initMenuData() {
        try {
            Conversation conv = Conversation.from(mContext,
                    (Cursor) mAdapter.getItem(mSelectionPosition));
            String call_number = conv.getRecipients().getNumberArrayList().get(0);
            String contact_name = Contact.getNameByNumber(call_number);
            mNameAndNumber = new String[2];
            mNameAndNumber[NAME_INDEX] = contact_name;
            mNameAndNumber[NUMBER_INDEX] = call_number;

            if (conv.getRecipients() != null && conv.getRecipients().size() > 1) {
                initDialog(mSelectionPosition);
            } else {
                initDialog(mSelectionPosition, mNameAndNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_msg:
                mContext.startActivity(ComposeMessageActivity.createBaseIntent(mContext));
                break;
            case R.id.smslist_delete_all_selection:
                selectAll();
                break;
            case R.id.smslist_delete_none_selection:
                selectNone();
                break;
            case R.id.smslist_delete_selection:
                showDeleteDialog();
                break;
            case R.id.smslist_cancel_delete_selection:
                cancelDeleteBar();
                break;
        }
    }

    public boolean isShowUnreadMessages() {
        return mIsShowUnreadMessages;
    }

    /**
     * Ignored while there are no unread messages. Otherwise it sets the mode and reloads, and the
     * load may switch the mode back off if the unread cursor is empty.
     */
    public void showUnreadMessages(boolean isShowUnreadMessages) {
        if (mUnreadMessagesCount > 0) {
            this.mIsShowUnreadMessages = isShowUnreadMessages;
            loadCursorData();
        }
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    /**
     * onContentChange removes group 0 and calls this again, which recreates the items enabled.
     */
    private void initMenuItem(Menu menu) {
        MENU_DELETE_CONVER = menu.add(0, 1, 1, getString(R.string.msg_delete_session));
        MENU_DELETE_CONVER.setIcon(R.drawable.msg_delete_conversation);

        MENU_SEARCH_WORD = menu.add(0, 2, 2, getString(R.string.msg_search_info));
        MENU_SEARCH_WORD.setIcon(R.drawable.msgs_search_messages);

        MENU_MESSAGE_UNREAD_LIST = menu.add(0, 3, 3, getString(R.string.msg_look_unread_info));
        MENU_MESSAGE_UNREAD_LIST.setIcon(R.drawable.msg_unread_messages);

        MENU_MESSAGE_LIST = menu.add(0, 4, 4, getString(R.string.menu_show_message_list));
        MENU_MESSAGE_LIST.setIcon(R.drawable.menu_icon_all_message);

        MENU_SET = menu.add(0, 5, 5, getString(R.string.setting_setting_name));
        MENU_SET.setIcon(R.drawable.menu_setting);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mMenu = menu;
        initMenuItem(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MENU_MESSAGE_UNREAD_LIST.setEnabled(mUnreadMessagesCount > 0);

        if (isShowUnreadMessages()) {
            MENU_MESSAGE_LIST.setVisible(true);
            MENU_MESSAGE_UNREAD_LIST.setVisible(false);
        } else {
            MENU_MESSAGE_UNREAD_LIST.setVisible(true);
            MENU_MESSAGE_LIST.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                displayDeleteCheckBox(true);
                break;
            case 2:
                Intent msgSearchIntent = new Intent(this, SearchMessageActivity.class);
                mContext.startActivity(msgSearchIntent);
                break;
            case 3:
                showUnreadMessages(true);
                break;
            case 4:
                showUnreadMessages(false);
                break;
            case 5:
                final Intent settingIntent = SettingActivity.createIntent(mContext);
                startActivity(settingIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isDisplayDeleteState()) {
                    displayDeleteCheckBox(false);
                    setConversationListCount();
                    isHandle = true;
                } else if (isShowUnreadMessages()) {
                    showUnreadMessages(false);
                    isHandle = true;
                } else {
                    finish();
                }
                break;
        }
        return isHandle;
    }

    /**
     * doInBackground writes mUnreadMessagesCount and mConvCursor, and may write
     * mIsShowUnreadMessages, from the worker thread. If unread mode is asked for but the unread
     * cursor has 0 rows, the mode is switched off and the full list is loaded instead.
     */
    private class LoadConversationDataTask extends AsyncTask<Object, Integer, Cursor> {

        @Override
        protected Cursor doInBackground(Object... params) {
            mUnreadMessagesCount = mAccessor.getAllUnReadMessageCount();
            Cursor cursor;
            if (isShowUnreadMessages()) {
                mConvCursor = mAccessor.getUnreadConversationListCursor();
                if (mConvCursor.getCount() == 0) {
                    ApplicationUtils.closeCursor(mConvCursor);
                    mIsShowUnreadMessages = false;
                    mConvCursor = mAccessor.getConversationListCursor();
                }
                
                cursor = mConvCursor;
            } else {
                mConvCursor = mAccessor.getConversationListCursor();
                cursor = mConvCursor;
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);

            // The cursor is swapped in before the count and fast scroll are updated, since both
            // read mAdapter.getCount().
            mAdapter.changeCursor(result);
            mLoadWaittingBar.setVisibility(View.GONE);
            setConversationListCount();
            setConversationListFastScroll();
            GetTypeAndUnreadMapTask task = new GetTypeAndUnreadMapTask();
            task.execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadWaittingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the accessor's message type map and unread count map after each cursor load, then
     * redraws the rows once both are done.
     */
    private class GetTypeAndUnreadMapTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mAccessor.refreshMessageTypeMap();
            mAccessor.refreshMessageNoReadCountMap();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mAdapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onContentChange(int whoChanged) {
        if (whoChanged == 3) {
            IContactIMAccessor.getInstance().loadMessagesWeight();
            Log.d(TAG, "MESSAGE_DB_OBSERVER");
            if (MessageSenderQueue.getInstance().isSavingMessage()) {
                Log.d(TAG, "Many message is saving, so not to load cursor data");
            } else {
                loadCursorData();

                if (mMenu != null) {
                    mMenu.removeGroup(0);
                    initMenuItem(mMenu);
                }
            }
        }
    }

    @Override
    public void ReceiveResult(String msg, String ReceiverName) {

    }

    @Override
    public void ReceiveResult(int msg, String ReceiverName) {

    }

    @Override
    public void ReceiveResult(String msg, String ReceiverName, Object obj) {
        if (ReceiverName.equalsIgnoreCase(MessageNotificationReceiver.ReceiverName)) {
            int i = (Integer) obj;
            if (i == 1) {
                if (0 == mUnreadMessagesCount) {
                    mUnreadMessagesCount = mAccessor.getAllUnReadMessageCount();
                }
                showUnreadMessages(true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MessageNotification.getInstance().cancelNotify();
        MessageNotification.getInstance().closeNotification();
        ContactPhotoLoader.getInstance().resume();
        notifyDataSetChanged();
        if (mIsFrist) {
            loadCursorData();
            mIsFrist = false;
        }
        reStartData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessageNotification.getInstance().openNotification();
        this.closeOptionsMenu();
        ContactPhotoLoader.getInstance().pause();
    }

    @Override
    public void onViewHide() {
        onPause();
    }

    @Override
    public void onViewShow() {
        onResume();
    }

    public void notifyDataSetChanged() {
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads once when the observer's isRecover flag is set, then clears the flag so the next
     * resume does not reload again.
     */
    private void reStartData() {
        if (MessagesObserver.getObserver().isRecover) {
            loadCursorData();
            MessagesObserver.getObserver().isRecover = false;
        }
    }
    
}
