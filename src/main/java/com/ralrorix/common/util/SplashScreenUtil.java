package com.ralrorix.common.util;

import android.app.Activity;

/**
 * Shows the launch screen: the splash theme's window background stays on screen until the
 * activity's content (the React root view) draws over it. Called before super.onCreate.
 */
public final class SplashScreenUtil {

  private SplashScreenUtil() {
  }

  public static void show(Activity activity, int themeResId) {
    activity.setTheme(themeResId);
  }
}
