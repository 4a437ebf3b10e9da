/*
 * Sends outgoing messages one at a time. add first stores each sender's message (SMS or fetion
 * rows, or an MMS PDU in the Outbox) and records the new id in it, then appends the sender to a
 * list. post starts the next send on a background thread if none is in flight, and schedules
 * another post 60 seconds later on the Handler, which reschedules itself each time it fires. The
 * in-flight flag is cleared when MessageStateReceiver reports a result through ReceiveResult,
 * which records sent or failed state and calls post again. Senders being sent stay in mSenderCache
 * under their message id until removeCache or clearAllCache.
 */
package com.chinamobile.icontacts.im.message.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.interfaces.ReceiverCallBack;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPersister;
import com.chinamobile.icontacts.im.message.model.FetionMessage;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.receiver.MessageStateReceiver;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * an sending messages queue<br/>
 * Repeat delivery after a period of delay <br/>
 * 
 */
public class MessageSenderQueue implements ReceiverCallBack {

	private String TAG = MessageSenderQueue.class.getSimpleName();

	private static final int POST_MESSAGE_SENDER_QUEUE = 1;
	private static MessageSenderQueue mSmsSenderQueue;
	private Context mContext;
	/**
	 * Set from the moment a send thread starts until a status result arrives or sendMessage
	 * throws. startHandler does nothing while it is set.
	 */
	private boolean mIsLocked = false;
	private MessageStateReceiver mSmsStatusReceiver;
	private List<MessageSender> mMessageSenderList;
	private Map<Integer, MessageSender> mSenderCache;
	private IContactIMAccessor mAccessor;
	/**
	 * True only while addAll is inserting, and readable through isSavingMessage. It stays true if
	 * an add throws.
	 */
	private boolean mIsSaving;
	/**
	 * Last Handler message scheduled by post. Its when value decides whether pending posts are
	 * cancelled.
	 */
	private Message mMessage;
	private boolean isDebug = true;

	private long DELAY_TIME = 10000;

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * builds the queue.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case POST_MESSAGE_SENDER_QUEUE:
				MessageSenderQueue.this.post();
				Log.d(MessageSenderQueue.this.TAG, "POST_MESSAGE_SENDER_QUEUE");
				break;

