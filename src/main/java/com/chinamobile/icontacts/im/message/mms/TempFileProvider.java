/*
 * Gives the fixed Uri and the on-disk path used for a captured photo attachment.
 */
package com.chinamobile.icontacts.im.message.mms;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 拍照附件的临时文件。
 */
public class TempFileProvider {

	/** 临时文件的 content Uri（只在 MessageUtils.createMmsIntent 的模式 4 中作为拍照输出） */
	public static final Uri SCRAP_CONTENT_URI = Uri.parse("content://com.chinamobile.icontacts.im.temp/scrapSpace");

	/**
	 * 临时图片文件的路径：应用外部缓存目录（不可用时为内部缓存目录）下的 .temp.jpg。
	 */
	public static String getScrapPath(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used instead. The file name is the same on every call, so each capture
		// overwrites the last.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, ".temp.jpg").getAbsolutePath();
	}
}
