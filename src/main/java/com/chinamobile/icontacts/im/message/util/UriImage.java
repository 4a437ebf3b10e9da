/*
 * All work happens once in the constructor. It opens the stream, asks BitmapFactory for the bounds
 * only, and closes the stream again. The getters just return the stored values.
 */
package com.chinamobile.icontacts.im.message.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * 只读出 Uri 所指图片的宽和高（不解码像素）；读不到时都为 0。
 */
public class UriImage {

	private int mWidth;
	private int mHeight;

	public UriImage(Context context, Uri uri) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			// BitmapFactory reports -1 when it cannot decode, and clamping turns that into 0.
			mWidth = Math.max(options.outWidth, 0);
			mHeight = Math.max(options.outHeight, 0);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
