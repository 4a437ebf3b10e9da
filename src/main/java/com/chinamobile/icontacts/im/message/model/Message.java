/*
 * Holds the fields shared by SMS, Fetion and MMS messages, plus static helpers that build a
 * message from a provider URI and copy a message into a new instance of the same concrete type.
 * create queries the SMS or MMS provider and hands the cursor to IContactIMAccessor for mapping.
 * copy classifies the message with getInstanceType and then calls the matching fillValues
 * overload, each of which calls its superclass overload before copying its own fields. Subclasses
 * supply getUri and may override the address, subject and date accessors.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.chinamobile.icontacts.im.data.IContactIMAccessor;
import android.provider.Telephony;

import java.util.Date;

public abstract class Message {
    private int mId;
    private int mThreadId;
    private String mSubject;
    private String mToNumber;
    private String mFromNumber;
    private String mContactName;
    private Date mDate;
    private int mBoxType;
    private int mRead;
    private int mLocked;

    /**
     * Type codes returned by getInstanceType and switched on in copy.
     */
    public static final int FETION_MESSAGE = 0;
    public static final int SMS_MESSAGE = 1;
    public static final int MMS_MESSAGE = 2;

    public int getThreadId() {
    	return mThreadId;
    }

    public void setThreadId(int threadId) {
        this.mThreadId = threadId;
    }

    public abstract Uri getUri();

    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String contactName) {
        mContactName = contactName;
    }

    public void setSubject(String sub) {
        mSubject = sub;
    }

    public void setTo(String num) {
        mToNumber = num;
    }

    public String getTo() {
        return mToNumber;
    }

    public void setFrom(String from) {
        mFromNumber = from;
    }

    public String getFrom() {
        return mFromNumber;
    }

    public void setBoxType(int t) {
        mBoxType = t;
    }

    public int getBoxType() {
        return mBoxType;
    }

    public void setId(int t) {
        mId = t;
    }

    public int getId() {
        return mId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setDate(Date d) {
        mDate = d;
    }

    public Date getDate() {
        return mDate;
    }

    public int getRead() {
        return mRead;
    }

    public void setRead(int t) {
        mRead = t;
    }

    public int describeContents() {
        return 0;
    }

    public void setLocked(int lock) {
        this.mLocked = lock;
    }

    public int getLocked() {
        return mLocked;
    }

    /**
     * Builds a message from a provider URI whose last path segment is a numeric id; a non-numeric
     * segment makes parseInt throw NumberFormatException. The MMS authority is tested first, so an
     * authority containing both strings is mapped as MMS, and an authority matching neither
     * returns null. Only the first mapped message is returned.
     */
    public static Message create(ContentResolver resolver, Uri uri) {
        Message message = null;
        String authority = uri.getAuthority();
        int id = Integer.parseInt(uri.getLastPathSegment());
        Log.e("Message", "id:" + id);
        IContactIMAccessor accessor = IContactIMAccessor.getInstance();
        if (authority.contains(Telephony.Mms.CONTENT_URI.getAuthority())) {
            Cursor cursor = resolver.query(uri, IContactIMAccessor.ALL_MMS_PROJECTION, null, null, null);
            message = accessor.mappingMmsMessage(cursor, true).get(0);
        } else if (authority.contains(Telephony.Sms.CONTENT_URI.getAuthority())) {
            Cursor cursor = resolver.query(uri, IContactIMAccessor.ALL_SMS_PROJECTION, null, null, null);
            message = accessor.mappingSmsMessage(cursor).get(0);
        }
        return message;
    }

    /**
     * Copies only the common fields; to, from and date are left to the subclass overloads, which
     * copy them after calling this.
     */
    public void fillValues(Message m) {
        setBoxType(m.getBoxType());
        setContactName(m.getContactName());
        setId(m.getId());
        setLocked(m.getLocked());
        setRead(m.getRead());
        setSubject(m.getSubject());
        setThreadId(m.getThreadId());
    }

    /**
     * Returns a new instance of the same concrete class filled from m; a null message or an
     * unlisted subclass gets type -1 and ends in the IllegalArgumentException.
     */
    public static Message copy(Message m) {
        int type = getInstanceType(m);
        Message result;
        switch (type) {
            case FETION_MESSAGE:
                result = new FetionMessage();
                ((FetionMessage)result).fillValues((FetionMessage) m);
                break;
            case SMS_MESSAGE:
                result = new SmsMessage();
                ((SmsMessage)result).fillValues((SmsMessage) m);
                break;
            case MMS_MESSAGE:
                result = new MmsMessage();
                ((MmsMessage)result).fillValues((MmsMessage) m);
                break;
            default:
                throw new IllegalArgumentException("message can not copy !");
        }
        return result;
    }

    public static int getInstanceType(Message m) {
        // FetionMessage must be tested before SmsMessage because it extends SmsMessage; in the
        // other order every Fetion message would be classed as SMS and copied without its user URI
        // and ID.
        int type = -1;
        if (m instanceof FetionMessage) {
            type = Message.FETION_MESSAGE;
        } else if (m instanceof SmsMessage) {
            type = Message.SMS_MESSAGE;
        } else if (m instanceof MmsMessage) {
            type = Message.MMS_MESSAGE;
        }
        return type;
    }
}
