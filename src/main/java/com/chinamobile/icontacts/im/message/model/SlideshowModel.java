/*
 * Holds an MMS message as an ordered list of slides. createFromMessageUri loads a stored PDU and
 * passes its body to createFromPduBody, which walks the parts in order and wraps each image, text,
 * audio or video part in a slide of its own. toPduBody walks the slides back out into a fresh body
 * for sending. Text items read from a body all take the text region of the slideshow's single
 * layout.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.util.ArrayList;

/**
 * 彩信幻灯片：按顺序排列的若干帧（SlideModel），可由 PDU 主体或彩信 Uri 建立，
 * 也可转回 PduBody 用于发送。
 */
public class SlideshowModel extends ArrayList<SlideModel> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each slideshow has one layout, and every text part read from a PDU body gets this layout's
	 * text region.
	 */
	private final LayoutModel mLayout = new LayoutModel();

	private SlideshowModel() {
	}

	/**
	 * 新建一个没有帧的幻灯片。
	 */
	public static SlideshowModel createNew(Context context) {
		return new SlideshowModel();
	}

	/**
	 * 按 PDU 主体中的部件顺序建立幻灯片，每个图片、文字、音频或视频部件成为一帧；
	 * 其他部件（如 SMIL）跳过。
	 */
	public static SlideshowModel createFromPduBody(Context context, PduBody pb)
			throws MmsException {
		if (pb == null) {
			throw new MmsException("PDU body is null");
		}
		SlideshowModel slideshow = new SlideshowModel();
		for (int i = 0; i < pb.getPartsNum(); i++) {
			PduPart part = pb.getPart(i);
			// A part without a content type cannot be classified, and new String would throw on a
			// null array, so the part is dropped.
			if (part.getContentType() == null) {
				continue;
			}
			String type = new String(part.getContentType());
			Model media;
			if (ContentType.isImageType(type)) {
				media = new ImageModel(context, part);
			} else if (ContentType.isTextType(type)) {
				media = new TextModel(context, part, slideshow.mLayout.getTextRegion());
			} else if (ContentType.isAudioType(type)) {
				media = new AudioModel(context, part);
			} else if (ContentType.isVideoType(type)) {
				media = new VideoModel(context, part);
			} else {
				continue;
			}
			SlideModel slide = new SlideModel();
			slide.add(media);
			slideshow.add(slide);
		}
		return slideshow;
	}

	/**
	 * 由 content://mms/&lt;id&gt; 读出彩信后建立幻灯片；尚未下载的彩信（通知）没有主体，得到空的幻灯片。
	 */
	public static SlideshowModel createFromMessageUri(Context context, Uri uri)
			throws MmsException {
		GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
		// Notifications and other non-multimedia PDUs give an empty slideshow instead of an
		// exception.
		if (pdu instanceof MultimediaMessagePdu) {
			return createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
		}
		return new SlideshowModel();
	}

	public LayoutModel getLayout() {
		return mLayout;
	}

	/**
	 * 把各帧的媒体按顺序转成 PDU 部件。
	 */
	public PduBody toPduBody() {
		PduBody body = new PduBody();
		for (SlideModel slide : this) {
			for (Model media : slide.getMedia()) {
				// The current part count becomes the new part's index, so indices run on across
				// slides: two slides with one item each give 0 and then 1.
				body.addPart(media.toPduPart(body.getPartsNum()));
			}
		}
		return body;
	}

	/**
	 * 生成新的 PduBody（部件都是新建的），供发送用。
	 */
	public PduBody makeCopy(Context context) {
		return toPduBody();
	}
}
