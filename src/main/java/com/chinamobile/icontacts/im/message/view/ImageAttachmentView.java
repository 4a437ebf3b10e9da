/*
 * Image preview that paints the given bitmap as the background of one button, which it looks up
 * after inflation.
 */
package com.chinamobile.icontacts.im.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.chinamobile.icontacts.im.R;

/**
 * 图片附件预览：缩略图显示在“查看图片”按钮上。
 */
public class ImageAttachmentView extends AttachmentView {

	private View mImageButton;

	public ImageAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The button is looked up only here, so setImage works only after inflation has finished.
		mImageButton = findViewById(R.id.view_image_button);
	}

	@Override
	public void setImage(Bitmap bitmap, Uri contentUri) {
		// A null bitmap clears the button's background to none.
		mImageButton.setBackgroundDrawable(
				bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
	}
}
