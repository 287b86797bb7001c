/*
 * Robolectric tests of YCAppsActivity and HTML5AppActivity: the URL each loads, the header title,
 * the orientation, and pull-to-refresh driven by the YCRefresh plugin. The refresh test turns pull
 * directions on through plugin calls, sends synthetic touch drags into the PullToRefreshLayout,
 * and reads back the JavaScript the plugins queue for the page. A proxy on the web view's provider
 * gives the page a content height. Each pull is tried at the top, middle and end of that page, for
 * the shared plugin and for EMember's copy registered under another name. Layout passes are forced
 * at 1080 × 1600 because no window traversal runs.
 */
package com.dornezo.common.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dornezo.common.views.TextButtonWithImage;
import com.dornezo.common.webapp.HTML5AppActivity;
import com.uftobacco.common.yytcommonlib.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ChildWindowsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void childWindowLoadsItsPageAndPullsToRefresh() throws Exception {
    // A relative url is loaded from the assets' www/default folder; directClose is checked by the
    // left button at the end.
    Intent open = new Intent(app, YCAppsActivity.class).putExtra("url", "notice/list.html")
        .putExtra("title", "公告").putExtra("directClose", true);
    YCAppsActivity window = Robolectric.buildActivity(YCAppsActivity.class, open).setup().get();
    CordovaWebView appView = ReflectionHelpers.getField(window, "appView");
    assertEquals("file:///android_asset/www/default/notice/list.html",
        shadowOf((WebView) appView.getView()).getLastLoadedUrl());
    View header = window.getActionBar().getCustomView();
    assertEquals("公告", ((TextButtonWithImage) header.findViewById(R.id.header_view_title)).textView.getText().toString());

    NativeToJsMessageQueue toPage = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
    // Turns the native-to-JS queue on, as the page's cordova.js would, so plugin calls can be read
    // back below.
    toPage.setBridgeMode(0);
    appView.getPluginManager().getPlugin("YCRefresh")
        .execute("enablePullDownRefresh", new JSONArray("[\"true\"]"), new CallbackContext("c", appView));
    PullToRefreshLayout refresh = window.findViewById(R.id.refresh_view);
    // The layout needs a measured size before a drag can move its header.
    lay(refresh);
    // Drags down from y 100 to y 700 at the top of the page, which is expected to queue a
    // pull-down refresh.
    drag(refresh, 100, 700);
    ShadowLooper.idleMainLooper();
    assertEquals("YC.Refresh.doPullDownRefresh()", toPage.popAndEncodeAsJs());
    // Lays out again so the header's position reflects the refreshing state.
    lay(refresh);
    // The refresh header is in view while the page refreshes.
    View refreshHeader = refresh.getChildAt(0);
    // A top of 0 means the header is fully inside the layout.
    assertEquals(0, refreshHeader.getTop());

    appView.getPluginManager().getPlugin("YCRefresh")
        .execute("endRefreshing", new JSONArray(), new CallbackContext("c", appView));
    ShadowLooper.idleMainLooper();
    lay(refresh);
    // After endRefreshing, a bottom of 0 puts the header just above the visible area.
    assertEquals(0, refreshHeader.getBottom());

    // Pull-up loads more only at the end of a long page: not from its top, where the page scrolls. EMember's own
    // copy of the refresh plugin does the same.
    WebView page = (WebView) appView.getView();
    // A 4000 px page in a 1600 px view can scroll 2400 px.
    longPage(page, 4000);
    // Registers EMember's YCRefresh under another service name so both copies go through the same
    // loop.
    appView.getPluginManager().addService(new org.apache.cordova.PluginEntry("EMemberRefresh",
        new com.calvaro.hzyc.appstore.emember.plugin.YCRefresh()));
    for (String feature : new String[] {"YCRefresh", "EMemberRefresh"}) {
      page.scrollTo(0, 0);
      appView.getPluginManager().getPlugin(feature)
          .execute("enablePullDownRefresh", new JSONArray("[\"true\"]"), new CallbackContext("c", appView));
      appView.getPluginManager().getPlugin(feature)
          .execute("enablePullUpRefresh", new JSONArray("[\"true\"]"), new CallbackContext("c", appView));
      // An upward drag from y 1500 to y 900 at the page's top must queue nothing.
      drag(refresh, 1500, 900);
      ShadowLooper.idleMainLooper();
      assertNull(toPage.popAndEncodeAsJs());
      // 4000 − 1600 = 2400 puts the bottom of the view at the end of the content.
      page.scrollTo(0, 4000 - page.getHeight());
      drag(refresh, 1500, 900);
      ShadowLooper.idleMainLooper();
      assertEquals("YC.Refresh.doPullUpRefresh()", toPage.popAndEncodeAsJs());
      // The bridge's thread ends the load; the layout changes on the UI thread only.
      Thread bridge = new Thread(() -> {
        try {
          appView.getPluginManager().getPlugin(feature)
              .execute("endRefreshingWithNoMoreData", new JSONArray(), new CallbackContext("c", appView));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      bridge.start();
      bridge.join();
      // The call from the other thread leaves the state field at 2; only running the main looper
      // sets it to 0.
      assertEquals(2, (int) ReflectionHelpers.getField(refresh, "state"));
      ShadowLooper.idleMainLooper();
      assertEquals(0, (int) ReflectionHelpers.getField(refresh, "state"));
      // Pull-down, enabled before pull-up, still waits for the top: not mid-page, but at the top.
      page.scrollTo(0, 2000);
      drag(refresh, 100, 700);
      ShadowLooper.idleMainLooper();
      assertNull(toPage.popAndEncodeAsJs());
      page.scrollTo(0, 0);
      drag(refresh, 100, 700);
      ShadowLooper.idleMainLooper();
      assertEquals("YC.Refresh.doPullDownRefresh()", toPage.popAndEncodeAsJs());
      // Ends the pull-down refresh so the next feature starts from an idle layout.
      appView.getPluginManager().getPlugin(feature).execute("endRefreshing", new JSONArray(), new CallbackContext("c", appView));
      ShadowLooper.idleMainLooper();
    }

    // With directClose set, the header's left button is expected to finish the window.
    header.findViewById(R.id.header_view_left_btn).performClick();
    assertTrue(window.isFinishing());
  }

  @Test
  public void windowsWithoutAUrlOpenABlankPage() {
    // No url extra: both window types are expected to load about:blank.
    YCAppsActivity window = Robolectric.buildActivity(YCAppsActivity.class, new Intent(app, YCAppsActivity.class)).setup().get();
    CordovaWebView appView = ReflectionHelpers.getField(window, "appView");
    assertTrue(shadowOf((WebView) appView.getView()).getLastLoadedUrl().endsWith("about:blank"));
    HTML5AppActivity screen = Robolectric.buildActivity(HTML5AppActivity.class, new Intent(app, HTML5AppActivity.class)).setup().get();
    appView = ReflectionHelpers.getField(screen, "appView");
    assertTrue(shadowOf((WebView) appView.getView()).getLastLoadedUrl().endsWith("about:blank"));
  }

  @Test
  public void html5ScreenShowsItsPageInLandscape() {
    // An absolute http URL is loaded as given, and the "LANDSCAPE" extra should request landscape
    // orientation.
    Intent open = new Intent(app, HTML5AppActivity.class).putExtra("url", "http://127.0.0.1:8080/mobile/h5/index.html")
        .putExtra("title", "报表").putExtra("orientation", "LANDSCAPE");
    HTML5AppActivity screen = Robolectric.buildActivity(HTML5AppActivity.class, open).setup().get();
    CordovaWebView appView = ReflectionHelpers.getField(screen, "appView");
    assertEquals("http://127.0.0.1:8080/mobile/h5/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    assertEquals("报表", ((TextButtonWithImage) screen.getActionBar().getCustomView()
        .findViewById(R.id.header_view_title)).textView.getText().toString());
  }

  /** A layout pass, as the window's traversal makes one. */
  private static void lay(View view) {
    // Exactly 1080 × 1600, the size longPage gives the web view and the drags assume.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1080, 1600);
  }

  /**
   * What the page's renderer does, which this host's leaves undone: it sizes the view to the window (the
   * web view hands its frame to the renderer) and lays out a page of that height at scale 1.
   */
  private static void longPage(WebView view, int height) throws Exception {
    // Setting mRight and mBottom gives the view a 1080 × 1600 frame with no layout pass, so
    // getHeight returns 1600 in the scroll maths.
    ReflectionHelpers.setField(view, "mRight", 1080);
    ReflectionHelpers.setField(view, "mBottom", 1600);
    // Keeps the original provider so every other call can be forwarded to it.
    Object renderer = ReflectionHelpers.getField(view, "mProvider");
    Class<?> provider = Class.forName("android.webkit.WebViewProvider");
    // The proxy answers getContentHeight with height and getScale with 1, so the scroll range is
    // height minus the view's height.
    ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(provider.getClassLoader(),
        new Class<?>[] {provider}, (proxy, method, args) -> method.getName().equals("getContentHeight") ? height
            : method.getName().equals("getScale") ? 1f : method.invoke(renderer, args)));
  }

  private static void drag(View view, float fromY, float toY) {
    // All events share one timestamp.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, fromY, 0));
    // Moves in 50 px steps in the drag's direction, up to and including toY: 100 to 700 sends 13
    // moves at 100, 150, … 700, and 1500 to 900 sends 13 moves as well.
    for (float y = fromY, step = Math.signum(toY - fromY) * 50; (toY - y) * step >= 0; y += step) {
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 500, y, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, toY, 0));
  }
}
