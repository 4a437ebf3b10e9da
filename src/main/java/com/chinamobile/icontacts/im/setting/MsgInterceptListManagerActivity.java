/*
 * Lists the SMS messages held by the keyword interception store and shows how many there are. A
 * tap opens the conversation for a message, and a long press offers actions on it. onCreate
 * inflates the layout, wires the views, creates the list and its adapter, registers with the
 * MessagesObserver singleton and registers an UpdateInterceptSmsReceiver; onDestroy removes both.
 * Every path that changes the store ends in loadingInterceptSmsData: deleting one message,
 * clearing all, restoring one to system SMS, an update broadcast, or an observer change of kind 3.
 * onItemLongClick saves the chosen message and its contact id in fields, and the menu and dialog
 * listeners read those fields later.
 */
package com.chinamobile.icontacts.im.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Contacts;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.contact.ContactDetailActivity;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;
import com.chinamobile.icontacts.im.interfaces.ViewLifeCycle;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.message.util.MessageNotification;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.receiver.UpdateInterceptSmsReceiver;
import com.chinamobile.icontacts.im.setting.adapter.InterceptSmsListAdapter;
import com.chinamobile.icontacts.im.util.ContextAdapter;
import com.chinamobile.icontacts.im.util.iContactStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MsgInterceptListManagerActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ViewLifeCycle, ReceiverCallBack, BaseContentObserver.OnContentChangeListener {
	private LinearLayout mLinearLayout;
	private ListView mListView;
	/**
	 * Item id of the single options menu entry, which clears all intercepted messages.
	 */
	public static final int CLEAR =2;
	/**
	 * Flag for showUserTips; it is the only flag that method handles.
	 */
	private static final int INSERT_WHITE_LIST = 1;
	private TextView mTextView;
	private Context mContext;
	/**
	 * Contact id of the long-pressed sender; 0 selects the menu offering to save a new contact.
	 */
	private int mId;
	// 消息内容
	private SmsMessage mSmsMessage;
	private InterceptSmsListAdapter mInterceptSmsListAdapter;
	/**
	 * The adapter is built on this exact list, so reloads must refill it in place rather than
	 * replace it.
	 */
	private List<SmsMessage> smsList;
	private UpdateInterceptSmsReceiver mUpdateInterceptSmsReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interceptgroup);
		// initControls must run before initVars, because initVars calls setAdapter on the
		// mListView that initControls looks up.
		initControls();
		initVars(this);
		registerReceiver();
		
		// Runs last, once smsList and the adapter exist.
		loadingInterceptSmsData();

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in initVars and registerReceiver.
		MessagesObserver.getObserver().removeOnContentChangeListener(this);
		unregisterReceiver();
	}
	
	private void initVars(Context context)
	{
		// Stores this activity itself; the context parameter is not used.
		mContext = this;
		MessagesObserver.getObserver().addOnContentChangeListener(this);
		MessageNotification.getInstance().setUpdateReadField();
		smsList = new ArrayList<SmsMessage>();
		mInterceptSmsListAdapter = new InterceptSmsListAdapter(mContext,smsList);
		mListView.setAdapter(mInterceptSmsListAdapter);
	}

	/**
	 * 初始化控件
	 */
	private void initControls() {

		mListView = (ListView) findViewById(R.id.msgInterceptListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mTextView=(TextView)findViewById(R.id.msgIntercept_count);
		mLinearLayout=(LinearLayout)findViewById(R.id.msg_intercept_layout);
		mLinearLayout.setOnClickListener(this);
	}
	
	/**
	 * 注册拦截短信更新广播
	 */
	private void registerReceiver(){
		mUpdateInterceptSmsReceiver = new UpdateInterceptSmsReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UpdateInterceptSmsReceiver.Action);
		registerReceiver(mUpdateInterceptSmsReceiver, filter);
	}
	
	/**
	 * 解除拦截短信更新广播
	 */
	private void unregisterReceiver(){
		// Needs the receiver instance created in registerReceiver, so it is only valid after
		// onCreate has run.
		mContext.unregisterReceiver(mUpdateInterceptSmsReceiver);
	}

	/**
	 * 加载被拦截短信
	 */
	private void loadingInterceptSmsData() {
		// Clears and refills the same list, then notifies the adapter; the count text is formatted
		// from the new size, e.g. 3 messages gives msg_intercept_count with 3.
		smsList.clear();
		smsList.addAll(KeyWordListDBManager.getInterceptSmsList());
		mTextView.setText(getString(R.string.msg_intercept_count, smsList.size()));
		mInterceptSmsListAdapter.notifyDataSetChanged();
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, MsgInterceptListManagerActivity.class);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_intercept_layout://关键字拦截
			startActivity(SettingKeyWordInterceptActivity.createIntent(mContext));
			break;

		default:
			break;
		}

	}

	
	/**
	 * 被拦截短信操作菜单1
	 */
	private DialogInterface.OnClickListener mListMenuListener1 = new DialogInterface.OnClickListener() {

		// which is the row index in the menu built in onItemLongClick, so these cases must stay in
		// the same order as that string array. This listener serves senders with no contact, so
		// row 3 saves a new one.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				createSimpleDialog(
						getString(R.string.msg_delete_session),
						getString(R.string.msg_ensure_delete),
						mDelOkListener).show();
				break;
			case 1:
				String mNumber = mSmsMessage.getFrom();
				// A leading +86 is removed, so only the digits after it reach
				// MessageUtils.addressFilter. ACTION_CALL dials directly instead of opening the
				// dialer.
				if (mNumber.startsWith("+86"))
					mNumber = mNumber.substring("+86".length());
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel://" + MessageUtils.addressFilter(mNumber)));
				mContext.startActivity(intent);
				break;
			case 2:
				// 回复 , 类型为 1
				startActivity(MessageListActivity.createIntent(mContext,
						mSmsMessage.getFrom(), 1));
				break;
			case 3:
				// 保存为联系人
				iContactStats.getInstance(mContext).set_Contact_Operate();
				// Opens the legacy Contacts insert screen with the sender prefilled as phone,
				// phone_type 2.
				Intent vintent = new Intent(
						Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
				vintent.putExtra("phone", mSmsMessage.getFrom());
				vintent.putExtra("phone_type", 2);
				mContext.startActivity(vintent);
				break;
			case 4:
				// "加入黑名单";
				addNumberToBlackList();
				break;
			case 5:
				// "加入白名单";
				addNumberToWhiteList();
				break;
			case 6:
				// 恢复到系统短信
				recoverSystemSms(mSmsMessage);
				break;
			}

		}
	};

	/**
	 * 被拦截短信操作菜单2
	 */
	private DialogInterface.OnClickListener mListMenuListener2 = new DialogInterface.OnClickListener() {
		// Same rows as the first menu except row 3, which opens ContactDetailActivity for mId, the
		// contact found on long press.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				createSimpleDialog(
						getString(R.string.msg_delete_session),
						getString(R.string.msg_ensure_delete),
						mDelOkListener).show();
				break;
			case 1:
				String mNumber = mSmsMessage.getFrom();
				if (mNumber.startsWith("+86"))
					mNumber = mNumber.substring("+86".length());
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel://" + MessageUtils.addressFilter(mNumber)));
				mContext.startActivity(intent);
				break;
			case 2:
				// 回复 , 类型为 1
				startActivity(MessageListActivity.createIntent(mContext,
						mSmsMessage.getFrom(), 1));
				break;
			case 3:
				// 查看联系人
				startActivity(ContactDetailActivity
						.createIntent(mContext,
								mId, "MOBILE_CONTACT"));
				break;
			case 4:
				// "加入黑名单";
				addNumberToBlackList();
				break;
			case 5:
				// "加入白名单";
				addNumberToWhiteList();
				break;
			case 6:
				// 恢复到系统短信
				recoverSystemSms(mSmsMessage);
				break;

			}

		}

	};

	private DialogInterface.OnClickListener mDelOkListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Deletes by the id of the message last long-pressed, then reloads list and count.
			KeyWordListDBManager.deleteInsertSmsMessage(mSmsMessage.getId());
			loadingInterceptSmsData();

		}
	};

	private DialogInterface.OnClickListener mDelAllOkListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The overload with no argument removes every intercepted message.
			KeyWordListDBManager.deleteInsertSmsMessage();
			loadingInterceptSmsData();
		}
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Saved in fields because the menu and dialog listeners run after this method returns.
		mSmsMessage = ((SmsMessage) parent.getItemAtPosition(position));
		mId = Contact.getIdByNumber(mSmsMessage.getFrom());
		// Contact.getIdByNumber returning 0 picks the menu with "save as contact"; any other id
		// picks "view contact".
		if (mId == 0) {
			// 联系人不存在时的菜单
			createContextMenu(
					new ContextAdapter(mContext, new String[] {
							"删除", "呼叫", "回复", "保存为联系人", "加入黑名单", "加入白名单", "恢复到系统短信" }),

					mListMenuListener1).show();
		} else {
			// 联系人存在时的菜单
			createContextMenu(
					new ContextAdapter(mContext, new String[] {
							"删除", "呼叫", "回复", "查看联系人", "加入黑名单", "加入白名单", "恢复到系统短信" }),

					mListMenuListener2).show();

		}

		// The long press is consumed, so lifting the finger does not also open the thread.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SmsMessage temmpSmsMdo = (SmsMessage) parent
				.getItemAtPosition(position);
		startActivity(MessageListActivity.createIntent(mContext, temmpSmsMdo
				.getFrom(), 1));
	}

	/**
	 * 弹出上下文菜单
	 */
	private Dialog createContextMenu(ContextAdapter menuAdapter,
			DialogInterface.OnClickListener listener) {
		// setAdapter turns each adapter row into a menu item, and a tap passes that row's index to
		// listener as which.
		return new AlertDialog.Builder(mContext).setAdapter(menuAdapter,
				listener).create();
	}

	/**
	 * 创建删除提示框
	 */
	private Dialog createSimpleDialog(String title, String message,
			DialogInterface.OnClickListener okListener) {
		// A null negative listener makes Cancel just dismiss the dialog.
		return new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getString(R.string.msg_ensure), okListener)
				.setNegativeButton(getString(R.string.msg_cancel), null)
				.create();
	}

	/*
	 * 加入黑名单
	 */
	protected void addNumberToBlackList() {
		int intStatus;
		String mNumber = mSmsMessage.getFrom();
		String mName = Contact.getNameByNumber(mNumber);
		// With no contact name, the number is stored and shown as the name.
		if (TextUtils.isEmpty(mName)) {
			mName = mNumber;
		}

		// Type 0 asks for the black list; addNumberToWhiteList passes 1. The result selects the
		// toast: 0 failure, 1 success, 2 already listed; any other code shows nothing.
		intStatus = BlackWhiteListDBManager.insertBlackWhiteList(mNumber,
				mName, 0);
		switch (intStatus) {
		case 0:
			showToastMsg(getString(R.string.msg_add_blacklist_fail, mName));
			break;
		case 1:
			showToastMsg(getString(R.string.msg_add_blacklist_success, mName));
			break;
		case 2:
			showToastMsg(getString(R.string.msg_exist_blacklist, mName));
			break;
		}
	}

	/**
	 * 显示提示
	 */
	private void showToastMsg(String text) {
		// Empty or null text shows no toast.
		if (!TextUtils.isEmpty(text)) {
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * 加入白名单
	 */
	private void addNumberToWhiteList() {
		int intStatus;
		String mNumber = mSmsMessage.getFrom();
		String mName = Contact.getNameByNumber(mNumber);
		if (TextUtils.isEmpty(mName)) {
			mName = mNumber;
		}

		intStatus = BlackWhiteListDBManager.insertBlackWhiteList(mNumber,
				mName, 1);
		showUserTips(intStatus, mName, INSERT_WHITE_LIST);
	}
	
	/**
	 * 显示提示
	 */
	private void showUserTips(int intStatus,String mName,int mFlag)
	{
		// Flags other than INSERT_WHITE_LIST, and status codes other than 0 to 2, show nothing.
		if (mFlag == INSERT_WHITE_LIST) {
			switch (intStatus) {
			case 0:
				showToastMsg(getString(R.string.add_white_list_failure));
				break;
			case 1:
				showToastMsg(getString(R.string.add_white_list_success));
				break;
			case 2:
				showToastMsg(getString(R.string.name_is_exist, mName));
				break;
			}
		}
	}
	

	/*
	 * 恢复到系统短信
	 */
	private void recoverSystemSms(SmsMessage smsMessage) {
		// Box type 1 and the current time are set on the passed message before it is inserted into
		// system SMS.
		smsMessage.setBoxType(1);
		smsMessage.setDate(new Date());
		// isRecover is set and the observer closed before the insert. Only a positive insert count
		// leads to deleting the intercepted copy, reloading and showing the toast; the observer is
		// reopened with 5*1000L, i.e. 5000, either way, and isRecover is cleared when nothing was
		// inserted.
		MessagesObserver.getObserver().isRecover = true;
		MessagesObserver.getObserver().closeObserver();
		int insertCount=IContactIMAccessor.getInstance().insertSmsMessage(smsMessage, false);
		if(insertCount>0){
		    KeyWordListDBManager.deleteInsertSmsMessage(smsMessage.getId());
			loadingInterceptSmsData();
			MessagesObserver.getObserver().openObserver(5*1000L);
			showToastMsg("此条短信已经恢复到系统短信!");
		} else {
			MessagesObserver.getObserver().isRecover = false;
			MessagesObserver.getObserver().openObserver(5*1000L);
		}
	}
	
	/**************************************初始化菜单*****************************************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 删除会话记录
		menu.add(0, CLEAR, 0, R.string.all_clear).setIcon(R.drawable.clear_black_or_white_lists);
		return super.onCreateOptionsMenu(menu);
	}
	

	// 操作菜单的点击
	private int interceptCount=0;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	
		case CLEAR:
			// The count is read at tap time only for the confirmation text; the delete itself runs
			// only if the user confirms, in mDelAllOkListener.
			interceptCount =  KeyWordListDBManager.getInterceptSmsCount();
			createSimpleDialog(
					getString(R.string.msg_delete_session),
					getString(R.string.msg_ensure_delete_conversation,
							interceptCount), mDelAllOkListener).show();
			break;
     
	     }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// getItem(0) is the CLEAR entry, the only one added, and it is disabled while the list has
		// no rows.
		if (mInterceptSmsListAdapter.isEmpty()) {
			menu.getItem(0).setEnabled(false);

		}
		else
		{
			menu.getItem(0).setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * 隐藏软件盘
	 */
	public void hideSoftInput() {
         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         // The keyboard is hidden only when an input method is active and some view has focus,
         // since the focused view supplies the window token.
         if (imm.isActive()) {
                 View view = this.getCurrentFocus();
                 if (view != null) {
                         IBinder iBinder = this.getCurrentFocus().getWindowToken();
                         imm.hideSoftInputFromWindow(iBinder, 0);
                 }
       
         }
}

	@Override
	public void onViewShow() {
		
	}

	@Override
	public void onViewHide() {
		// Called through ViewLifeCycle; onViewShow does nothing.
		hideSoftInput();
	}
	
	/**
	 * 接收到广播
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	/**
	 * 刷新数据
	 */
	@Override
	public void ReceiveResult(String msg, String ReceiverName) {
			// Only results naming UpdateInterceptSmsReceiver.ReceiverName reload the list; the
			// other ReceiveResult overloads and onReceive do nothing.
			if(ReceiverName.equals(UpdateInterceptSmsReceiver.ReceiverName)){
				loadingInterceptSmsData();
			}
	}
	@Override
	public void ReceiveResult(int msg, String ReceiverName) {
	}
	
	@Override
	public void ReceiveResult(String msg, String ReceiverName, Object object) {
	}
	
	@Override
	public void onContentChange(int whoObserver) {
		// 3: 拦截短信相关的观察者
		if(whoObserver == 3)
		{
			loadingInterceptSmsData();
		}
	}

}
