/*
 * Starts MainActivity under Robolectric and checks in one pass what start-up produces: the splash
 * theme id, the gesture-enabled React root with its launch properties and module name, the
 * transparent light status bar, the toast shown when the signature check fails, and the delayed
 * process kill. It ends by checking that a 1.5 font scale pushed into the resources does not
 * stick.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

  @Test
  public void startShowsTheReactRootBehindTheSignatureCheck() {
    // setup runs create, start and resume, so all start-up work is done before the asserts.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(R.style.SplashScreen, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));

    ReactRootView root = com.dornezo.common.Views.find(activity.findViewById(android.R.id.content), ReactRootView.class);
    assertTrue(root instanceof RNGestureHandlerEnabledRootView);
    Bundle options = root.getAppProperties();
    assertEquals("PROD", options.getString("hostKey"));
    assertFalse(options.getBoolean("isCanChangeEvn", true));
    assertTrue(options.getBoolean("isShowEvn"));
    assertEquals("uat", options.getString("flavor"));
    assertEquals("app", root.getJSModuleName());

    // 0 is a fully transparent status bar colour.
    assertEquals(0, activity.getWindow().getStatusBarColor());
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
        activity.getWindow().getDecorView().getSystemUiVisibility());

    // This build is not signed with the official key: the toast, then the process ends after 2 s.
    assertEquals("请下载官网版本应用", ShadowToast.getTextOfLatestToast());
    // Idling 1.9 s leaves the process alive, and a further 0.2 s passes the 2 s mark, so the kill
    // must come after a delay between those bounds.
    ShadowLooper.idleMainLooper(1900, MILLISECONDS);
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    ShadowLooper.idleMainLooper(200, MILLISECONDS);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));

    Configuration large = new Configuration(activity.getResources().getConfiguration());
    large.fontScale = 1.5f;
    activity.getResources().updateConfiguration(large, activity.getResources().getDisplayMetrics());
    // Expecting 1 means the 1.5 scale pushed just above does not stick.
    assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0f);
  }
}
