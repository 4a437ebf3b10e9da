package com.chinamobile.icontacts.im.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.message.util.MessageSender;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.message.view.WindowDialogContentItem;
import com.chinamobile.icontacts.im.receiver.MessageStateReceiver;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 在桌面上弹出的新短信窗口：逐条显示未读短信（左右按钮或左右滑动切换），显示过的短信标为已读，
 * 可以直接回复当前短信的发送人。
 */
public class WindowMessageDialog extends Activity implements View.OnClickListener,
		View.OnTouchListener, ReceiverCallBack {

	private Context mContext;
	private IContactIMAccessor mAccessor;
	private List<Message> mMessages = new ArrayList<Message>();
	private int mCurrent;

	private TextView mCountText;
	private ImageView mContactIcon;
	private TextView mContactName;
	private TextView mContactNumber;
	private View mLeft;
	private View mRight;
	private ViewFlipper mFlipper;
	private View mStateBar;
	private TextView mStateText;
	private EditText mInput;

	private GestureDetector mGestureDetector;
	private MessageStateReceiver mStateReceiver;
	/** 正在发送的回复的短信 id，-1 表示没有 */
	private int mSendingId = -1;

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, WindowMessageDialog.class);
		// 由后台服务启动，需要新任务；已在前台时只刷新内容
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.window_notification_dialog);
		mAccessor = IContactIMAccessor.getInstance();

		mCountText = (TextView) findViewById(R.id.window_dialog_message_count);
		mContactIcon = (ImageView) findViewById(R.id.window_dialog_contact_icon);
		mContactName = (TextView) findViewById(R.id.window_dialog_contact_name);
		mContactNumber = (TextView) findViewById(R.id.window_dialog_contact_number);
		mLeft = findViewById(R.id.window_dialog_left);
		mRight = findViewById(R.id.window_dialog_right);
		mFlipper = (ViewFlipper) findViewById(R.id.window_dialog_flipper_layout);
		mStateBar = findViewById(R.id.window_dialog_state_bar);
		mStateText = (TextView) findViewById(R.id.window_dialog_message_state);
		mInput = (EditText) findViewById(R.id.window_dialog_input_message);

		findViewById(R.id.window_dialog_close).setOnClickListener(this);
		findViewById(R.id.window_dialog_send).setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// 向左滑看下一条，向右滑看上一条
				if (velocityX < 0) {
					showMessage(mCurrent + 1);
				} else {
					showMessage(mCurrent - 1);
				}
				return true;
			}
		});

		mStateReceiver = new MessageStateReceiver(this);
		registerReceiver(mStateReceiver, new IntentFilter(MessageStateReceiver.Action));

		loadMessages();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadMessages();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}

	/**
	 * 读出所有未读短信（新的在前）并为每条建一页；没有短信可显示时关闭窗口。再次打开时（又来了新短信），
	 * 新的未读短信加在最前，已显示过的（已标为已读）留在后面。
	 */
	private void loadMessages() {
		MessageList list = mAccessor.getUnreadMessageList("date");
		for (int i = list.size() - 1; i >= 0; i--) {
			if (!contains(list.get(i).getId())) {
				mMessages.add(0, list.get(i));
			}
		}
		if (mMessages.isEmpty()) {
			finish();
			return;
		}
		mFlipper.removeAllViews();
		for (int i = 0; i < mMessages.size(); i++) {
			WindowDialogContentItem item = new WindowDialogContentItem(mContext);
			item.bind(mMessages.get(i), i);
			item.setOnTouchListener(item);
			mFlipper.addView(item);
		}
		showMessage(0);
	}

	private boolean contains(int id) {
		for (int i = 0; i < mMessages.size(); i++) {
			if (mMessages.get(i).getId() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 显示第 position 条短信，超出范围时不变。
	 */
	private void showMessage(int position) {
		if (position < 0 || position >= mMessages.size()) {
			return;
		}
		mCurrent = position;
		mFlipper.setDisplayedChild(position);
		Message message = mMessages.get(position);
		String number = message.getFrom();
		Contact contact = Contact.get(number, true);
		String name = contact.getName();
		mContactName.setText(TextUtils.isEmpty(name) ? number : name);
		mContactNumber.setText(number);
		ContactPhotoLoader.getInstance().loadPhoto(mContactIcon, contact.getContactId());
		mCountText.setText((position + 1) + "/" + mMessages.size());
		mLeft.setEnabled(position > 0);
		mRight.setEnabled(position < mMessages.size() - 1);
		mAccessor.setSmsRead(message.getId(), 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.window_dialog_close:
				finish();
				break;
			case R.id.window_dialog_left:
				showMessage(mCurrent - 1);
				break;
			case R.id.window_dialog_right:
				showMessage(mCurrent + 1);
				break;
			case R.id.window_dialog_send:
				reply();
				break;
			default:
				break;
		}
	}

	/**
	 * 把输入的内容作为短信发给当前短信的发送人，经发送队列发出。
	 */
	private void reply() {
		String body = mInput.getText().toString();
		mStateBar.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(body.trim())) {
			mStateText.setText(R.string.window_dialog_state_text4);
			return;
		}
		Message current = mMessages.get(mCurrent);
		SmsMessage sms = new SmsMessage();
		sms.setBody(body);
		sms.setDate(new Date());
		sms.setRead(1);
		sms.setBoxType(4);
		sms.setStatus(-1);
		if (current.getThreadId() != 0 && !ApplicationUtils.isOphone()) {
			sms.setThreadId(current.getThreadId());
		}
		List<String> recipients = new ArrayList<String>();
		recipients.add(current.getFrom());
		List<MessageSender> senders = MessageSender.create(mContext, sms, recipients);
		MessageSenderQueue queue = MessageSenderQueue.getInstance();
		queue.addAll(senders);
		mSendingId = senders.get(0).getMessage().getId();
		queue.post();
		mInput.setText("");
		mStateText.setText(R.string.window_dialog_state_text1);
	}

	/**
	 * 短信内容页的触摸（由 WindowDialogContentItem 转来）：左右滑动切换短信。
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void ReceiveResult(String msg, String ReceiverName, Object object) {
		if (!MessageStateReceiver.ReceiverName.equalsIgnoreCase(ReceiverName)) {
			return;
		}
		MessageStateReceiver.MessageState status = (MessageStateReceiver.MessageState) object;
		if (status.messageId != mSendingId) {
			return;
		}
		mSendingId = -1;
		mStateText.setText(status.StateCode == Activity.RESULT_OK
				? R.string.window_dialog_state_text2 : R.string.window_dialog_state_text3);
	}

	@Override
	public void ReceiveResult(String msg, String ReceiverName) {
	}

	@Override
	public void ReceiveResult(int msg, String ReceiverName) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
