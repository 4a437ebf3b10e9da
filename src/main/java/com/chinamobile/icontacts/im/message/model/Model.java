/*
 * Base of the media models. It records the content type, a file name (mSrc), and either a data Uri
 * or in-memory bytes, and reads sizes and bytes from whichever is present, preferring the bytes.
 * Three constructors cover a picked Uri, a PDU part from a stored message, and a type and name
 * given directly. toPduPart turns the model back into a PDU part.
 */
package com.chinamobile.icontacts.im.message.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 彩信中的一个媒体（图片、文字、音频或视频）：内容类型、文件名，以及数据 Uri 或数据字节。
 */
public abstract class Model {

	protected final Context mContext;
	protected String mContentType;
	protected String mSrc;
	protected Uri mUri;
	protected byte[] mData;
	/**
	 * Size of the Uri data, where -1 means not yet measured. It is not used while mData is set.
	 */
	private long mSize = -1;

	/**
	 * 由选取的附件 Uri 建立；内容类型先问 ContentResolver，再按扩展名猜，都不知道时用 defaultType；
	 * 文件名取媒体的显示名，没有时取 Uri 的最后一段。
	 */
	protected Model(Context context, Uri uri, String defaultType) {
		mContext = context;
		mUri = uri;
		String type = context.getContentResolver().getType(uri);
		String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		// The extension guess is used only when the resolver gives no type.
		if (type == null && ext != null && ext.length() > 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		}
		mContentType = type != null ? type : defaultType;
		String name = displayName(context, uri);
		if (name == null || name.length() == 0) {
			name = uri.getLastPathSegment();
		}
		if (name == null || name.length() == 0) {
			name = "part";
		}
		// A name without a dot gets the subtype as its extension, so "photo" with image/png
		// becomes "photo.png".
		if (name.indexOf('.') < 0) {
			name = name + "." + mContentType.substring(mContentType.indexOf('/') + 1);
		}
		mSrc = name;
	}

	/**
	 * 内容 Uri 所指媒体的显示名（如图库中照片的文件名）；没有时为 null。
	 */
	private static String displayName(Context context, Uri uri) {
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
					null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * 由 PDU 部件建立：取其内容类型、名称、数据 Uri 和已载入的数据。
	 */
	protected Model(Context context, PduPart part) {
		mContext = context;
		mContentType = new String(part.getContentType());
		byte[] name = part.getContentLocation();
		// Content-Location is preferred, then the name, then the file name. If all are null, mSrc
		// is null and toPduPart uses "part" plus the index.
		if (name == null) name = part.getName();
		if (name == null) name = part.getFilename();
		mSrc = name != null ? new String(name) : null;
		mUri = part.getDataUri();
		// mData can be null when the part's data is not in memory, and reads then go through mUri.
		mData = part.getData();
	}

	protected Model(Context context, String contentType, String src) {
		mContext = context;
		mContentType = contentType;
		mSrc = src;
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * 媒体的字节数：有数据字节时为其长度，否则读一遍数据 Uri；读不到时为 0。
	 */
	public long getMediaSize() {
		if (mData != null) {
			return mData.length;
		}
		if (mSize < 0) {
			// Set to 0 first, so a failed read is kept as 0 and not retried.
			mSize = 0;
			// File Uris are measured from the file system without opening them. Other Uris are
			// read to the end and their bytes counted.
			if (mUri != null && "file".equals(mUri.getScheme())) {
				mSize = new File(mUri.getPath()).length();
			} else if (mUri != null) {
				InputStream in = null;
				try {
					in = mContext.getContentResolver().openInputStream(mUri);
					byte[] buf = new byte[8192];
					long total = 0;
					for (int n; (n = in.read(buf)) != -1;) {
						total += n;
					}
					mSize = total;
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
				} finally {
					close(in);
				}
			}
		}
		return mSize;
	}

	/**
	 * 整个媒体的字节；读不到时为 null。
	 */
	protected byte[] readBytes() {
		if (mData != null) {
			return mData;
		}
		// The bytes are not kept here, so each call on a Uri-backed model reads the stream again.
		if (mUri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = mContext.getContentResolver().openInputStream(mUri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 转成 PDU 部件：内容类型、Content-Id 与 Content-Location（文件名），有字节时带字节，否则带数据 Uri。
	 */
	PduPart toPduPart(int index) {
		PduPart part = new PduPart();
		part.setContentType(mContentType.getBytes());
		// Index 2 with no name gives Content-Location "part2" and Content-Id "<2_part2>".
		String src = mSrc != null ? mSrc : "part" + index;
		part.setContentLocation(src.getBytes());
		part.setContentId(("<" + index + "_" + src + ">").getBytes());
		// Bytes take precedence over the Uri, so a resized image carries its new bytes.
		if (mData != null) {
			part.setData(mData);
		} else {
			part.setDataUri(mUri);
		}
		return part;
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
