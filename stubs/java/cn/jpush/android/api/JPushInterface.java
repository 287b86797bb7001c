/*
 * Stand-in for the JPush Android SDK's entry class (cn.jpush.android.api.JPushInterface), which no
 * registry serves. Push is a vendor service: only the members the app calls are here, so that the
 * app's start runs. No push connection is made.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

  public static void init(Context context) {
  }

  public static void initCrashHandler(Context context) {
  }
}
