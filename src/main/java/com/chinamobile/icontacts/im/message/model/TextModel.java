/*
 * Keeps MMS text as a Java string. When built from a PDU part, the bytes are decoded once with
 * that part's charset and then dropped. On sending, the string is encoded again as UTF-8, so the
 * reported size always matches the payload.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.Context;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPart;

import java.nio.charset.StandardCharsets;

/**
 * 彩信中的文字，发送时以 UTF-8 编码。
 */
public class TextModel extends Model {

	private String mText;

	public TextModel(Context context, String contentType, String src, RegionModel region) {
		super(context, contentType, src);
		mText = "";
	}

	/**
	 * 由文字部件建立：有数据字节时按部件的字符集解码，否则读数据 Uri。
	 */
	TextModel(Context context, PduPart part, RegionModel region) {
		super(context, part);
		byte[] data = readBytes();
		// The decoded string replaces the raw bytes, so the buffer is cleared once decoding is
		// done.
		mData = null;
		mText = data != null ? new EncodedStringValue(part.getCharset(), data).getString() : "";
	}

	public String getText() {
		return mText;
	}

	public void setText(CharSequence text) {
		mText = text != null ? text.toString() : "";
	}

	@Override
	public long getMediaSize() {
		// Size is counted in UTF-8 bytes, the same encoding toPduPart writes; two Chinese
		// characters count as 6.
		return mText.getBytes(StandardCharsets.UTF_8).length;
	}

	@Override
	PduPart toPduPart(int index) {
		PduPart part = super.toPduPart(index);
		// With the data Uri cleared, the part carries the inline bytes set on the next line
		// instead of pointing at the source.
		part.setDataUri(null);
		part.setData(mText.getBytes(StandardCharsets.UTF_8));
		part.setCharset(CharacterSets.UTF_8);
		return part;
	}
}
