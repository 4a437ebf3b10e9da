/*
 * Marks an attachment as audio, so that Attachment.getInstanceType returns AUDIO_ATTACHMENT_TYPE
 * (3).
 */
package com.chinamobile.icontacts.im.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class AudioAttachment extends Attachment {

    public AudioAttachment(Context context, Bitmap b, Uri uri) {
        super(context, b, uri);
    }
}
