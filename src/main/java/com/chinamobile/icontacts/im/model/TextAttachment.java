/*
 * Text-only attachment: passes null bitmap and URI to Attachment and keeps the text itself.
 */
package com.chinamobile.icontacts.im.model;

import android.content.Context;

public class TextAttachment extends Attachment {
	private String mText;

	public String getText() {
		return mText;
	}

	public TextAttachment(Context c, String text) {
		super(c, null, null);
		mText = text;
	}
}
