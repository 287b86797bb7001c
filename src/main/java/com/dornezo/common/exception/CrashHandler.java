package com.dornezo.common.exception;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception, with the device and app version, to files/crash/crash-<time>.log,
 * then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		File folder = new File(context.getFilesDir(), "crash");
		folder.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "crash-" + System.currentTimeMillis() + ".log")))) {
			out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			out.println("app: " + context.getPackageName() + " "
					+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			out.println("thread: " + thread.getName());
			error.printStackTrace(out);
		} catch (Exception ignored) {
			// The crash goes on to the previous handler even when it cannot be written.
		}
		if (previous != null) {
			previous.uncaughtException(thread, error);
		}
	}
}
