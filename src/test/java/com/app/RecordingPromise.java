/*
 * A test Promise that keeps only the first settlement: the first resolve or reject stores its
 * value or its code and message, and every call, first or later, raises settled. Each reject
 * overload ends in reject(code, message), turning a throwable into its string form and dropping
 * user info.
 */
package com.app;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** A promise as JS holds it: settled once, as React Native's own; later calls are counted only. */
public class RecordingPromise implements Promise {
  public volatile Object resolved;
  public volatile String rejectCode;
  public volatile String rejectMessage;
  public volatile int settled;

  /**
   * settled++ returns the old count, so only the call that sees 0 records anything; a test can
   * assert settled == 1 to catch a double settlement.
   */
  @Override public void resolve(Object value) { if (settled++ == 0) resolved = value; }
  @Override public void reject(String code, String message) {
    if (settled++ == 0) { rejectCode = code; rejectMessage = message; }
  }
  @Override public void reject(String code, Throwable throwable) { reject(code, String.valueOf(throwable)); }
  @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
  @Override public void reject(Throwable throwable) { reject(null, String.valueOf(throwable)); }
  @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(throwable); }
  @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
  @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, throwable); }
  @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
  @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message); }
  @Override @Deprecated public void reject(String message) { reject(null, message); }
}
