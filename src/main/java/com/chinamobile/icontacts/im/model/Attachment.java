/*
 * An ImageSpan that draws a bitmap inline in text and keeps the Uri of the attachment's data.
 * Subclasses mark the kind of attachment, and getInstanceType maps an instance to one of four int
 * codes.
 */
package com.chinamobile.icontacts.im.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.style.ImageSpan;

public class Attachment extends ImageSpan {

    public static final int TEXT_ATTACHMENT_TYPE = 1;
    public static final int IMAGE_ATTACHMENT_TYPE = 2;
    public static final int AUDIO_ATTACHMENT_TYPE = 3;
    public static final int VEDIO_ATTACHMENT_TYPE = 4;
    
    private Uri mDataUri;
    
    public Attachment(Context context, Bitmap b, Uri uri) {
        super(context, b);
        mDataUri = uri;
    }
    
    public Uri getDataUri() {
        return mDataUri;
    }
    
    /**
     * Checks the four subclasses in turn. A plain Attachment, or null (instanceof is false for
     * null), matches none and throws ClassCastException; an AudioAttachment returns 3.
     */
    public static int getInstanceType(Attachment attachment) {
        int type = 0;
        if (attachment instanceof TextAttachment) {
            type = Attachment.TEXT_ATTACHMENT_TYPE;
        } else if (attachment instanceof ImageAttachment) {
            type = Attachment.IMAGE_ATTACHMENT_TYPE;
        } else if (attachment instanceof AudioAttachment) {
            type = Attachment.AUDIO_ATTACHMENT_TYPE;
        } else if (attachment instanceof VedioAttachment) {
            type = Attachment.VEDIO_ATTACHMENT_TYPE;
        } else {
            throw new ClassCastException("attachment is not correct !");
        }
        return type;
    }
}
