/*
 * Appends timestamped lines to location.log and echoes them to logcat. The single static method is
 * synchronized, so lines from different threads are written one at a time and do not interleave.
 */
package com.brivono.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.util.Log;

import com.brivono.LocationApplication;

public class LogClass {

	/**
	 * Logs msg and appends it to location.log in the app's files dir.
	 */
	public static synchronized void WriteLogToSdCard(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
		FileOutputStream out = null;
		try {
			File file = new File(LocationApplication.getInstance().getFilesDir(), "location.log");
			out = new FileOutputStream(file, true);
			// Line format: yyyy-MM-dd HH:mm:ss, a space, the tag, a colon and the message; a null
			// msg is written as "null".
			String line = TimeUtil.getTime(System.currentTimeMillis()) + " " + tag + ": " + msg + "\n";
			out.write(line.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.w(tag, "log file not written", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
