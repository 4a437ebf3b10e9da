/*
 * Loads the native library once, when the class is first initialized. Constructing an instance
 * copies four data files from assets into the cache directory, skipping any already there, and
 * passes their cache paths to the native initLoc. init creates one shared instance, and
 * getInstance returns null until init has run. The other native methods are static and take their
 * inputs directly.
 */
package com.chinamobile.icontacts.im.jni;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * 本地库接口，数据文件从 assets 复制到缓存目录后交给本地库初始化
 */
public class Jni
{

	private static Jni instance;
	private Context mContext;
	static
	{
		System.loadLibrary("cmcc");
	}

	public Jni(Context c)
	{
		mContext = c;

		copyFile("data.txt");
		copyFile("data1.txt");
		copyFile("data2.txt");
		copyFile("data3.txt");

		// The copies made above in the cache directory.
		String dir = mContext.getCacheDir() + "/";
		initLoc(dir + "data.txt", dir + "data1.txt", dir + "data2.txt", dir + "data3.txt");

	}

	public static void init(Context c)
	{
		if (instance == null)
			instance = new Jni(c);
	}

	public static synchronized Jni getInstance()
	{
		return instance;
	}

	private void copyFile(String filename)
	{
		File file = new File(mContext.getCacheDir() + "/" + filename);
		boolean isExist = file.exists();
		// An existing cached copy is kept as is, so a changed asset is not copied again until that
		// file is removed.
		if (!isExist)
		{
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try
			{
				inputStream = mContext.getAssets().open(filename);
				outputStream = new FileOutputStream(file);
				byte buffer[] = new byte[1024];
				int count = 0;
				// Copies in chunks of up to 1024 bytes; read returns -1 at end of stream, which
				// ends the loop.
				while ((count = inputStream.read(buffer)) > 0)
				{
					outputStream.write(buffer, 0, count);
				}
				// The streams are closed here on success and closed again in finally, which is
				// what closes them when the copy throws.
				inputStream.close();
				outputStream.close();
			}
			catch (Exception e)
			{
				// A failed copy is logged and the partial file removed so a later run copies it
				// again; initLoc may still get a missing file.
				e.printStackTrace();
				file.delete();
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (Exception ignored)
					{
					}
				}
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
	}

	public static native void initLoc(String filename1, String filename2,
			String filename3, String filename4);

	public static native String findLoc(String phone);
	
	public static native int indexOfName(String groupname, String name);
	
	public static native int match(String str1, String str2);
}
