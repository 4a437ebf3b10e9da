/*
 * Appends diagnostics to files on external storage. The shared instance keeps one append-mode,
 * auto-flushing PrintStream on log1.txt for stack traces from log(). Each writelog call opens,
 * appends to and closes a file on its own. If opening the stream fails, printStream stays null and
 * log() writes nothing.
 */
package com.chinamobile.icontacts.im.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCat {
	private boolean debug = true;
	private String pathname = "log1.txt";
	SimpleDateFormat fff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private PrintStream printStream;
	private static LogCat instance;

	/**
	 * Public, so extra instances can be created, each opening its own stream to the same file.
	 */
	public LogCat() {
		try {
			printStream = new PrintStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), pathname), true), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static LogCat getInstance() {
		if (instance == null)
			instance = new LogCat();
		return instance;
	}

	/**
	 * Errors raised while printing the trace are swallowed and never reach the caller.
	 */
	public void log(Exception ex) {
		if(debug) {
			try {
				if(printStream!=null){
					ex.printStackTrace(printStream);
				}
			} catch (Exception ex1) { }
		}
	}
	public void log(Throwable ex) {
		if(debug) {
			try {
				if(printStream!=null){
					ex.printStackTrace(printStream);
				}
			} catch (Exception ex1) { }
		}
	}
	/**
	 * Writes to the fixed "/sdcard/" path plus filename, with no timestamp, using the platform
	 * default charset.
	 */
	public void writelog(String log, String filename) {
		try {
            File file2 = new File("/sdcard/"+filename);
            OutputStream out = new FileOutputStream(file2, true);
            out.write(log.getBytes());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prefixes the entry with a timestamp and ":" but adds no line break, so callers supply their
	 * own.
	 */
	public void writelog(String log){
		try {
            File file2 = new File(Environment.getExternalStorageDirectory(), pathname);
            OutputStream out = new FileOutputStream(file2, true);
			StringBuilder builder = new StringBuilder();
            builder.append(fff.format(new Date()));
            builder.append(":").append(log);
            out.write(builder.toString().getBytes());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
