/*
 * Posts status-bar notifications for newly received SMS and MMS and for intercepted SMS, using two
 * fixed notification IDs so each kind replaces its own earlier notice. One instance is created by
 * init and fetched with getInstance. Its constructor registers it with MessagesObserver so that
 * content changes can cancel the received-message notice once nothing is unread. Received messages
 * are gated by the app setting, mIsClose and the privacy-command check, while intercept notices
 * are gated only by mIsIntercept. Both posting methods catch exceptions and log them instead of
 * passing them to the caller.
 */
package com.chinamobile.icontacts.im.message.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.chinamobile.icontacts.im.IContactIMMain;
import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.data.Contact;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.observer.BaseContentObserver;
import com.chinamobile.icontacts.im.observer.MessagesObserver;
import com.chinamobile.icontacts.im.util.LogCat;
import com.chinamobile.icontacts.im.util.PrivacyProtector;
import com.chinamobile.icontacts.im.util.SettingManager;

public class MessageNotification implements BaseContentObserver.OnContentChangeListener{
    /**
     * Shared instance; it stays null until init runs, so getInstance returns null before that.
     */
    private static MessageNotification mNotification;
    /**
     * Fixed ID reused by every received-message notice, so a newer one replaces the older one and
     * cancelNotify removes it.
     */
    private static int SMSMMS_NOTIFICATION_ID = 19890311;
    /**
     * Separate ID for intercept notices, also used as their PendingIntent request code.
     */
    private static int INTERCEPT_NOTIFICATION_ID = 19890312;
    private final String SMS_MESSAGE_TITLE = "收到新短信";
    private final String MMS_MESSAGE_TITLE = "收到新彩信";
    
    /**
     * "*" is replaced by the unread count; for example, a count of 3 puts 3 inside the
     * parentheses.
     */
    private String UNREAD_SMS_INFO = "有(*)条未读短信";
    private String UNREAD_MMS_INFO = "有(*)条未读彩信";
    private String INTERCEPTSMS_COUNT_INFO = "已拦截 * 条短信,点击查看";
    private String CHINAMOBILE_ALERT = "移动通讯录提醒";
      
    
    
    private Context mContext;
    private NotificationManager mNotificationManager;

