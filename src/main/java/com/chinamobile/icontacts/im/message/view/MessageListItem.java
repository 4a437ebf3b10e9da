/*
 * Renders one SMS or MMS entry in a conversation list and handles the user's actions on it. bind
 * stores the message and its list position. displayData then clears leftover MMS state, fills the
 * text, date and status icon, and aligns the bubble left for box type 1 or right for sent box
 * types. A long press opens a menu whose entries depend on box type and message kind, and each
 * choice leads to forward, resend, copy or a delete confirmation. Deleting first removes the row
 * from the hosting activity's list by position, then removes the stored message by id. mFlag
 * switches the group-send display, and mTag switches to the intercepted-message path.
 */
package com.chinamobile.icontacts.im.message.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseItem;
import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import com.chinamobile.icontacts.im.data.KeyWordListDBManager;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.MmsDetailActivity;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.message.util.MessageSender;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.receiver.UpdateInterceptSmsReceiver;
import com.chinamobile.icontacts.im.util.ContextAdapter;
import com.chinamobile.icontacts.im.util.LinkifyUtil;

import java.util.Date;

public class MessageListItem extends BaseItem<Message> implements View.OnLongClickListener, View.OnTouchListener,
        View.OnClickListener {
    /* const */
    private final String TAG = MessageListItem.class.getSimpleName();


    /**
     * Outer layout whose LayoutParams setDisplayType replaces to move the whole bubble to the left
     * or right side.
     */
    private LinearLayout mMessageItemLayout; // 获取消息头布局

    private TextView mMessageContent; // 获取消息内容

    private TextView mMessageDate; // 获取消息日期

    /**
     * Status icon beside the bubble. It stays hidden unless a sending or failed state applies, or,
     * when mFlag is 2, a sent state.
     */
    private ImageView mMessageState; // 消息发送状态

    /**
     * Recipient label. It is shown only when mFlag is 2 and hidden when mFlag is 1.
     */
    private TextView mRecipientsName; // 消息收件人

    /**
     * Bubble container. Its background marks direction and failure, and it gets a click listener
     * only for an MMS that has a title image.
     */
    private LinearLayout mContentLayout;

    private IContactIMAccessor mAccessor;

    private ImageView mMmsTitleImage;

    private LinearLayout mMmsItem;

    /**
     * One params object per item. setDisplayType changes it in place rather than creating a new
     * one on each bind.
     */
    private LinearLayout.LayoutParams mItemLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * The currently bound message. Every display and menu action reads it, so bind must set it
     * first.
     */
    private Message mMessage;

    private Drawable mSucceedIcon;

    /**
     * Static, so the failure and sending drawables are loaded once and shared by every item, while
     * mSucceedIcon is loaded per instance.
     */
    private static Drawable mFailureIcon;

    private static Drawable mSendingIcon;

    private final int TYPE_RECEIVER_DISPLAY = 1;

    private final int TYPE_SENDER_DISPLAY = 2;

    private int mPosition;

    private MessageSenderQueue mSenderQueue;

    /**
     * When this is 1, delete goes to the intercepted-message store and forward passes the SMS body
     * instead of the message URI.
     */
    private final int mTag;

    /**
     * When this is 2, items show the recipient label, a sent icon and the error background for
     * failed SMS.
     */
    private int mFlag;

    /**
     * Menu positions for sent SMS. Each must match the index of its entry in mRightSmsMenuOption,
     * so reordering that array means changing these values too.
     */
    private final int R_MENU_FORWORD = 0;
    private final int R_MENU_RESEND = 1;
    private final int R_MENU_COPY = 2;
    private final int R_MENU_DELETE = 3;
    
    /**
     * Positions in mRightAndLeftMmsMenuOption, which is used for MMS in either direction.
     */
    private final int R_MENU_MMS_FORWORD = 0;
    private final int R_MENU_MMS_DELETE = 1;

    /**
     * Positions in mLeftSmsMenuOption. Received SMS have no resend entry, so copy and delete sit
     * one lower than in the sent menu.
     */
    private final int L_MENU_FORWORD = 0;
    private final int L_MENU_COPY = 1;
    private final int L_MENU_DELETE = 2;

    /**
     * Built from mContext during field initialization, which runs after the superclass constructor
     * returns, so mContext must already be set by then.
     */
    private final String[] mRightAndLeftMmsMenuOption = new String[] {
            mContext.getString(R.string.message_list_item_menu_option1),
            mContext.getString(R.string.message_list_item_menu_option4) };

    private final String[] mRightSmsMenuOption = new String[] {
            mContext.getString(R.string.message_list_item_menu_option1),
            mContext.getString(R.string.message_list_item_menu_option2),
            mContext.getString(R.string.message_list_item_menu_option3),
            mContext.getString(R.string.message_list_item_menu_option4) };

    private final String[] mLeftSmsMenuOption = new String[] {
            mContext.getString(R.string.message_list_item_menu_option1),
            mContext.getString(R.string.message_list_item_menu_option3),
            mContext.getString(R.string.message_list_item_menu_option4) };



    /**
     * mRecipientsName must already be non-null when initMyViewIfNeeded runs, because that call
     * comes straight after super returns and before any bind.
     */
    public MessageListItem(Context context, int flag, int tag) {
        super(context, R.layout.message_list_item);
        mTag = tag;
        mFlag = flag;
        initMyViewIfNeeded();
        initDefaultIcon();
    }

    private void initMyViewIfNeeded() {
        if (mFlag == 2) {
            mRecipientsName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initVar(Context context) {
        // Both are shared singletons, used later for deletion and for queuing resends.
        mAccessor = IContactIMAccessor.getInstance();
        mSenderQueue = MessageSenderQueue.getInstance();
    }

    @Override
    protected void addListener() {

        // The touch listener returns false, so long presses and link taps still reach the text
        // view.
        mMessageContent.setOnLongClickListener(this);
        mMessageContent.setOnTouchListener(this);
        // A long press on the bubble outside the text opens the same menu as a long press on the
        // text.
        mContentLayout.setOnLongClickListener(this);

    }

    /**
     * Handles the two-entry MMS menu that is shown for both received and sent MMS.
     */
    private DialogInterface.OnClickListener mRightAndLeftMmsItemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case R_MENU_MMS_FORWORD:
                    forword();
                    break;
                case R_MENU_MMS_DELETE:
                    showDeleteMmsDialog();
                    break;
                default:
                    break;
            }
        }

    };

    private DialogInterface.OnClickListener mLeftSmsItemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case L_MENU_FORWORD:
                forword();
                break;
            case L_MENU_COPY:
                copy();
                break;
            case L_MENU_DELETE:
                showDeleteSmsDialog();
                break;
            default:
                break;
            }
        }

    };

    private DialogInterface.OnClickListener mRightSmsItemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case R_MENU_FORWORD:
                forword();
                break;
            case R_MENU_RESEND:
                resendMessages();
                break;
            case R_MENU_COPY:
                copy();
                break;
            case R_MENU_DELETE:
                showDeleteSmsDialog();
                break;
            default:
                break;
            }

        }
    };
    
    /**
     * Loads each icon only while it is still null. The static icons stay set after the first item,
     * so later items skip that resource lookup.
     */
    private void initDefaultIcon() {
        if (mFailureIcon == null) {
            mFailureIcon = mContext.getResources().getDrawable(R.drawable.sms_failure);
        }
        if (mSendingIcon == null) {
            mSendingIcon = mContext.getResources().getDrawable(R.drawable.sms_sending);
        }
        if (mSucceedIcon == null) {
            mSucceedIcon = mContext.getResources().getDrawable(R.drawable.sms_succeed);
        }

    }

    /**
     * Instance type 2 is handled as MMS, and 0 or 1 as SMS, since displaySmsContent casts to
     * SmsMessage. Any other value leaves the view as cleared. The recipient label is emptied for
     * MMS because displaySmsGroup does not run on that path.
     */
    private void displayData() {
        clearViewState();
        switch (Message.getInstanceType(mMessage)) {
        case 2:
            mRecipientsName.setText("");
            inflateMmsLayout();
            displayMmsContent();
            dispalyMmsState();
            break;
        case 0:
        case 1:
            displaySmsContent();
            displaySmsState();
            displaySmsGroup();
            break;
        default:
            break;
        }
    }
    

    /**
     * The stub is inflated once per item. After that mMmsItem is non-null, which is also how
     * clearViewState knows there is MMS state to reset.
     */
    private void inflateMmsLayout() {
        if(null == mMmsItem) {
            findViewById(R.id.mms_content_item_stub).setVisibility(View.VISIBLE);
            mMmsTitleImage = (ImageView) findViewById(R.id.mms_item_img);
            mMmsItem = (LinearLayout) findViewById(R.id.mms_content_item);
        }
    }

    /**
     * Only box type 4 shows the sending icon for MMS. MMS get no failure or sent icon.
     */
    private void dispalyMmsState() {
        if (mMessage.getBoxType() == 4) {// 正在发送
            mMessageState.setImageDrawable(mSendingIcon);
            mMessageState.setVisibility(View.VISIBLE);
        } else {
            mMessageState.setVisibility(View.GONE);
        }
    }

    /**
     * Box type 1 gets the received style and types 2 through 6 get the sent style. Any other value
     * keeps the previous alignment and background.
     */
    private void displaySmsContent() {
        SmsMessage smsMessage = (SmsMessage) mMessage;
        initSmsContent(smsMessage);
        // 按类型添加布局
        switch (mMessage.getBoxType()) {
        case 1:// 收件箱
            setDisplayType(TYPE_RECEIVER_DISPLAY);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            setDisplayType(TYPE_SENDER_DISPLAY);
            break;
        default:
            break;
        }
    }

    /**
     * Box types 4 and 6 show the sending icon, and type 5 shows the failure icon. Otherwise the
     * sent icon appears only when mFlag is 2. For example, box 5 with mFlag 2 also switches to the
     * error bubble background.
     */
    private void displaySmsState() {
        // 消息状态提示显示
        if (mMessage.getBoxType() == 4 || mMessage.getBoxType() == 6) {
            mMessageState.setImageDrawable(mSendingIcon);
            mMessageState.setVisibility(View.VISIBLE);

        } else if (mMessage.getBoxType() == 5) {
            if (mFlag == 2) {
                mContentLayout.setBackgroundResource(R.drawable.msgbox_right_error_bg);
            }
            mMessageState.setImageDrawable(mFailureIcon);
            mMessageState.setVisibility(View.VISIBLE);
        } else {
            if (mFlag == 2) {
                mMessageState.setImageDrawable(mSucceedIcon);
                mMessageState.setVisibility(View.VISIBLE);
            } else {
                mMessageState.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When there is no contact name, the address from getTo is formatted into the same string
     * instead. When mFlag is neither 1 nor 2, the label's visibility is left as it was.
     */
    private void displaySmsGroup() {
        if (mFlag == 2) {
            mRecipientsName.setVisibility(View.VISIBLE);
            String contactName = mMessage.getContactName();
            if (!TextUtils.isEmpty(contactName)) {
                String displayName = mContext.getString(R.string.message_list_item_send_who, contactName);
                mRecipientsName.setText(displayName);
            } else {
                String displayNumber = mContext.getString(R.string.message_list_item_send_who, mMessage.getTo());
                mRecipientsName.setText(displayNumber);
            }
            mRecipientsName.setTextColor(Color.GRAY);

        } else if (mFlag == 1) {
            mRecipientsName.setVisibility(View.GONE);
        }
    }
    
    /**
     * Returns true only for an MmsMessage whose message type is 132 or 128. Every other MMS is
     * shown by initMmsDownloadContent instead.
     */
    private boolean isMuiltMessage() {
        if(mMessage instanceof MmsMessage) {
            MmsMessage mmsMessage = (MmsMessage) mMessage;
            int msgType = mmsMessage.getMessageType();
            if(msgType == 132
                    || msgType == 128) {
                return true;
            }
        }
        return false;
    }

    /**
     * clearViewState runs here a second time after displayData. This box switch stops at 4, so MMS
     * box types 5 and 6 keep the previous alignment.
     */
    private void displayMmsContent() {
        MmsMessage mmsMessage = (MmsMessage) mMessage;
        clearViewState();
        initMmsContent(mmsMessage);
        // 按类型添加布局
        switch (mmsMessage.getBoxType()) {
        case 1:// 收件箱
            setDisplayType(TYPE_RECEIVER_DISPLAY);
            break;
        case 2:
        case 3:
        case 4:
            setDisplayType(TYPE_SENDER_DISPLAY);
            break;
        default:
            break;
        }
    }

    /**
     * Resets MMS pieces left from a previous bind, so an SMS, or an MMS without a title image,
     * does not show an old picture or open the detail screen on tap.
     */
    private void clearViewState() {
        if(null != mMmsItem) {
            mMmsTitleImage.setBackgroundResource(0);
            mMmsItem.setVisibility(View.GONE);
            mContentLayout.setOnClickListener(null);
        }    
    }
    

    /**
     * With a title image, the subject goes in the text, the image gets a play overlay, and tapping
     * the bubble opens the detail view. Without one, the subject and the text content are stacked
     * in one string.
     */
    private void initMmsContent(MmsMessage mmsMessage) {
        if(isMuiltMessage()) {
            mMessageDate.setText(MessageUtils.getFormatDate(mmsMessage.getDate()));
            Bitmap titleImage = mmsMessage.getMmsTitleImage(mContext);
            if(titleImage != null) {
                mMessageContent.setText(getMmsSubject(mmsMessage));
                mMmsTitleImage.setBackgroundDrawable(new BitmapDrawable(titleImage));
                mMmsTitleImage.setImageResource(R.drawable.mms_vedio_play);
                mMmsItem.setVisibility(View.VISIBLE);
                mContentLayout.setOnClickListener(this);
            } else {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(getMmsSubject(mmsMessage)).append("\n")
                .append("内容：").append(mmsMessage.getTextContent());
                
                mMessageContent.setText(builder);
            }
        } else {
            initMmsDownloadContent(mmsMessage);
        }
    }

    /**
     * Casts the PDU to NotificationInd, so it relies on isMuiltMessage having returned false. Size
     * is divided by 1024 with integer truncation, so 1536 bytes shows as 1 KB and 900 bytes as 0
     * KB. Expiry is multiplied by 1000 because Date takes milliseconds.
     */
    private void initMmsDownloadContent(MmsMessage mmsMessage) {
        StringBuilder builder = new StringBuilder();
        NotificationInd notificationInd = (NotificationInd) mmsMessage.getGenericPdu();
        long size = notificationInd.getMessageSize() / 1024;
        long expiryTime = notificationInd.getExpiry();
        builder.append("信息大小：").append(size).append("KB")
                .append("\n").append("过期时间：")
                .append(MessageUtils.getFormatDate(new Date(expiryTime * 1000)))
                .append("\n").append("正在下载...");
        mMessageDate.setText(MessageUtils.getFormatDate(mmsMessage.getDate()));
        mMessageContent.setText(builder.toString());
    }

    /**
     * Uses a fixed placeholder when the subject is null or empty. Otherwise the subject is colored
     * by lightOfBody.
     */
    private Spannable getMmsSubject(MmsMessage mmsMessage) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(mContext.getString(R.string.message_list_item_mms_title));
        if (TextUtils.isEmpty(mmsMessage.getSubject())) {
            builder.append("无");
        } else {
            builder.append(lightOfBody(mmsMessage.getSubject()));
        }
        return builder;
    }

    @Override
    protected void initView() {
        super.initView();
        mMessageState = (ImageView) findViewById(R.id.message_state);
        mMessageItemLayout = (LinearLayout) findViewById(R.id.message_item_layout);
        mMessageDate = (TextView) findViewById(R.id.message_date);
        mMessageContent = (TextView) findViewById(R.id.message_msg);
        mContentLayout = (LinearLayout) findViewById(R.id.message_text_layout);
        mRecipientsName = (TextView) findViewById(R.id.message_contact_name);
    }

    /**
     * Both the date's params and the shared mItemLayoutParams are changed in place, then set again
     * so the layout picks up the new gravity.
     */
    private void setDisplayType(int iType) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mMessageDate
                .getLayoutParams();
        switch (iType) {
        case TYPE_RECEIVER_DISPLAY:
            layoutParams.gravity = Gravity.LEFT;
            mItemLayoutParams.gravity = Gravity.LEFT;
            mContentLayout.setBackgroundResource(R.drawable.msgbox_left_pop);
            break;
        case TYPE_SENDER_DISPLAY:
            layoutParams.gravity = Gravity.RIGHT;
            mItemLayoutParams.gravity = Gravity.RIGHT;
            mContentLayout.setBackgroundResource(R.drawable.msgbox_right_pop);
            break;
        default:
            break;
        }
        mMessageDate.setLayoutParams(layoutParams);
        mMessageItemLayout.setLayoutParams(mItemLayoutParams);
    }

    /**
     * The plain setText is overwritten by the linkified SpannableString, and the movement method
     * is what makes the added links respond to taps. Text size follows the list activity's setting
     * only when that activity is the host.
     */
    private void initSmsContent(SmsMessage smsMessage) {
        SpannableString info = new SpannableString(
                smsMessage.getBody());
        mMessageDate.setText(MessageUtils.getFormatDate(smsMessage.getDate()));
        mMessageContent.setText(smsMessage.getBody());
        LinkifyUtil.addSuperLinks(mContext, info, 15);
        mMessageContent.setText(info);
        mMessageContent.setMovementMethod(LinkMovementMethod.getInstance());
        if (mContext instanceof MessageListActivity) {
            mMessageContent.setTextSize(((MessageListActivity) mContext).mTextSize);
        }
    }


    /**
     * Box type 1 uses the received menus, while types of 2 or more and -1 use the sent menus.
     * Within each, instance type 2 picks the MMS menu, and 0 or 1 picks the SMS menu.
     */
    private void showMenuDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        int instanceType = Message.getInstanceType(mMessage);
        int boxType = mMessage.getBoxType();
        if (boxType == 1) {
            switch (instanceType) {
            case 0:
            case 1:
                ContextAdapter adapter = new ContextAdapter(mContext, mLeftSmsMenuOption);
                builder.setAdapter(adapter, mLeftSmsItemClickListener);
                break;
            case 2:
                ContextAdapter mmsAdapter = new ContextAdapter(mContext, mRightAndLeftMmsMenuOption);
                builder.setAdapter(mmsAdapter, mRightAndLeftMmsItemClickListener);
                break;
            default:
                break;
            }

        } else if (boxType >= 2) {
            switch (instanceType) {
            case 0:
            case 1:
                ContextAdapter adapter = new ContextAdapter(mContext, mRightSmsMenuOption);
                builder.setAdapter(adapter, mRightSmsItemClickListener);
                break;
            case 2:
                ContextAdapter mmsAdapter = new ContextAdapter(mContext, mRightAndLeftMmsMenuOption);
                builder.setAdapter(mmsAdapter, mRightAndLeftMmsItemClickListener);
                break;
            default:
                break;
            }
        } else if (boxType == -1) {
            switch (instanceType) {
            case 0:
            case 1:
                ContextAdapter adapter = new ContextAdapter(mContext, mRightSmsMenuOption);
                builder.setAdapter(adapter, mRightSmsItemClickListener);
                break;
            case 2:
                ContextAdapter mmsAdapter = new ContextAdapter(mContext, mRightAndLeftMmsMenuOption);
                builder.setAdapter(mmsAdapter, mRightAndLeftMmsItemClickListener);
                break;
            default:
                break;
            }
        }
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Casts to SmsMessage, so it is reached only from the SMS menus.
     */
    private void copy() {
        ClipboardManager clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);  
        clip.setText(((SmsMessage)mMessage).getBody());
    }
    
    /**
     * Confirming runs mDelOkListener. The cancel button passes null and only dismisses the dialog.
     */
    private void showDeleteSmsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.message_list_item_delete_sms_title))
        .setMessage(mContext.getString(R.string.message_list_item_delete_msg))
        .setPositiveButton(mContext.getString(R.string.message_list_item_delete_ok),
                mDelOkListener)
        .setNegativeButton(mContext.getString(R.string.message_list_item_delete_cancel),
                null);
        Dialog delSmsDialog = builder.create();
        delSmsDialog.show();

    }

    /**
     * Reloads the message from its URI instead of reusing mMessage and stamps it with the current
     * date and box type 4. It then adds a sender for it to the shared queue and calls post.
     */
    protected void resendMessages() {
        Message message = Message.create(mContext.getContentResolver(), mMessage.getUri());
        message.setDate(new Date());
        message.setBoxType(4);
    
        MessageSender sender = MessageSender.create(mContext, message);
        mSenderQueue.add(sender);
        mSenderQueue.post();
    }

    /**
     * Shared by the SMS and MMS dialogs. It picks the delete path from the runtime type of
     * mMessage and from mTag, then calls ifOffMessageListActivity when MessageListActivity is the
     * host.
     */
    private DialogInterface.OnClickListener mDelOkListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mMessage instanceof SmsMessage) {

                if (mTag == 1) {
                    deleteInterceptSms();
                } else {
                    deleteSms();
                }
            } else if (mMessage instanceof MmsMessage) {
                deleteMms();
            }
            if (mContext instanceof MessageListActivity) {
                ((MessageListActivity) mContext).ifOffMessageListActivity();
            }
        }
    };

    private void showDeleteMmsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.message_list_item_delete_mms_title))
        .setMessage(mContext.getString(R.string.msg_mms_delete))
        .setPositiveButton(mContext.getString(R.string.message_list_item_delete_ok),
                mDelOkListener)
        .setNegativeButton(mContext.getString(R.string.message_list_item_delete_cancel),
                null);
        Dialog delMmsDialog = builder.create();
        delMmsDialog.show();

    }
    /**
     * 转发
     */
    public void forword() {
        // An SMS is always forwarded. An MMS is forwarded only when its PDU is a
        // MultimediaMessagePdu, so a notification-only MMS does nothing.
        boolean isGo = true;
        switch (Message.getInstanceType(mMessage)) {
        case 2:
            MmsMessage mms = (MmsMessage) mMessage;
            GenericPdu pdu = mms.getGenericPdu();
            if (!(pdu instanceof MultimediaMessagePdu)) {
                isGo = false;
            }
            break;
        default:
            break;
        }
        if (isGo) {
            // When mTag is 1, the SMS body text is forwarded; otherwise the message URI is handed
            // to ComposeMessageActivity. The context is cast to Activity, so the host must be an
            // Activity.
            if (mTag == 1) {
                SmsMessage mdo = (SmsMessage) mMessage;
                mContext.startActivity(ComposeMessageActivity.createIntent(mContext, mdo.getBody(),
                        false));
            } else {
                if (mContext instanceof ComposeMessageActivity) {
                    ((Activity) mContext).finish();
                    mContext.startActivity(ComposeMessageActivity.createIntent(mContext,
                            mMessage.getUri().toString()));
                }else {
                    mContext.startActivity(ComposeMessageActivity.createIntent(mContext,
                            mMessage.getUri().toString()));
                }
            }
            
            ((Activity) mContext).finish();
        }
    }

    /**
     * The row is removed from the hosting activity's list before the stored MMS is deleted by id,
     * so mPosition must still match the row bound here.
     */
    private void deleteMms() {
        if (mContext instanceof MessageListActivity) {
            ((MessageListActivity) mContext).removeListData(mPosition);
        }else if(mContext instanceof ComposeMessageActivity) {
            ((ComposeMessageActivity)mContext).removeListData(mPosition);
        }
        mAccessor.deleteMmsById(mMessage.getId());
    }

    /**
     * Same order as deleteMms, but the accessor call also takes the thread id.
     */
    private boolean deleteSms() {
        boolean falg;
        if (mContext instanceof MessageListActivity) {
            ((MessageListActivity) mContext).removeListData(mPosition);
        } else if (mContext instanceof ComposeMessageActivity) {
            ((ComposeMessageActivity) mContext).removeListData(mPosition);
        }
        falg = mAccessor.deleteSmsById(mMessage.getId(),mMessage.getThreadId());
        return falg;
    }

    /**
     * Deletes from the keyword store, and broadcasts the update action only when that deletion
     * reports success.
     */
    private boolean deleteInterceptSms() {
        boolean falg;
        if (mContext instanceof MessageListActivity) {
            ((MessageListActivity) mContext).removeListData(mPosition);
        } else if (mContext instanceof ComposeMessageActivity) {
            ((ComposeMessageActivity) mContext).removeListData(mPosition);
        }
        falg = KeyWordListDBManager.deleteInsertSmsMessage(mMessage.getId());
        if (falg) {
            Intent inIntent = new Intent(UpdateInterceptSmsReceiver.Action);
            inIntent.putExtra("msg", UpdateInterceptSmsReceiver.ReceiverName);
            mContext.sendBroadcast(inIntent);
        }
        return falg;
    }

    @Override
    public boolean onLongClick(View v) {
        showMenuDialog(v.getId());
        return true;
    }

    @Override
    public void bind(Message data, int position) {
        mPosition = position;
        mMessage = data;
        displayData();
    }

    @Override
    public void unbind() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mContext instanceof MessageListActivity) {
            ((MessageListActivity) mContext).onTouch(v, event);
        }
        return false;
    }
    
    @Override
    public void onClick(View v) {
        if(isMuiltMessage()) {
            startMmsDetailActivity();
        }
    }

    /**
     * Passes the subject as plain text, which drops the color span that getMmsSubject applied.
     */
    private void startMmsDetailActivity() {
        MmsMessage mmsMessage = (MmsMessage) mMessage;
        mContext.startActivity(MmsDetailActivity.createIntent(mContext, mmsMessage.getId(),
                mmsMessage.getMessageType(), getMmsSubject(mmsMessage).toString()));
    }

    /**
     * Colors the whole string, from index 0 to its length, with one fixed foreground color.
     */
    private SpannableString lightOfBody(String body) {
        int color = Color.rgb(29, 75, 126);
        SpannableString ss = new SpannableString(body);
        ss.setSpan(new ForegroundColorSpan(color), 0, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
