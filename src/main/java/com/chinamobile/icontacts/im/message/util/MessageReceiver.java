/*
 * Watches the shared SMS/MMS store through MessagesObserver and, on each change, checks the newest
 * inbox SMS and then the newest inbox MMS. A message is processed only if it is unread and its id
 * is above the last id handled for its kind. Processing runs it through filters: SMS bodies are
 * tested against the keyword list, and both kinds against a black or white number list chosen by a
 * preference; blocked messages are deleted from the provider. Messages that pass go to the
 * registered listeners and to a notification. init must run once before getInstance returns
 * anything but null.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.data.BlackWhiteListDBManager;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.util.ApplicationUtils;

import java.util.HashSet;

/**
 * 短信接收监听类,同时对短信,彩信进行过滤拦截
 */
public class MessageReceiver implements BaseContentObserver.OnContentChangeListener {
    private static final String TAG = MessageReceiver.class.getSimpleName();

    /**
     * Receives only messages that passed every filter; it is called synchronously from callBack
     * inside the content-change handling.
     */
    public interface OnMessageReceiverListener {
        void onProcessMessage(final Message message);
    }

    /**
     * Set only by init, so getInstance returns null until init has run.
     */
    private static MessageReceiver mMessageReceiver;
    private final HashSet<OnMessageReceiverListener> mListeners;
    private boolean mIsDebug = false;

    /**
     * Highest inbox SMS id already handled. Starts at 0, so the first unread SMS seen after
     * construction is treated as new unless updateLastSmsId runs first.
     */
    private int mLastInboxSmsId = 0;
    private int mLastInboxMmsId = 0;

    private IContactIMAccessor mAccessor;
    private Context mContext;

    /**
     * Registering with the shared observer here means change callbacks can arrive as soon as
     * construction finishes.
     */
    private MessageReceiver(final Context context) {
        this.mContext = context;
        mListeners = new HashSet<OnMessageReceiverListener>();
        MessagesObserver.getObserver().addOnContentChangeListener(this);
        mAccessor = IContactIMAccessor.getInstance();
    }

    public void addOnMessageReceiverListener(OnMessageReceiverListener value) {

        synchronized (mListeners) {
            mListeners.add(value);
        }
    }

    public void removeOnMessageIncomingListener(OnMessageReceiverListener value) {

        synchronized (mListeners) {
            mListeners.remove(value);
        }
    }

    /**
     * Iterates over a clone taken under the lock, so a listener may add or remove listeners inside
     * onProcessMessage without a ConcurrentModificationException, and no lock is held while
     * listeners run.
     */
    private void callBack(final Message message) {

        HashSet<OnMessageReceiverListener> listeners;
        synchronized (mListeners) {
            listeners = (HashSet<OnMessageReceiverListener>) mListeners.clone();
        }

        for (OnMessageReceiverListener listener : listeners) {
            listener.onProcessMessage(message);
        }
    }

    /**
     * Creates the instance only on the first call; later calls keep the first context.
     */
    public static void init(final Context context) {
        if (mMessageReceiver == null) {
            mMessageReceiver = new MessageReceiver(context);
        }
    }

    public static synchronized MessageReceiver getInstance() {
        return mMessageReceiver;
    }

    /**
     * 短、彩信数据库改变回调 该处无法区分是短信还是彩信，统一处理
     */
    public void onContentChange(final int whatChanged) {
        // whatChanged is ignored; every change checks SMS first, then MMS.
        dealMmsSmsDbChange();
    }

    private void dealMmsSmsDbChange() {

        // 短信入库
        dealSms();

        // 彩信入库
        dealMms();
    }

    private void dealSms() {

        // Only this one newest message is examined per change. Once mLastInboxSmsId moves past
        // older unread messages, they are never examined.
        SmsMessage message = mAccessor.getLastSmsInboxMessage();

        if (message != null) {
            if (mIsDebug) {
                Log.d(TAG, "sms id:" + message.getId());
                Log.d(TAG, "mLastInboxSmsId:" + mLastInboxSmsId);
                Log.d(TAG, "sms read:" + message.getRead());
            }

            int smsId = message.getId();
            // read == 0 skips messages already opened, and the id test skips ones already handled.
            // The marker is advanced only inside this block.
            if (message.getRead() == 0 && smsId > mLastInboxSmsId) {
                // 从源头挡住移动客户端号码
                String mPhone = message.getFrom();
                if (!TextUtils.isEmpty(mPhone)) {
                    // Keyword filtering only covers senders that do not start with "12", have at
                    // most 14 characters and are not the one listed number. For example, an
                    // 11-digit number starting with 13 is checked, while any number starting with
                    // 12 goes straight to the list filter.
                    if (!mPhone.startsWith("12") && mPhone.length() <= 14 && !"10658103243015".equals(mPhone)) {
                        boolean isdIntercept = KeyWordListDBManager.isInterceptSms(message.getBody());
                        if (isdIntercept) {
                            // Copies the SMS into the keyword store before deleting it from the
                            // provider. The return then skips the listeners, the registration-info
                            // parse and the update of mLastInboxSmsId.
                            KeyWordListDBManager.insertSmsMessage(message);
                            // 将该短信移动到指定表中
                            mAccessor.deleteSmsById(message.getId(), message.getThreadId());
                            MessageNotification.getInstance().setUpdate(true);
                            MessageNotification.getInstance().showNotification(message);
                            return;
                        }
                    }
                }
                // MessageInterceptor returns true when the number list blocks the sender, and it
                // has already deleted the message by then. Only unblocked messages reach listeners
                // and the unread-count notification.
                if (!MessageInterceptor(message)) { // 不为拦截到短信
                    callBack(message);
                    MessageNotification.getInstance().showNotification(mAccessor.getAllUnReadSmsCount(), message);
                }
                // Runs for list-blocked and unblocked SMS alike.
                ObtainInfo.getInstance().obtainRegisterInfo(message.getBody());
                mLastInboxSmsId = smsId;
            }
        }
    }

