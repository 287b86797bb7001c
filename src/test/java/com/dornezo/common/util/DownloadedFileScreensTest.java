package com.dornezo.common.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dornezo.common.AppStates;
import com.dornezo.common.DownloadService;
import com.dornezo.common.webapp.OpenFileActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;

/** The screens that download the files they are given, then show them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedFileScreensTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/docs/", exchange -> {
      byte[] body = "<html>排班表</html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    AppStates.setUserName("u9");
    AppStates.setPersistentPath("file://" + new File(app.getFilesDir(), "p9").getPath());
    shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void fileAndPageListScreensDownloadThenShowTheFile() throws Exception {
    for (Class<? extends Activity> screen : java.util.Arrays.<Class<? extends Activity>>asList(
        OpenFileActivity.class, com.dornezo.common.util.zy.OpenURLListActivity.class)) {
      String list = new JSONArray().put(new JSONObject()
          .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/roster.png")
          .put("title", "roster.png")).toString();
      Activity shown = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("list", list)).setup().get();
      DownloadService.serveLatest(shown);
      WebView page = null;
      for (int i = 0; i < 300 && page == null; i++) {
        Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        page = com.dornezo.common.Views.find(shown.getWindow().getDecorView(), WebView.class);
      }
      assertTrue(screen.getName(), page != null);
      String url = shadowOf(page).getLastLoadedUrl();
      assertTrue(url, url.startsWith("file://") && url.endsWith("/roster.png"));
      assertTrue(new File(url.substring("file://".length())).exists());
    }
  }

  @Test
  public void reportScreenDownloadsOnceAndRemembersTheReport() throws Exception {
    String data = new JSONObject().put("subject", "2026Q4").put("reportFiles", new JSONArray().put(new JSONObject()
        .put("fileName", "周报.png").put("releaseTime", "2026-12-01").put("fileSize", 17).put("fileHash", "h1")
        .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/week.png"))).toString();
    android.app.DownloadManager downloads =
        (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);

    Activity first = Robolectric.buildActivity(ReportServiceActivity.class,
        new Intent(app, ReportServiceActivity.class).putExtra("data", data)).setup().get();
    DownloadService.serveLatest(first);
    WebView page = awaitPage(first);
    File report = new File(AppStates.getUserReportDirectory("2026Q4").replace("file://", ""), "周报.png");
    assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/周报.png"));
    assertTrue(new File(report.getParentFile(), "config.conf").exists());

    // Same size and hash: shown from the kept file, not downloaded again.
    int requests = shadowOf(downloads).getRequestCount();
    Activity again = Robolectric.buildActivity(ReportServiceActivity.class,
        new Intent(app, ReportServiceActivity.class).putExtra("data", data)).setup().get();
    assertTrue(awaitPage(again) != null);
    org.junit.Assert.assertEquals(requests, shadowOf(downloads).getRequestCount());

    Activity empty = Robolectric.buildActivity(ReportServiceActivity.class, new Intent(app, ReportServiceActivity.class)
        .putExtra("data", new JSONObject().put("subject", "2026Q4").put("reportFiles", new JSONArray()).toString()))
        .create().get();  // it finishes in onCreate, so the host goes no further
    assertTrue(empty.isFinishing());
    org.junit.Assert.assertEquals("参数错误", shadowOf(empty).getResultIntent().getStringExtra("message"));
  }

  private static WebView awaitPage(Activity activity) throws InterruptedException {
    WebView page = null;
    for (int i = 0; i < 300 && page == null; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
      page = com.dornezo.common.Views.find(activity.getWindow().getDecorView(), WebView.class);
    }
    return page;
  }
}
