/*
 * Host stand-in (Robolectric shadow) for Tencent Bugly's start: Bugly reports crashes and checks
 * for upgrades on Tencent's servers, which this machine cannot reach. Bugly.init starts nothing;
 * ShadowCrashReport does the same for the crash reporter's own start.
 */
package com.tencent.bugly;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bugly.class)
public class ShadowBugly {

  @Implementation
  protected static void init(Context context, String appId, boolean isDebug) {
  }
}
