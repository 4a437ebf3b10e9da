/*
 * Provides the message compose bar: a text box with a live character and segment counter, a send
 * button, a panel of multimedia attachment actions, and a pair of send-type buttons. Clicks are
 * passed to an OnOperationListener by view id, and typing drives the counter and whether the send
 * button is enabled. An attachment result goes through showMmsView into showViewOrNot, which
 * builds a WorkingMessage and sets isMms. prepareMessage then builds an MMS PDU from that
 * slideshow, or a plain message from MessageEditor, and queues it on the shared MessageSenderQueue
 * until sendMessage posts it and resets the state. The flags isMms, isForword, isDrafts, issending
 * and send_type_flag are shared by these paths. mWorkingMessage must be set, by showViewOrNot or
 * setmWorkingMessage, before prepareMmsPartForSend or clearMmsPart read it.
 */
package com.chinamobile.icontacts.im.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.evledex.protocol.SmsMaterialCategoriesResult;

import com.chinamobile.icontacts.im.R;
import com.chinamobile.icontacts.im.app.BaseView;
import com.chinamobile.icontacts.im.config.GlobalConfig;
import com.chinamobile.icontacts.im.message.ComposeMessageActivity;
import com.chinamobile.icontacts.im.message.MessageListActivity;
import com.chinamobile.icontacts.im.message.WonderfulSmsActivity;
import com.chinamobile.icontacts.im.message.data.MessageList;
import com.chinamobile.icontacts.im.message.data.WorkingMessage;
import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.chinamobile.icontacts.im.message.mms.TempFileProvider;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPersister;
import com.chinamobile.icontacts.im.message.model.ImageModel;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SlideModel;
import com.chinamobile.icontacts.im.message.model.TextModel;
import com.chinamobile.icontacts.im.message.util.AttachmentEditor;
import com.chinamobile.icontacts.im.message.util.MessageEditor;
import com.chinamobile.icontacts.im.message.util.MessageSender;
import com.chinamobile.icontacts.im.message.util.MessageSenderQueue;
import com.chinamobile.icontacts.im.message.util.MessageUtils;
import com.chinamobile.icontacts.im.message.util.SSOUtils;
import com.chinamobile.icontacts.im.observer.MmsPartObserver;
import com.chinamobile.icontacts.im.util.ApplicationUtils;
import com.chinamobile.icontacts.im.util.MmsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class is its own click listener, text watcher and MMS part listener, so its callbacks can
 * change the same flags that the send path reads.
 */
public class MessageOperationView extends BaseView implements View.OnClickListener, TextWatcher,MmsPartObserver.MmsPartChangeListener{
    /**
     * Created on the thread that builds the view; sendMessage uses it to post clearContent so the
     * editor is cleared on a later pass of that thread's loop.
     */
    private Handler mHandler = new Handler();
    private EditText mContentEdit;
    private Button mSendButton;
    private MessageEditor mMessageEditor;// document模式编辑器
    private ImageView mAddFaces;// 添加表情按钮
    private TextView mUserTips;
    /**
     * Filled only by isContentEmpty when it finds text; setMessageEditorTxt reads it and needs it
     * to be non-null.
     */
    private String mContent;// 返回内容
 // 彩信操作布局
    private LinearLayout mMMS_option;

    // 彩信按钮
    private TextView mPhotograph;// 拍照
    private TextView mRecord;// 拍摄视频
    private TextView mCamera_shooting;// 录音
    private TextView mPicture;// 插入图片
    private TextView mVoice_frequency;// 插入音频
    private TextView mVideo;// 插入视频
    private TextView mSmsList; // 插入精选短信

    /**
     * Replaced with a fresh view each time an attachment is accepted; showViewOrNot checks it for
     * null to decide whether to hide the attachment layout on an oversize attachment.
     */
    private MmsViewInterface mMmsview;//彩信item view接口
    private SlideModel sliModel;//frame模型
    private TextModel textModel; //文字模型
    private ImageModel imageModel = null;//图片模型
    private PduBody pduBody;//pdu主体
    private WorkingMessage mWorkingMessage;//working message
    private MultimediaMessagePdu mMultimediaMessagePdu;//多媒体消息PDU
    private MmsMessage mmsMessage;
    
    private ImageView wonderful_sms;

    /**
     * Passed as the display name to setAudio and setVideo; nothing in this class reassigns it.
     */
    private String filename = "";
    private AttachmentEditor mAttachmentEditor;
    /**
     * Holds the last captured or thumbnailed picture; clearMmsPart recycles it, so it must not be
     * drawn after a clear.
     */
    private Bitmap bitmap;
    /**
     * 5 * 1024 * 1024 works out to 5,242,880 bytes.
     */
    public static final long MMS_IMAGE_MAX_SIZE = 5 * 1024 * 1024;
    /**
     * The REQUEST_CODE_* values are the type codes that showMmsView switches on; a captured
     * picture is shown with the REQUEST_CODE_ATTACH_IMAGE view type.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 5121;
    public static final int REQUEST_CODE_ATTACH_IMAGE = 5120;
    public static final int REQUEST_CODE_TAKE_VIDEO = 5123;
    public static final int REQUEST_CODE_ATTACH_VIDEO = 5122;
    public static final int REQUEST_CODE_RECORD_SOUND = 5125;
    public static final int REQUEST_CODE_ATTACH_SOUND = 5124;
    /**
     * showMmsView treats a thumbnail bitmap whose density equals this value as the sign that the
     * image is too large to send.
     */
    public static final int RETRUN_BITMAP_FLAG = 9999;
    /**
     * A shared singleton, so the senders queued here are posted together with those queued by any
     * other user of the queue.
     */
    private MessageSenderQueue mSenderQueue;// 短信发送队列
    /**
     * sendMessage posts the queue only while this is below 204800.
     */
    private long partSize = 0L;
    private Button free_sms_show_btn; //显示底部按钮
    private LinearLayout sms_bottom_layout; //底部按钮布局
    /**
     * True while a PDU loaded by setmMultimediaMessagePdu is being forwarded; showViewOrNot clears
     * it, together with the typed text, once the user picks a new attachment.
     */
    private boolean isForword = false;
    /**
     * Chooses the MMS branch of createPrepareMessage and keeps the send button enabled. It is set
     * by showViewOrNot, onMmsPartChange and setmWorkingMessage, and cleared by a failed load, by
     * sendMessage, and by clearMmsPart when send_type_flag is 1.
     */
    private boolean isMms = false;
    /**
     * True only for the length of the clearMmsPart call inside sendMessage, so that clear shows no
     * toast.
     */
    private boolean issending = false;
    private boolean show_bottom_btn = false;

