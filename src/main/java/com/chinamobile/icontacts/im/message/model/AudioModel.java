/*
 * Audio media built either from a chosen Uri, with AMR as the fallback type when none can be
 * found, or from a PDU part.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.PduPart;

/**
 * 彩信中的音频。
 */
public class AudioModel extends Model {

	public AudioModel(Context context, Uri uri) {
		super(context, uri, ContentType.AUDIO_AMR);
	}

	AudioModel(Context context, PduPart part) {
		super(context, part);
	}
}
