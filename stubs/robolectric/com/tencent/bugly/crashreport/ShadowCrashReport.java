/*
 * Host stand-in (Robolectric shadow) for Tencent Bugly's crash reporter start: its servers cannot
 * be reached from this machine, so CrashReport.initCrashReport starts nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CrashReport.class)
public class ShadowCrashReport {

  @Implementation
  protected static void initCrashReport(Context context, String appId, boolean isDebug,
      CrashReport.UserStrategy strategy) {
  }
}