    private TextView default_icon;
    private TextView fast_icon;
    private LinearLayout default_btn;
    private LinearLayout fast_btn;
	/**
	 * Send type chosen through setSendTypeView; 1 is the default type, and any other value is
	 * treated as the fast type. clearMmsPart resets isMms only when this is 1.
	 */
	private int send_type_flag = 1;
	/**
	 * When true, prepareMmsPartForSend does not append the typed text to the slide; showMmsView
	 * resets it to false for each new attachment.
	 */
	private boolean isDrafts = false;
	private ProgressDialog progressDialog;
	/**
	 * Read by LoadWonderfulSmsTask for the stored "username1" value.
	 */
	private SharedPreferences sharedPreferences;
	private SSOUtils ssoUtils;
    
    /**
     * 设置彩信
     * 
     * @param mUri 彩信在数据库中的Uri
     */
    public void setmMultimediaMessagePdu(Uri mUri) {
        // Both flags are raised before the load, so that on success createPrepareMessage sends the
        // loaded PDU unchanged. On an MmsException both are cleared, and the send falls back to
        // the editor text.
        isMms = true;
        isForword = true;
        try {
            mMultimediaMessagePdu = (MultimediaMessagePdu) PduPersister.getPduPersister(mContext).load(mUri);
        } catch (MmsException e) {
            Log.e("load message from mms database ", "here has error!!!");
            e.printStackTrace();
            isForword = false;
            isMms = false;
        }
    }

    /**
     * 操作事件回调接口
     */
    public interface OnOperationListener {

        /**
         * Receives the id of the clicked view, so one callback serves the send button, the face
         * button and every attachment action.
         */
        public void onSendClick(int eventId);
    }

    private OnOperationListener mListener;

    public void setOnOperationListener(OnOperationListener listner) {
        mListener = listner;
    }

    /**
     * 创建方法
     * 
     * @param context
     * @param rootView
     * @return
     */
    public static MessageOperationView create(Context context, ViewGroup rootView) {
        // The new view is attached to rootView before it is returned, so the caller does not add
        // it again.
        MessageOperationView operationView = new MessageOperationView(context);
        rootView.addView(operationView);
        return operationView;
    }

    private MessageOperationView(Context context) {
        super(context, R.layout.message_edit_view);
    }

    @Override
    protected void initVar(Context context) {
        // Runs before initView and addListener, so the queue, preferences and SSO helper are ready
        // before any click can reach them.
        mSenderQueue = MessageSenderQueue.getInstance();
        sharedPreferences = mContext.getSharedPreferences(GlobalConfig.SETTING_NAME,Context.MODE_PRIVATE);
        ssoUtils = SSOUtils.getInstance(mContext);
    }

    @Override
    protected void initView() {
        mContentEdit = (EditText) findViewById(R.id.message_edit_msg_input);
        mMessageEditor = new MessageEditor(mContext, mContentEdit);
        mSendButton = (Button) findViewById(R.id.message_btn_send_msg);
        // isMms is still false here and the text is null, so the send button starts disabled.
        setSendButtonState(null);

        // On devices where isOphone is true the face button is hidden and mAddFaces stays null;
        // setSendTypeView repeats the same check before touching it.
        if (ApplicationUtils.isOphone()) {
            findViewById(R.id.message_img_face_input).setVisibility(View.GONE);
        } else {
            mAddFaces = (ImageView) findViewById(R.id.message_img_face_input);
            mAddFaces.setVisibility(View.VISIBLE);
            mAddFaces.setOnClickListener(this);
        }
        mUserTips = (TextView) findViewById(R.id.message_edit_user_tips);

        // 彩信操作layout
        mMMS_option = (LinearLayout) findViewById(R.id.MMS_option);
        mPhotograph = (TextView) findViewById(R.id.photograph);
        mRecord = (TextView) findViewById(R.id.record);
        mCamera_shooting = (TextView) findViewById(R.id.camera_shooting);
        mPicture = (TextView) findViewById(R.id.picture);
        mVoice_frequency = (TextView) findViewById(R.id.voice_frequency);
        mVideo = (TextView) findViewById(R.id.video);
        mSmsList = (TextView) findViewById(R.id.wonderful_sms_btn);
        // 彩信附件编辑layout
        mAttachmentEditor = (AttachmentEditor) findViewById(R.id.attachment_editor);
        wonderful_sms = (ImageView) findViewById(R.id.wonderful_sms);
        free_sms_show_btn = (Button) findViewById(R.id.free_sms_show);
        default_btn = (LinearLayout) findViewById(R.id.free_sms_default_btn);
        default_icon = (TextView)findViewById(R.id.free_sms_default_icon);
    
        fast_btn = (LinearLayout) findViewById(R.id.free_sms_fast_btn);
        fast_icon = (TextView)findViewById(R.id.free_sms_fast_icon);
        sms_bottom_layout = (LinearLayout) findViewById(R.id.sms_bottom_layout);
        
        // In MessageListActivity the send-type bottom bar stays hidden from the start.
        if(mContext instanceof MessageListActivity){
        	sms_bottom_layout.setVisibility(View.GONE);
        }
        if (mContentEdit.hasFocus()&&mContentEdit.getHint() != null) {
            mContentEdit.setHint("");
        }
    }