    private void dealMms() {
        MmsMessage message = mAccessor.getLastMmsInboxMessage();
        if (message != null) {
            int mmsId = message.getId();

            if (mIsDebug) {
                System.out.println("---dealMms-------->>>>>mmsId:" + mmsId + "     number:" + message.getFrom() + "     read:"
                        + message.getRead() + "     Subject:" + message.getSubject() + "      BoxType:" + message.getBoxType()
                        + "      getMessageType:" + message.getMessageType());
                System.out.println("mmsId:" + mmsId + "  mms_lastid:" + mLastInboxMmsId);
            }

            // Same unread-and-newer test as for SMS. Here, though, mLastInboxMmsId is advanced
            // after this block, so a newest MMS that is already read still moves the marker.
            if (message.getRead() == 0 && mmsId > mLastInboxMmsId) {
                String number = null;
                try {
                    // 稍等后再读取彩信发件人号码
                    Thread.sleep(500);
                    number = mAccessor.getNumberByMmsId(message.getId());
                } catch (InterruptedException e ) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                message.setFrom(number);

                // The interceptor runs first because of short-circuit evaluation, so a blocked MMS
                // is deleted on every device. Unblocked MMS trigger no callback or notification
                // when isOphone is true.
                if (!MessageInterceptor(message) && !ApplicationUtils.isOphone()) {
                    callBack(message);
                    int unReadCount = mAccessor.getAllUnReadMmsCount();
                    MessageNotification.getInstance().showNotification(unReadCount, message);
                }
            }
            mLastInboxMmsId = mmsId;
        }
    }

    private boolean MessageInterceptor(final Message message) {
        // Reads the setting on every call. A missing value means false, which selects black-list
        // mode.
        SharedPreferences mPerferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME, Context.MODE_PRIVATE);
        boolean white = mPerferences.getBoolean(GlobalConfig.SETTING_OPEN_WHITE, false);
        return white ? whiteInterceptor(message) : blackInterceptor(message);
    }

    /**
     * 不在白名单中的号码，需要拦截删除
     *
     * @param message
     * @return 拦截结果
     */
    private boolean whiteInterceptor(final Message message) {
        boolean intercept = false;
        // The sender is normalised by numberFilter before the lookup. A result of 0 means it is
        // not on the white list, so the message is blocked.
        if (BlackWhiteListDBManager.checkWhiteByNumber(MessageUtils.numberFilter(message.getFrom())) == 0) {
            intercept = true;
            deleteMessageFromDb(message);
        }

        return intercept;
    }

    /**
     * 在黑名单中的号码需要拦截删除
     *
     * @param message
     * @return 拦截结果
     */
    private boolean blackInterceptor(final Message message) {
        boolean intercept = false;
        if (BlackWhiteListDBManager.checkBlackByNumber(MessageUtils.numberFilter(message.getFrom())) != 0) {
            intercept = true;
            deleteMessageFromDb(message);
        }

        return intercept;
    }

    /**
     * Any Message that is neither SMS nor MMS is left in place even though the caller reports it
     * intercepted.
     */
    private void deleteMessageFromDb(final Message message) {

        if (message instanceof SmsMessage) {
            deleteSmsFromDb(message);

        } else if (message instanceof MmsMessage) {
            deleteMmsFromDb(message);
        }
    }

    private void deleteMmsFromDb(final Message message) {

        try {
            // Marks the MMS read, then deletes it. An exception from either step is only logged,
            // so the caller still counts the message as intercepted.
            mAccessor.setMmsRead(message.getId());
            mAccessor.deleteMmsById(message.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteSmsFromDb(final Message message) {

        try {
            // The read flag is set by thread id, so the whole conversation is affected, not just
            // this SMS.
            mAccessor.setReadField(message.getThreadId());
            mAccessor.deleteSmsById(message.getId(), message.getThreadId());
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Resyncs the marker with the provider's newest inbox id, so messages already stored are not
     * treated as new.
     */
    public void updateLastSmsId() {
        mLastInboxSmsId = IContactIMAccessor.getInstance().getLastInboxSmsId();
    }

    public void updateLastMmsId() {
        mLastInboxMmsId = IContactIMAccessor.getInstance().getLastInboxMmsId();
    }
}
