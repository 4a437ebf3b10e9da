/*
 * Copies MMS attachment data from a content provider into files in a temporary folder on external
 * storage and returns file Uris for them. It also empties that folder and writes byte arrays to
 * files. Both create methods follow the same steps: read the part's "cl" column as a name suffix,
 * create the folder, and build the file name from the Uri's last segment plus that suffix.
 * resolvePartFile and isInside keep that name inside the folder. The data is copied only when the
 * file does not exist yet. deleteAllFile removes the folder's contents through the recursive
 * deleteFile.
 */
package com.chinamobile.icontacts.im.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.android.mms.pdu.PduPart;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MmsFileUtil {
	private static final String TAG = MmsFileUtil.class.getSimpleName();

	private static final String MMS_FILE_TEMP_PATH = "MmsPartTemp/";

	/**
	 * Evaluated once when the class loads; it names the same folder the create methods build
	 * locally and deleteAllFile rebuilds with File.separator.
	 */
	public static final String MMS_PART_TEMP_PATH = Environment
			.getExternalStorageDirectory() + "/" + MMS_FILE_TEMP_PATH;

	/**
	 * 将彩信附件保存至SD卡，得到文件的uri
	 * 
	 * @param part
	 *            彩信附件
	 * @param context
	 *            上下文
	 * @return 保存文件的uri
	 */
	public static Uri createFileInSdcard(PduPart part, Context context) {
		long time = System.currentTimeMillis();
		String str = "";
		Uri myUri;
		Log.e(TAG, "uri---------" + part.getDataUri().toString());

		Cursor c = (Cursor) context.getContentResolver().query(
				part.getDataUri(), null, null, null, null);
		// With no row, str stays "" and the name is just the last segment plus "_"; with segment
		// "12" and cl "a.jpg" the file is "12_a.jpg".
		if (c.moveToFirst()) {
			@SuppressWarnings("unused")
			// 文件类型
			String type = c.getString(c.getColumnIndex("ct"));
			// 文件名称
			str = c.getString(c.getColumnIndex("cl"));

		}
		c.close();

		final String SDCard = Environment.getExternalStorageDirectory() + "/";

		// 创建临时文件夹
		File pkDir = new File(SDCard + MMS_FILE_TEMP_PATH);
		// mkdir creates only the last level and its result is ignored, so an already existing
		// folder is fine.
		pkDir.mkdir();

		ByteArrayOutputStream bos;

		bos = new ByteArrayOutputStream();
		// 创建文件
		File myFile = resolvePartFile(pkDir, part.getDataUri().getLastPathSegment() + "_" + str);
		// resolvePartFile hands back the folder itself when no name inside it works, so a
		// directory here means there is no usable target file.
		if (myFile.isDirectory()) {
			return null;
		}

		// The name starts with the part's id, so a file that already exists holds this part and is
		// reused as it is, not rewritten.
		InputStream in = null;
		FileOutputStream out = null;
		if (!myFile.exists()) {
			try {
				// 将附件中的数据复制到文件
				in = context.getContentResolver().openInputStream(
						part.getDataUri());

				// The whole attachment is first buffered in memory in 256-byte reads, so a read
				// failure happens before any file is created on disk.
				byte[] size = new byte[256];
				int byteRead = in.read(size);
				while (byteRead >= 0) {
					bos.write(size, 0, byteRead);
					byteRead = in.read(size);
				}
				Log.e(TAG, "the file size is " + bos.toByteArray().length);
				myFile.createNewFile();
				out = new FileOutputStream(myFile);
				out.write(bos.toByteArray());
				out.close();
				in.close();

			} catch (IOException e) {

				e.printStackTrace();
				// Deleting the partial file matters because the exists check above would otherwise
				// reuse it as a finished copy on the next call.
				myFile.delete();
				return null;
			} finally {
				// These closes cover exceptions thrown before the explicit closes in the try block
				// ran.
				closeQuietly(in);
				closeQuietly(out);
				time = System.currentTimeMillis() - time;
				Log.e(TAG, "create a mms file use time --------" + time);
			}

		}
		// A failed copy returns null above, so the uri here points to an existing file.
		myUri = Uri.fromFile(myFile);
		Log.e(TAG, "the uri of the file which I created---------"
				+ myUri.toString());
		return myUri;
	}

	/**
	 * 将彩信附件保存至SD卡，得到文件的uri
	 * 
	 * @param uri
	 *            原来彩信附件的Uri
	 * @param context
	 *            上下文
	 * @return Uri
	 */
	public static Uri createFileInSdcardFromModel(Uri uri, Context context) {

		// Same steps as createFileInSdcard, but the source Uri is passed in directly instead of
		// being taken from a PduPart.
		long time = System.currentTimeMillis();
		String str = "";
		Uri myUri;
		Log.e(TAG, "uri---------" + uri.toString());
		Cursor c = (Cursor) context.getContentResolver().query(uri, null, null,
				null, null);
		if (c.moveToFirst()) {
			@SuppressWarnings("unused")
			// 文件类型
			String type = c.getString(c.getColumnIndex("ct"));
			// 文件名称
			str = c.getString(c.getColumnIndex("cl"));
		}
		c.close();
		final String SDCard = Environment.getExternalStorageDirectory() + "/";

		// 创建临时文件夹
		File pkDir = new File(SDCard + MMS_FILE_TEMP_PATH);
		pkDir.mkdir();

		ByteArrayOutputStream bos;
		bos = new ByteArrayOutputStream();
		// 创建文件
		File myFile = resolvePartFile(pkDir, uri.getLastPathSegment() + "_" + str);
		if (myFile.isDirectory()) {
			return null;
		}

		InputStream in = null;
		FileOutputStream out = null;
		// An existing file is returned as it is, without copying again.
		if (!myFile.exists()) {
			try {
				// 将附件中的数据复制到文件
				in = context.getContentResolver()
						.openInputStream(uri);

				byte[] size = new byte[256];
				int byteRead = in.read(size);
				while (byteRead >= 0) {
					bos.write(size, 0, byteRead);
					byteRead = in.read(size);
				}
				Log.e(TAG, "the file size is " + bos.toByteArray().length);
				myFile.createNewFile();
				out = new FileOutputStream(myFile);
				out.write(bos.toByteArray());
				out.close();
				in.close();

			} catch (IOException e) {

				e.printStackTrace();
				myFile.delete();
				return null;
			} finally {
				closeQuietly(in);
				closeQuietly(out);
				time = System.currentTimeMillis() - time;
				Log.e(TAG, "create a mms file use time --------" + time);
			}

		}
		myUri = Uri.fromFile(myFile);
		Log.e(TAG, "the uri of the file which I created---------"
				+ myUri.toString());
		return myUri;

	}

	/**
	 * Tries the name as given first, which may contain separators or "..". If its canonical path
	 * leaves dir, it retries with only the last path component, and if that still leaves dir it
	 * returns dir itself. For example, "3_/../../a.txt" resolves above dir, so it is retried as
	 * dir/a.txt. String.valueOf turns a null name into "null".
	 */
	private static File resolvePartFile(File dir, String name) {
		File file = new File(dir, String.valueOf(name));
		if (!isInside(dir, file)) {
			file = new File(dir, file.getName());
			if (!isInside(dir, file)) {
				file = dir;
			}
		}
		return file;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Requiring equality or the base plus a
	 * separator keeps a sibling such as "MmsPartTempX" from counting as inside. A path that cannot
	 * be canonicalized counts as outside.
	 */
	private static boolean isInside(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Null is ignored, and close errors are printed rather than thrown, so a finally block cannot
	 * replace the method's return value or exception.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the contents of the temporary folder using an absolute path built from the storage
	 * root.
	 */
	public static void deleteAllFile() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "MmsPartTemp"
				+ File.separator;
		File file = new File(path);
		deleteFile(file);
	}

	/**
	 * 删除path文件夹下所有的文件(包括本身)
	 * 
	 * @param oldPath
	 *            String
	 * 
	 */
	public static void deleteFile(File oldPath) {
		// For a directory, only its entries are removed here and the directory passed in stays. A
		// plain child is already deleted inside the recursive call, so the success log in the loop
		// appears only for subdirectories.
		if (oldPath.isDirectory()) {
			File[] files = oldPath.listFiles();
			for (File file : files) {
				deleteFile(file);
				String fileName = file.getName();
				if (file.delete()) {
					Log.e(TAG, "delete success for the file --------" + fileName);
				}

			}
		} else if (oldPath.delete()) {
			Log.e(TAG, "delete success!!!!!");
		}

	}

	/**
	 * @Description: 将图片数据转换成文件
	 * @param imgData
	 *            byte[] 图片数据
	 * @param file
	 *            File 转换后存放的文件路径
	 * @return File 转换后的文件
	 */
	public static File getFileFromBytes(byte[] imgData, File file) {

		// The buffered stream wraps the file stream, so closing it flushes and closes both. If
		// opening the file throws, stream stays null and the method returns null.
		BufferedOutputStream stream = null;
		try {
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(imgData);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The same file object is returned when writing succeeded; a failed write returns null.
		return file;
	}

}
