/*
 * Runs the new-message screen. It gathers recipients from intent extras, typed numbers, contact
 * search and a contact picker into a RecipientsEditor (mutility), fills the body from extras or
 * attachment pickers, and sends by the ordinary SMS/MMS path or the fast free-SMS path. onCreate
 * wires the views, the shared Handler and a status receiver, then reads whichever extras the
 * static createIntent factories put in. SendMassMessageTask builds a MessageList for the chosen
 * numbers in a thread, and each send result returns through ReceiveResult, which counts mProgress
 * against mNumberList. Login and identity checks for the free path run in FreeSmsSendUtil, which
 * reports back through handler messages.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evledex.protocol.SmssendResult;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.FreeSmsDialog;
import com.chinamobile.icontacts.im.app.MultiSelectionDialog;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.contact.util.ContactList;
import com.chinamobile.icontacts.im.contact.util.ContactsShareData;
import com.chinamobile.icontacts.im.contact.util.GroupUtils;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;
import com.chinamobile.icontacts.im.message.adapter.MessageListAdapter;
import com.chinamobile.icontacts.im.message.adapter.SearchContactListAdapter;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.Conversation;
import com.chinamobile.icontacts.im.message.data.ConversationItemData;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.data.WorkingMessage;
import com.google.android.mms.MmsException;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.message.util.FreeSmsSendUtil;
import com.chinamobile.icontacts.im.message.util.MessageSender;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.message.util.RecipientsEditor;
import com.chinamobile.icontacts.im.message.util.SSOUtils;
import com.chinamobile.icontacts.im.message.view.MessageGroupSendingView;
import com.chinamobile.icontacts.im.message.view.MessageOperationView;
import com.chinamobile.icontacts.im.model.Address;
import com.chinamobile.icontacts.im.model.DetailContact;
import com.chinamobile.icontacts.im.observer.MmsPartObserver;
import com.chinamobile.icontacts.im.receiver.MessageStateReceiver;
import com.chinamobile.icontacts.im.setting.SettingNewLoginActivity;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Besides being the screen, the activity is the callback for the status receiver
 * (ReceiverCallBack), the contact picker (OnContactsSelectedListener) and the bottom editor bar
 * (OnOperationListener). Those objects call back into its methods instead of returning values.
 */
