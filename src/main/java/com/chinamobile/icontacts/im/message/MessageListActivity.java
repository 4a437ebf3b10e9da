/*
 * Displays one message conversation, lets the user send SMS or MMS to its one or more recipients,
 * and keeps the typed text draft in step with storage. onCreate resolves the thread and numbers
 * from intent extras and, when one is present, from a conversations or sms URI. It then fills the
 * header and starts LoadMessageListTask, whose result becomes the shared mMessageList shown by a
 * MessageListAdapter. Sending goes through SendMassMessageTask, and MessageStateReceiver callbacks
 * later mark the queued message as sent or failed. Content observers refresh the contact header or
 * reload the list, and onDestroy marks the thread read, saves or deletes the draft and releases
 * receivers, caches and temporary files.
 */
package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.FreeSmsDialog;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.ContactDetailActivity;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;
import com.chinamobile.icontacts.im.message.adapter.MessageListAdapter;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.Conversation;
import com.chinamobile.icontacts.im.message.data.ConversationItemData;
import com.chinamobile.icontacts.im.message.data.DraftCache;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.data.WorkingMessage;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.util.PduCache;
import com.chinamobile.icontacts.im.message.model.SlideshowModel;
import com.chinamobile.icontacts.im.message.model.TextModel;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.util.AttachmentEditor;
import com.chinamobile.icontacts.im.message.util.FreeSmsSendUtil;
import com.chinamobile.icontacts.im.message.util.MessageNotification;
import com.chinamobile.icontacts.im.message.util.MessageSender;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.message.util.SSOUtils;
import com.chinamobile.icontacts.im.message.view.MessageOperationView;
import com.chinamobile.icontacts.im.message.view.MmsViewInterface;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.BaseAddress;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.ContactsObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.observer.MmsPartObserver;
import com.chinamobile.icontacts.im.receiver.MessageStateReceiver;
import com.chinamobile.icontacts.im.receiver.UpdateInterceptSmsReceiver;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.MmsFileUtil;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One object handles every callback the screen needs: pinch zoom and input touches, the call
 * button, send-state broadcasts, observer content changes and the bottom operation bar's buttons.
 */
