package com.dornezo.common.util;

import android.content.Context;
import android.util.Log;

/** The library's log: one instance a tag, written to the Android log. */
public class Logger {

  private final String tag;

  private Logger(String tag) {
    this.tag = tag;
  }

  public static Logger getInstance(String tag) {
    return new Logger(tag);
  }

  /** Android's log is process-wide: it needs no context. */
  public static void setContext(Context ctx) {
  }

  public void debug(String message) {
    Log.d(tag, String.valueOf(message));
  }

  public void info(String message) {
    Log.i(tag, String.valueOf(message));
  }

  public void warn(String message) {
    Log.w(tag, String.valueOf(message));
  }

  public void error(String message) {
    Log.e(tag, String.valueOf(message));
  }

  public void error(String message, Throwable throwable) {
    Log.e(tag, String.valueOf(message), throwable);
  }
}
