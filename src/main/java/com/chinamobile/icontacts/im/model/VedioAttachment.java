/*
 * Video attachment that passes its context, bitmap and URI unchanged to Attachment.
 */
package com.chinamobile.icontacts.im.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class VedioAttachment extends Attachment {
	public VedioAttachment(Context context, Bitmap bitmap, Uri uri) {
		super(context, bitmap, uri);
	}

}
