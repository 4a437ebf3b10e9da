/*
 * Image media that can decode a scaled-down Bitmap, held through a SoftReference, and can
 * recompress its bytes as JPEG to fit a byte limit. After recompression, the new bytes take
 * precedence over the Uri data and the held Bitmap is dropped.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

/**
 * 彩信中的图片。
 */
public class ImageModel extends Model {

	/** getBitmap 解码后的最长边 */
	private static final int BITMAP_BOUNDS = 480;

	/**
	 * Soft, so the decoded Bitmap can be reclaimed under memory pressure, and getBitmap then
	 * decodes again.
	 */
	private SoftReference<Bitmap> mBitmap;

	public ImageModel(Context context, Uri uri) {
		super(context, uri, ContentType.IMAGE_JPEG);
	}

	ImageModel(Context context, PduPart part) {
		super(context, part);
	}

	/**
	 * 解码图片（按 2 的倍数缩小到最长边不超过 480 像素）；读不到或不能解码时为 null。
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = mBitmap != null ? mBitmap.get() : null;
		if (bitmap == null) {
			byte[] data = readBytes();
			if (data == null) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Doubles until both sides fit: 2000x1500 tries 2, 4 and 8, and stops at 8, giving
			// 250x187.
			int sampleSize = 1;
			while (options.outWidth / sampleSize > BITMAP_BOUNDS
					|| options.outHeight / sampleSize > BITMAP_BOUNDS) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// A failed decode stores a reference to null, so the next call decodes again.
			mBitmap = new SoftReference<Bitmap>(bitmap);
		}
		return bitmap;
	}

	/**
	 * 图片超过 byteLimit 字节时重新压成 JPEG：先降质量，再按 2 的倍数缩小，直到不超过 byteLimit；
	 * 结果作为本图片的数据字节。
	 *
	 * @param byteLimit 字节上限
	 * @param id 调用方的会话 id（不用）
	 * @throws MmsException 图片读不到、不能解码或压不到上限以下时
	 */
	public void resizeMedia(int byteLimit, long id) throws MmsException {
		byte[] data = readBytes();
		if (data == null) {
			throw new MmsException("Cannot read image " + mUri);
		}
		if (data.length <= byteLimit) {
			return;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int quality = 85;
		int sampleSize = 1;
		// Each pass decodes at the current sample size and compresses. Once a dimension divides to
		// 0 the loop ends and the exception below is thrown. Failed bounds decoding leaves
		// negative sizes, which ends the loop at once.
		while (bounds.outWidth / sampleSize > 0 && bounds.outHeight / sampleSize > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null) {
				break;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			bitmap.recycle();
			if (out.size() <= byteLimit) {
				mData = out.toByteArray();
				mContentType = ContentType.IMAGE_JPEG;
				int dot = mSrc != null ? mSrc.lastIndexOf('.') : -1;
				// The name keeps its stem with a .jpg extension, so "IMG_1.png" becomes
				// "IMG_1.jpg". A name with no stem or with a leading dot gives "image.jpg".
				mSrc = (dot > 0 ? mSrc.substring(0, dot) : "image") + ".jpg";
				mBitmap = null;
				return;
			}
			// Quality steps through 85, 70 and 55 first, then stays at 55 while the sample size
			// doubles to 2, 4, 8 and so on.
			if (quality > 55) {
				quality -= 15;
			} else {
				sampleSize *= 2;
			}
		}
		throw new MmsException("Cannot resize image " + mUri + " under " + byteLimit);
	}
}