    @Override
    protected void addListener() {
        mSendButton.setOnClickListener(this);
        wonderful_sms.setOnClickListener(this);
        // Registers this view as its own watcher, so afterTextChanged refreshes the counter and
        // the send button on every edit.
        addTextChangedListener(this);
        mPhotograph.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        mCamera_shooting.setOnClickListener(this);
        mPicture.setOnClickListener(this);
        mVoice_frequency.setOnClickListener(this);
        mVideo.setOnClickListener(this);
        mSmsList.setOnClickListener(this);
        free_sms_show_btn.setOnClickListener(this);
        // Both send-type buttons report to the hosting context, which must implement
        // View.OnClickListener or this cast throws ClassCastException.
        default_btn.setOnClickListener((View.OnClickListener)mContext);
        fast_btn.setOnClickListener((View.OnClickListener)mContext);
        // 输入框获得焦点时隐藏hint，失去焦点时恢复
        mContentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mContentEdit.setHint("");
                } else {
                    mContentEdit.setHint(R.string.message_list_input_hint);
                }
            }
        });
    }

    /**
     * 增加输入内容改变监听器
     * 
     * @param watcher
     */
    public void addTextChangedListener(TextWatcher watcher) {
        mContentEdit.addTextChangedListener(watcher);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.free_sms_show:
                // Each press flips show_bottom_btn and swaps the button background, so the bar
                // shows and hides on alternate presses.
                if(!show_bottom_btn) {
                    free_sms_show_btn.setBackgroundResource(R.drawable.free_sms_show_button1);
                    sms_bottom_layout.setVisibility(View.VISIBLE);
                    show_bottom_btn = true;
                } else {
                    free_sms_show_btn.setBackgroundResource(R.drawable.free_sms_show_button);
                    sms_bottom_layout.setVisibility(View.GONE);
                    show_bottom_btn = false;
                }
                break;
            case R.id.message_img_face_input:
                // Toggles the attachment panel, and also tells the listener, so the host can react
                // to the same press.
                if (mMMS_option.getVisibility() == View.GONE) {
                    mMMS_option.setVisibility(View.VISIBLE);
                } else {
                    mMMS_option.setVisibility(View.GONE);
                }

                if (mListener != null) {
                    mListener.onSendClick(view.getId());
                }
                break;
            case R.id.wonderful_sms:
            	// A new task is started on each press, since an AsyncTask instance can run only
            	// once.
            	LoadWonderfulSmsTask lwst=new LoadWonderfulSmsTask();
            	lwst.execute();
                break;
            case R.id.message_btn_send_msg:

                if (mListener != null) {
                    mListener.onSendClick(view.getId());
                }
                break;

            // Every attachment action is passed on by its view id, and the panel is closed once
            // the choice is made.
            case R.id.photograph:
            case R.id.camera_shooting:
            case R.id.record:
            case R.id.picture:
            case R.id.voice_frequency:
            case R.id.video:
            case R.id.wonderful_sms_btn:

                if (mListener != null) {
                    mListener.onSendClick(view.getId());
                }
                mMMS_option.setVisibility(View.GONE);
                break;
            default:
                if (mListener != null) {
                    mListener.onSendClick(view.getId());
                }
                mMMS_option.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 判断编辑器内容是否为彩信
     * 
     * @return
     */
	public boolean isMms() {
        // Asks the editor whether its own content counts as MMS, while isSendMms returns the flag
        // that the attachment and forward paths keep.
        return mMessageEditor.isMms();
    }
	public boolean isSendMms() {
        return isMms;
    }
	
	public void setIsMms(boolean isMms){
		this.isMms = isMms;
    }
	/**
     * 准备消息
     * 
     * @param recipientList 接收者号码
     * @return
     */
    public MessageList prepareMessage(int threadId, List<String> recipientList) {

        // A threadId of 0 leaves the thread unset, and so does any id when isOphone is true.
        Message message = createPrepareMessage(threadId);
        if(threadId != 0 && !ApplicationUtils.isOphone())
            message.setThreadId(threadId);

        // The senders are only queued here; nothing is sent until sendMessage or freeSmsSend posts
        // the queue.
        List<MessageSender> sender = MessageSender.create(mContext, message, recipientList);
        mSenderQueue.addAll(sender);

        return returnMessageList(sender);
    }

    /**
     * 准备草稿消息
     * 
     * @param recipientList 接收者号码
     * @return
     */
    public MessageList prepareMessageDraft(int threadId, List<String> recipientList) {

        Message message = createPrepareMessage(threadId);
        // Same as prepareMessage, except that the box type is set to 3 before the senders are
        // built.
        message.setBoxType(3);
        if(threadId != 0 && !ApplicationUtils.isOphone())
            message.setThreadId(threadId);

        List<MessageSender> sender = MessageSender.create(mContext, message, recipientList);
        mSenderQueue.addAll(sender);

        return returnMessageList(sender);
    }

    /**
     * 发送队列中的消息并清空编辑内容
     */
    public void sendMessage() {
        // With partSize below 204800 the queued senders are posted; otherwise they stay queued.
        if(partSize < 204800L)
            mSenderQueue.post();
        if (mAttachmentEditor.getmLayout() != null&&mAttachmentEditor.getmLayout().getVisibility() == View.VISIBLE)
            mAttachmentEditor.getmLayout().setVisibility(View.GONE);
        // issending stops clearMmsPart from showing its conversion toast during a send. It is
        // reset once that clear is done, so later clears show the toast again.
        issending = true;
        clearMmsPart();
        issending = false;
        isMms = false;
        // clearContent is posted rather than called directly, so it runs after the current click
        // handling has returned.
        mHandler.post(new Runnable() {
            public void run() {
                clearContent();
            }
        });
    }

    /**
     * message转messageList
     * 
     * @return
     */
    private MessageList returnMessageList(List<MessageSender> senders) {
        // Keeps the senders' order, so the i-th entry of the list is the message of the i-th
        // sender.
        MessageList messageList = new MessageList();

        for (int i = 0; i < senders.size(); i++) {
            messageList.add(senders.get(i).getMessage());
        }
        return messageList;
    }

    /**
     * 创建需要发送的消息
     * 
     * @return
     */
    public Message createPrepareMessage(int threadId) {
        Message message;
        if (isMms) {
            // 需要注意，创建的是彩信中的第一个frame中第一个part
            prepareMmsPartForSend(threadId);
            // addPartIntoMms wraps mMultimediaMessagePdu. When isForword is true,
            // prepareMmsPartForSend leaves it as the PDU loaded in setmMultimediaMessagePdu. If that
            // load threw, both flags were cleared, so this branch is not taken.
            message = addPartIntoMms();
        } else if(isMms()){
            // The editor judged its content to be MMS even though no attachment flag is set, so it
            // builds the message with type 2 instead of 1.
            message = mMessageEditor.create(2);
        } else {
            // 得到普通消息
            message = mMessageEditor.create(1);
        }

        return message;
    }

    /**
     * 获取当前editor，判断当前是否为空
     * 
     * @return
     */
    public boolean isContentEmpty() {
        boolean res = true;
        // As a side effect, non-empty content is cached in mContent so that setMessageEditorTxt
        // can restore it later.
        if (TextUtils.isEmpty(mMessageEditor.toString())) {
            res = true;
        } else {
            res = false;
            // 若内容不为空，暂时把内容存储起来
            mContent = mMessageEditor.toString();
        }
        return res;
    }

    /**
     * 把缓存的editor内容重新放回EditView
     */
    public void setMessageEditorTxt() {
        mContentEdit.setText(mContent);
        // Puts the cursor after the restored text; it throws if isContentEmpty has not cached any
        // content yet.
        mContentEdit.setSelection(mContent.length());
    }

    /**
     * 获取编辑Document内容
     * 
     * @return
     */
    public MessageEditor getMessageEditor() {
        return mMessageEditor;
    }

    /**
     * 获取EditText
     * 
     * @return
     */
    public EditText getContentEdit() {
        return mContentEdit;
    }

    /**
     * 填充消息
     * 
     * @param content 填充内容
     */
    public void fillContent(String content) {
        mMessageEditor.fillContent(content);
    }

    /**
     * 填充消息
     * 
     * @param message 填充的message内容中包含的可编辑的内容
     */
    public void fillContent(Message message) {
        mMessageEditor.fillContent(message);
    }

    /**
     * 填充消息图片
     * 
     * @param uri
     */
    public void fillContent(Uri uri) {
        mMessageEditor.fillContent(uri);
    }

    /**
     * 清除内容
     */
    public void clearContent() {
        mMessageEditor.clearContent();
    }

    /**
     * 显示编辑中的对象
     */
    public String toString() {
        return mMessageEditor.toString();
    }

    public void setMmsTitle(String subject) {
        mMessageEditor.setMmsTitle(subject);
    }

    public String getMmsTitle() {
        return mMessageEditor.getMmsTitle();
    }

    public void setEditorStateListener(MessageEditor.EditorStateListener listner) {
        mMessageEditor.setEditorStateListener(listner);
    }

    /**
     * 信息获取
     * 
     * @param s 编辑内容
     */
    private void displayWordsCount(Editable s) {
        // Empty text and MMS content both hide the tip; otherwise the tip shows the character
        // count and the number of segments that divideMessage returns, for example "75" / "1" when
        // 75 characters fit in one segment.
        if (s.length() == 0) {
            mUserTips.setVisibility(View.GONE);
        } else if(isMms()) {
            mUserTips.setVisibility(View.GONE);
        } else {
            mUserTips.setVisibility(View.VISIBLE);

            List<String> contends = MessageUtils.divideMessage(s.toString());
            int count = contends.size();

            StringBuilder sb = new StringBuilder();
            sb.append(mContext.getString(R.string.message_list_input_text_count, s.length())).append(
                    "/").append(mContext.getString(R.string.message_list_input_msg_count, count));

            mUserTips.setText(sb.toString());
        }
    }

    /**
     * 添加彩信附件
     * 
     * @param type REQUEST_CODE_ATTACH_SOUND、REQUEST_CODE_ATTACH_IMAGE、
     *            REQUEST_CODE_ATTACH_VIDEO
     * @param mMMSUri 资源Uri
     */
	public void addAttachment(int type, Uri mMMSUri) {

    }

    /**
     * 设置发送按钮状态
     */
    private void setSendButtonState(Editable s) {
        // An active attachment keeps the button enabled even with no text. TextUtils.isEmpty
        // treats null as empty, which is why the call from initView disables it.
        if(isMms) {
            mSendButton.setEnabled(true);
        } else if (TextUtils.isEmpty(s)) {
            mSendButton.setEnabled(false);
        } else {
            mSendButton.setEnabled(true);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {
        // The counter is refreshed before the button state, and both read the same Editable.
        displayWordsCount(s);
        setSendButtonState(s);
    }

    /**
     * 显示彩信附件view
     * 
     * @param type 附件类型，REQUEST_CODE_ATTACH_SOUND、
     *            REQUEST_CODE_ATTACH_IMAGE、REQUEST_CODE_ATTACH_VIDEO
     * 
     * @param data 附件地址Uri
     */
	public void showMmsView(Intent data, int type) throws MmsException {
		// The attachment area is shown before the type is checked, and isDrafts is cleared so that
		// the typed text is appended again on send.
		mAttachmentEditor.setVisibility(View.VISIBLE);
		isDrafts = false;
		switch (type) {
		case REQUEST_CODE_ATTACH_SOUND:
			if (data != null) {
				// Audio from the ringtone picker arrives as a parcelable extra rather than through
				// getData.
				Uri mAudioUri = (Uri) data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (mAudioUri != null) {
					// A URI without the content scheme is accepted only when its extension matches
					// an audio subtype. Its path is then looked up in MediaStore, and the URI is
					// rebuilt from the _id found there.
					if(!isRightUriType(mAudioUri)){
						String  path = mAudioUri.toString();
						Log.e("uri----","uri path is " + mAudioUri.getPath() );
						// The text after the last dot is kept; with no dot, lastIndexOf returns -1
						// and the whole URI string is used.
						path = path.substring(path.lastIndexOf(".")+1, path.length());
						if(isRightType(ContentType.getAudioTypes(),path)){
							int audioID = getUriID(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"_data = ?",mAudioUri.getPath());
							mAudioUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioID+"");
						}else{
							Toast.makeText(mContext, "无法添加该项目，或者所选类型不符合！", Toast.LENGTH_SHORT).show();
							break;
						}
					}
					Log.e("音频uri", mAudioUri + "");
					// The view is created only after showViewOrNot accepts the attachment and it
					// fits under the size limit.
					if (showViewOrNot("audio/**", mAudioUri)) {// 音频
						mMmsview = null;
						mMmsview = mAttachmentEditor
								.createView(REQUEST_CODE_ATTACH_SOUND);
						mMmsview.setAudio(mAudioUri, filename, null);
						Toast.makeText(mContext, "正在转换成彩信！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			break;
		case REQUEST_CODE_RECORD_SOUND:// 录音
			if (data != null) {
				// A recording's URI is used as given, with no scheme or extension check.
				Uri mAudioUri = data.getData();
				if (mAudioUri != null) {

					Log.e("录音uri", mAudioUri + "");
					if (mAudioUri == null) {
						Toast.makeText(mContext, "无法添加项目", Toast.LENGTH_SHORT)
								.show();
						break;
					}

					if (showViewOrNot("audio/**", mAudioUri)) {// 音频
						mMmsview = null;
						mMmsview = mAttachmentEditor
								.createView(REQUEST_CODE_RECORD_SOUND);
						mMmsview.setAudio(mAudioUri, filename, null);
						Toast.makeText(mContext, "正在转换成彩信！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			break;
		case REQUEST_CODE_ATTACH_VIDEO:
			if (data != null) {
				Uri mVideoUri = data.getData();

				if (mVideoUri != null) {
					if (!isRightUriType(mVideoUri)) {
						String path = mVideoUri.toString();
						Log.e("uri----", "uri path is " + mVideoUri.getPath());
						path = path
								.substring(path.lastIndexOf(".") + 1, path.length());
						if (isRightType(ContentType.getVideoTypes(), path)) {
							int videoID = getUriID(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									"_data = ?", mVideoUri.getPath());
							mVideoUri = Uri.withAppendedPath(
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoID + "");
						} else {
							Toast.makeText(mContext, "无法添加该项目，或者所选类型不符合！",
									Toast.LENGTH_SHORT).show();
							break;
						}
					}

					Log.e("视频uri", mVideoUri + "");

					if (showViewOrNot("video/**", mVideoUri)) {// video
						mMmsview = null;
						mMmsview = mAttachmentEditor
								.createView(REQUEST_CODE_ATTACH_VIDEO);
						mMmsview.setVideo(filename, mVideoUri);
						Toast.makeText(mContext, "正在转换成彩信！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			break;
		case REQUEST_CODE_TAKE_VIDEO:
			if (data != null) {
				Uri mVideoUri = data.getData();

				if (mVideoUri != null) {

					Log.e("录制视频uri", mVideoUri + "");
					if (mVideoUri == null) {
						Toast.makeText(mContext, "无法添加项目", Toast.LENGTH_SHORT)
								.show();
						break;
					}

					if (showViewOrNot("video/**", mVideoUri)) {// video
						mMmsview = null;
						mMmsview = mAttachmentEditor
								.createView(REQUEST_CODE_TAKE_VIDEO);
						// A recorded video is named "video" rather than filename.
						mMmsview.setVideo("video", mVideoUri);
						Toast.makeText(mContext, "正在转换成彩信！", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			break;
		case REQUEST_CODE_TAKE_PICTURE:
			{
				Uri mImageUri;
				// Used only for the timing log written after the temp file is created.
				long start = System.currentTimeMillis();


				// On SDK levels above 13 the camera's "data" extra bitmap is written as a JPEG to
				// the scrap path, and that file's URI is used. On older levels the URI comes from
				// the intent or from a fixed path under /sdcard.
				if(Build.VERSION.SDK_INT>13){
					if(data != null && data.getExtras()!= null && data.getExtras().get("data")!= null){
						bitmap = (Bitmap) data.getExtras().get("data");
					}else{
						Toast.makeText(mContext, "获取图片失败", Toast.LENGTH_SHORT).show();
						break;
					}
					File mFile = new File(TempFileProvider.getScrapPath(mContext));
					// Any earlier scrap file is removed first, so createNewFile makes a new one.
					if(mFile.exists())
						mFile.delete();
					//将bimap转换为bytes
					ByteArrayOutputStream baos = new ByteArrayOutputStream(mPhotograph.getWidth()*mPhotograph.getHeight()*4);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);

					
					try {
						boolean createFile = mFile.createNewFile();
						System.out.println(createFile);
						baos.flush(); 
						baos.close();
						MmsFileUtil.getFileFromBytes(baos.toByteArray(), mFile);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mContext, "获取图片失败", Toast.LENGTH_SHORT).show();
						break;
					}
					Log.e("===============","the time for create iamge file is " + (System.currentTimeMillis()-start));
					//生成文件uri
					mImageUri = Uri.fromFile(mFile);
			
				}else{
					// Devices whose model string contains this marker return the photo URI in the
					// intent; the others read the fixed temp file.
					if(ApplicationUtils.getMobileModel().contains("HTC")){
						mImageUri = data.getData();
						bitmap = MessageUtils.createThumbnailBitmap(480, mImageUri,mContext);
					}else{
						File mFile = new File("/sdcard/mms/scrapSpace/.temp.jpg");
						mImageUri = Uri.fromFile(mFile);
						bitmap = MessageUtils.createThumbnailBitmap(480, mImageUri,mContext);
					}
				}
				String  path = mImageUri.toString();
				// URIs without "external" in them must end in an image subtype; MediaStore URIs
				// skip this check.
				if(!path.contains("external")){
					Log.e("uri----","uri path is " + mImageUri.getPath() );
					path = path.substring(path.lastIndexOf(".")+1, path.length());
					if(!isRightType(ContentType.getImageTypes(),path)){
						Toast.makeText(mContext, "项目类型不符合，无法添加", Toast.LENGTH_SHORT).show();
						break;
					}
				}
				Log.e("拍照uri", mImageUri + "");
				if (showViewOrNot("image/**", mImageUri)) {// 图片
					mMmsview = null;
					mMmsview = mAttachmentEditor
							.createView(REQUEST_CODE_ATTACH_IMAGE);
					mMmsview.setImage(bitmap, mImageUri);
					Toast.makeText(mContext, "正在转换成彩信！", Toast.LENGTH_SHORT)
							.show();
				}
			}

			break;
		case REQUEST_CODE_ATTACH_IMAGE:
			if (data != null) {
				Uri mImageUri = data.getData();
				Log.e("uri----", "uri is " + mImageUri);

				if (mImageUri != null) {
					if (!isRightUriType(mImageUri)) {
						String path = mImageUri.toString();
						Log.e("uri----", "uri path is " + mImageUri.getPath());
						path = path
								.substring(path.lastIndexOf(".") + 1, path.length());
						if (isRightType(ContentType.getImageTypes(), path)) {
							int imageID = getUriID(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"_data = ?", mImageUri.getPath());
							mImageUri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID + "");
						} else {
							Toast.makeText(mContext, "无法添加该项目，或者所选类型不符合！",
									Toast.LENGTH_SHORT).show();
							break;
						}
					}

					// A null thumbnail means the image could not be decoded, and nothing is shown
					// and no toast appears.
					Bitmap imageBitmap = getBitmapFromUri(mImageUri);
					if (imageBitmap != null) {
						if (imageBitmap.getDensity() == RETRUN_BITMAP_FLAG) {
							Toast.makeText(mContext, "附件过大，无法发送！",
									Toast.LENGTH_SHORT).show();
							break;
						}
						if (showViewOrNot("image/**", mImageUri)) {// image
							mMmsview = null;
							mMmsview = mAttachmentEditor
									.createView(REQUEST_CODE_ATTACH_IMAGE);
							mMmsview.setImage(imageBitmap, mImageUri);
							Toast.makeText(mContext, "正在转换成彩信！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
		}
	}

    private boolean isRightType(ArrayList<String> types,String type) {
        // Compares the extension with the part after the last '/' of each MIME type,
        // case-sensitively; with types like "image/jpeg", "jpeg" matches but "jpg" and "JPEG" do
        // not.
        int size = types.size();
        for(int i=0;i<size;i++){
            String cacheType = types.get(i);
            cacheType = cacheType.substring(cacheType.lastIndexOf("/")+1, cacheType.length());
            if(type.equals(cacheType)){
                return true;
            }
        }
        return false;
    }

    private boolean isRightUriType(Uri uri) {

        // Expects a URI that has a scheme; getScheme returns null for a relative URI, and the
        // equals call would then throw.
        return uri.getScheme().equals("content");
    }

    private int getUriID(Uri uri, String where, String mPath) {

        ContentResolver resolver = mContext.getContentResolver();
        // Returns the _id of the first row whose _data equals mPath, or -1 if there is none. The
        // cursor is closed after the lookup, and a null cursor counts as no match.
        Cursor c = resolver.query(uri, new String[] { "_id" }, where,
                new String[] { mPath }, null);
        int id = -1;
        if (c != null && c.moveToFirst()) {
            id = c.getInt(c.getColumnIndexOrThrow("_id"));
        }
        if (c != null)
            c.close();
        Log.e("--return id is --", id + "=========");
        return id;
    }

    public Bitmap getBitmapFromUri(Uri mUri) {
        Bitmap mBitmap = null;
        try {
            // 480 is passed as the thumbnail size. Any exception during decoding gives null, so
            // callers must check for it.
            mBitmap = MessageUtils.createThumbnailBitmap(
                    480, mUri, mContext);
        } catch (Exception e) {
            Log.e("[Android]", e.getMessage());
            Log.e("[Android]", "目录为：" + mUri);
            e.printStackTrace();
            mBitmap = null;
        }
        return mBitmap;
    }

    /**
     * 将文件转换成part添加进frame中
     * 
     * @return
     */
    public boolean prepareMmsPartForSend(int threadId) {

        // When forwarding, nothing is rebuilt and the PDU loaded by setmMultimediaMessagePdu is
        // sent as it is. Otherwise mWorkingMessage must already hold a slideshow with at least one
        // slide.
        if (!isForword) {
            // 获取frame1中的第一个part看是否有图片，若有则压缩图片，在添加part
            sliModel = mWorkingMessage.getSlideshow().get(0);
            if (sliModel.hasImage()) {
                imageModel = sliModel.getImage();
                try {
                    // The image is resized against 204800 before the copy is made; a failure is
                    // only logged, and the image is then sent at its current size.
                    imageModel.resizeMedia(204800,
                            threadId);
                } catch (MmsException e) {
                    e.printStackTrace();
                }

            }

            /* 添加短信文本 */
            if (!TextUtils.isEmpty(mContentEdit.getText()) && !isForword && !isDrafts) {
                textModel = new TextModel(
                        mContext,
                        "text/plain",
                        "text_" + mContentEdit.getText().length() + ".txt",
                        mWorkingMessage.getSlideshow().getLayout()
                                .getImageRegion());
                textModel.setText(mContentEdit.getText().toString());
                sliModel.add(textModel);
            }


            // 将slideshow转换为pdu主体
            pduBody = mWorkingMessage.getSlideshow().makeCopy(mContext);

            mMultimediaMessagePdu = null;
            mMultimediaMessagePdu = new MultimediaMessagePdu();
            mMultimediaMessagePdu.setBody(pduBody);
        }
        return true;
    }

    /**
     * 将附件加入working message，附件未超出大小时切换为彩信
     * 
     * @return 是否显示附件view
     * @throws MmsException
     */
    public boolean showViewOrNot(String type, Uri mMMSUri) throws MmsException {
        mWorkingMessage = null;
        // A fresh WorkingMessage is built for each attachment, so a new pick replaces the previous
        // attachment instead of adding to it.
        mWorkingMessage = WorkingMessage.createEmpty(mContext);
        if (isForword) {
            mContentEdit.setText("");
        } 
        isForword = false;

        ContentResolver resolver = mContext.getContentResolver();
        // This cursor is closed on both the oversize path and the success path.
        Cursor c = resolver.query(mMMSUri, null, null, null, null);

        // Images are stored with attachment type 1, audio with type 3, and anything else, which
        // means video here, with type 2.
        if ("image/**".equals(type)) {
            mWorkingMessage.setAttachment(1, mMMSUri);
        } else if ("audio/**".equals(type)) {
            mWorkingMessage.setAttachment(3, mMMSUri);
        } else {
            mWorkingMessage.setAttachment(2, mMMSUri);
        }

        // Only the first slide's size is checked; for example 300000 is at least 256000, so the
        // attachment is refused and false is returned.
        if (isOutofMmsSize(mWorkingMessage.getSlideshow().get(0).size())) {
            if (mMmsview != null && mAttachmentEditor.getmLayout() != null)
                mAttachmentEditor.getmLayout().setVisibility(View.GONE);
            Toast.makeText(mContext, "附件过大，无法发送！", Toast.LENGTH_SHORT).show();
            c.close();
            return false;
        }

        if (c != null)
            c.close();
        // Accepting the attachment switches the send to MMS and tells ComposeMessageActivity to
        // update its send-type button.
        isMms = true;
        if(mContext instanceof ComposeMessageActivity)
        ((ComposeMessageActivity)mContext).setSendTypeButtonStatus(false);
        return true;
    }

    /**
     * 将part转换成mms
     * 
     * @return
     */
    private MmsMessage addPartIntoMms() {

        // Stamps the current time and sets message type 128 on both the PDU and the wrapper, with
        // box type 4. An invalid header value is only logged, and the message is still returned.
        mmsMessage = new MmsMessage();
        mmsMessage.setDate(new Date());
        mmsMessage.setGenericPdu(mMultimediaMessagePdu);
        try {

            mmsMessage.getGenericPdu().setMessageType(128);
            mmsMessage.setMessageType(128);
            mmsMessage.setBoxType(4);

        } catch (InvalidHeaderValueException e) {
            e.printStackTrace();
        }
        return mmsMessage;
    }

    public void onMmsPartChange() {
        Log.e("onMmsPartChange", "---------onMmsPartChange---------");
        // Any change to an MMS part switches to MMS mode and enables the send button, whatever the
        // text field holds.
        isMms = true;
        mSendButton.setEnabled(isMms);
    }

    public boolean isOutofMmsSize(long partSize) {
        Log.e("Mms part ---- ", "the mms part size is " + partSize);
        // The limit is inclusive: 255999 passes and 256000 is refused.
        if (partSize >= 256000L) {
            return true;
        } else {
            return false;
        }
    }

    public void clearMmsPart() {
        // Requires mWorkingMessage to be set. It re-enables the host's send-type button, hides the
        // attachment UI and drops the PDU, the slide and the slideshow contents.
        if(mContext instanceof ComposeMessageActivity)
        ((ComposeMessageActivity)mContext).setSendTypeButtonStatus(true);
        Log.e("clearMmsPart", "the part of the mms is clear!");
        pduBody = null;
        mContentEdit.setEnabled(true);
        mMMS_option.setVisibility(View.GONE);
        mAttachmentEditor.setVisibility(View.GONE);
        if (isForword)
            mContentEdit.setText("");
        mMultimediaMessagePdu = null;
        // Only the default send type returns the view to SMS mode; with any other type isMms stays
        // as it was after the clear.
        if(send_type_flag == 1){
            if(!issending)
                Toast.makeText(mContext, "正在转换成短信！", Toast.LENGTH_SHORT).show();
            isMms = false;
        }
        sliModel = null;

        if (mWorkingMessage.getSlideshow() != null)
            mWorkingMessage.getSlideshow().clear();

        // The recycled bitmap stays in the field, so nothing may draw it after this clear.
        if (bitmap != null)
            bitmap.recycle();
    }

    public void setmWorkingMessage(WorkingMessage mWorkMessage) {
        this.mWorkingMessage = mWorkMessage;

        // A first slide with any content turns on MMS mode; this method never turns it off.
        if (mWorkingMessage.getSlideshow() != null
                && mWorkingMessage.getSlideshow().get(0).size() > 0)
            isMms = true;
    }

    public void freeSmsSend() {
        // Posts whatever is queued without clearing the editor or the attachment state.
        mSenderQueue.post();
    }

    private String setContentType(String fileName, String contentType) {
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1,
                fileName.length());

        contentType = contentType.substring(0, contentType.length() - 2)
                + suffix;

        return contentType;
    }

    /**
     * 显示彩信编辑状态布局
     * 
     * @param show
     */
    public void showMmsEditLayout(boolean show, String subject) {
    }
    
    public void setSendTypeView(int type){
    	// Type 1 shows the face button and hides the wonderful SMS button; any other type does the
    	// reverse. Each branch swaps the on and off icons and stores the type.
    	if(type == 1){
            if(!ApplicationUtils.isOphone())
    		mAddFaces.setVisibility(View.VISIBLE);
            wonderful_sms.setVisibility(View.GONE);
    		default_icon.setBackgroundResource(R.drawable.free_sms_on);
    		fast_icon.setBackgroundResource(R.drawable.free_sms_off);
    		send_type_flag = type;
    	}else{
    		wonderful_sms.setVisibility(View.VISIBLE);
            if(!ApplicationUtils.isOphone())
    		mAddFaces.setVisibility(View.GONE);
    		send_type_flag = type;
    		default_icon.setBackgroundResource(R.drawable.free_sms_off);
    		fast_icon.setBackgroundResource(R.drawable.free_sms_on);
    	}
    }
    
   	public String getMmsSubject(){
		return "";
   	}
   	
   	public boolean getisDrafts(){
   	    return isDrafts;
   	}
   	
	public void setIsDrafts(boolean isDrafts) {
		this.isDrafts = isDrafts;
	}
	
	public void setSendButtonState(){
	    // Can only enable the button; when isMms is false it leaves the current state unchanged.
	    if(isMms) {
	        mSendButton.setEnabled(true);
	    }
	}
    /**
     * The progress dialog is shown on the UI thread and the categories are fetched in the
     * background for the stored number, which defaults to "". On completion a null result shows a
     * network toast; otherwise WonderfulSmsActivity is started for result with request code 8765,
     * which requires mContext to be an Activity.
     */
    private class LoadWonderfulSmsTask extends AsyncTask<String,Long,SmsMaterialCategoriesResult>{

		@Override
		protected SmsMaterialCategoriesResult doInBackground(String... params) {
			String number=sharedPreferences.getString("username1","");
			SmsMaterialCategoriesResult smcr=ssoUtils.getSmsMaterialCategoriesResult(number);
			return smcr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=new ProgressDialog(mContext);
        	progressDialog.setMessage("正在打开精选短信...");
        	progressDialog.show();
		}

		@Override
		protected void onPostExecute(SmsMaterialCategoriesResult smcr) {
			super.onPostExecute(smcr);
			progressDialog.dismiss();
			
			if(smcr==null){
				Toast.makeText(mContext, "网络异常，请切换至GPRS环境。", Toast.LENGTH_SHORT).show();
			}else{
				Intent i=WonderfulSmsActivity.createIntent(mContext,smcr);
				((Activity)mContext).startActivityForResult(i, 8765);
			}
		}
    }
    
}
