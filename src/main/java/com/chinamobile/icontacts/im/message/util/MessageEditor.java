/*
 * Binds a message draft to an EditText. It loads an existing SMS or MMS into the field and, on
 * request, turns the field text back into a message object. fillContent sets mMessage and the
 * text; create then reads the text and, for MMS, reuses that same mMessage. As a TextWatcher the
 * editor keeps mMmsDisplayContent pointing at the field's Editable, so hasAttachment and isMms
 * look at the spans currently shown. Title changes are reported to an optional EditorStateListener
 * as SMS_TYPE or MMS_TYPE.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import android.provider.Telephony;
import com.chinamobile.icontacts.im.model.Attachment;
import com.chinamobile.icontacts.im.model.ImageAttachment;
import com.chinamobile.icontacts.im.model.TextAttachment;

import java.util.Date;

public class MessageEditor implements TextWatcher {
    private String TAG = MessageEditor.class.getSimpleName();
    
    public static final int SMS_TYPE = 1;
    public static final int MMS_TYPE = 2;

    private Context mContext;
    /**
     * Last message loaded through fillContent(Message); newMmsMessage casts and returns this
     * object rather than building a new one.
     */
    private Message mMessage;
    private EditText mEditText;
    private EditorStateListener mListener;
    /**
     * A non-empty value makes isMms true; it is cleared by clearContent and set from the subject
     * when an MMS is loaded.
     */
    private String mMmsTitle;

    /**
     * Starts as an empty builder, then is replaced by the EditText's Editable on every
     * afterTextChanged, including those fired by setText, so attachment checks see the live spans.
     */
    private Editable mMmsDisplayContent;

    public MessageEditor(Context context, EditText editText) {
        mContext = context;
        mEditText = editText;
        mMmsDisplayContent = new SpannableStringBuilder();
        // Registering here lets afterTextChanged keep mMmsDisplayContent in step with the field
        // from the first change on.
        mEditText.addTextChangedListener(this);
    }

    public void fillContent(String text) {
        mEditText.setText(text);
        // Moves the cursor to the end; for "abc" the selection becomes 3.
        mEditText.setSelection(mEditText.getText().length());
    }

    public void fillContent(Uri uri) {
        // When Message.create returns null the field keeps its old text and only the cursor moves
        // to the end.
        Message message = Message.create(mContext.getContentResolver(), uri);
        if (message != null) {
            fillContent(message);
        }
        mEditText.setSelection(mEditText.getText().length());
    }

    public void fillContent(Message message) {
        mMessage = message;
        // Instance types 0 and 1 are loaded as SMS and 2 as MMS; any other value leaves mMessage
        // set but the field text untouched.
        switch (Message.getInstanceType(message)) {
        case 0:
        case 1:
            fillSmsContent();
            break;
        case 2:
            fillMmsContent();
            break;
        }
        mEditText.setSelection(mEditText.getText().length());
    }

    private void fillSmsContent() {
        // Clearing first also re-enables the field, which an earlier MMS load disables.
        clearContent();
        SmsMessage sms = (SmsMessage) mMessage;
        mEditText.setText(sms.getBody());
    }

    private void fillMmsContent() {
        clearContent();
        MmsMessage mms = (MmsMessage) mMessage;
        // Runs after clearContent has reset the title, so the listener is told the state for the
        // new subject.
        setMmsTitle(mms.getSubject());
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Bitmap bitmap = mms.getMmsTitleImage(mContext);
        if (bitmap != null) {
            // The URI text is a placeholder that the image span covers
            builder.append(Telephony.Mms.CONTENT_URI.toString()); 
            ImageAttachment imageAttachment = new ImageAttachment(mContext, bitmap, Telephony.Mms.CONTENT_URI);
            // The span covers exactly the placeholder characters, from 0 to the URI string length,
            // so the image takes the place of that text in the field.
            builder.setSpan(imageAttachment, 0, Telephony.Mms.CONTENT_URI.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mEditText.setText(builder);
        } else {
            // Without a title image, the subject appears in a bracketed first line, followed by
            // the text body.
            mEditText.setText(new StringBuilder("[主题：").append(mms.getSubject()).append("]\n").append(mms.getTextContent()).toString());
        }
        // A loaded MMS stays read-only in the field until clearContent re-enables it.
        mEditText.setEnabled(false);
    }

    /**
     * Appends PDU parts in order. Each supported image part is added as the text of its data URI,
     * with an ImageAttachment span over those same characters, and each text part is decoded with
     * its charset and added as plain text. For example, with 10 characters already present and a
     * 40-character URI, the length becomes 50 and the span runs from 50-40=10 to 50.
     */
    private void buildMmsContent(MmsMessage mms) {
        MultimediaMessagePdu pdu = (MultimediaMessagePdu) mms.getGenericPdu();
        PduBody pduBody = pdu.getBody();
        for (int i = 0; i < pduBody.getPartsNum(); i++) {
            PduPart pduPart = pduBody.getPart(i);
            String dataType = new String(pduPart.getContentType());
            if (ContentType.isSupportedImageType(dataType)) {
                Bitmap bitmap = MmsMessage.getMmsImage(mContext, pduPart.getDataUri());
                ImageAttachment imageAttachment = new ImageAttachment(mContext, bitmap, pduPart.getDataUri());
                String textSpan = imageAttachment.getDataUri().toString();
                mMmsDisplayContent.append(textSpan);
                mMmsDisplayContent.setSpan(imageAttachment, 
                        mMmsDisplayContent.length() - textSpan.length(),
                        mMmsDisplayContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (ContentType.isTextType(dataType)) {
                String text = MmsMessage.getMmsBody(pduPart.getData(), pduPart.getCharset());
                TextAttachment textAttachment = new TextAttachment(mContext, text);
                mMmsDisplayContent.append(textAttachment.getText());
            } else if (ContentType.isSupportedAudioType(dataType)) {
                
            } else if (ContentType.isSupportedVideoType(dataType)) {
                
            }
        }
    }

    public void setEditorStateListener(EditorStateListener listener) {
        mListener = listener;
    }

    public interface EditorStateListener {
        void messageChanged(int which);
    }

    public boolean hasAttachment() {
        boolean result = false;
        // Any Attachment span anywhere in the current text counts; the loop only logs each span's
        // URI.
        Attachment[] attachments = mMmsDisplayContent
                .getSpans(0, mMmsDisplayContent.length(), Attachment.class);
        if (attachments != null && attachments.length > 0) {
            for (int i = 0; i < attachments.length; i++) {
                Log.e(TAG, "attachments:" + attachments[i].getDataUri());
            }
            result = true;
        }
        return result;
    }

    /**
     * SMS_TYPE builds a fresh SmsMessage from the field text, and MMS_TYPE returns the loaded
     * mMessage updated in place. Any other value returns null. Both message kinds throw
     * IllegalArgumentException when the field is empty.
     */
    public Message create(int createWhich) {
        Message message = null;
        switch (createWhich) {
        case SMS_TYPE:
            message = newSmsMessage();
            break;
        case MMS_TYPE:
            message = newMmsMessage();
            break;
        }
        return message;
    }

    private void checkMessageContent() {
        if (TextUtils.isEmpty(mEditText.getText())) {
            throw new IllegalArgumentException("message content is empty!");
        }
    }

    private MmsMessage newMmsMessage() {
        checkMessageContent();
        // Requires an earlier fillContent with an MMS message, since that draft object itself is
        // modified and returned.
        MmsMessage mms = (MmsMessage) mMessage;
        try {
            mms.getGenericPdu().setMessageType(128);
            // An empty title keeps the subject already on the message.
            if (!TextUtils.isEmpty(mMmsTitle)) {
                mms.setSubject(mMmsTitle);
            }
        } catch (InvalidHeaderValueException e) {
            e.printStackTrace();
        }
        mms.setDate(new Date());
        return mms;
    }

    private SmsMessage newSmsMessage() {
        checkMessageContent();
        String contentString = mEditText.getText().toString();
        SmsMessage smsMessage = new SmsMessage();
        smsMessage.setBody(contentString);
        smsMessage.setDate(new Date());
        // Body and date come from the field and the current time, while the read flag, box type
        // and status are fixed values.
        smsMessage.setRead(1);
        smsMessage.setBoxType(4);
        smsMessage.setStatus(-1);
        return smsMessage;
    }

    public void clearContent() {
        // Resets the title without notifying the listener, unlike setMmsTitle.
        mMmsTitle = null;
        mEditText.setText(null);
        mEditText.setEnabled(true);
    }

    @Override
    public String toString() {
        // Plain text of the field; spans are dropped, but placeholder characters such as an
        // image's URI text remain.
        return mEditText.getText().toString();
    }

    public Editable toSpannableString() {
        return mEditText.getText();
    }

    public void setMmsTitle(String title) {
        mMmsTitle = title;
        // callbackIfNeeded does nothing when no listener is set.
        callbackIfNeeded();
    }

    private void callbackIfNeeded() {
        if (mListener != null) {
            // The type is worked out on each call from the title and the current spans.
            if (isMms()) {
                mListener.messageChanged(MMS_TYPE);
            } else {
                mListener.messageChanged(SMS_TYPE);
            }
        }
    }

    public boolean isMms() {
        // Counts as MMS when there is a non-empty title or at least one Attachment span; plain
        // text alone stays SMS.
        return !TextUtils.isEmpty(getMmsTitle()) || hasAttachment();
    }

    public String getMmsTitle() {
        return mMmsTitle;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps a reference to the field's own Editable rather than a copy.
        mMmsDisplayContent = s;
    }
}
