/*
 * Holds an MMS being composed as a slideshow with one slide that holds a single image, video or
 * audio attachment. setAttachment rebuilds the slideshow on each call. createDraftMmsMessage turns
 * a slideshow into a PDU body and stores it in the MMS draft box through PduPersister, and draft
 * deletion runs on a background thread.
 */
package com.chinamobile.icontacts.im.message.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.chinamobile.icontacts.im.message.model.AudioModel;
import com.chinamobile.icontacts.im.message.model.ImageModel;
import com.chinamobile.icontacts.im.message.model.SlideModel;
import com.chinamobile.icontacts.im.message.model.SlideshowModel;
import com.chinamobile.icontacts.im.message.model.VideoModel;
import com.chinamobile.icontacts.im.util.LogCat;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

/**
 * 正在编辑的彩信：附件放在幻灯片的第一帧。没有附件时 getSlideshow 为 null。
 */
public class WorkingMessage {

	/** 附件类型：图片 */
	private static final int IMAGE = 1;
	/** 附件类型：视频 */
	private static final int VIDEO = 2;
	/** 附件类型：音频 */
	private static final int AUDIO = 3;

	private final Context mContext;

	/**
	 * Null until setAttachment is first called.
	 */
	private SlideshowModel mSlideshow;

	private WorkingMessage(Context context) {
		mContext = context;
	}

	public static WorkingMessage createEmpty(Context context) {
		return new WorkingMessage(context);
	}

	/**
	 * 用 uri 所指的媒体作附件，建立只有一帧的幻灯片，替换原有的附件。
	 *
	 * @param type 1 图片，2 视频，3 音频
	 */
	public void setAttachment(int type, Uri uri) {
		SlideModel slide = new SlideModel();
		// Any other type adds nothing, but the slideshow is still replaced by one holding an empty
		// slide.
		switch (type) {
		case IMAGE:
			slide.add(new ImageModel(mContext, uri));
			break;
		case VIDEO:
			slide.add(new VideoModel(mContext, uri));
			break;
		case AUDIO:
			slide.add(new AudioModel(mContext, uri));
			break;
		}
		// A new slideshow is created on every call, so the previous attachment and slide are
		// dropped.
		mSlideshow = SlideshowModel.createNew(mContext);
		mSlideshow.add(slide);
	}

	public SlideshowModel getSlideshow() {
		return mSlideshow;
	}

	/**
	 * 在后台删除会话中的彩信草稿。
	 */
	public void asyncDeleteDraftMmsMessage(final long threadId) {
		final ContentResolver resolver = mContext.getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Deletes every MMS draft row of the thread, and errors are only logged.
					resolver.delete(Telephony.Mms.Draft.CONTENT_URI, "thread_id=?",
							new String[] { String.valueOf(threadId) });
				} catch (Exception e) {
					LogCat.getInstance().log(e);
				}
			}
		}, "DeleteDraftMms").start();
	}

	/**
	 * 把幻灯片作为 sendReq 的主体存入彩信草稿箱。
	 *
	 * @return 草稿的 Uri，保存失败时为 null
	 */
	public static Uri createDraftMmsMessage(PduPersister persister, SendReq sendReq, SlideshowModel slideshow) {
		try {
			// The body is set before persisting because persist writes sendReq as it stands.
			sendReq.setBody(slideshow.toPduBody());
			return persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI, true, false, null);
		} catch (MmsException e) {
			LogCat.getInstance().log(e);
			return null;
		}
	}
}
