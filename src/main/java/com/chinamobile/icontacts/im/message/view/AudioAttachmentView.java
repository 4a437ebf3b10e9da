/*
 * Audio preview whose only state is the attachment name, stored as the content description; the
 * Uri and extras passed in are not used.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.Map;

/**
 * 音频附件预览：布局中的“播放”按钮作图标，附件名记为视图的内容描述。
 */
public class AudioAttachmentView extends AttachmentView {

	public AudioAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAudio(Uri audioUri, String name, Map<String, ?> extras) {
		setContentDescription(name);
	}
}
