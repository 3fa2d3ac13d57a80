/*
 * Crash logger kept as a lazily created singleton. init must run before any crash, so that
 * mContext is set and this handler is installed. uncaughtException then writes the log and chains
 * to the earlier handler.
 */
package com.brivono.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import android.content.Context;

/**
 * Writes the trace of an uncaught exception to crash-<time>.log in the app's files dir, then passes
 * the exception on to the handler that was installed before.
 */
public class CrashLogClass implements Thread.UncaughtExceptionHandler {

	private static CrashLogClass instance;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashLogClass() {
	}

	public static synchronized CrashLogClass getInstance() {
		if (instance == null) {
			instance = new CrashLogClass();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Stops a second init from re-registering this instance, which would make mDefaultHandler
		// point back to this and recurse forever on a crash.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintStream ps = null;
		try {
			String name = "crash-" + TimeUtil.getTimeCharacter(System.currentTimeMillis()) + ".log";
			// The true flag flushes on each println. The time part makes names like
			// crash-yyyyMMddHHmmssSSS.log, distinct down to the millisecond.
			ps = new PrintStream(new FileOutputStream(new File(mContext.getFilesDir(), name)), true, "UTF-8");
			ps.println("thread " + thread.getName());
			ex.printStackTrace(ps);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		// With no earlier handler, nothing more is done with ex once the log is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
