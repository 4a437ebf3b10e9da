/*
 * Video media item. One built from a content Uri gets the 3GPP video content type, and one read
 * from a PDU part is built by Model from that part.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.PduPart;

/**
 * 彩信中的视频。
 */
public class VideoModel extends Model {

	public VideoModel(Context context, Uri uri) {
		super(context, uri, ContentType.VIDEO_3GPP);
	}

	VideoModel(Context context, PduPart part) {
		super(context, part);
	}
}
