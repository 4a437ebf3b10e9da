/*
 * Plain SMS that holds a text body, a status and a count alongside the common fields, and is
 * located in the SMS provider by its id.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.ContentUris;
import android.net.Uri;

import android.provider.Telephony;
import com.chinamobile.icontacts.im.util.Base64;

import java.text.SimpleDateFormat;

public class SmsMessage extends Message {
    private String mBody;
    private int mStatus;
    private int noreadcount;
    
    public int getNoreadcount() {
    	return noreadcount;
    }
    
    public void setNoreadcount(int noreadcount) {
    	this.noreadcount = noreadcount;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    @Override
    public Uri getUri() {
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, getId());
    }

    /**
     * Copies the common fields through Message.fillValues, then the SMS fields and the to, from
     * and date that the base overload skips.
     */
    public void fillValues(SmsMessage m) {
        super.fillValues(m);
        setNoreadcount(m.getNoreadcount());
        setStatus(m.getStatus());
        setBody(m.getBody());
        setTo(m.getTo());
        setFrom(m.getFrom());
        setDate(m.getDate());
    }
    
    /**
     * Serializes the message as a text block of lines: BEGIN:SMS, the literal sms, the date as
     * yyyy-MM-dd HH:mm:ss in the default time zone, sender, recipient, the body passed through
     * Base64.encode, then END:SMS, each line ending in a newline.
     */
    public String toString(){
		StringBuffer sb = new StringBuffer();

		sb.append("BEGIN:SMS\n");
		sb.append("sms\n");
		//date
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDate())+"\n"); 
		//from-to
		sb.append(getFrom()+"\n");
		sb.append(getTo()+"\n");
		//body
		sb.append(Base64.encode(getBody())+"\n");
		sb.append("END:SMS\n");

		return sb.toString();
	}
}