public class MessageListActivity extends Activity implements View.OnTouchListener, ReceiverCallBack,
		View.OnClickListener, BaseContentObserver.OnContentChangeListener, MessageOperationView.OnOperationListener {

	public static final String TAG = MessageListActivity.class.getSimpleName();
	/**
	 * Extra that carries the thread id; loadFromActivity reads it with -1 as the default when it
	 * is absent.
	 */
	private static final String THREAD_ID_KEY = "THREAD_ID_KEY";
	/**
	 * Extra that carries the recipient number string; createIntent joins several numbers with
	 * commas before storing them here.
	 */
	public static final String NUMBER_KEY = "NUMBER_KEY";
	public static final String NAME_KEY = "NAME_KEY";
	public static final String BODY_KEY = "BODY_KEY";
	public static final String CONVERSATIONS_KEY = "conversations";
	/**
	 * loadFromUri tests this prefix before SMS_TO_SEND_URI_BY_ADDRESS and sends a match to
	 * loadFromThreadId, which parses the thread id from the last path segment.
	 */
	public static final String SMS_TO_SEND_URI_BY_CONVERATION_ID = "content://mms-sms/conversations";
	/**
	 * A URI string starting with this prefix goes to loadFromAddress, which takes the number from
	 * the scheme-specific part; for example sms:12345 gives 12345.
	 */
	public static final String SMS_TO_SEND_URI_BY_ADDRESS = "sms";
	/**
	 * selectSendType picks single mode when the number list has at most one entry and mass mode
	 * when it has more than one.
	 */
	public static final int TYPE_SINGLE_MODE = 1;
	public static final int TYPE_MASS_MODE = 2;
	/**
	 * Message code handled by updateViewHandler, which rebuilds the options menu.
	 */
	private static final int UPDATE_MENU = 2;
	private Context mContext;
	private ListView mListView;
	private Button mBtnCall;
	private TextView mContactName;
	private ImageView mContactIcon;
	private LinearLayout mConversationMain;
	private TextView mContactNumber;

	private List<String> mNumberList;
	/**
	 * Text size for message rows, changed in steps of 1 by the pinch gesture; setTextSize redraws
	 * the list after each change.
	 */
	public float mTextSize = 16;
	private float mMaxTextSize = 54;
	private float mMinTextSize = 10;
	/**
	 * Distance between the two fingers when the second pointer went down; moveZoomTouch compares
	 * every move against this fixed start value.
	 */
	private float mFristTouchDistance;
	private boolean DEBUG = false;
	private boolean mIsFacesDisplay = false;
	private LinearLayout mFacesLayout;
	private EditText mEditText;
	private ProgressDialog mWaittingDialog;
	private ConversationItemData mConversationData;
	private IContactIMAccessor mAccessor;
	/**
	 * Kept equal to the input box text by mInputListener, so saveOrDeleteDraft in onDestroy sees
	 * what the user last typed.
	 */
	private String mDraft = "";
	/**
	 * True once a stored non-blank draft has been loaded, so emptying the box deletes that draft
	 * on exit instead of leaving it behind.
	 */
	private boolean mHasDraft = false;

	private MessageListAdapter mAdapter;
	/**
	 * Stays -1 when neither the extra nor a URI supplied a thread id.
	 */
	private int mThreadId;
	private int mSendType;
	private String mNumber;
	private Contact mContact;
	private Toast mToast;
	private static final String FLAG_KEY = "FLAG_KEY";
	/**
	 * Taken from FLAG_KEY. A value of 1 makes loading, adapter creation and clearing use
	 * KeyWordListDBManager keyed by mNumber instead of the accessor's thread.
	 */
	private int flag = 0;

	private Menu mMenu;
	private MenuItem mSaveOrLookMenuItem;
	private MenuItem mDeleteMenuItem;
	private MessageList mMessageList;

	private MessageSenderQueue mSenderQueue;
	private MessageStateReceiver mMessageStateReceiver;
	/**
	 * Menu rebuilds are posted to the main thread and run later. changeMenuState does nothing
	 * until onCreateOptionsMenu has stored mMenu.
	 */
	private Handler updateViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_MENU:
				changeMenuState();
				break;

			}
		}
	};
	// 免费短信发送相关
	private SharedPreferences sharedPreferences;
	/**
	 * Built in initVar and passed to FreeSmsSendUtil, so the free-SMS code can post the message
	 * codes handled there.
	 */
	private Handler mHandler;
	private FreeSmsSendUtil mFreeSmsSendUtil;
	private AlertDialog dlg;
	/**
	 * This is FreeSmsSendUtil's builder. Code 3 in mHandler creates and shows dlg from it and code
	 * 6 dismisses dlg, so a 6 only works after a 3 has run.
	 */
	private AlertDialog.Builder mbuilder;

	// 彩信相关
	private MessageOperationView mMessageOperationView;
	private AttachmentEditor mAttachmentEditor;
	private WorkingMessage mWorkingMessage;
	private MultimediaMessagePdu mMultimediaMessagePdu;
	private MmsViewInterface mMmsview;
	private PduBody pduBody;
	private PduPart pduPart;

	/**
	 * Only afterTextChanged does work; the other two callbacks are required by the interface.
	 */
	private TextWatcher mInputListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, including programmatic setText calls, so mDraft always
			// matches the box.
			mDraft = s.toString();
		}

	};
	/**
	 * Set to true once saveMmsDraft has persisted the MMS draft.
	 */
	private boolean isSaveMmsDrafts = false;

	/**
	 * Order matters here. initVar must run before initView because FreeSmsSendUtil needs mHandler,
	 * initView must run before addListener and loadData because both use its views, and loadDraft
	 * fills mMessageOperationView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 处理4.0和2.3的兼容性问题
		if (Build.VERSION.SDK_INT < 14) {
			// The theme must be set before super.onCreate and setContentView for it to apply to
			// the inflated layout.
			setTheme(android.R.style.Theme_Light);
		} else {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_list_activity);

		initVar();
		cancelNotify();
		addReceiver();
		initView();
		addListener();
		loadData();
	}

	/**
	 * Both observer registrations are undone by removeListener in onDestroy; the two lists must
	 * stay paired.
	 */
	private void addListener() {
		mConversationMain.setOnTouchListener(this);
		mListView.setOnTouchListener(this);
		mBtnCall.setOnClickListener(this);
		mMessageOperationView.setOnOperationListener(this);
		MessagesObserver.getObserver().addOnContentChangeListener(this);
		ContactsObserver.getObserver().addOnContentChangeListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initVar() {
		mContext = this;
		// The flag defaults to 0 when the extra is missing, which selects the normal thread-based
		// paths.
		flag = getIntent().getIntExtra(FLAG_KEY, 0);
		mAccessor = IContactIMAccessor.getInstance();
		mSenderQueue = MessageSenderQueue.getInstance();
		sharedPreferences = getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		// Codes: 1 reloads free-SMS data, 2 confirms that a free SMS was sent, 3 and 6 show and
		// dismiss dlg, 8 opens a FreeSmsDialog, and 9 shows the String carried in msg.obj through
		// the reused toast.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					mFreeSmsSendUtil.LoadSmsData();
					break;
				case 2:
					Toast.makeText(mContext, "免费短信已发送", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					dlg = mbuilder.create();
					dlg.show();
					break;
				case 6:
					dlg.dismiss();
					break;
				case 8:
					FreeSmsDialog mDialog = new FreeSmsDialog(mContext, 4610);
					mDialog.show(1);
					break;
				case 9:
					showToast((String) msg.obj);
					break;
				}
			}
		};
	}

	private void cancelNotify() {
		MessageNotification.getInstance().cancelNotify();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Lets the shared photo loader continue loading contact pictures for this screen.
		ContactPhotoLoader.getInstance().resume();

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// All cleanup sits in one try so a failure is logged instead of escaping onDestroy; an
		// exception skips every step after it.
		try {
			removeListener();

			// mConversationData is always assigned by loadFromActivity during onCreate, so the
			// thread can be marked read here.
			mConversationData.getConversation().markAsRead();

			// In MMS mode the SMS text draft logic is skipped, so typed text is neither saved nor
			// deleted as an SMS draft.
			if (!mMessageOperationView.isSendMms()) {
				saveOrDeleteDraft();
			}

			// Releases mMessageStateReceiver registered in addReceiver; this calls the private
			// helper, not the Activity method directly.
			unregisterReceiver();

			if (mAdapter != null) {
				mAdapter.unregisterReceiver();
				mAdapter.clear();
			}

			// Deletes obsolete threads asynchronously and empties the PDU cache and temporary MMS
			// files that attachments produced.
			Conversation.asyncDeleteObsoleteThreads(mContext);
			PduCache.getInstance().purgeAll();
			MmsFileUtil.deleteAllFile();

			if (mMessageList != null) {
				mMessageList.clear();
			}
			
			MmsPartObserver.getInstance().deleteObserver(mMessageOperationView);
		} catch (Exception e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
		}
	}

	private void removeListener() {
		MessagesObserver.getObserver().removeOnContentChangeListener(this);
		ContactsObserver.getObserver().removeOnContentChangeListener(this);

	}

	/**
	 * Every item is added to group 0, so removing the group and adding the items again lets the
	 * save/look item switch once contact data changes.
	 */
	private void changeMenuState() {
		if (mMenu != null) {
			mMenu.removeGroup(0);
			initMenuItem(mMenu);
		}
	}

	/**
	 * Blank text counts as empty. For example, "  " with a loaded draft deletes it, "  " without
	 * one does nothing, and "hi" is always saved.
	 */
	private void saveOrDeleteDraft() {
		if (!TextUtils.isEmpty(mDraft.trim())) {
			saveDraft(true);
		} else if (mHasDraft) {
			deleteDraft(true);
		}
	}

	private void unregisterReceiver() {
		unregisterReceiver(mMessageStateReceiver);
	}

	/**
	 * OPhone devices use an insert variant that also takes mNumber. The draft flag goes to the
	 * conversation object or, when there is none, to DraftCache by thread id.
	 */
	private void saveDraft(boolean isShowTip) {
		if (ApplicationUtils.isOphone()) {
			mAccessor.insertDraftSmsMessageOphone(mThreadId, mDraft, mNumber);
		} else {
			mAccessor.insertDraftSmsMessage(mThreadId, mDraft);
		}
		if (mConversationData != null) {
			mConversationData.getConversation().setDraftState(true);
		} else {
			DraftCache.getInstance().setDraftState(mThreadId, true);
		}
		if (isShowTip) {
			showTipMsg(getString(R.string.message_list_save_draft));
		}
	}

	/**
	 * The local text and flag are reset first, so a later saveOrDeleteDraft finds nothing to save
	 * or delete.
	 */
	private void deleteDraft(boolean isShowTip) {
		mDraft = "";
		mHasDraft = false;
		mAccessor.deleteDraftSmsMessage(mThreadId);
		mConversationData.getConversation().setDraftState(false);
		if (isShowTip) {
			showTipMsg(getString(R.string.message_list_delete_draft));
		}
	}

	/**
	 * The receiver is built with this activity as its ReceiverCallBack, so send results arrive in
	 * ReceiveResult.
	 */
	private void addReceiver() {
		mMessageStateReceiver = new MessageStateReceiver(this);
		registerReceiver(mMessageStateReceiver, new IntentFilter(MessageStateReceiver.Action));
	}

	private void initView() {
		mConversationMain = (LinearLayout) findViewById(R.id.conversation_main);
		mBtnCall = (Button) findViewById(R.id.message_img_call);
		mContactIcon = (ImageView) findViewById(R.id.message_img_header);
		mContactIcon.setImageResource(R.drawable.default_contact_head_icon);
		mContactName = (TextView) findViewById(R.id.message_txt_name);
		mContactName.setText(null);
		mContactNumber = (TextView) findViewById(R.id.message_txt_number);

		mListView = (ListView) findViewById(R.id.message_List);
		mListView.setDivider(null);// 不显示分割线
		mListView.setDividerHeight(0);
		mListView.setScrollbarFadingEnabled(true);
		mListView.setStackFromBottom(false);// 从第一条消息显示
		// Always-scroll keeps the newest row in view as items arrive. fristZoomTouch switches it
		// to normal during a pinch, and sendMessage switches it back.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		mMessageOperationView = MessageOperationView.create(mContext,
				(ViewGroup) findViewById(R.id.message_bottom_bar_layout));

		// One WorkingMessage is shared between this activity and the operation view; saveMmsDraft
		// later reads its slideshow.
		mWorkingMessage = WorkingMessage.createEmpty(mContext);
		mMessageOperationView.setmWorkingMessage(mWorkingMessage);
		mMessageOperationView.addTextChangedListener(mInputListener);
		// The operation view is registered with MmsPartObserver here and deleted from it in
		// onDestroy.
		MmsPartObserver.getInstance().addObserver(mMessageOperationView);
		mEditText = mMessageOperationView.getContentEdit();
		mEditText.setOnTouchListener(this);
		mAttachmentEditor = (AttachmentEditor) findViewById(R.id.attachment_editor);
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, 0);
		// The input box and handler are passed in, so free-SMS results can fill the box and post
		// codes to mHandler.
		mFreeSmsSendUtil = new FreeSmsSendUtil(mContext, null, sharedPreferences, mHandler, SSOUtils
				.getInstance(mContext), mMessageOperationView);
		mbuilder = mFreeSmsSendUtil.builder;
	}

	/**
	 * Identity and header data load synchronously and the messages load on a background task. Any
	 * exception here finishes the activity through startMainActivity.
	 */
	private void loadData() {
		try {
			loadFromUri();
			updateInfoFromView();
			// When no number was found at all, this closes the screen.
			ifNumberIsNullStartMainActivity();
			LoadMessageListTask task = new LoadMessageListTask();
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
			LogCat.getInstance().log(e);
			startMainActivity();
		}
	}

	private void ifNumberIsNullStartMainActivity() {
		if (TextUtils.isEmpty(mNumber)) {
			startMainActivity();
		}
	}

	/**
	 * No activity is started; finishing returns the user to whatever screen opened this one.
	 */
	private void startMainActivity() {
		finish();
	}

	/**
	 * Extras are read first, then a data URI, when present, overrides the thread id, conversation
	 * and number list.
	 */
	private void loadFromUri() {
		loadFromActivity();

		Uri fromUri = getIntent().getData();
		if (fromUri != null) {
			if (fromUri.toString().startsWith(SMS_TO_SEND_URI_BY_CONVERATION_ID)) {
				loadFromThreadId(fromUri);
			} else if (fromUri.toString().startsWith(SMS_TO_SEND_URI_BY_ADDRESS)) {
				loadFromAddress(fromUri);

			}
		}
	}

	/**
	 * getRawContactId reads mContact, so this must run after loadContactInfo; updateInfoFromView
	 * keeps that order. The menu refresh is posted and runs after this method returns.
	 */
	private void displayPersonImg() {
		long startTime = SystemClock.uptimeMillis();

		int contactId = getRawContactId();
		Message messageMenu = updateViewHandler.obtainMessage(UPDATE_MENU);
		messageMenu.sendToTarget();

		ContactPhotoLoader.getInstance().loadPhoto(mContactIcon, contactId);

		long costTime = SystemClock.uptimeMillis() - startTime;

		if (DEBUG) {
			Log.e(TAG, "call displayPersonImg() ---> costTime:" + costTime + " ms");
		}
	}

	/**
	 * Fetches the contact for the primary number; the header, menu item and add-contact action all
	 * read mContact.
	 */
	private void loadContactInfo() {
		mContact = mAccessor.getContactInfoForPhoneNumber(mNumber);
		Contact.get(mNumber, true);
	}

	/**
	 * An empty number opens ComposeMessageActivity and finishes this one. Otherwise the thread is
	 * found or created for the number, and errors are only logged, leaving the state from
	 * loadFromActivity with mNumber already replaced.
	 */
	private void loadFromAddress(Uri smsUri) {

		if (DEBUG) {
			Log.d(TAG, "smsUri.toString()--->" + smsUri.toString());
		}
		mNumber = smsUri.getSchemeSpecificPart();
		if (TextUtils.isEmpty(mNumber)) {
			Intent intent = new Intent(mContext, ComposeMessageActivity.class);
			startActivity(intent);
			finish();
		} else {
			try {
				// The provider returns a long thread id, which is narrowed to int to match
				// mThreadId.
				mThreadId = (int) Telephony.Threads.getOrCreateThreadId(mContext, mNumber);
				Conversation conv = Conversation.get(mContext, mThreadId, true);
				mConversationData = new ConversationItemData(mContext, conv);
				conv.markAsRead();
				loadNumberList();
			} catch (Exception e) {
				LogCat.getInstance().log(e);
			}
		}
	}

	/**
	 * With several numbers the header hides the icon and shows comma-joined names, falling back to
	 * the number when a name is missing. For example, numbers [A, B] where only A is named Ann
	 * show "Ann,B" above "A,B".
	 */
	private void displayNameOrNumber() {
		long startTime = SystemClock.uptimeMillis();

		if (mNumberList != null && mNumberList.size() > 1) {
			StringBuilder builderName = new StringBuilder();
			StringBuilder builderNumber = new StringBuilder();
			for (int i = 0; i < mNumberList.size(); i++) {
				builderNumber.append(mNumberList.get(i));
				String aname = mConversationData.getContacts().get(i).getName();
				if (TextUtils.isEmpty(aname)) {
					builderName.append(mNumberList.get(i));
				} else {
					builderName.append(aname);
				}

				// The separator is added after every entry except the last.
				if (mNumberList.size() - 1 != i) {
					builderName.append(",");
					builderNumber.append(",");
				}
			}
			mContactIcon.setVisibility(View.GONE);
			mContactName.setText(builderName.toString());
			mContactNumber.setText(builderNumber.toString());
		} else {
			if (!TextUtils.isEmpty(mNumber)) {
				mContactNumber.setText(mNumber);
			}

			if (mContact != null && !TextUtils.isEmpty(mContact.getName())) {
				mContactName.setText(mContact.getName());
			} else {
				mContactName.setText(getString(R.string.message_list_unknow_name));
			}
		}
		long costTime = SystemClock.uptimeMillis() - startTime;

		if (DEBUG) {
			Log.e(TAG, "call displayNameOrNumber() ---> costTime:" + costTime + " ms");
		}
	}

	/**
	 * Only used in mass mode. Box types at or above MESSAGE_TYPE_SENT (sent, draft, outbox,
	 * failed, queued) read the recipient field, and inbox messages read the sender.
	 */
	private void loadNameIntoMessageObject() {
		for (int i = 0; i < mMessageList.size(); i++) {

			com.chinamobile.icontacts.im.message.model.Message message = mMessageList.get(i);
			String number = null;
			if (message.getBoxType() >= Telephony.Sms.MESSAGE_TYPE_SENT) {
				number = message.getTo();
			} else {
				number = message.getFrom();
			}

			// For semicolon-separated recipients only named numbers are kept, joined by ";\n\t";
			// for example "A;B" with only B named Bob gives "Bob". When none is named, the contact
			// name is left as it was.
			if (number.contains(";")) {

				String[] numbers = number.split(";");
				StringBuilder builder = new StringBuilder();
				for (int j = 0; j < numbers.length; j++) {
					String aname = Contact.getNameByNumber(numbers[j]);
					if (!TextUtils.isEmpty(aname)) {
						if (builder.length() != 0) {
							builder.append(";\n\t");
						}
						builder.append(aname);
					}
				}

				if (builder.length() != 0) {
					message.setContactName(builder.toString());
				}
			} else {
				String aname = Contact.getNameByNumber(number);

				if (DEBUG) {
					Log.d(TAG, "get_msg_from_number--->" + message.getFrom());
					Log.d(TAG, "aname--->" + aname);
				}

				// A single number with no contact name shows the number itself.
				if (!TextUtils.isEmpty(aname)) {
					message.setContactName(aname);
				} else {
					message.setContactName(number);
				}
			}

		}

	}

	/**
	 * Conversation.get runs even when the extra was missing and the thread id is -1; loadFromUri
	 * may replace the result afterwards.
	 */
	private void loadFromActivity() {
		long startTime = SystemClock.uptimeMillis();

		mNumber = getIntent().getStringExtra(NUMBER_KEY);
		mThreadId = getIntent().getIntExtra(THREAD_ID_KEY, -1);
		Conversation conversation = Conversation.get(mContext, mThreadId, true);
		mConversationData = new ConversationItemData(mContext, conversation);

		loadNumberList();

		loadDraft();

		long costTime = SystemClock.uptimeMillis() - startTime;

		if (DEBUG) {
			Log.e(TAG, "call loadByOtherActivity() ---> costTime:" + costTime + " ms");
		}
	}

	/**
	 * When no number extra was given, the first conversation address becomes mNumber. When the
	 * conversation has no numbers, mNumber alone becomes the list, so later code sees at least one
	 * entry.
	 */
	private void loadNumberList() {

		if (TextUtils.isEmpty(mNumber) && mConversationData.isHasContact()) {
			mNumber = mConversationData.getAddress(0);
		}
		Log.d(TAG, "numbers size--->" + mConversationData.getContacts().getNumberArrayList().size());
		mNumberList = mConversationData.getContacts().getNumberArrayList();
		if (mNumberList.isEmpty()) {
			mNumberList.add(mNumber);
		}
	}

	/**
	 * A non-blank stored draft sets mHasDraft and is copied into the input box.
	 */
	private void loadDraft() {
		mDraft = mAccessor.readDraftSmsMessage(mConversationData.getConversation());
		if (!TextUtils.isEmpty(mDraft.trim())) {
			mHasDraft = true;
			mMessageOperationView.fillContent(mDraft);
		}
	}

	private void loadFromThreadId(Uri smsUri) {
		List<String> paths = smsUri.getPathSegments();
		if (DEBUG) {
			Log.d(TAG, "smsUri.toString()--->" + smsUri.toString());
		}

		if (paths != null && paths.size() > 0 && paths.get(0).equals(CONVERSATIONS_KEY)) {
			mThreadId = Integer.parseInt(smsUri.getLastPathSegment());
			Conversation conv = Conversation.get(mContext, mThreadId, true);
			mConversationData = new ConversationItemData(mContext, conv);
			conv.markAsRead();
			loadNumberList();
			if (DEBUG) {
				Log.d(TAG, "smsUri.getLastPathSegment()--->" + smsUri.getLastPathSegment());
				Log.d(TAG, "number--->" + mNumber);
			}

		}

	}

	/**
	 * Runs both at start-up and whenever onContentChange reports code 3; each run replaces
	 * mMessageList only when it gets a result.
	 */
	private class LoadMessageListTask extends AsyncTask<Void, Integer, MessageList> {

		@Override
		protected MessageList doInBackground(Void... params) {
			MessageList list = null;
			try {
				long startTime = SystemClock.uptimeMillis();
				// Keyword mode reads by number and then removes FLAG_KEY from the intent; the flag
				// field itself keeps the value 1.
				if (flag == 1) {

					list = KeyWordListDBManager.getMessageList(mNumber);

					MessageListActivity.this.getIntent().removeExtra(FLAG_KEY);
				} else {
					list = mAccessor.getMessageList(mThreadId);
				}

				long costTime = SystemClock.uptimeMillis() - startTime;
				if (DEBUG) {
					Log.e(TAG, "cost time:" + costTime + " ms");
				}
			} catch (Exception e) {
				LogCat.getInstance().log(e);
			}

			// After a failure this returns null and the previous list is kept.
			return list;
		}

		@Override
		protected void onPostExecute(MessageList result) {
			if (result != null) {
				mMessageList = result;
			}
			// setListData ignores a null list, so a failed first load leaves the screen empty
			// without an adapter.
			setListData();
		}

		@Override
		protected void onPreExecute() {

		}

	};

	/**
	 * Fast scroll is turned on only above 200 rows; exactly 200 leaves it off.
	 */
	private void setMessageListFastScroll() {
		if (mAdapter.getCount() > 200) {
			mListView.setFastScrollEnabled(true);
		} else {
			mListView.setFastScrollEnabled(false);
		}

	}

	/**
	 * Used for both one and several recipients. The thread id is looked up for the whole number
	 * set and the message is prepared off the main thread, then sent on it.
	 */
	private class SendMassMessageTask extends AsyncTask<Void, Void, MessageList> {

		@Override
		protected MessageList doInBackground(Void... params) {

			// The provider creates the thread when none exists for this exact recipient set.
			int threadId = (int) Telephony.Threads.getOrCreateThreadId(mContext, MessageUtils
					.numberListToSet(mNumberList));

			// 按彩信发送的方式准备消息
			MessageList list = mMessageOperationView.prepareMessage(threadId, mNumberList);

			return list;
		}

		@Override
		protected void onPostExecute(MessageList result) {
			super.onPostExecute(result);
			mMessageOperationView.sendMessage();

			// Jumps to the last row of the current list after the send starts.
			mListView.setSelection(mMessageList.size() - 1);
			if (mWaittingDialog != null) {
				mWaittingDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// With one recipient no dialog is shown, which is why onPostExecute checks
			// mWaittingDialog for null.
			if (mNumberList.size() > 1) {
				initSendMassMessageWaittingDialog("信息正在发送...");
				mWaittingDialog.show();
			}
		}

	}

	/**
	 * In keyword mode it removes the stored messages for mNumber and broadcasts
	 * UpdateInterceptSmsReceiver.Action; otherwise it deletes the given thread. Afterwards it
	 * clears the list and finishes the activity.
	 */
	private class CleanAllMessageTask extends AsyncTask<Object, Integer, Integer> {

		int threadId = 0;

		public CleanAllMessageTask(int threadId) {
			this.threadId = threadId;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			try {
				if (flag == 1) {
					KeyWordListDBManager.deleteInsertSmsMessage(mNumber);
					Intent intent = new Intent(UpdateInterceptSmsReceiver.Action);
					sendBroadcast(intent);
				} else {
					mAccessor.deleteConverstionByThreadId(threadId);
				}
			} catch (Exception e) {
				LogCat.getInstance().log(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (mMessageList != null) {
				mMessageList.clear();
			}
			notifyDataSetChanged();
			mWaittingDialog.dismiss();
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing the box also sets mDraft to empty through mInputListener, so onDestroy
			// deletes a stored draft instead of saving one.
			mMessageOperationView.getContentEdit().setText(null);
			initDeleteWaittingDialog(getString(R.string.message_list_clearing_conv_text));
			mWaittingDialog.show();
		}
	}

	/**
	 * The adapter is created once, using the keyword variant when flag is 1, and later loads only
	 * swap its data. The list then jumps to the last row.
	 */
	private void setListData() {
		if (mMessageList != null) {
			if (mSendType == TYPE_MASS_MODE) {
				loadNameIntoMessageObject();
			}
			if (mAdapter == null) {

				if (flag == 1) {
					createAdapterOther();
				} else {
					createAdapter();
				}

			} else {
				mAdapter.changeDataSet(mMessageList);
			}
			mListView.setSelection(mMessageList.size() - 1);

			setMessageListFastScroll();
		}
	}

	private void createAdapter() {
		mAdapter = new MessageListAdapter(this, mMessageList, mSendType);
		mListView.setAdapter(mAdapter);
	}

	private void createAdapterOther() {
		mAdapter = new MessageListAdapter(this, mMessageList, mSendType, flag);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void ReceiveResult(String msg, String ReceiverName, Object object) {
		// Only results from MessageStateReceiver are handled. Exceptions, including a
		// ClassCastException on an unexpected object, are only logged.
		if (ReceiverName.equalsIgnoreCase(MessageStateReceiver.ReceiverName)) {
			try {
				dealMessageState((MessageStateReceiver.MessageState) object);
			} catch (Exception e) {
				e.printStackTrace();
				LogCat.getInstance().log(e);
			}
		}
	}

	private void dealMessageState(MessageStateReceiver.MessageState state) {
		Integer id = state.messageId;
		Integer statusCode = state.StateCode;
		// RESULT_OK marks the message sent, and any other code marks it failed; both show a toast.
		switch (statusCode) {
		case Activity.RESULT_OK:
			updateState(id, Telephony.Sms.MESSAGE_TYPE_SENT);
			showTipMsg(getString(R.string.message_list_send_success));
			break;
		default:
			updateState(id, Telephony.Sms.MESSAGE_TYPE_FAILED);
			showTipMsg(getString(R.string.message_list_send_failure));
			break;
		}

	}

	/**
	 * Finds the sender cached under the message id, sets its message's box type, removes the cache
	 * entry and redraws the list rows.
	 */
	private void updateState(int messageId, int type) {
		MessageSender sneder = mSenderQueue.getCache(messageId);
		com.chinamobile.icontacts.im.message.model.Message message = sneder.getMessage();
		message.setBoxType(type);
		mSenderQueue.removeCache(messageId);
		mAdapter.notifyDataSetChanged();
	}

	private void showTipMsg(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	private void displayFaceView() {
		setFaceLayoutDisplay(mIsFacesDisplay);
	}

	private void callPhone(String mphone) {
		// ACTION_CALL dials the number directly after MessageUtils.numberFilter has processed it.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + MessageUtils.numberFilter(mphone)));
		startActivity(intent);
	}

	/**
	 * Each item is "name\tnumber", with 陌生人 used when the contact has no name. A tap splits the
	 * item at the tab and dials the second part, so "Ann\t123" dials 123.
	 */
	private AlertDialog createMultiAddressDialog() {
		final int size = getContactSize();
		final String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			String name = mConversationData.getContacts().get(i).getName();
			String number = mConversationData.getContacts().get(i).getNumber();
			String persionInfo = null;
			if (TextUtils.isEmpty(name)) {
				persionInfo = "陌生人" + "\t" + number;
			} else {
				persionInfo = name + "\t" + number;
			}
			items[i] = persionInfo;
		}

		return new AlertDialog.Builder(mContext).setTitle(R.string.select_call_address).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phone = items[which].split("\t")[1];
						callPhone(phone);
					}
				}).create();
	}

	/**
	 * Empty content does nothing. checkNumber only shows a toast for an invalid number; it does
	 * not stop the send.
	 */
	private void sendMessage() {
		if (!mMessageOperationView.isContentEmpty()) {
			checkNumber(mSendType);
			if (mHasDraft) {
				// The MMS draft for this thread is also removed when the bar is in MMS mode or
				// reports a draft.
				if (mMessageOperationView.isSendMms() || mMessageOperationView.getisDrafts()) {
					mWorkingMessage.asyncDeleteDraftMmsMessage(mConversationData.getConversation().getThreadId());
					
				}
				deleteDraft(false);
			}

			// Restores auto-scroll, which a pinch may have turned off, so the new message scrolls
			// into view.
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			SendMassMessageTask task = new SendMassMessageTask();
			task.execute();
		}
	}

	private void initSendMassMessageWaittingDialog(String string) {
		mWaittingDialog = ApplicationUtils.createWaittingDialog(mContext, string);
	}

	/**
	 * Mass mode stops at the first invalid entry, so it shows at most one toast.
	 */
	private void checkNumber(int type) {
		switch (type) {
		case TYPE_SINGLE_MODE:
			if (mNumber == null || !MessageUtils.isPhone(mNumber)) {
				Toast
						.makeText(mContext,
								getString(R.string.message_list_number_illegal, mNumber),
								Toast.LENGTH_LONG).show();
			}
			break;
		case TYPE_MASS_MODE:
			for (int i = 0; i < mNumberList.size(); i++) {
				if (mNumberList.get(i) == null || !MessageUtils.isPhone(mNumberList.get(i))) {
					Toast.makeText(mContext,
							getString(R.string.message_list_number_illegal, mNumberList.get(i)), Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
			break;
		}
	}

	@Override
	public void ReceiveResult(String msg, String ReceiverName) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so changeMenuState can rebuild its items later.
		mMenu = menu;
		initMenuItem(menu);
		return true;
	}

	/**
	 * Builds one "name\tnumber" line for each contact, using the same fallback name as the call
	 * dialog; the substring drops the trailing newline.
	 */
	private void showContactInfo(final int tdoSize) {
		StringBuffer infoBuff = new StringBuffer();
		for (int i = 0; i < tdoSize; i++) {
			String name = mConversationData.getContacts().get(i).getName();
			String number = mConversationData.getContacts().get(i).getNumber();
			String persionInfo = null;
			if (TextUtils.isEmpty(name)) {
				persionInfo = "陌生人" + "\t" + number;
			} else {
				persionInfo = name + "\t" + number;
			}
			infoBuff.append(persionInfo + "\n");
		}

		String infoStr = infoBuff.toString().substring(0, infoBuff.toString().length() - 1);

		new AlertDialog.Builder(mContext).setTitle("查看联系人").setMessage(infoStr).setPositiveButton("确定", null).create()
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int contactSize = getContactSize();
		int contactId = getRawContactId();
		// Item 1 opens the contact detail in single mode when a contact id exists and otherwise
		// starts adding one; in mass mode it lists every contact. Item 2 asks whether to clear the
		// conversation.
		switch (item.getItemId()) {
		case 1:
			if (mSendType == TYPE_SINGLE_MODE) {
				if (contactId != 0) {
					startContactDetail(contactId);
				} else {
					startAddContact();
				}
			} else if (mSendType == TYPE_MASS_MODE) {
				showContactInfo(contactSize);
			}
			break;
		case 2:
			showClearMessageDialog();
			break;
		}
		return true;
	}

	private void startContactDetail(int id) {
		startActivity(ContactDetailActivity.createIntent(mContext, id, "MOBILE_CONTACT"));
	}

	private void showClearMessageDialog() {
		new AlertDialog.Builder(mContext).setTitle(getString(R.string.message_list_clear_conv_title)).setMessage(
				getString(R.string.message_list_clear_conv_text)).setPositiveButton(
				getString(R.string.message_list_item_delete_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses mThreadId as it stands when the user confirms.
						CleanAllMessageTask casTask = new CleanAllMessageTask(mThreadId);
						casTask.execute();
					}
				}).setNegativeButton(getString(R.string.message_list_item_delete_cancel), null).create().show();
	}

	private void initMenuItem(Menu menu) {
		int contactSize = getContactSize();
		int contactId = getRawContactId();
		// "Save contact" appears only when there is no contact id and at most one contact;
		// otherwise the item offers to view the contact.
		if (contactId <= 0 && contactSize <= 1) {
			mSaveOrLookMenuItem = menu.add(0, 1, 1, R.string.msg_save_contact);
			mSaveOrLookMenuItem.setIcon(R.drawable.sms_save_contact);
		} else {
			mSaveOrLookMenuItem = menu.add(0, 1, 1, R.string.msg_look_contact);
			mSaveOrLookMenuItem.setIcon(R.drawable.sms_look_contact);
		}
		mDeleteMenuItem = menu.add(0, 2, 2, R.string.msg_clear_contact);
		mDeleteMenuItem.setIcon(R.drawable.sms_delete_all);
	}

	private int getRawContactId() {
		// OPhone devices use the raw contact id and other devices use the contact id.
		return ApplicationUtils.isOphone() ? mContact.getRawContactId() : mContact.getContactId();
	}

	private int getContactSize() {
		// Returns 0 when there is no conversation data yet.
		return mConversationData != null ? mConversationData.getContacts().size() : 0;
	}

	private void initDeleteWaittingDialog(String msg) {
		mWaittingDialog = new ProgressDialog(mContext);
		mWaittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaittingDialog.setMessage(msg);
		mWaittingDialog.setIndeterminate(false);
		// The dialog cannot be cancelled, so the user waits until the clearing task dismisses it.
		mWaittingDialog.setCancelable(false);
	}

	public void setFaceLayoutDisplay(boolean isDisplay) {
		if (mIsFacesDisplay) {
			mFacesLayout.setVisibility(View.GONE);
			mIsFacesDisplay = false;
		} else {
			mFacesLayout.setVisibility(View.VISIBLE);
			mIsFacesDisplay = true;
		}
	}

	/**
	 * Passes mNumber as a single address with type 2 to the accessor, which builds the
	 * insert-or-edit intent; the result comes back under request code 10.
	 */
	private void startAddContact() {
		iContactStats.getInstance(mContext).set_Contact_Operate();// 统计联系人操作次数
		List<BaseAddress> list = new ArrayList<BaseAddress>();
		Address address = new Address();
		address.setType(2);
		address.setValue(mNumber);
		list.add(address);
		Intent intent = mAccessor.getInsertOrEditContactIntent(list);
		startActivityForResult(intent, 10);
	}

	/**
	 * Euclidean distance between the first two pointers, so the event needs at least two pointers;
	 * points (0,0) and (3,4) give 5.
	 */
	private float pointsDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the input box closes the MMS option panel.
		if (v == mEditText) {

			this.findViewById(R.id.MMS_option).setVisibility(View.GONE);
		}
		// Masking removes the pointer index bits, so a second finger going down matches
		// ACTION_POINTER_DOWN whatever its index.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			fristZoomTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			moveZoomTouch(event);
			break;
		}
		// Returning false lets the touched view still handle the event, such as scrolling or text
		// entry.
		return false;
	}

	/**
	 * Each move event while the fingers are farther apart than at the start adds 1, and each one
	 * while closer subtracts 1. The bound is checked before the step, so the size can reach 55 at
	 * the top and 9 at the bottom.
	 */
	private void moveZoomTouch(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			float nowDistance = pointsDistance(event);
			if (nowDistance - mFristTouchDistance > 0) {
				if (mTextSize > mMaxTextSize) {
					return;
				}
				mTextSize += 1;
				setTextSize(mTextSize);
			}
			if (nowDistance - mFristTouchDistance < 0) {
				if (mTextSize < mMinTextSize) {
					return;
				}
				mTextSize -= 1;
				setTextSize(mTextSize);
			}
		}
	}

	/**
	 * Redraws the list so rows pick up the new size.
	 */
	public void setTextSize(float size) {
		mTextSize = size;
		notifyDataSetChanged();
	}

	private void fristZoomTouch(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			mFristTouchDistance = pointsDistance(event);
			// Normal transcript mode stops the list from jumping to the bottom while the user
			// pinches.
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		}
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_img_call:
			// Mass mode lets the user pick which recipient to call; single mode dials mNumber.
			if (mSendType == TYPE_MASS_MODE) {
				createMultiAddressDialog().show();
			} else if (mSendType == TYPE_SINGLE_MODE) {
				callPhone(mNumber);
			}
			break;
		}
	}

	private static Intent createBaseIntent(Context context) {
		return new Intent(context, MessageListActivity.class);
	}

	/**
	 * The comma-split numbers are deduplicated in a set for the thread lookup, and each one is
	 * cached through Contact.get. "1,2,1" looks up the thread for {1,2}, but the extra keeps the
	 * original string.
	 */
	public static Intent createIntent(Context context, String numbers) {
		String[] tempNumbers = numbers.split(",");
		HashSet<String> recipients = new HashSet<String>();
		for (int i = 0; i < tempNumbers.length; i++) {
			recipients.add(tempNumbers[i]);
			Contact.get(tempNumbers[i], true);
		}
		// Queries or creates the thread through the provider on the calling thread.
		int threadId = (int) Telephony.Threads.getOrCreateThreadId(context, recipients);
		Intent intent = createBaseIntent(context);
		intent.putExtra(NUMBER_KEY, numbers);
		intent.putExtra(THREAD_ID_KEY, threadId);
		return intent;
	}

	public static Intent createIntent(Context context, String numbers, int flag) {
		Intent intent = createIntent(context, numbers);
		// Sets the flag on top of the normal number-based intent; 1 selects the keyword paths.
		intent.putExtra(FLAG_KEY, flag);
		return intent;
	}

	/**
	 * Joins the numbers with commas and delegates, so the receiving side splits them again in the
	 * same way.
	 */
	public static Intent createIntent(Context context, List<String> numbers) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < numbers.size(); i++) {
			builder.append(numbers.get(i));
			if (i != numbers.size() - 1) {
				builder.append(",");
			}
		}

		return createIntent(context, builder.toString());
	}

	/**
	 * Only the thread is given; loadNumberList later takes the number from the conversation's
	 * first address.
	 */
	public static Intent createIntent(Context context, int threadId) {
		Intent intent = createBaseIntent(context);
		intent.putExtra(THREAD_ID_KEY, threadId);
		return intent;
	}

	public static Intent createIntent(Context context, int threadId, String numbers) {
		Intent intent = createIntent(context, threadId);
		intent.putExtra(NUMBER_KEY, numbers);
		return intent;
	}

	public static Intent createIntent(Context context, String numbers, String body) {
		Intent intent = createIntent(context, numbers);
		intent.putExtra(BODY_KEY, body);
		return intent;
	}

	@Override
	public void ReceiveResult(int msg, String ReceiverName) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}

	/**
	 * Removes the row from the shared list and passes the list to the adapter again so the view
	 * updates.
	 */
	public void removeListData(int position) {
		mMessageList.remove(position);
		if (mAdapter != null) {
			mAdapter.changeDataSet(mMessageList);
		}
	}

	public void ifOffMessageListActivity() {
		mMessageList.size();
		// Closes the screen once no messages are left.
		if (mMessageList.size() == 0) {
			finish();
		}
	}

	@Override
	public void onContentChange(int whoChanged) {
		// Code 1 refreshes the header and contact data, code 3 reloads the messages in the
		// background, and other codes are ignored.
		switch (whoChanged) {
		case 1:
			updateInfoFromView();
			break;
		case 3:
			LoadMessageListTask task = new LoadMessageListTask();
			task.execute();
			break;
		}
	}

	/**
	 * loadContactInfo runs first because both the header and the photo read mContact; the send
	 * type is chosen last from mNumberList.
	 */
	private void updateInfoFromView() {
		loadContactInfo();
		displayNameOrNumber();
		displayPersonImg();
		selectSendType();
	}

	private void selectSendType() {
		if (mNumberList != null && mNumberList.size() > 1) {
			mSendType = TYPE_MASS_MODE;
		} else {
			mSendType = TYPE_SINGLE_MODE;
		}
	}

	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showToast(String msg) {
		// One toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		} else {
			mToast.cancel();
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public void onSendClick(int i) {
		switch (i) {
		case R.id.photograph:// 拍照
			Log.e("获取手机具体型号", "the type of the mobile is ------" + ApplicationUtils.getMobileManufacturer());
			// On HONEYCOMB_MR2 or lower with a non-HTC model, createMmsIntent gets 3, otherwise 1;
			// both results return under request code 5121.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2
					&& !ApplicationUtils.getMobileModel().contains("HTC")) {
				startActivityForResult(MessageUtils.createMmsIntent(3, this), 5121);
			} else {
				startActivityForResult(MessageUtils.createMmsIntent(1, this), 5121);
			}
			break;
		case R.id.picture:// 图片
			Intent intentPicture = new Intent();
			intentPicture.setType("image/*");// 选择图片
			intentPicture.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentPicture, 5120);
			break;
		case R.id.wonderful_sms_btn:// 精彩短信
			// A user who is not logged in is sent to the login screen under request code 8886, and
			// onActivityResult then reloads free-SMS data. A logged-in user either goes through
			// startIs139User or has the data loaded directly.
			boolean isLogin = sharedPreferences.getBoolean("login", false);
			String username = sharedPreferences.getString("username1", "");
			if (!isLogin) {
				Intent intent = new Intent();
				intent.setClass(mContext, SettingNewLoginActivity.class);
				startActivityForResult(intent, 8886);
			} else {
				if (!mFreeSmsSendUtil.isIs139UserBoolean()) {
					mFreeSmsSendUtil.startIs139User(username);
				} else {
					mFreeSmsSendUtil.LoadSmsData();
				}
			}

			break;
		case R.id.record:// 录音
			Intent intentRecord = new Intent("android.provider.MediaStore.RECORD_SOUND");
			startActivityForResult(intentRecord, 5125);
			break;
		case R.id.camera_shooting:// 摄像
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(intent, 5123);
			break;
		case R.id.voice_frequency:// 音频
			Intent intentVoice = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择音频");
			startActivityForResult(intentVoice, 5124);
			break;
		case R.id.video:// 视频
			Intent intentVideo = new Intent();
			intentVideo.setType("video/*");// 选择视频
			intentVideo.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentVideo, 5122);
			break;
		case R.id.message_img_face_input:
			hideSoftInput();
			break;
		case R.id.message_btn_send_msg:// 发送

			// MMS mode checks the recipients first. An empty list, or header text that is not a
			// valid phone with no comma after its first character, stops the send with a toast;
			// "123,456" passes, while ",123" fails because the comma sits at index 0.
			if (mMessageOperationView.isSendMms()) {

				String iPhone = mContactNumber.getText().toString();
				String symbol = ",";
				List<String> listPhone = this.mNumberList;
				if (listPhone.isEmpty()) {
					showToast("收件人不能为空!");
					break;
				}
				if (!TextUtils.isEmpty(iPhone) && !(MessageUtils.isPhone(iPhone))) {

					int site = iPhone.indexOf(symbol);
					if (site <= 0) {

						showToast("收件人号码无效!");
						break;
					}

				}
				SendMassMessageTask task = new SendMassMessageTask();
				task.execute();
				hideSoftInput();
			} else {
				sendMessage();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result for 8886 other than 6677 reloads free-SMS data.
		if (requestCode == 8886 && resultCode != 6677) {
			mFreeSmsSendUtil.LoadSmsData();
		}
		// Code 8765 copies the "wonderful_sms" text into the input box. For the other codes, 5121
		// needs RESULT_OK and any other code needs non-null data before the result goes to
		// showMmsView with its request code.
		if (requestCode == 8765) {
			if (data != null) {
				mMessageOperationView.fillContent(data.getStringExtra("wonderful_sms"));
			}
		} else if ((requestCode == 5121) ? resultCode == RESULT_OK : data != null) {

			try {
				mMessageOperationView.showMmsView(data, requestCode);
			} catch (MmsException e) {
				e.printStackTrace();
			}
		}

	}

	private void hideSoftInput() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The soft keyboard is hidden only when the input method manager reports it active, using
		// the input box's window token.
		if (m.isActive()) {

			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * 按返回键时先收起彩信选项
	 */
	public void onBackPressed() {

		if (this.findViewById(R.id.MMS_option).getVisibility() == View.VISIBLE) {

			this.findViewById(R.id.MMS_option).setVisibility(View.GONE);

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 横竖屏切换
	 * 
	 * @param: newConfig
	 * @return: void
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Recipients are taken without scrubbing because they are MMS addresses. The subject is set
	 * only when non-empty, and the date is in seconds, so 12345000 ms becomes 12345.
	 */
	private static SendReq makeSendReq(Conversation conv, CharSequence subject) {
		String[] dests = conv.getRecipients().getNumbers(false /* don't scrub for MMS address */);
		SendReq req = new SendReq();
		EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(dests);
		if (encodedNumbers != null) {
			req.setTo(encodedNumbers);
		}

		if (!TextUtils.isEmpty(subject)) {
			req.setSubject(new EncodedStringValue(subject.toString()));
		}

		req.setDate(System.currentTimeMillis() / 1000);

		return req;
	}

	// 保存彩信草稿
	private void saveMmsDraft() {

		// Typed text is added as a TextModel to the first slide, named from its length, so "hello"
		// becomes text_5.txt. The request and slideshow are then persisted as a draft and the
		// activity finishes.
		PduPersister persister = PduPersister.getPduPersister(mContext);
		SendReq sendReq = makeSendReq(mConversationData.getConversation(), mMessageOperationView.getMmsSubject());
		SlideshowModel ssm = mWorkingMessage.getSlideshow();
		String content = mMessageOperationView.getContentEdit().getText().toString();
		if (!TextUtils.isEmpty(content)) {
			TextModel textModel = new TextModel(mContext, "text/plain", "text_" + content.length() + ".txt",
					mWorkingMessage.getSlideshow().getLayout().getImageRegion());
			textModel.setText(content);
			mWorkingMessage.getSlideshow().get(0).add(textModel);
		}

		WorkingMessage.createDraftMmsMessage(persister, sendReq, ssm);
		isSaveMmsDrafts = true;
		WorkingMessage.createDraftMmsMessage(persister, sendReq, ssm);
		finish();

	}
}