			default:
				break;
			}
		}
	};

	private MessageSenderQueue(final Context context) {
		this.mContext = context;
		addReceiver();
		mMessageSenderList = Collections.synchronizedList(new ArrayList<MessageSender>());
		mSenderCache = new HashMap<Integer, MessageSender>();

		mAccessor = IContactIMAccessor.getInstance();
	}

	public static void init(final Context context) {

		if (mSmsSenderQueue == null) {

			mSmsSenderQueue = new MessageSenderQueue(context);
		}
	}

	public static MessageSenderQueue getInstance() {
		return mSmsSenderQueue;
	}

	private void addReceiver() {

		mSmsStatusReceiver = new MessageStateReceiver(this);
		mContext.registerReceiver(mSmsStatusReceiver, new IntentFilter(MessageStateReceiver.Action));
	}

	public void add(final MessageSender sender) {

		// Fully qualified because android.os.Message is imported for the Handler.
		com.chinamobile.icontacts.im.message.model.Message message = sender.getMessage();

		// 存入消息表中
		int messageId = 0;
		// Each branch writes the new row id back into the message, and startHandler later uses
		// that id as the mSenderCache key. The default branch still queues the sender, with its id
		// left unset.
		switch (com.chinamobile.icontacts.im.message.model.Message.getInstanceType(message)) {
		case 0: // FetionMessageSender
			messageId = mAccessor.insertFetionMessage((FetionMessage) message);
			message.setId(messageId);
			Log.e(TAG, "save FetionMessage id:" + messageId);
			break;

		case 1: // SmsMessageSender
			messageId = mAccessor.insertSmsMessage((SmsMessage) message, true);

			message.setId(messageId);
			Log.e(TAG, "save SmsMessage id:" + messageId);
			break;

		case 2: // MmsMessageSender
			PduPersister pduPersister = PduPersister.getPduPersister(mContext);
			MmsMessage mms = (MmsMessage) message;
			try {
				// The numeric last path segment of the returned Outbox URI becomes the message id.
				Uri uri = pduPersister.persist(mms.getGenericPdu(),
						Telephony.Mms.Outbox.CONTENT_URI, true, false, null);
				// If persisting fails the sender is not queued.
				messageId = (int) ContentUris.parseId(uri);
			} catch (MmsException e) {
				e.printStackTrace();
				LogCat.getInstance().log(e);
				return;
			}
			message.setId(messageId);
			Log.e(TAG, "save MmsMessage id:" + messageId);
			break;

		default:
			break;
		}

		// 加入到即将发送的队列中
		mMessageSenderList.add(sender);
	}

	/**
	 * add All Messages for sneding<br/>
	 * 
	 * @param senderList
	 *            MessageSender
	 */
	public void addAll(final List<MessageSender> senderList) {

		// Closes the observer and sets mIsSaving before the inserts. Afterwards it reopens the
		// observer with 1000 and sends one change notification. If an add throws, the observer
		// stays closed.
		mIsSaving = true;
		MessagesObserver.getObserver().closeObserver();

		for (int i = 0; i < senderList.size(); i++) {
			add(senderList.get(i));
		}

		mIsSaving = false;
		MessagesObserver.getObserver().openObserver(1000);
		MessagesObserver.getObserver().notifyContentChange();
	}

	/**
	 * Returns true only when a sender was cached under that id.
	 */
	public boolean removeCache(final int messageId) {
		boolean isRemove = false;
		synchronized (mSenderCache) {
			isRemove = mSenderCache.remove(messageId) != null ? true : false;
			if (isDebug) {
				Log.e(TAG, "after remove cache ---> messages cache size:"
						+ mSenderCache.size());
			}
			return isRemove;
		}
	}

	/**
	 * Returns null when nothing is cached for the id, for example after removeCache or
	 * clearAllCache.
	 */
	public MessageSender getCache(final int messageId) {
		if (isDebug) {
			Log.e(TAG, "getCache ---> messages cache size:"
					+ mSenderCache.size());
		}
		return mSenderCache.get(messageId);
	}

	/**
	 * get messages need to send count ；
	 * 
	 * @return messages count in mMessageSenderList
	 */
	public int getCount() {
		return mMessageSenderList.size();
	}

	/**
	 * set up delay message senderQueue handler ；<br/>
	 * message need for 1 minute to send;
	 */
	public void post() {

		// Starting the send first means a queue with work begins at once. A pending post has a
		// when value in the future: for example, one scheduled at uptime 5000 has when 65000, so a
		// call at 20000 gives -45000. That is below DELAY_TIME, so the pending post is removed
		// before the new 60 s one is scheduled.
		startHandler();
		if (mMessage != null) {
			long msgUptime = SystemClock.uptimeMillis()
					- mMessage.getWhen();
			if (msgUptime < DELAY_TIME) {
				mHandler.removeMessages(POST_MESSAGE_SENDER_QUEUE);
			}

		}
		mMessage = mHandler.obtainMessage(POST_MESSAGE_SENDER_QUEUE);
		mHandler.sendMessageDelayed(mMessage, 60000);
	}

	/**
	 * a sms sending&update state moniter ；<br/>
	 * current sms send over. and the next one send, until the list is empty;
	 */
	private synchronized void startHandler() {

		// Does nothing when a send is in flight or the list is empty.
		if (mIsLocked || mMessageSenderList.isEmpty()) {

			return;
		}
		mIsLocked = true;
		new Thread(new Runnable() {

			public void run() {
				try {
					// The sender is taken off the list and cached before sendMessage, so getCache
					// finds it while it is in flight. The lock is released here only on an
					// exception; otherwise it waits for ReceiveResult.
					MessageSender sender = mMessageSenderList.remove(0);
					synchronized (mSenderCache) {
						mSenderCache.put(sender.getMessage().getId(), sender);
					}
					sender.sendMessage();
				} catch (Exception e) {
					LogCat.getInstance().log(e);
					mIsLocked = false;
				}
			}
		}).start();
	}

	/**
	 * The two-argument ReceiveResult variants and onReceive do nothing; only the three-argument
	 * version acts.
	 */
	public void ReceiveResult(final String msg, final String ReceiverName) {
	}

	/**
	 * message send status broadcast receiver<br/>
	 * updates the message state, unlocks the queue and posts the next one;
	 */

	public void ReceiveResult(final String msg, final String ReceiverName,
			final Object object) {

		// Only MessageStateReceiver results are handled. The order is: record the state, unlock,
		// then post, so the next sender can start immediately.
		if (ReceiverName.equalsIgnoreCase(MessageStateReceiver.ReceiverName)) {

			updateMessageState((MessageStateReceiver.MessageState) object);

			mIsLocked = false;
			if (isDebug) {
				Log.d(TAG, "send next message!");
			}
			post();
		}
	}

	@Override
	public void ReceiveResult(final int msg, final String ReceiverName) {

	}

	/**
	 * update message status;
	 * 
	 * @param messageState
	 *            MessageState
	 */
	private void updateMessageState(
			final MessageStateReceiver.MessageState messageState) {

		if (isDebug) {
			Log.d(TAG, "updateMessageState ---> code:"
					+ messageState.StateCode + " |id:" + messageState.messageId);
		}

		// Any code other than RESULT_OK counts as failure. Types 0 and 1 both update the SMS
		// table, with 2 for sent and 5 for failed.
		boolean isOK = messageState.StateCode == Activity.RESULT_OK ? true
				: false;
		switch (messageState.messageType) {
		case 0: // fetionMessageSender
		case 1: // SmsMessageSender

			if (isOK) {

				IContactIMAccessor.getInstance().updateSmsState(
						messageState.messageId,
						2); // sent

			} else {

				IContactIMAccessor.getInstance().updateSmsState(
						messageState.messageId,
						5); // failed

			}
			break;

		case 2: // MmsMessageSender

			Uri sourceUri = ContentUris.withAppendedId(
					Telephony.Mms.CONTENT_URI, messageState.messageId);

			// On success the MMS moves from its current box to Sent; on failure it stays where it
			// is.
			if (isOK) {
				try {
					PduPersister pduPersister = PduPersister
							.getPduPersister(mContext);
					pduPersister.move(sourceUri, Telephony.Mms.Sent.CONTENT_URI);
				} catch (MmsException e) {
					e.printStackTrace();
					LogCat.getInstance().log(e);
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}

	/**
	 * Clears the cache under the same lock that removeCache and the send thread use.
	 */
	public void clearAllCache() {
		synchronized (mSenderCache) {
			mSenderCache.clear();
		}
	}

	public boolean isSavingMessage() {
		return mIsSaving;
	}

}
