package com.app;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** A promise as JS holds it: records how it was settled. */
public class RecordingPromise implements Promise {
  public Object resolved;
  public String rejectCode;
  public String rejectMessage;
  public int settled;

  @Override public void resolve(Object value) { resolved = value; settled++; }
  @Override public void reject(String code, String message) { rejectCode = code; rejectMessage = message; settled++; }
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
