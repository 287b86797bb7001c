/*
 * Checks the web screens. Each browser loads its "url" extra under its "title", and all but the zy
 * browser fall back to about:blank when no url is given. The zy browser's "uft" JavaScript
 * interface opens links in OpenFileActivity, page lists switch pages from the action bar
 * drop-down, and the ping screens print output and end their worker threads. The `webView` helper
 * finds the first WebView under a screen's decor view.
 */
package com.dornezo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dornezo.common.webapp.OpenFileActivity;
import com.uftobacco.common.yytcommonlib.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserAndPingScreensTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void browsersShowTheirUrlOrABlankPage() throws Exception {
    List<Class<? extends Activity>> browsers = Arrays.asList(
        com.calvaro.hzyc.appstore.emember.util.OpenURLActivity.class, OpenURLActivity.class,
        com.dornezo.common.util.zy.OpenURLActivity.class);
    for (Class<? extends Activity> browser : browsers) {
      Activity page = Robolectric.buildActivity(browser, new Intent(app, browser)
          .putExtra("url", "http://127.0.0.1:8080/mobile/notice.html").putExtra("title", "通知")).setup().get();
      assertEquals(browser.getName(), "http://127.0.0.1:8080/mobile/notice.html", shadowOf(webView(page)).getLastLoadedUrl());
      assertEquals("通知", page.getActionBar().getTitle());
      // The blank-page fallback is checked for every browser except the zy one, which is excluded
      // here.
      if (browser != com.dornezo.common.util.zy.OpenURLActivity.class) {
        Activity blank = Robolectric.buildActivity(browser, new Intent(app, browser)).setup().get();
        assertEquals(browser.getName(), "about:blank", shadowOf(webView(blank)).getLastLoadedUrl());
      }
    }
  }

  @Test
  public void zyBrowserHandsWindowOpenLinksToTheFileScreen() throws Exception {
    Activity page = Robolectric.buildActivity(com.dornezo.common.util.zy.OpenURLActivity.class,
        new Intent().putExtra("url", "http://127.0.0.1:8080/mobile/docs/index.html")).setup().get();
    // The interface object's type is not visible to the test, so it is fetched by its JavaScript
    // name and its open(String) method is called by reflection.
    Object uft = shadowOf(webView(page)).getJavascriptInterface("uft");
    Method open = uft.getClass().getMethod("open", String.class);
    // Given a relative, percent-encoded link, the screen passes on the decoded file name as the
    // title. For the url it appends "/../" and the link, still encoded, to the page url.
    open.invoke(uft, "files/%E5%B9%B4%E6%8A%A5.pdf");
    Intent file = shadowOf(page).getNextStartedActivity();
    assertEquals(OpenFileActivity.class.getName(), file.getComponent().getClassName());
    JSONArray list = new JSONArray(file.getStringExtra("list"));
    assertEquals("年报.pdf", list.getJSONObject(0).getString("title"));
    assertEquals("http://127.0.0.1:8080/mobile/docs/index.html/../files/%E5%B9%B4%E6%8A%A5.pdf",
        list.getJSONObject(0).getString("url"));
    // An absolute link is handed on as it is.
    open.invoke(uft, "http://127.0.0.1:8080/share/plan.pdf");
    list = new JSONArray(shadowOf(page).getNextStartedActivity().getStringExtra("list"));
    assertEquals("http://127.0.0.1:8080/share/plan.pdf", list.getJSONObject(0).getString("url"));
  }

  @Test
  public void pageListsSwitchBetweenTheirPages() {
    String pages = "[{\"title\":\"日报\",\"url\":\"http://127.0.0.1:8080/r/day\"},"
        + "{\"title\":\"周报\",\"url\":\"http://127.0.0.1:8080/r/week\"}]";
    List<Class<? extends Activity>> lists = Arrays.asList(
        com.calvaro.hzyc.appstore.emember.util.OpenURLListActivity.class, OpenURLListActivity.class);
    for (Class<? extends Activity> screen : lists) {
      Activity list = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("list", pages)).setup().get();
      WebView web = webView(list);
      assertEquals(screen.getName(), "http://127.0.0.1:8080/r/day", shadowOf(web).getLastLoadedUrl());
      // Selecting drop-down item 1 should load the second page. The looper is idled so that the
      // load happens before the check.
      list.getActionBar().setSelectedNavigationItem(1);
      ShadowLooper.idleMainLooper();
      assertEquals(screen.getName(), "http://127.0.0.1:8080/r/week", shadowOf(web).getLastLoadedUrl());
    }
  }

  @Test
  public void pingShowsTheOutputAndAnEmptyAddressPingsNothing() throws Exception {
    List<Class<? extends Activity>> pings = Arrays.asList(
        com.calvaro.hzyc.appstore.emember.util.zy.PingTestActivity.class,
        com.dornezo.common.util.zy.PingTestActivity.class);
    for (Class<? extends Activity> screen : pings) {
      ActivityController<? extends Activity> screenController =
          Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("ipAddrs", "127.0.0.1")).setup();
      Activity ping = screenController.get();
      // Lets anything posted to the main looper during setup run before the views are used.
      ShadowLooper.idleMainLooper();
      EditText address = ping.findViewById(R.id.ed_ipaddr);
      Button start = ping.findViewById(R.id.btPing);
      TextView output = ping.findViewById(R.id.ping_content);

      address.setText("");
      start.performClick();
      // With an empty address the screen shows a toast, starts nothing, and leaves the start
      // button enabled.
      assertEquals("请填写IP地址", ShadowToast.getTextOfLatestToast());
      assertTrue(screen.getName(), start.isEnabled());

      address.setText("127.0.0.1");
      start.performClick();
      // The real ping runs on a worker thread and posts its output to the main looper. This loop
      // waits up to 500 × 20 ms = 10 s, idling the looper each pass, until the output contains
      // "ms".
      for (int i = 0; i < 500 && !output.getText().toString().contains("ms"); i++) {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
      }
      ping.findViewById(R.id.stop).performClick();
      assertTrue(output.getText().toString(), output.getText().toString().contains("127.0.0.1"));
      assertTrue(start.isEnabled());
      ping.findViewById(R.id.clear).performClick();
      // Clear empties the output text completely.
      assertEquals("", output.getText().toString());

      // Ping again at once after Stop: the first worker ends, and the second ends with the screen.
      Thread first = ReflectionHelpers.getField(ping, "thread");
      start.performClick();
      // Each join waits at most 6 s. The assertion after it then shows whether the thread really
      // ended.
      first.join(6000);
      assertTrue(screen.getName(), !first.isAlive());
      Thread second = ReflectionHelpers.getField(ping, "thread");
      // Taking the screen through pause, stop and destroy has to end the second worker.
      screenController.pause().stop().destroy();
      second.join(6000);
      assertTrue(screen.getName(), !second.isAlive());
    }
  }

  private static WebView webView(Activity activity) {
    return com.dornezo.common.Views.find(activity.getWindow().getDecorView(), WebView.class);
  }
}
