/*
 * Base for objects that send one outgoing message, chosen by Message.getInstanceType in the create
 * factories. The constructor rejects a null message or one without a recipient and keeps the
 * result of Message.copy rather than the caller's object. The list factory fans one message out
 * over several recipients: one sender per number for non-MMS types, or a single sender for MMS
 * whose PDU carries every number. Subclasses supply sendMessage.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.MmsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * abstract class<br/>
 * sending message <br/>
 * sms and mms Sender utils;
 */
public abstract class MessageSender {

    public static final String MESSAGE_ID_KEY = "MESSAGE_ID_KEY";
    public static final String MESSAGE_TYPE_KEY = "MESSAGE_TYPE_KEY";
    public static final String STATUS_CODE_KEY = "STATUS_CODE_KEY";

    public boolean isDebug = false;
    protected Context mContext;
    protected Message mMessage;

    public Message getMessage() {
        return mMessage;
    }

    public MessageSender(final Context context, final Message message) {
        if (message == null || TextUtils.isEmpty(message.getTo())) {
            throw new IllegalArgumentException("消息为空或者号码不合法");
        }
        this.mContext = context;
        this.mMessage = Message.copy(message);
    }

    /**
     * Type 0 yields null rather than a sender, so callers must handle null. Any type other than 0,
     * 1 or 2 throws ClassCastException.
     */
    public static MessageSender create(final Context context, final Message message) {
        MessageSender sender = null;
        switch (Message.getInstanceType(message)) {
            case 0: // FetionMessageSender
                break;

            case 1: // SmsMessageSender
                sender = new SmsMessageSender(context, message);
                break;

            case 2: // MmsMessageSender
                sender = new MmsMessageSender(context, message);
                break;

            default:
                throw new ClassCastException("message is not correct!");
        }
        return sender;
    }

    public static List<MessageSender> create(final Context context, final Message message, final List<String> list) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("recipientList is not correct!");
        }

        List<MessageSender> senderList = new ArrayList<MessageSender>();
        // For MMS, each pass adds one recipient to the PDU and rewrites To as all numbers joined
        // by ";". For example, ["a","b"] gives "a;b", and a sender is built only on the last pass,
        // so the list holds one element. For other types, the input message's To is overwritten
        // each pass and left at the last number, and type 0 adds null entries.
        for (int index = 0; index < list.size(); index++) {
            switch (Message.getInstanceType(message)) {
                case 2: // MmsMessageSender
                    MmsMessage msg = (MmsMessage) message;
                    // Needs a MultimediaMessagePdu. addTo changes the message's own PDU, so
                    // repeating the call with the same message appends the recipients again.
                    MultimediaMessagePdu pdu = (MultimediaMessagePdu) msg.getGenericPdu();
                    pdu.addTo(new EncodedStringValue(list.get(index)));
                    msg.setTo(TextUtils.join(";", list.toArray()));

                    if (index == list.size() - 1) {
                        senderList.add(MessageSender.create(context, message));
                    }
                    break;

                default: // one sender per recipient
                    message.setTo(list.get(index));
                    senderList.add(MessageSender.create(context, message));
                    break;
            }
        }
        return senderList;
    }

    public abstract void sendMessage();
}