public class ComposeMessageActivity extends Activity implements
		ReceiverCallBack, View.OnClickListener, AdapterView.OnItemClickListener,
		ExpandableSelectionActivity.OnContactsSelectedListener,
		MessageOperationView.OnOperationListener, View.OnTouchListener {
	public static final String TAG = ComposeMessageActivity.class
			.getSimpleName();
	/**
	 * Extra keys written by the createIntent factories and read back in onCreate. BODY_KEY selects
	 * the fast-send body, MSG_URI_KEY a message to forward, NUMBERS_KEY a single recipient and
	 * CONTACT_ID_LIST a batch of raw contact ids.
	 */
	private static final String BODY_KEY = "BODY_KEY";
	private static String MSG_URI_KEY = "MMS_URI_KEY";
	private static final String NUMBERS_KEY = "NUMBERS_KEY";
	private static final String CONTACT_ID_LIST = "CONTACT_ID_LIST";
	public static final String CASE_TAG_KEY = "CASE_TAG_KEY";
	/**
	 * Tags passed to RecipientsEditor to mark how a number was added. CASE_MASS_NUMBER is used for
	 * numbers confirmed in the multi-selection dialog, and whichType also returns its value 1 to
	 * mean forward.
	 */
	public static final int CASE_SINGLE_NUMBER = 0;
	public static final int CASE_MASS_NUMBER = 1;
	/**
	 * Request code for the login screen. Any result except FAST_SMS_FALSE_RESULT makes
	 * onActivityResult re-run showFreeDialog.
	 */
	public static final int FREE_SMS_RESULTCODE = 8886;
	public static final int FAST_SMS_FALSE_RESULT = 6677;

	/**
	 * Values of selectSendType: 0 routes the send button to the free-SMS path and 1 to ordinary
	 * SMS/MMS. The screen starts at 1.
	 */
	public final static int FAST_SEND_TYPE = 0;
	public final static int DAFAULT_TYPE = 1;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	public static final long MMS_IMAGE_MAX_SIZE = 5 * 1024 * 1024;
	/**
	 * Positions of the name and the number in the array produced by splitting a "name✈number"
	 * entry on SEPARATOR, as phoneListHandler does with s[0] and s[1].
	 */
	public static final int NAME_INDEX = 0;
	public static final int NUMBER_INDEX = 1;
	/**
	 * Progress dialog shown by Is139MailUserAsync while it checks the identity.
	 */
	private ProgressDialog is139Dialog;
	/**
	 * Dialog built from builder by handler message 3 and dismissed by message 6.
	 */
	private AlertDialog dlg;
	private Handler mHandler;

	private Toast mToast;
	private ListView mListView;
	private EditText mEditText;
	private EditText mSearchBox;
	private LinearLayout mLineLayout;
	private HorizontalScrollView horizontalLayout;
	private RelativeLayout mComposeMessageTopBar, relativeLayout;
	private Context mContext;

	/**
	 * Entries ticked in the last multi-selection dialog, in "name✈number" form. They are
	 * pre-ticked the next time the dialog opens, and deleteMassContacts drops the entries of
	 * deselected contacts.
	 */
	public List<String> mSelectedData;
	/**
	 * Search matches in "name✈rawId" form. searchContactAdapter is built on this same list, so
	 * clearing or refilling it changes what that adapter shows.
	 */
	private List<String> contactStrList;
	private Button btnResend, btnIgnore;
	private ProgressDialog groupSmsWaittingDialog;
	private MessageListAdapter mAdapter;
	private SearchContactListAdapter searchContactAdapter;
	private MessageList mMessageList;

	private ImageView commitNumber, addContact;
	private SmssendResult ssmr;
	private LinearLayout smsResultSending, faceLayout;
	private MessageStateReceiver mMessageStatusReceiver;
	private MessageOperationView mMessageOperationView;

	/**
	 * Raw contact id mapped to the contact it was added from. deleteMassContacts uses it to find
	 * contacts that were dropped between two picker sessions.
	 */
	private Map<Integer, DetailContact> compareDetContactMap;
	private IContactIMAccessor mAccessor;
	private MessageGroupSendingView mMessageGroupSendingView;
	private ProgressDialog sendFreeSmsDialog;
	private MessageSenderQueue mSenderQueue;

	/**
	 * Recipients of the running send. It is set by the SendMassMessageTask constructor, and its
	 * size is the total that ReceiveResult compares mProgress against.
	 */
	private List<String> mNumberList;
	private ConversationItemData mConversationData;
	/**
	 * Number of send-status broadcasts received since the last SendMassMessageTask started. It
	 * drives the group progress bar and the end-of-send check.
	 */
	private int mProgress;
	/**
	 * Status code of the most recent send result. A resend to one recipient opens the conversation
	 * only when this is RESULT_OK.
	 */
	private int mStatus;
	private WorkingMessage mWorkingMessage;
	private boolean isViewFace;
	private boolean isOffFace = true;
	/**
	 * CASE_TAG_KEY from the intent. When it is 1, the first addContacts call snapshots the current
	 * contacts into compareDetContactMap and resets it to 0.
	 */
	private int tag = 0;

	/**
	 * Set when a new send creates or finds the thread. A resend (flag false) reuses it rather than
	 * looking the thread up again.
	 */
	private int mTemp; // thread id

	private RecipientsEditor mutility;
	private SharedPreferences sharedPreferences;
	private SSOUtils ssoUtils;
	private FreeSmsSendUtil mFreeSmsSendUtil;
	private AlertDialog errorDialog;

	public final int CREATE_MESSAGE = 0;
	public final int FORWORD_MESSAGE = 1;

	/**
	 * 0 until the first touch on the message editor after a text change. That touch may auto-pick
	 * a lone search match, and SearchTextWatcher resets the flag to 0.
	 */
	private int mFlag = 0;

	private int mOperationType;
	/**
	 * Starts as DAFAULT_TYPE (1). changeSendType and the send-type buttons change it, and
	 * onSendClick and updateState branch on it.
	 */
	private int selectSendType = 1;
	/**
	 * Set when the featured-SMS button starts a login or identity check. Handler message 1 then
	 * loads that data once instead of switching the send type.
	 */
	private boolean isloadSms = false;

	private boolean is139UserBoolean = false;

	/**
	 * Outcome of the last free group send: 3 when the service returned nothing, 2 when its code
	 * was not "S_OK", 0 otherwise. SendFreeSmsAsync resets it to 0 after reporting.
	 */
	private int sendFreeSmsHasError = 0;

	/**
	 * Joins a display name to a number or raw id in one list entry. split(SEPARATOR) takes it back
	 * apart, so names that contain this character would split wrongly.
	 */
	private final String SEPARATOR = "✈";
	/**
	 * Starts as FreeSmsSendUtil's builder for handler message 3. showErrorDilog replaces it with a
	 * new builder.
	 */
	private AlertDialog.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate inflates anything. Holo Light is used from
		// API 14 up.
		if (Build.VERSION.SDK_INT < 14) {
			setTheme(android.R.style.Theme_Light);
		} else {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose_message_list_activity);
		// Order matters: initView creates mLineLayout, relativeLayout and mMessageOperationView,
		// which initVars hands to the editor and the observer. initAdapter needs mMessageList from
		// initVars, and the intent handlers below need mutility.
		initView();
		initVars();
		addReceiver();
		initAdapter();
		initData();
		sendMsgGroupContacts();
		sendMsgDetialCall();
		sendOtherUri();
		shareAttachment(getIntent());

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes onCreate: the receiver registered in addReceiver and the observer added in
		// initVars are both removed here.
		mMessageList.clear();
		mAdapter.clear();
		// 注销Receiver
		mContext.unregisterReceiver(mMessageStatusReceiver);
		// Asks Conversation to delete threads that are no longer needed in the background, once
		// the screen goes away.
		Conversation.asyncDeleteObsoleteThreads(mContext);
		MmsPartObserver.getInstance().deleteObserver(mMessageOperationView);
	}

	private void initView() {
		mComposeMessageTopBar = (RelativeLayout) findViewById(R.id.newmessage_top_bar_current_receiver);
		mListView = (ListView) findViewById(R.id.newmessage_List);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setScrollbarFadingEnabled(true);
		// Keeps the list scrolled to the newest message. SearchTextWatcher turns this off while
		// search results are shown.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setStackFromBottom(false);
		mListView.setOnItemClickListener(this);

		commitNumber = (ImageView) findViewById(R.id.sms_commit_number);
		commitNumber.setOnClickListener(this);
		btnIgnore = (Button) findViewById(R.id.btn_ignore);
		btnIgnore.setOnClickListener(this);
		btnResend = (Button) findViewById(R.id.btn_resend);
		btnResend.setOnClickListener(this);

		addContact = (ImageView) findViewById(R.id.newmessage_add_contact);
		addContact.setOnClickListener(this);

		mSearchBox = (EditText) findViewById(R.id.newmessage_txt_number);
		// Touching the recipient box hides the attachment panel. Returning false lets the EditText
		// still take focus and the cursor.
		mSearchBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.MMS_option).setVisibility(View.GONE);
				return false;
			}
		});
		mSearchBox.addTextChangedListener(new SearchTextWatcher());
		smsResultSending = (LinearLayout) findViewById(R.id.sms_result_sending);

		mMessageOperationView = MessageOperationView.create(mContext,
				(ViewGroup) findViewById(R.id.compose_bottom_bar_layout));
		// One WorkingMessage is shared with the editor bar, which builds the outgoing content from
		// it.
		mWorkingMessage = WorkingMessage.createEmpty(mContext);
		mMessageOperationView.setmWorkingMessage(mWorkingMessage);

		mEditText = mMessageOperationView.getContentEdit();
		// Touches on the message body go to this activity's onTouch, which may complete a single
		// search match.
		mEditText.setOnTouchListener(this);

		mMessageOperationView.setOnOperationListener(this);

		relativeLayout = (RelativeLayout) findViewById(R.id.newmessage_horiz_view);

		mLineLayout = (LinearLayout) findViewById(R.id.newmessage_add_contacts);
		horizontalLayout = (HorizontalScrollView) findViewById(R.id.newmessage_horizontal);
		horizontalLayout.setHorizontalScrollBarEnabled(false);

	}

	private void initVars() {
		mAccessor = IContactIMAccessor.getInstance();
		mSenderQueue = MessageSenderQueue.getInstance();
		compareDetContactMap = new HashMap<>();
		mMessageList = new MessageList();
		contactStrList = new ArrayList<>();
		mutility = new RecipientsEditor(mContext);
		mutility.initVars(mLineLayout, relativeLayout);
		// The editor bar receives MMS part change notifications until onDestroy removes it.
		MmsPartObserver.getInstance().addObserver(mMessageOperationView);
		sharedPreferences = mContext.getSharedPreferences(
				GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
		ssoUtils = SSOUtils.getInstance(this);
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message codes posted by FreeSmsSendUtil and the async tasks: 1 means identity
				// confirmed, 2 a free SMS sent, 3 show the util's dialog, 6 hide it, 8 show the
				// not-registered dialog, 9 toast msg.obj.
				switch (msg.what) {
				case 1:
					// After an identity check started by the featured-SMS button, the featured
					// data is loaded. Otherwise the check came from the fast-send button, so the
					// send type switches.
					if (isloadSms) {
						isloadSms = false;
						mFreeSmsSendUtil.LoadSmsData();
					} else {
						changeSendType();
					}
					break;
				case 2:
					// 发送成功
					Toast.makeText(mContext, "免费短信已发送", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					// Case 6 dismisses the dialog built here, so it relies on a message 3 having
					// been handled earlier.
					dlg = builder.create();
					dlg.show();
					break;
				case 6:
					dlg.dismiss();
					break;
				case 8:
					new FreeSmsDialog(mContext, 0x1202).show(1);
					break;
				case 9:
					showToast((String) msg.obj);
					break;
				}
			}

		};
		// The util gets mHandler, so all of its results are posted back through the cases above.
		// Its builder is copied after construction for message 3.
		mFreeSmsSendUtil = new FreeSmsSendUtil(mContext, null,
				sharedPreferences, mHandler, SSOUtils.getInstance(mContext),
				mMessageOperationView);
		builder = mFreeSmsSendUtil.builder;
	}

	/**
	 * 注册Receiver接收短信发送结果
	 */
	private void addReceiver() {
		// The receiver is built with this activity as its callback, and broadcasts matching
		// MessageStateReceiver.Action end up in ReceiveResult(msg, name, object).
		mMessageStatusReceiver = new MessageStateReceiver(this);
		mContext.registerReceiver(mMessageStatusReceiver, new IntentFilter(
				MessageStateReceiver.Action));
	}

	/**
	 * 初始化Adapter
	 */
	private void initAdapter() {
		// The send-result list adapter is shown by default. The search adapter is only swapped in
		// while the recipient box has text.
		mAdapter = new MessageListAdapter(mContext, mMessageList, 2);
		searchContactAdapter = new SearchContactListAdapter(mContext,
				contactStrList);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		// whichType returns FAST_SEND_TYPE (0) for a body extra, 1 for a message URI to forward,
		// or -1 for neither. -1 falls to default, which reads share extras.
		switch (whichType()) {
		case FAST_SEND_TYPE:
			String content = getIntent().getStringExtra(BODY_KEY);
			mMessageOperationView.fillContent(content);
			break;
		case CASE_MASS_NUMBER:
			// Never empty here, because whichType returned 1 only after checking it.
			String msgUri = getIntent().getStringExtra(MSG_URI_KEY);
			Uri uri = Uri.parse(msgUri);
			// 彩信转发，请求显示彩信编辑view
			if (msgUri.startsWith(Telephony.Mms.CONTENT_URI.toString())) {
				mMessageOperationView.setmMultimediaMessagePdu(uri);
				setSendTypeButtonStatus(false);
			}
			com.chinamobile.icontacts.im.message.model.Message msg = com.chinamobile.icontacts.im.message.model.Message
					.create(mContext.getContentResolver(), uri);
			mMessageOperationView.fillContent(msg);
			break;
		default:
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// 短彩信转发
				String body = b.getString("sms_body");
				if (!TextUtils.isEmpty(body)) {
					mMessageOperationView.fillContent(body);
				} else {
					// iphone分享url
					body = b.getString(Intent.EXTRA_TEXT);
					if (!TextUtils.isEmpty(body)) {
						mMessageOperationView.fillContent(body);
					}
				}
			}
			break;
		}
	}

	/**
	 * 判断类型【群发,单个,转发】
	 * 
	 * @return
	 */
	private int whichType() {
		// The body extra takes priority. With both BODY_KEY and MSG_URI_KEY set the result is
		// FAST_SEND_TYPE, and with neither it stays -1. mOperationType is set as a side effect.
		int i = -1;
		String smsContent = getIntent().getStringExtra(BODY_KEY);
		String msgUri;
		if (!TextUtils.isEmpty(smsContent)) {
			mOperationType = FAST_SEND_TYPE;
			i = FAST_SEND_TYPE;
		} else {
			msgUri = getIntent().getStringExtra(MSG_URI_KEY);
			if (!TextUtils.isEmpty(msgUri)) {
				mOperationType = CASE_MASS_NUMBER;
				i = CASE_MASS_NUMBER;
			}
		}
		return i;
	}

	/**
	 * 处理群发信息
	 */
	private void sendMsgGroupContacts() {
		// Only intents built with createIntent(context, idList) carry this list. Grouping the ids
		// runs off the main thread in HandlerGroupSmsTask.
		ArrayList<Integer> contactIdList = getIntent()
				.getIntegerArrayListExtra(CONTACT_ID_LIST);
		tag = getIntent().getIntExtra(CASE_TAG_KEY, 0);
		if (contactIdList != null) {
			HandlerGroupSmsTask handlerTask = new HandlerGroupSmsTask(
					contactIdList);
			handlerTask.execute();
		}

	}

	/**
	 * 处理详细信息里的单独发送短信
	 */
	public void sendMsgDetialCall() {
		// Builds one "name✈number" entry. With no contact name the number is used twice, for
		// example "123✈123", so the chip shows the number.
		String number = getIntent().getStringExtra(NUMBERS_KEY);
		if (!TextUtils.isEmpty(number)) {
			ArrayList<String> ssdoSingleList = new ArrayList<String>();
			String name = Contact.getNameByNumber(number);
			if (!TextUtils.isEmpty(name)) {
				ssdoSingleList.add(name + SEPARATOR + number);
			} else {
				ssdoSingleList.add(number + SEPARATOR + number);
			}
			phoneListHandler(ssdoSingleList, CASE_SINGLE_NUMBER);

		}
	}

	/**
	 * 来自浏览器的拨号请求
	 */
	private void sendOtherUri() {

		// For a URI such as "smsto:123" the scheme-specific part is "123". It becomes a single
		// recipient in the same way as NUMBERS_KEY.
		Uri uri = getIntent().getData();
		if (uri != null) {
			String fromPhone = uri.getSchemeSpecificPart();
			if (!TextUtils.isEmpty(fromPhone)) {
				ArrayList<String> ssdoSingleList = new ArrayList<String>();
				String name = Contact.getNameByNumber(fromPhone);
				if (!TextUtils.isEmpty(name)) {
					ssdoSingleList.add(name + SEPARATOR + fromPhone);
				} else {
					ssdoSingleList.add(fromPhone + SEPARATOR + fromPhone);
				}
				phoneListHandler(ssdoSingleList, CASE_SINGLE_NUMBER);

			}
		}

	}

	/**
	 * 单独处理phonelist类型号码数据
	 * 
	 * @param ssdoList
	 *            [name,phone]List
	 * @param tag
	 */
	private void phoneListHandler(ArrayList<String> ssdoList, int tag) {
		// Each entry must hold SEPARATOR, or s[1] throws. Numbers already in the editor are
		// skipped, so repeated entries add one chip. The tag parameter hides the field of the same
		// name.
		for (int i = 0; i < ssdoList.size(); i++) {
			String[] s = ssdoList.get(i).split(SEPARATOR);
			String name = s[0].trim();
			String number = s[1].trim();
			if (!mutility.getNumberList().contains(number)) {
				mutility.selectContactTextView(name, number, tag);
			}
		}

	}

	private void createDialogAndListener(ArrayList<String> ssdoList) {
		// create selection dialog
		MultiSelectionDialog dialog = new MultiSelectionDialog(mContext,
				ssdoList);
		// Pre-ticks the previous selection so reopening the dialog shows what was chosen before.
		dialog.setItemsSelected(mSelectedData);
		dialog.show();
		dialog.setOnOkClickListener(new MultiSelectionDialog.OnOkClickListener() {

			@Override
			public void onOkClick(List<String> selectedData, int which) {
				// which == 0 is the confirm case. Numbers added from the last dialog are removed
				// first and the new selection re-added, so unticked numbers drop out.
				if (which == 0) {
					deleteManyContactsFromDialog();
					mSelectedData = selectedData; // get the data what's been
													// selected
					phoneListHandler((ArrayList<String>) selectedData,
							CASE_MASS_NUMBER);
				}

			}
		});
	}

	/**
	 * 处理批量选择时的selecteddata
	 */
	private void deleteManyContactsFromDialog() {
		// uploadKeyMap has to run before getKey so that lookups by number find the current map
		// keys.
		mutility.uploadKeyMap(); // 初始化map值获得相应的key值
		int len = mutility.mManyContactsPhonesList.size();
		for (int i = 0; i < len; i++) {
			String mPhone = mutility.mManyContactsPhonesList.get(i);
			mutility.removeMapDataByKey(mutility.getKey(mPhone), mPhone);
		}
		// Hides the recipient row once no recipient is left.
		if (mutility.getDataObjectMap().size() == 0) {
			relativeLayout.setVisibility(View.GONE);
		}
		mutility.mManyContactsPhonesList.clear();
	}

	private void checkSendMessage(boolean b) {

		// Checks run in order: no recipients and empty box, then no recipients and a box that is
		// not a phone number (the box is cleared), then empty content. Only when all pass does the
		// send start.
		int count = mutility.getDataObjectMap().size();
		String textStr = mSearchBox.getText().toString();
		if (count == 0 && TextUtils.isEmpty(textStr)) {
			Toast.makeText(mContext, "收件人不能为空!", Toast.LENGTH_SHORT).show();
		} else if (count == 0 && !TextUtils.isEmpty(textStr)
				&& !MessageUtils.isPhone(textStr)) {
			mSearchBox.setText("");
			Toast.makeText(mContext, "收件人号码无效!", Toast.LENGTH_SHORT).show();
		} else if (mMessageOperationView.isContentEmpty()) {
			Toast.makeText(mContext, "内容不能为空!", Toast.LENGTH_SHORT).show();
		} else {
			// A typed but uncommitted number becomes a recipient first, then getListNumbers
			// collects every number for the task.
			addNumbersToQueue();
			SendMassMessageTask task = new SendMassMessageTask(getListNumbers(),
					b);
			task.execute();
		}

	}

	/**
	 * 查询联系人名字
	 * 
	 * @param list
	 */
	private void fillContactName(MessageList list) {
		// Names are filled in for multi-recipient lists only. When the contact has no name, the
		// number is shown.
		for (int i = 0; i < list.size(); i++) {
			com.chinamobile.icontacts.im.message.model.Message message = list
					.get(i);
			String name = Contact.get(message.getTo(), false).getName();
			if (!TextUtils.isEmpty(name)) {
				message.setContactName(name);
			} else {
				message.setContactName(message.getTo());
			}

		}
	}

	/**
	 * To get the phone number which have been selected
	 * 
	 * @return
	 */
	private List<String> getListNumbers() {
		// Appends a valid typed number that is not yet present to the list returned by the editor
		// and clears the box.
		List<String> numbersList = mutility.getNumberList();
		String iPhone = mSearchBox.getText().toString();
		if (!TextUtils.isEmpty(iPhone) && MessageUtils.isPhone(iPhone)
				&& !numbersList.contains(iPhone)) {
			numbersList.add(iPhone);
			mSearchBox.setText(null);
		}
		return numbersList;
	}

	/**
	 * 群发短信waitting dialog
	 * 
	 * @param msg
	 * @param b
	 */
	private void initwaittingDialog(String msg, boolean b) {
		// b picks a horizontal bar over a spinner. The dialog cannot be cancelled, so it stays
		// until the code dismisses it.
		groupSmsWaittingDialog = new ProgressDialog(mContext);
		if (b) {
			groupSmsWaittingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		} else {
			groupSmsWaittingDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}
		groupSmsWaittingDialog.setMessage(msg);
		groupSmsWaittingDialog.setIndeterminate(false);
		groupSmsWaittingDialog.setCancelable(false);
	}

	/**
	 * 点击（+）号添加更多联系人
	 */
	private void addContacts() {
		String inputPhone = mSearchBox.getText().toString();
		// Commits a valid typed number as a recipient before the picker opens.
		if (!TextUtils.isEmpty(inputPhone)
				&& !mutility.getNumberList().contains(inputPhone)
				&& MessageUtils.isPhone(inputPhone)) {
			mutility.inputNumber(inputPhone, CASE_SINGLE_NUMBER);
		}
		if (mutility.getDataObjectMap().size() == 0
				&& !TextUtils.isEmpty(inputPhone)
				&& MessageUtils.isPhone(inputPhone))
			mutility.inputNumber(inputPhone, CASE_SINGLE_NUMBER);

		// With CASE_TAG_KEY 1, the contacts preloaded from the intent are recorded so the picker's
		// result can be compared with them. tag is cleared so this happens once.
		if (tag == 1) {
			for (int i = 0; i < mutility.rawContactIds.size(); i++) {
				Integer ids = mutility.rawContactIds.get(i);
				DetailContact detailContactTemp = mAccessor
						.getDetailContact(ids);
				compareDetContactMap.put(ids, detailContactTemp);
			}
			tag = 0;
		}
		List<Integer> ids = mutility.rawContactIds;
		mSearchBox.setText("");
		// The picker opens with the current raw ids, filtered by GroupUtils. Its result comes back
		// through onContactsSelectFinish, because this activity is passed as listener.
		startActivity(ExpandableSelectionActivity.createIntent(mContext,
				GroupUtils.filterContactIds(ids), this));

	}

	/**
	 * 添加号码到待发队列
	 */
	public void addNumbersToQueue() {

		// A duplicate number only gets a toast. A new one is added only when MessageUtils.isPhone
		// accepts it. The box is cleared on both paths.
		String inputNumber = mSearchBox.getText().toString();
		if (!TextUtils.isEmpty(inputNumber)
				&& mutility.getNumberList().contains(inputNumber)) {
			showToast(inputNumber + "\t" + "号码已存在！");
			mSearchBox.setText("");
		} else {
			if (MessageUtils.isPhone(inputNumber)) {
				mutility.inputNumber(inputNumber, CASE_SINGLE_NUMBER);
			}
			mSearchBox.setText("");
		}

	}

	/**
	 * Each edit of the recipient box either shows contact matches or restores the message list. A
	 * phone-shaped entry also shows the commit button and the recipient row.
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(s)) {
				if (MessageUtils.isPhone(s.toString())) {
					// number
					relativeLayout.setVisibility(View.VISIBLE);
					commitNumber.setVisibility(View.VISIBLE);

				} else {
					if (mutility.getDataObjectMap().size() == 0) {
						relativeLayout.setVisibility(View.GONE);
					}
					commitNumber.setVisibility(View.GONE);
				}
				// Intents from createBaseIntent(context, phone, password, flag) carry "newint" 1,
				// which keeps the recipient row hidden while typing.
				if (getIntent().getIntExtra("newint", 0) == 1) {
					relativeLayout.setVisibility(View.GONE);
				}
				mListView.setSelection(0);
				// The list is scrolled to the top, and transcript mode is turned off so the match
				// list does not jump to the bottom.
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				wordSearch(s);
			} else {
				// An empty box clears the matches and puts the message adapter back.
				if (mutility.doMap.size() == 0) {
					relativeLayout.setVisibility(View.GONE);
				}
				commitNumber.setVisibility(View.GONE);
				contactStrList.clear();
				mListView.setAdapter(mAdapter);
			}
			mFlag = 0;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	/**
	 * 根据输入内容查询匹配联系人
	 * 
	 * @param constraint
	 */
	private void wordSearch(CharSequence constraint) {
		// The cached contact list is searched and only contacts with a name are listed. Each entry
		// stores the raw id rather than the number, and selectItem looks up the numbers later.
		if (contactStrList != null) {
			contactStrList.clear();
		}
		ContactList contactList = ContactsShareData.getInstance()
				.getContactListCache(true)
				.searchContact(constraint.toString());
		int len = contactList.size();
		for (int i = 0; i < len; i++) {
			String name = contactList.get(i).getName();
			if (!TextUtils.isEmpty(name)) {
				contactStrList.add(name + SEPARATOR
						+ contactList.get(i).getRawId());
			}
		}
		mListView.setAdapter(searchContactAdapter);

	}

	/**
	 * 上下滑动时如果过滤结果只剩下一个则自动补上
	 */
	public void showTextView() {
		// With exactly one match, a touch on the message body picks it as though the row had been
		// tapped.
		if (contactStrList.size() == 1) {
			selectItem(0);
		}
	}

	private void showToast(String msg) {
		// One Toast is reused. Cancelling it before setText makes a new message replace the old
		// one at once rather than queue behind it.
		if (mToast == null) {
			mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		} else {
			mToast.cancel();
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * 根据messageId 更新UI messageCache里正常情况下removeCache
	 * 
	 * @param messageId
	 *            smsId
	 * @param msgType
	 *            2、5
	 * @param flag
	 *            send success or not
	 */
	private void updateState(int messageId, int msgType, boolean flag) {
		// The sender for messageId must still be in the queue cache. It is removed at the end, so
		// a second status for the same id would find nothing.
		MessageSender sender = mSenderQueue.getCache(messageId);
		com.chinamobile.icontacts.im.message.model.Message message = sender
				.getMessage();
		// The box type comes from ReceiveResult: 2 after a successful send, 5 after a failure.
		message.setBoxType(msgType);
		if (flag) {
			showToast("信息已发送");
		}
		if (selectSendType == 1) { // 1:full,0:fast
			if (mutility.isRemoveAll()) {// 输入框内容收件人全被删除
				relativeLayout.setVisibility(View.GONE);
				mComposeMessageTopBar.setVisibility(View.VISIBLE);
			}
			if (flag) {// 发送成功
				// A successful recipient's chip is removed. When no chip is left the screen either
				// stays (OPHONE) or moves to the conversation.
				mutility.removeMapDataByKey(mutility.getKey(message.getTo()),
						message.getTo());
				if (mutility.isRemoveAll()) {
					// OPHONE devices stay on this screen instead of opening the conversation
					if (ApplicationUtils.getMobileManufacturer()
							.startsWith("OPHONE")) {
						relativeLayout.setVisibility(View.GONE);
						mComposeMessageTopBar.setVisibility(View.VISIBLE);
						return;
					} else {
						// the thread the messages went to (mTemp): after a resend mNumberList
						// holds only the resent numbers
						finish();
						startActivity(MessageListActivity.createIntent(
								mContext, mTemp));
					}
				}
				// Drops a leading ImageView from the recipient row after each result.
				if (mLineLayout.getChildAt(0) instanceof ImageView) {
					mLineLayout.removeViewAt(0);
				}
			} else {// 短信发送失败
				// A failed SMS recipient is removed and re-added so its chip comes back for a
				// resend. A failed MMS recipient is removed and not re-added.
				mutility.removeMapDataByKey(mutility.getKey(message.getTo()),
						message.getTo());
				mutility.setShow(true);

				if (!(message instanceof MmsMessage)) {
					mutility.inputNumber(message.getTo(), CASE_SINGLE_NUMBER);
				}
				if (mLineLayout.getChildAt(0) instanceof ImageView) {
					mLineLayout.removeViewAt(0);
				}

				showToast("信息暂时没法发送,请稍后再重发");
				// The resend/ignore bar shows here only when the list holds a single message. For
				// groups, ReceiveResult shows it once every result is in.
				if (mMessageList.size() == 1) {
					smsResultSending.setVisibility(View.VISIBLE);
				}
			}
		}
		mSenderQueue.removeCache(messageId);
		mAdapter.notifyDataSetChanged();
	}

	public void selectItem(int position) {
		// The entry came from wordSearch in "name✈rawId" form, so s[1] parses as the raw id.
		String[] s = contactStrList.get(position).split(SEPARATOR);
		String name = s[0].trim();
		int rawId = Integer.valueOf(s[1].trim());
		DetailContact detailContact = mAccessor.getDetailContact(rawId);
		List<Address> addressList = detailContact.getAddressList();
		// Cases by number count: none gives a toast; one is added after the validity and duplicate
		// checks; several are filtered to valid, unchosen numbers.
		if (addressList.size() == 0) {
			showToast(name + "\t" + "无号码!");
		} else {
			if (addressList.size() == 1) {
				String phone = addressList.get(0).getValue();
				if (!MessageUtils.isPhone(phone)) {
					showToast(phone + "\t" + "号码不合法!");
					return;
				}
				if (mutility.mSingleContactsPhonesList.contains(phone)) {
					showToast(name + "\t" + "号码已选！");
					mSearchBox.setText("");
					return;
				}
				mutility.searchContactsTextView(name + SEPARATOR + phone,
						CASE_SINGLE_NUMBER);
			} else if (addressList.size() > 1) {
				ArrayList<String> ssdoList = new ArrayList<String>();
				for (Address adds : addressList) {
					String phone = adds.getValue();
					if (MessageUtils.isPhone(phone)) {
						if (!mutility.mSingleContactsPhonesList
								.contains(phone)) {
							ssdoList.add(name + SEPARATOR + phone);
						}
					}
				}
				// With two or more candidates the user picks in the dialog. With one it is added
				// directly. With none a toast is shown and the search stays open.
				if (ssdoList.size() > 1) {
					createDialogAndListener(ssdoList);
				} else if (ssdoList.size() == 1) {
					String[] ss = ssdoList.get(0).split(SEPARATOR);
					if (!mutility.mSingleContactsPhonesList.contains(ss[1])) {
						mutility.searchContactsTextView(ss[0] + SEPARATOR
								+ ss[1], CASE_SINGLE_NUMBER);
					}
				} else if (ssdoList.size() == 0) {
					showToast(name + "\t" + "号码不合法!");
					return;
				}
			}
			// After a pick the message list returns, scrolled to its last item.
			contactStrList.clear();
			if (mAdapter != null) {
				mListView.setAdapter(mAdapter);
				mListView.setSelection(mMessageList.size() - 1);
			}
			mSearchBox.setText("");

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newmessage_add_contact:
			addContacts();
			break;
		case R.id.sms_commit_number:
			addNumbersToQueue();
			break;
		case R.id.btn_resend:// 发送失败重发
			smsResultSending.setVisibility(View.GONE);
			mMessageOperationView.setMessageEditorTxt();
			mutility.setFlag(true);
			mutility.setShow(true);
			// In the resend case the recipient row's first child must be a TextView. It is removed
			// only when it is the "发送失败：" label, before the remaining chips are sent again.
			String sendfailureStr = ((TextView) mLineLayout.getChildAt(0))
					.getText().toString();
			if ("发送失败：".equals(sendfailureStr)) {
				mLineLayout.removeViewAt(0);
			}
			// false makes SendMassMessageTask reuse mTemp instead of resolving a new thread.
			checkSendMessage(false);
			break;
		case R.id.btn_ignore:// 发送失败忽略
			// Ignore discards every recipient and closes the screen.
			mutility.clearResource();
			mLineLayout.removeAllViews();
			finish();
			break;
		case R.id.free_sms_default_btn:
			selectSendType = DAFAULT_TYPE;
			mMessageOperationView.setSendTypeView(selectSendType);
			break;
		case R.id.free_sms_fast_btn:
			// The intro dialog is shown while the preference is unset or true; otherwise the
			// login/identity flow starts directly. Its check switches the send type, even after a
			// featured-SMS login that was given up.
			isloadSms = false;
			if (sharedPreferences.getBoolean("freesms_dialog__show", true)) {
				FreeSmsDialog fsdlg = new FreeSmsDialog(mContext, 0x1200);
				fsdlg.show(1);
			} else {
				showFreeDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Counts comma-separated numbers. For example "a,b,c" gives 3, which is over the daily 2 and
	 * gets the day-limit dialog, while 5 numbers get the month-limit dialog. An empty string still
	 * gives a count of 1.
	 */
	public void showOutOfLimiDialog() {
		Log.e(TAG, "the size of that is the user want to send free sms is "
				+ mutility.getSendNunbers().split(",").length);
		int daycount = 2, monthcount = 4;
		if (mutility.getSendNunbers().split(",").length > monthcount) {
			// number of the free sms is out of four a month
			// show a dialog, you are over beyond the number of the month
			Log.e(TAG, "show the out of month limit dialog!");
			FreeSmsDialog fsdlg = new FreeSmsDialog(mContext, 0x1206);
			fsdlg.show(1);

		} else if (mutility.getSendNunbers().split(",").length > daycount) {
			// number of the free sms is out of two a day
			// show a dialog, you are over beyond the number of the day
			Log.e(TAG, "show the out of day limit dialog!");

			FreeSmsDialog fsdlg = new FreeSmsDialog(mContext, 0x1204);
			fsdlg.show(1);
		} else {
			// Within the limits, a typed number is committed before the numbers string is read, so
			// it is included in the send.
			addNumbersToQueue();
			Log.e(TAG,
					"There is not out of limit.send the free sms to this numbersv : "
							+ mutility.getSendNunbers());
			sendFreeSms(mutility.getSendNunbers());
		}
	}

	public void showFreeDialog() {
		// Not logged in opens the login screen, and onActivityResult calls this again on return.
		// Logged in but not yet checked starts the check, whose success is handler message 1.
		// Already checked switches the type directly.
		boolean isLogin = sharedPreferences.getBoolean("login", false);
		String username = sharedPreferences.getString("username1", "");
		if (!isLogin) {
			// 未登录，显示登录页面
			Intent intent = new Intent();
			intent.setClass(mContext, SettingNewLoginActivity.class);
			startActivityForResult(intent, FREE_SMS_RESULTCODE);

		} else {
			// 判断是否是139邮箱用户
			if (!mFreeSmsSendUtil.isIs139UserBoolean()) {
				// 未判断过,从服务器获取是否是139用户
				mFreeSmsSendUtil.startIs139User(username);
			} else {
				// 已判断过
				changeSendType();
			}
		}
	}

	/**
	 * Fast mode removes attached MMS parts from the editor bar.
	 */
	public void changeSendType() {
		selectSendType = FAST_SEND_TYPE;
		mMessageOperationView.setSendTypeView(selectSendType);
		mMessageOperationView.clearMmsPart();
	}

	/**********************
	 * ** item click listener*
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only rows of the search adapter react. Taps on sent messages do nothing here.
		if (parent.getAdapter() == searchContactAdapter) {
			selectItem(position);
		}
	}

	/********************
	 * create intent**
	 */
	public static Intent createBaseIntent(Context context) {
		return new Intent(context, ComposeMessageActivity.class);
	}

	public static Intent createBaseIntent(Context context, String strPhone,
			String strPassword, int flag) {

		// The flag parameter is not stored. Only "newint" 1 is added, and SearchTextWatcher reads
		// it.
		Intent intent = createBaseIntent(context);
		intent.putExtra("phoneNumber", strPhone);
		intent.putExtra("password", strPassword);
		intent.putExtra("newint", 1);
		Log.d("abc", "str **********--->" + strPhone);
		return intent;
	}

	/**********************
	 * * 联系人详细信息选择号码直接跳转发送短信*
	 */

	public static Intent createIntent(Context context,
			ArrayList<Integer> rawContactIdList) {
		// Read in onCreate by sendMsgGroupContacts.
		Intent intent = createBaseIntent(context);
		intent.putIntegerArrayListExtra(CONTACT_ID_LIST, rawContactIdList);
		return intent;
	}

	/***************************
	 * * 拨出界面或群发时跳转到发送界面**
	 */

	public static Intent createIntent(Context context, String str,
			boolean isNumber) {
		Intent intent = createBaseIntent(context);
		// true makes a single recipient via sendMsgDetialCall, and false a prefilled body via the
		// FAST_SEND_TYPE branch of initData.
		if (isNumber) {// 单独号码发送
			intent.putExtra(NUMBERS_KEY, str);
		} else {
			intent.putExtra(BODY_KEY, str);
		}
		return intent;
	}

	/********************
	 * short message forward to send**
	 */
	public static Intent createIntent(Context context, String messageUri) {
		// Read by whichType, which makes initData load and forward this message.
		Intent intent = createBaseIntent(context);
		intent.putExtra(MSG_URI_KEY, messageUri);
		return intent;
	}

	/* ExpandableSelectionActivity callback */
	@Override
	public void onContactsSelectFinish(
			ArrayList<DetailContact> detailContactList) {
		Log.e("----------onContactsSelectFinish--------11 size:", ""
				+ detailContactList.size());

		// Order: refresh the key map, clear the per-session lists and snapshot, then add the
		// picked contacts.
		mutility.uploadKeyMap(); // 初始化map值获得相应的key值

		clearQueueResource();// 重新点击多个联系人，开始按照新的数据进行处理

		addContactsToQueue(detailContactList);

	}

	/**
	 * 处理选择联系人时的selecteddata
	 */
	private void deleteSingleContacts() {
		// Removes every number added through search from the recipients.
		for (int i = 0; i < mutility.mSingleContactsPhonesList.size(); i++) {
			String mPhone = mutility.mSingleContactsPhonesList.get(i);
			mutility.removeMapDataByKey(mutility.getKey(mPhone), mPhone);
		}

	}

	/**
	 * 处理联系人列表传递过来的contactlist
	 * 
	 * @param detailContactList
	 */
	private void deleteMassContacts(ArrayList<DetailContact> detailContactList) {
		// Contacts still picked are taken out of the snapshot. Whatever is left was deselected, so
		// each of its numbers is removed from the recipients and from mSelectedData.
		int len = detailContactList.size();
		for (int i = 0; i < len; i++) {
			DetailContact detContact = detailContactList.get(i);
			compareDetContactMap.remove(detContact.getId());
		}
		Iterator<Integer> it = compareDetContactMap.keySet().iterator();
		while (it.hasNext()) {
			int key = it.next();
			DetailContact detContact = compareDetContactMap.get(key);
			List<Address> addsList = detContact.getAddressList();
			if (addsList != null) {
				len = addsList.size();
				for (int j = 0; j < len; j++) {
					String mPhone = addsList.get(j).getValue();
					mutility.removeMapDataByKey(mutility.getKey(mPhone), mPhone);
					if (mSelectedData != null) {
						mSelectedData.remove(detContact.getName() + SEPARATOR
								+ mPhone);
					}

				}
			}
		}
	}

	/**
	 * 清除所有的resource
	 */
	private void clearQueueResource() {
		if (mutility.getDataObjectMap().size() == 0) {
			relativeLayout.setVisibility(View.GONE);
		}
		mutility.mSingleContactsPhonesList.clear();
		compareDetContactMap.clear();
	}

	/**
	 * 添加联系人到待发队列
	 * 
	 * @param detailContactList
	 *            list select FROM contacts UI;
	 */
	private void addContactsToQueue(ArrayList<DetailContact> detailContactList) {

		// A contact with one address is added at once without an isPhone check. The valid numbers
		// of every multi-address contact go into one shared list. For example, A with one number
		// and B with two gives A directly and a dialog listing B's two numbers.
		ArrayList<String> ssdoList = new ArrayList<>();
		int len = detailContactList.size();
		for (int i = 0; i < len; i++) {
			DetailContact detailContact = detailContactList.get(i);
			compareDetContactMap.put(detailContact.getRawId(), detailContact);
			String name = detailContact.getName();
			if (detailContact.getAddressCount() == 1) {
				String number = detailContact.getAddress(0).getValue();
				if (!mutility.getNumberList().contains(number)) {
					mutility.selectContactTextView(detailContact.getName(),
							number, 0);
				}
			} else if (detailContact.getAddressCount() > 1) {
				if (detailContact.getAddressList() != null) {
					int leng = detailContact.getAddressList().size();
					for (int j = 0; j < leng; j++) {
						String mphone = detailContact.getAddressList().get(j)
								.getValue();
						if (MessageUtils.isPhone(mphone)) {
							ssdoList.add(name + SEPARATOR + mphone);
						}
					}

				}
			}
		}
		// With a single collected number the dialog is skipped. Like phoneListHandler, it is added
		// only if not yet present.
		if (ssdoList.size() > 1) {
			createDialogAndListener(ssdoList);
		} else if (ssdoList.size() == 1) {
			String[] s = ssdoList.get(0).split(SEPARATOR);
			if (!mutility.getNumberList().contains(s[1])) {
				mutility.selectContactTextView(s[0], s[1], CASE_SINGLE_NUMBER);
			}
		}
	}

	/***************************
	 * * 处理返回键事件*
	 * 
	 * @return
	 ***************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the attachment panel. Returning false there keeps the activity and
			// skips the super call.
			boolean z = findViewById(R.id.MMS_option).getVisibility() == View.VISIBLE;
			if (z) {
				findViewById(R.id.MMS_option).setVisibility(View.GONE);
				return false;
			}
			if (isViewFace) { // 隐藏表情键盘
				isOffFace = true;
				isViewFace = false;
				faceLayout.setVisibility(View.GONE); // 隐藏表情视图
			} else {
				// The screen closes at once only with no recipients, empty content and an empty
				// box. Otherwise a confirm dialog opens, and returning true consumes the key.
				int i = mutility.getDataObjectMap().size();
				if (i < 1
						&& TextUtils.isEmpty(mMessageOperationView.toString())
						&& TextUtils.isEmpty(mSearchBox.getText().toString()))
					finish();
				else {
					new AlertDialog.Builder(mContext)
							.setTitle("提示")
							.setMessage("确定要放弃当前操作吗?")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();

										}
									}).setNegativeButton("取消", null).create()
							.show();
					return true;
				}

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void ReceiveResult(String msg, String ReceiverName) {

	}

	@Override
	public void ReceiveResult(final String msg, final String ReceiverName,
			final Object object) {
		// Results from the other receiver names are ignored. Each status broadcast is counted
		// once, even if updateState then throws into the catch below.
		if (ReceiverName.equalsIgnoreCase(MessageStateReceiver.ReceiverName))// 刷新手机短信发送
		{
			try {
				mProgress++;
				if (mMessageGroupSendingView != null) {
					mMessageGroupSendingView.updateProgressBar(mProgress);
				}
				MessageStateReceiver.MessageState status = (MessageStateReceiver.MessageState) object;
				Integer smsId = status.messageId;
				Integer statusCode = status.StateCode;
				mStatus = statusCode;
				// RESULT_OK (-1) files the message under box type 2. Any other code files it under
				// 5 and re-adds the number.
				switch (mStatus) {
				case Activity.RESULT_OK:
					updateState(smsId, 2, true); // sent box
					break;
				default:
					updateState(smsId, 5, false); // failed box
					break;
				}
				// update UI when send sms has finished
				if (mNumberList.size() == mProgress) {
					if (mMessageGroupSendingView != null) {
						mMessageGroupSendingView.setVisibility(View.GONE);
					}
					if (mutility.getDataObjectMap().size() > 0) {
						mutility.setTextViewIsEnabled(true);
						smsResultSending.setVisibility(View.VISIBLE);
						mMessageOperationView.setVisibility(View.GONE);
					} else {
						smsResultSending.setVisibility(View.GONE);
						relativeLayout.setVisibility(View.GONE);
						mComposeMessageTopBar.setVisibility(View.VISIBLE);
						mMessageOperationView.setVisibility(View.VISIBLE);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				LogCat.getInstance().log(e);
			}
		}

	}

	@Override
	public void ReceiveResult(int msg, String ReceiverName) {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}

	public void removeListData(int position) {
		// changeDataSet makes the adapter show the list after the removal.
		mMessageList.remove(position);
		if (mAdapter != null)
			mAdapter.changeDataSet(mMessageList);
	}

	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void closeLinearLayoutView() {
		// Returns the screen to its idle layout: top bar and editor visible, recipient row and
		// resend bar hidden.
		mComposeMessageTopBar.setVisibility(View.VISIBLE);
		relativeLayout.setVisibility(View.GONE);
		smsResultSending.setVisibility(View.GONE);
		mMessageOperationView.setVisibility(View.VISIBLE);
	}

	/**
	 * onSendMessage Back
	 */

	@Override
	public void onSendClick(int i) {
		// Each attachment button starts a picker with its own request code (5120 picture, 5121
		// photo, 5122 video, 5123 video capture, 5124 audio, 5125 recording). onActivityResult
		// passes that code to showMmsView to tell the media kinds apart.
		switch (i) {
		case R.id.record:
			Intent intentrecord = new Intent(
					"android.provider.MediaStore.RECORD_SOUND");
			startActivityForResult(intentrecord, 5125);
			break;
		case R.id.wonderful_sms_btn:
			boolean isLogin = sharedPreferences.getBoolean("login", false);
			String username = sharedPreferences.getString("username1", "");
			if (!isLogin) {
				// 未登录，显示登录页面
				isloadSms = true;
				Intent intent = new Intent();
				intent.setClass(mContext, SettingNewLoginActivity.class);
				startActivityForResult(intent, FREE_SMS_RESULTCODE);
			} else {
				// 判断是否是139邮箱用户
				if (!mFreeSmsSendUtil.isIs139UserBoolean()) {
					// 未判断过,从服务器获取是否是139用户
					isloadSms = true;
					mFreeSmsSendUtil.startIs139User(username);
				} else {
					// 已判断过
					mFreeSmsSendUtil.LoadSmsData();
				}
			}
			break;
		case R.id.photograph:
			Log.e("获取手机具体型号",
					"the type of the mobile is ------"
							+ ApplicationUtils.getMobileModel());
			// API 13 or lower on a model without "HTC" in its name gets createMmsIntent(3). Other
			// devices get createMmsIntent(1).
			if ((Build.VERSION.SDK_INT <= 13)
					&& !ApplicationUtils.getMobileModel().contains("HTC")) {
				startActivityForResult(
						MessageUtils.createMmsIntent(3, this), 5121);
			} else {
				startActivityForResult(
						MessageUtils.createMmsIntent(1, this), 5121);
			}

			break;
		case R.id.picture:
			Intent intentPicture = new Intent();
			intentPicture.setType("image/*");
			intentPicture.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentPicture, 5120);
			break;
		case R.id.camera_shooting:
			showToast("请手动调用彩信拍摄模式");
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(intent, 5123);
			break;
		case R.id.video:
			Intent intentVideo = new Intent();
			intentVideo.setType("video/*");
			intentVideo.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intentVideo, 5122);
			break;
		case R.id.voice_frequency:
			Intent intentVoice = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
			intentVoice.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择音频");
			startActivityForResult(intentVoice, 5124);
			break;
		case R.id.message_img_face_input:
			hideSoftInput();
			break;
		case R.id.message_btn_send_msg:
			addNumbersToQueue();
			// Fast sending needs every recipient to pass the editor's check. Any number in
			// getNO139EmailContact blocks the send and is listed in the dialog.
			if (selectSendType == FAST_SEND_TYPE) {// 快捷短信
				if (mutility.getNO139EmailContact().size() > 0) {
					// 存在不是139邮箱的联系人，不能发送免费短信
					FreeSmsDialog fsdlg = new FreeSmsDialog(this, 0x1201);
					fsdlg.setIllegal_list(mutility.getNO139EmailContact());
					fsdlg.show(1);
				} else {
					// 全部是139邮箱号，可以发送免费短信
					if (TextUtils.isEmpty(mutility.getSendNunbers())) {
						Toast.makeText(mContext, "收件人不能为空!", Toast.LENGTH_SHORT)
								.show();
					} else {
						showOutOfLimiDialog();
					}
				}

			} else {// 完整短信
				if (mMessageOperationView.isSendMms()) {// 需要发送彩信
					// The typed text is read before addNumbersToQueue clears the box, so a typed
					// value that is not a number can still be reported below.
					String iPhone = mSearchBox.getText().toString();
					addNumbersToQueue();
					List<String> listPhone = getListNumbers();
					if (listPhone.isEmpty()) {
						showToast("收件人不能为空!");
					} else if (!TextUtils.isEmpty(iPhone)
							&& !MessageUtils.isPhone(iPhone)) {
						showToast("收件人号码无效!");
						mSearchBox.setText("");
					} else {
						SendMassMessageTask task = new SendMassMessageTask(
								listPhone, true);
						task.execute();
					}
				} else {// 发送短信
					// Plain SMS goes through checkSendMessage, and true makes the task resolve a
					// new thread id.
					checkSendMessage(true);
				}
			}
		default:
			break;
		}
	}

	/**
	 * 处理彩信创建Activity返回的Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen returning anything but FAST_SMS_FALSE_RESULT continues the fast-send
		// setup.
		if (requestCode == FREE_SMS_RESULTCODE && resultCode != FAST_SMS_FALSE_RESULT) {
			// 登录成功
			showFreeDialog();
		}
		// For 8765 the returned "wonderful_sms" text is put into the editor.
		if (requestCode == 8765) {
			if (data != null) {
				mMessageOperationView.fillContent(data.getStringExtra("wonderful_sms"));
			}
		} else {
			// For the photo request (5121) success is judged by resultCode -1 (RESULT_OK). For
			// every other code it is judged by non-null data.
			if (requestCode != 5121 ? data != null : resultCode == -1) {
				try {
					setSendTypeButtonStatus(false);
					mMessageOperationView.showMmsView(data, requestCode);
				} catch (MmsException e) {
					e.printStackTrace();
					System.out
							.println(TAG + "------Mms part showView has error!!!!");
				}
			}
		}
	}

	public void setSendTypeButtonStatus(boolean canClick) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Action 0 is ACTION_DOWN. Only the first press after a text change can auto-pick a single
		// search match.
		if (event.getAction() == 0) { // 判断按下时
			if (mFlag == 0) {
				showTextView();
				mFlag = 1;
			}
		}
		findViewById(R.id.MMS_option).setVisibility(View.GONE);
		return false;
	}

	/*
	 * 方法说明: 判断是否有输入法 ，隐藏输入法
	 */
	private void hideSoftInput() {
		// 得到InputMethodManager 的实例
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (m.isActive() && v != null) {
			// 如果开启
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 2 is HIDE_NOT_ALWAYS. The keyboard is hidden only when an input method is
			// active and a view has focus.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras.
		setIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void shareAttachment(Intent intent) {
		if (intent != null) {
			Uri uri = null;
			Bundle extras = intent.getExtras();
			// A shared attachment arrives as EXTRA_STREAM. The MIME type prefix picks the same
			// request code a picker would use, and the URI is wrapped in an Intent so showMmsView
			// handles it as a picker result.
			if (null != extras && extras.containsKey(Intent.EXTRA_STREAM)) {
				uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			}
			String type = intent.getType();
			Intent data = new Intent();
			data.setData(uri);
			if (null != type) {
				try {
					if (type.startsWith("image")) {
						mMessageOperationView.showMmsView(data, 5120);
					} else if (type.startsWith("video")) {
						mMessageOperationView.showMmsView(data, 5122);
					} else if (type.startsWith("audio")) {
						mMessageOperationView.showMmsView(data, 5124);
					}
				} catch (MmsException e) {
					e.printStackTrace();
				}
			}
			// The send button state is refreshed for every intent, even when nothing was attached.
			mMessageOperationView.setSendButtonState();

		}
	}

	/**
	 * 免费短信的编辑联系人的类
	 * 
	 * @return
	 */
	public String[] getNumbersList() {
		// Splits the editor's comma-joined numbers. An empty string gives one empty entry.
		String[] contactsList = mutility.getSendNunbers().split(",");
		return contactsList;
	}

	/**
	 * 发送免费短信
	 * 
	 * @param numbers
	 */
	public void sendFreeSms(String numbers) {
		Log.e(TAG, "send free sms the numbers is " + numbers);
		String textStr = mSearchBox.getText().toString();
		// The text handed to the util is the recipient box content, not the message body.
		mFreeSmsSendUtil.sendFreeSms(numbers, textStr);
	}

	public boolean isConnectInternet() {
		// false when there is no ConnectivityManager or no active network. Otherwise it reports
		// whether that network is available.
		boolean flag = false;
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null) {
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				flag = networkInfo.isAvailable();
			}
		}
		return flag;

	}

	/**
	 * 去除不是139邮箱联系人
	 */
	public void removeNO139Contacts() {
		mutility.removeNO139EmailContact(mutility.getNO139EmailContact());
	}

	/**
	 * 发送非法短信给非139邮箱用户
	 * 
	 * @param illegaList
	 */
	public void sendIllgalMessage(List<String> illegaList) {
		mFreeSmsSendUtil.sendIllgalMessage(illegaList);
	}

	/**
	 * 处理群发时传入的联系人id列表
	 */
	private class HandlerGroupSmsTask extends
			AsyncTask<Object, Integer, Boolean> {

		/**
		 * ssdoManyList and ssdoSingleList receive "name✈number" entries for multi-number and
		 * single-number contacts. count holds the id count, so the dialog is only shown and
		 * dismissed above 10.
		 */
		ArrayList<Integer> contactIdList;
		ArrayList<String> ssdoManyList, ssdoSingleList;
		ArrayList<String> removeStrList;
		int count = 0;

		public HandlerGroupSmsTask(ArrayList<Integer> idList) {
			contactIdList = idList;
			ssdoManyList = new ArrayList<String>();
			ssdoSingleList = new ArrayList<String>();
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			// The editor is cleared before the ids are grouped. removeStrList is read after
			// clearResource and filled through the editor during grouping.
			mutility.clearResource();
			removeStrList = mutility.getRemoveStrList();

			mutility.handlerContactIdList(contactIdList, ssdoManyList,
					ssdoSingleList);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (count > 10) {
				// Matches onPreExecute, which showed the dialog only above 10 ids.
				groupSmsWaittingDialog.dismiss();
			}
			// A dialog opens only with two or more entries. Entries in removeStrList come out of
			// the dialog list and are added directly below.
			if (ssdoManyList.size() > 1) {
				int len = removeStrList.size();
				for (int i = 0; i < len; i++) {
					String str = removeStrList.get(i);
					ssdoManyList.remove(str);
				}
				createDialogAndListener(ssdoManyList);
			}
			if (ssdoSingleList.size() > 0) {
				phoneListHandler(ssdoSingleList, CASE_SINGLE_NUMBER);
			}
			if (removeStrList.size() > 0) {
				phoneListHandler(removeStrList, CASE_SINGLE_NUMBER);

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			count = contactIdList.size();
			if (count > 10) {
				initwaittingDialog("数据加载中,请稍候...", false);
				groupSmsWaittingDialog.show();
			}

		}
	}

	private class SendFreeSmsAsync extends AsyncTask<String, Integer, Integer> {

		/**
		 * The group send runs here off the main thread. showSendFailure leaves its outcome in
		 * sendFreeSmsHasError and ssmr for onPostExecute.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			System.out.println("send free sms to this numbers : " + params[0]);
			showSendFailure(mContext, params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Code 3 (no response) gives a retry toast through handler 9. Code 2 shows the
			// service's summary in a dialog. Otherwise a success toast is posted and the screen
			// closes. Each branch resets the code to 0.
			if (sendFreeSmsHasError == 3) {
				Message msg = mHandler.obtainMessage();
				msg.what = 9;
				msg.obj = "信息暂时无法发送，请稍后再试";
				mHandler.sendMessage(msg);
				try {
					if (sendFreeSmsDialog != null) {
						sendFreeSmsDialog.dismiss();
						sendFreeSmsDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("发送免费短信异步处理内部类onPostExecute----1");
				}

				sendFreeSmsHasError = 0;
			} else if (sendFreeSmsHasError == 2) {
				// 显示错误信息

				try {
					if (sendFreeSmsDialog != null) {
						sendFreeSmsDialog.dismiss();
						sendFreeSmsDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("发送免费短信异步处理内部类onPostExecute-----2");
				}
				showErrorDilog(ssmr.summary);
				sendFreeSmsHasError = 0;
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = 9;
				msg.obj = "短信发送成功";
				try {
					if (sendFreeSmsDialog != null) {
						sendFreeSmsDialog.dismiss();
						sendFreeSmsDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("发送免费短信异步处理内部类onPostExecute-----3");
				}

				mHandler.sendMessage(msg);
				sendFreeSmsHasError = 0;
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (sendFreeSmsDialog == null) {
				// The progress dialog is created once and reused while it is still referenced.
				// Every branch of onPostExecute dismisses it and clears the reference.
				sendFreeSmsDialog = new ProgressDialog(mContext);
				sendFreeSmsDialog.setMessage("正在发送短信...");
			}
			sendFreeSmsDialog.show();
		}
	}

	private class Is139MailUserAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// All outcomes go through mHandler so the UI work runs on the main thread. "what" 1 is
			// a network error, 2 gives handler message 8, and any other value confirms the
			// identity and sends message 1.
			if (!isConnectInternet()) {
				// internet isn't available
				Message msg = new Message();
				msg.what = 9;
				msg.obj = "当前网络不可用";
				mHandler.sendMessage(msg);
			} else {
				int what = ssoUtils.is139MailUser(params[0]);
				if (what == 1) {
					// net is error
					Message msg = new Message();
					msg.what = 9;
					msg.obj = "当前网络不稳定，请稍后再试";
					mHandler.sendMessage(msg);
				} else if (what == 2) {
					// 不是139邮箱，告诉用户需要注册邮箱
					mHandler.sendEmptyMessage(8);
				} else {
					mHandler.sendEmptyMessage(1);
					is139UserBoolean = true;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismisses the dialog opened in onPreExecute, whatever the result.
			is139Dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			is139Dialog = new ProgressDialog(mContext);
			is139Dialog.setMessage("正在验证身份信息...");
			is139Dialog.show();
		}
	}

	public void showErrorDilog(String msg) {
		// A new builder replaces the shared field, so a later handler message 3 builds this error
		// dialog rather than the util's.
		builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				errorDialog.dismiss();
			}
		});
		errorDialog = builder.create();
		errorDialog.show();
	}

	/**
	 * 发送免费群发短信并记录错误状态
	 * 
	 * @param context
	 * @param phones
	 */
	private void showSendFailure(Context context, String phones) {
		// Sends from the stored login name with the editor body to the comma-joined numbers. A
		// null result is code 3 and a code other than "S_OK" is 2, while success leaves the value
		// as it was.
		String from = sharedPreferences.getString("username1", "");
		ssmr = ssoUtils.sendGroupSms(from, mMessageOperationView
				.getContentEdit().getText().toString(), phones);
		if (ssmr == null) {
			sendFreeSmsHasError = 3;
		} else {
			System.out
					.println("send free sms from the number what is  ----------"
							+ from);
			if (!ssmr.code.equals("S_OK")) {
				sendFreeSmsHasError = 2;
			}
		}

	}

	/**
	 * 发送彩信/短信 + 群发校验信息
	 * 
	 */
	private class SendMassMessageTask extends
			AsyncTask<Void, Void, MessageList> {
		/**
		 * true resolves the thread from the numbers and stores it in mTemp. false (resend) reuses
		 * mTemp.
		 */
		boolean mflag;

		SendMassMessageTask(List<String> numbersList, boolean flag) {
			mNumberList = numbersList;
			mflag = flag;
		}

		@Override
		protected MessageList doInBackground(Void... params) {
			MessageList list;
			if (mflag) {
				// Telephony.Threads.getOrCreateThreadId returns the thread id for this set of
				// recipients, creating the thread if none exists.
				int threadId = (int) Telephony.Threads.getOrCreateThreadId(mContext,
						MessageUtils.numberListToSet(mNumberList));
				mTemp = threadId;
				com.chinamobile.icontacts.im.message.data.Conversation conv = com.chinamobile.icontacts.im.message.data.Conversation
						.get(mContext, threadId, true);
				mConversationData = new ConversationItemData(mContext, conv);
				list = mMessageOperationView.prepareMessage(threadId,
						mNumberList);
				if (list.size() > 1) {
					fillContactName(list);
				}
			} else {
				com.chinamobile.icontacts.im.message.data.Conversation conv = com.chinamobile.icontacts.im.message.data.Conversation
						.get(mContext, mTemp, true);
				mConversationData = new ConversationItemData(mContext, conv);
				list = mMessageOperationView.prepareMessage(mTemp, mNumberList);
				if (list.size() > 1) {
					fillContactName(list);
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(MessageList result) {
			super.onPostExecute(result);
			// The old list is emptied before the field is replaced, so the adapter must be pointed
			// at the new list, which every branch below does through changeDataSet, except a first
			// single send, which finishes the screen instead.
			if (mMessageList != null) {
				mMessageList.clear();
			}
			mMessageList = result;

			// The editor sends after mMessageList holds the prepared messages. The per-message
			// results arrive later through ReceiveResult.
			mMessageOperationView.sendMessage();
			// One recipient: a new send opens its conversation at once. A resend opens it only if
			// the last status was RESULT_OK, and otherwise keeps the list on screen.
			if (mNumberList.size() == 1) {// 只有一个收件人
				if (mflag) {
					finish();
					startActivity(MessageListActivity.createIntent(mContext,
							mNumberList));
				} else {
					if (mStatus == Activity.RESULT_OK) {
						finish();
						startActivity(MessageListActivity.createIntent(
								mContext, mNumberList));
					}
					mAdapter.changeDataSet(mMessageList);
				}
			} else {
				// Several recipients: when the editor flagged the send as MMS, the screen moves to
				// the conversation. Otherwise the list stays to show each result.
				if (mutility.isMms() || mMessageOperationView.isMms()) {
					if (mutility.isMms()) {
						finish();
						startActivity(MessageListActivity.createIntent(
								mContext, mNumberList));
					} else {
						mAdapter.changeDataSet(mMessageList);
					}

				}
				mAdapter.changeDataSet(mMessageList);
			}
			// Closes the waiting dialog that onPreExecute opened.
			groupSmsWaittingDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress is reset before any result can arrive. MMS locks the chips and hides the
			// row. A group SMS hides the editor and shows a progress bar whose maximum is the
			// number count.
			mProgress = 0;
			if (mMessageOperationView.isSendMms()
					|| mMessageOperationView.isMms()) {// 彩信信息
				mutility.setMms(true);
				mutility.setTextViewIsEnabled(false);
				relativeLayout.setVisibility(View.GONE);
			} else {// 短信信息
				if (mNumberList.size() > 1) { // 整个群发信息,界面操作
					hideSoftInput();
					mProgress = 0;// 归零
					if (mMessageGroupSendingView == null) {
						mMessageGroupSendingView = MessageGroupSendingView
								.create(mContext, (ViewGroup) findViewById(R.id.compose_group_sending_bar_layout));
					}
					mutility.setTextViewIsEnabled(false);
					mutility.setMms(false);
					mMessageGroupSendingView.setVisibility(View.VISIBLE);
					mMessageGroupSendingView.setMaxValue(mNumberList.size());
					mComposeMessageTopBar.setVisibility(View.GONE);
					mMessageOperationView.setVisibility(View.GONE);
				}
			}
			// waitting dialog prompt
			initwaittingDialog("信息正在发送...", false);
			groupSmsWaittingDialog.show();
		}

	}

}