    private boolean mIsClose = false;
    /**
     * Set by callers through setUpdate; setUpdateReadField acts only while it is true and then
     * clears it.
     */
    private boolean mIsUpdate = false;
    private boolean mIsIntercept = false;

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (mNotification == null) {
            mNotification = new MessageNotification(context);
        }
    }

    private MessageNotification(Context context) {
        mContext = context;
        mNotificationManager = 
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registration lets onContentChange receive MessagesObserver events.
        MessagesObserver.getObserver().addOnContentChangeListener(this);
    }

    public synchronized static MessageNotification getInstance() {
        return mNotification;
    }

    public void showNotification(int newMsgCount, Message message) {
        try {
            if (SettingManager.getInstance().isOpenSmsNotification() 
                    && !mIsClose && isNotify(message)) {
                // The contact name is looked up before the notice is built, so prepareNotification
                // can show it instead of the raw number.
                fillContactName(message);
                mNotificationManager.notify(SMSMMS_NOTIFICATION_ID,
                        prepareNotification(newMsgCount, message));
            }
        } catch(Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
    }
    
    
    public void showNotification(Message message) {
        try {
            // Only mIsIntercept gates this notice; the SMS setting and mIsClose do not apply here.
            if (!mIsIntercept) {
                mNotificationManager.notify(INTERCEPT_NOTIFICATION_ID,
                        prepareNotification(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogCat.getInstance().log(e);
        }
    }

    private boolean isNotify(Message message) {
        boolean result = false;
        // Types 0 and 1 are SMS and are shown unless PrivacyProtector treats the body as a
        // command. Type 2 is always shown, and any other type is never shown.
        switch (Message.getInstanceType(message)) {
        case 0:
        case 1:
            result = !PrivacyProtector.isCommand(((SmsMessage)message).getBody());
            break;
        case 2:
            result = true;
            break;
        }
        return result;
    }
    
    private Notification prepareNotification(Message message) {
        Notification notification = null;

        // Callers must pass an SmsMessage; any other type throws here, and showNotification
        // catches it.
        SmsMessage smsMessage = (SmsMessage) message;
        
        // The text reports the database's count of unread intercepted SMS, not just this message;
        // a count of 5 replaces "*" with 5.
        int count = KeyWordListDBManager.getInterceptUnReadSmsCount();
        
        String string = INTERCEPTSMS_COUNT_INFO.replace("*", count + "");
        

        notification = new Notification();
        notification.icon = R.drawable.icon_android4;
        
        notification.tickerText = string;
 
        
        // Date
        notification.when = smsMessage.getDate().getTime();

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(mContext, IContactIMMain.class);
        intent.setAction("smslist_action");
        intent.putExtra("tab_message", 3);
        // Using the intercept ID as the request code keeps this PendingIntent apart from the
        // code-0 ones with the same action and class. That way FLAG_UPDATE_CURRENT on one does not
        // overwrite the other's tab_message extra.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, INTERCEPT_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(mContext, CHINAMOBILE_ALERT, string, contentIntent);
        return notification;
    }
    

    private Notification prepareNotification(int newMsgCount, Message message) {
        Notification notification = null;
        // Only SmsMessage and MmsMessage produce a notice; for anything else null is returned.
        if (message instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage) message;

            notification = new Notification();
            notification.icon = R.drawable.icon_android4;
            String sender = smsMessage.getContactName();
            // Falls back to the sender number when fillContactName found no name; String.valueOf
            // below turns a null sender into "null".
            if (TextUtils.isEmpty(sender)) {
                sender = smsMessage.getFrom();
            }
            notification.tickerText = new StringBuilder(String.valueOf(sender)).append(":")
                    .append(smsMessage.getBody()).toString();

            // Date
            notification.when = smsMessage.getDate().getTime();

            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // More than one new message gives a count summary that opens the main screen with
            // tab_message 2. One or fewer opens the conversation thread of this message.
            if (newMsgCount > 1) {
                String contentTitle = SMS_MESSAGE_TITLE;
                // With newMsgCount 4, the "*" in the unread template becomes 4.
                String contentText = UNREAD_SMS_INFO.replace("*", newMsgCount + "");
                Intent intent1 = new Intent(mContext, IContactIMMain.class);
                intent1.setAction("smslist_action");
                intent1.putExtra("tab_message", 2);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
            } else {
                Context context = mContext.getApplicationContext();
                CharSequence contentTitle = sender;
                CharSequence contentText = smsMessage.getBody();
                Intent notificationIntent = MessageListActivity.createIntent(mContext,
                        smsMessage.getThreadId());
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            }
        } else if(message instanceof MmsMessage) {
            // Same layout as the SMS branch, but the ticker and content text use a fixed label
            // instead of a message body.
            MmsMessage mmsMessage = (MmsMessage) message;

            notification = new Notification();
            notification.icon = R.drawable.icon_android4;
            String sender = mmsMessage.getContactName();
            if (TextUtils.isEmpty(sender)) {
                sender = mmsMessage.getFrom();
            }
            notification.tickerText = new StringBuilder(String.valueOf(sender)).append(":")
                    .append("彩信").toString();

            // Date
            notification.when = mmsMessage.getDate().getTime();

            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (newMsgCount > 1) {
                String contentTitle = MMS_MESSAGE_TITLE;
                String contentText = UNREAD_MMS_INFO.replace("*", newMsgCount + "");

                Intent intent1 = new Intent(mContext, IContactIMMain.class);
                intent1.setAction("smslist_action");
                intent1.putExtra("tab_message", 2);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
            } else {
                Context context = mContext.getApplicationContext();
                CharSequence contentTitle = sender;
                CharSequence contentText = "彩信";
                Intent notificationIntent = MessageListActivity.createIntent(mContext,
                        mmsMessage.getThreadId());
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            }
        }
        return notification;
    }

    private void fillContactName(Message message) {
        String msg_number = message.getFrom();
        // An empty number skips the lookup, and an empty lookup result leaves any existing contact
        // name on the message.
        if(!TextUtils.isEmpty(msg_number)){
            String name = Contact.getNameByNumber(msg_number);
            if (!TextUtils.isEmpty(name)) {
                message.setContactName(name);
            }
        }
    }

    /**
     * @return 是否关闭推送通知
     */
    public boolean isCloseNotification() {
        return mIsClose;
    }

    /**
     * Suppresses new received-message notices until openNotification; a notice already posted
     * stays until it is cancelled.
     */
    public void closeNotification() {
        mIsClose = true;
    }

    public void openNotification() {
        mIsClose = false;
    }
    
    /**
     * Suppresses intercept notices until openInterceptNotification is called.
     */
    public void closeInterceptNotification() {
    	mIsIntercept = true;
    }

    public void openInterceptNotification() {
        mIsIntercept = false;
    }

    public void cancelNotify() {
        mNotificationManager.cancel(SMSMMS_NOTIFICATION_ID);
    }
    
    public void interceptorSmsCancelNotify() {
    	mNotificationManager.cancel(INTERCEPT_NOTIFICATION_ID);
    }
    

    public void setUpdate(boolean isUpdate) {
        mIsUpdate = isUpdate;
    }

    public boolean isUpdate() {
        return mIsUpdate;
    }
    
    public void setUpdateReadField() {
        // Does nothing unless setUpdate(true) was called; clearing the flag afterwards makes a
        // repeated call a no-op.
        if (isUpdate()) {
            interceptorSmsCancelNotify();
            KeyWordListDBManager.updateInterceptSms();
            setUpdate(false);
        }
    }

    @Override
    public void onContentChange(int uriType) {
        // Other uri types are ignored; only this one triggers the unread check.
        if (uriType == 3) {
            cancelNotifyIfAllRead();
        }
    }

    private void cancelNotifyIfAllRead() {
        // The count covers all unread messages, so the notice stays while any remain unread and is
        // removed only at zero.
        int unreadMessageCount = IContactIMAccessor.getInstance().getAllUnReadMessageCount();
        if (unreadMessageCount == 0) {
            cancelNotify();
        }
    }

}
