/*
 * Video preview that takes one frame through MediaMetadataRetriever and shows it in an ImageView.
 * When no frame can be taken, it falls back to the drawable the layout gave that view.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.chinamobile.icontacts.im.R;

/**
 * 视频附件预览：显示视频的一帧作缩略图；取不到帧时保留布局中的默认图。
 */
public class VideoAttachmentView extends AttachmentView {

	private ImageView mThumbnailView;
	private Drawable mDefaultThumbnail;

	public VideoAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mThumbnailView = (ImageView) findViewById(R.id.video_thumbnail);
		// Saved before any frame replaces it, so later calls can put the layout's default back.
		mDefaultThumbnail = mThumbnailView.getDrawable();
	}

	@Override
	public void setVideo(String name, Uri uri) {
		setContentDescription(name);
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(getContext(), uri);
			// With no time given, the retriever picks a frame itself. It may return null, and the
			// code below then falls back to the default.
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// Errors from release are swallowed, so they cannot discard a frame already
				// obtained.
				retriever.release();
			} catch (Exception e) {
			}
		}
		if (frame != null) {
			mThumbnailView.setImageBitmap(frame);
		} else {
			mThumbnailView.setImageDrawable(mDefaultThumbnail);
		}
	}
}
