/*
 * Sends a stored SMS through the platform SmsManager. The body is split into parts once and sent
 * separately to each number in the semicolon-separated To field. Sent state reaches
 * MessageStateReceiver through one broadcast PendingIntent built from the message id. When sending
 * throws, that same intent is fired by hand with a generic-failure result code.
 */
package com.chinamobile.icontacts.im.message.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.chinamobile.icontacts.im.message.model.Message;
import com.chinamobile.icontacts.im.message.model.SmsMessage;
import com.chinamobile.icontacts.im.receiver.MessageStateReceiver;
import com.chinamobile.icontacts.im.util.LogCat;

import java.util.ArrayList;

public class SmsMessageSender extends MessageSender
{
    public static final String TAG = SmsMessageSender.class.getSimpleName();

    private SmsMessage mSmsMessage = null;

    public SmsMessageSender(Context context, Message msg)
    {
        super(context, msg);
        mSmsMessage = (SmsMessage)mMessage;
    }

    @Override
    public void sendMessage()
    {
        // FLAG_CANCEL_CURRENT replaces any matching pending intent, so the broadcast carries the
        // extras built for this message.
        Intent stateIntent = MessageStateReceiver.createIntent(mSmsMessage.getId(), 1);
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, stateIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        SmsManager sms = SmsManager.getDefault();

        ArrayList<String> mList = sms.divideMessage(mSmsMessage.getBody());

        try
        {

            ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
            // The list holds a single intent, so SmsManager reports sent state only for the first
            // part of a multipart message.
            sentPIList.add(sentPI);
            // 多个接收号码以分号分隔
            String[] mNums = mSmsMessage.getTo().split(";");

            if (mNums.length > 0)
            {
                // Each number gets its own send; a failure for one number is reported, and the
                // loop goes on to the rest.
                for (String mTemp : mNums)
                {
                    try
                    {
                        sms.sendMultipartTextMessage(mTemp, null, mList, sentPIList, null);
                    }
                    catch (Exception e)
                    {
                        LogCat.getInstance().log(e);
                        // All recipients share this one intent, so the receiver gets a failure for
                        // the message without knowing which number failed.
                        notifySendFailed(sentPI);
                    }
                }
            }
            else
            {
                sms.sendMultipartTextMessage(mSmsMessage.getTo(), null, mList, sentPIList, null);
            }
        }
        catch (Exception e)
        {
            LogCat.getInstance().log(e);
            notifySendFailed(sentPI);
        }
    }

    private void notifySendFailed(PendingIntent sentPI)
    {
        try
        {
            // Uses the same result code SmsManager reports for a failed send, so the receiver
            // handles a local exception like a radio failure.
            sentPI.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        }
        catch (PendingIntent.CanceledException e)
        {
            LogCat.getInstance().log(e);
        }
    }

}
