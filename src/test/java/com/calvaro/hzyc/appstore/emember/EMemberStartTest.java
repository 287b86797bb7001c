/*
 * Robolectric tests of EMember's start-up, split on whether "appInstallTime" in the "EMember"
 * preferences matches the APK file's modification time. On a mismatch, start-up is expected to
 * clear the "WLPrefs" preferences and the unpacked www directory and store the launch "param" and
 * the default server URLs. It should also install the crash handler, build the custom action bar,
 * load the login page and start the MQTT service. On a match, earlier preferences are kept, and
 * the app fetches a version file from the stored server, here a local JDK HttpServer, then shows
 * an update dialog. Helpers read WLPrefs, reach the web view and the action-bar background by
 * reflection, and poll a condition while idling the main looper.
 */
package com.calvaro.hzyc.appstore.emember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.webkit.WebView;

import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.exception.CrashHandler;
import com.dornezo.common.mqtt.UFTMqttService;
import com.dornezo.common.views.TextButtonWithImage;
import com.sun.net.httpserver.HttpServer;
import com.uftobacco.common.yytcommonlib.R;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EMemberStartTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void firstLaunchAfterAnUpgradeStartsClean() throws Exception {
    // The stored install time differs from the APK's: a new install or upgrade.
    app.getSharedPreferences("EMember", Context.MODE_PRIVATE).edit().putLong("appInstallTime", 1).commit();
    // A stale key that the clean start must remove along with every other WLPrefs entry.
    app.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).edit().putString("stale", "x").commit();
    // A leftover unpacked file under www; after start the whole www directory must be gone.
    File www = new File(app.getFilesDir(), "www/default");
    www.mkdirs();
    new File(www, "old.html").createNewFile();

    // The intent's "param" is the value expected later under AUTH_INFO_FROM_THRID.
    ActivityController<EMember> controller = Robolectric.buildActivity(EMember.class,
        new Intent(app, EMember.class).putExtra("param", "token-from-portal")).setup();
    EMember activity = controller.get();
    // YCServerURL may be written after setup() returns, so this waits for it before the preference
    // checks.
    await(() -> wlPref("YCServerURL") != null);

    assertNull(wlPref("stale"));
    assertFalse(new File(app.getFilesDir(), "www").exists());
    assertEquals("token-from-portal", wlPref("AUTH_INFO_FROM_THRID"));
    assertEquals("http://127.0.0.1:8080/mobile", wlPref("YCServerURL"));
    assertEquals("http://127.0.0.1:8081/mobile", wlPref("YCServerBackUpURL"));
    // Start-up is expected to make CrashHandler the JVM-wide default handler for uncaught
    // exceptions.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

    ActionBar actionBar = activity.getActionBar();
    // Only the custom-view flag is set: no title, home or logo flags.
    assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, actionBar.getDisplayOptions());
    assertTrue(actionBar.getCustomView().findViewById(R.id.header_view_title) instanceof TextButtonWithImage);
    // navColor is static on YYTCordovaActivity, so every Cordova screen in the process shares it.
    assertEquals("#03A9F5", YYTCordovaActivity.navColor);

    WebView page = webView(activity);
    // The login page comes from the APK's assets, not from the files directory that was just
    // cleared.
    assertEquals("file:///android_asset/www/default/page/Login.html", shadowOf(page).getLastLoadedUrl());
    // The first service the app started is expected to be the MQTT push service, with its broker
    // from configuration.
    Intent push = shadowOf(app).getNextStartedService();
    assertEquals(UFTMqttService.class.getName(), push.getComponent().getClassName());
    assertEquals("127.0.0.1:18830", push.getStringExtra("MQTT_BROKER"));

    // The header fades in as the page scrolls.
    page.scrollTo(0, 55);
    // 55 of 110 px gives alpha 127, which the colour drawable scales onto its opaque colour as 126.
    assertEquals(126, headerBackground(activity).getAlpha());
    // Beyond 110 px the alpha stays at its maximum, so 200 px gives a fully opaque 255.
    page.scrollTo(0, 200);
    assertEquals(255, headerBackground(activity).getAlpha());

    // The page's cordova.js turns the native-to-JS bridge on, then pulls what native code sends.
    NativeToJsMessageQueue toPage = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "appView"),
        "nativeToJsMessageQueue");
    toPage.setBridgeMode(0);
    // A "showIndex" broadcast is expected to reach the page as a document event carrying its "msg"
    // JSON unchanged.
    app.sendBroadcast(new Intent("showIndex").putExtra("msg", "{\"id\":7}"));
    // Broadcast receivers run on the main looper, so it is idled before the queue is read.
    ShadowLooper.idleMainLooper();
    assertEquals("cordova.fireDocumentEvent('showIndex',{\"id\":7})", toPage.popAndEncodeAsJs());

    // Pause, stop and restart is expected to queue exactly the onPageRestart document event.
    controller.pause().stop().restart();
    assertEquals("cordova.fireDocumentEvent('onPageRestart')", toPage.popAndEncodeAsJs());
  }

  @Test
  public void laterLaunchKeepsSettingsAndOffersANewerVersion() throws Exception {
    // Port 0 lets the system pick a free port; the stored YCServerURL below points at it, so the
    // version check reaches this server.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Serves a version file with version_code 2 and a content text; the test expects both to
    // produce the update dialog.
    server.createContext("/version/release/EMemberVersionsAndroid.json", exchange -> {
      byte[] body = "{\"version_code\":2,\"content\":\"新增消息中心\"}".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // The stored install time is the APK's: a later launch.
      app.getSharedPreferences("EMember", Context.MODE_PRIVATE).edit()
          .putLong("appInstallTime", new File(app.getApplicationInfo().sourceDir).lastModified()).commit();
      // The stored server URL, which a later launch must not overwrite.
      String kept = "http://127.0.0.1:" + server.getAddress().getPort();
      app.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).edit()
          .putString("YCServerURL", kept).putString("AUTH_INFO_FROM_THRID", "earlier").commit();

      // A new "param" is passed to show that a later launch keeps the earlier
      // AUTH_INFO_FROM_THRID.
      Robolectric.buildActivity(EMember.class, new Intent(app, EMember.class).putExtra("param", "new")).setup();
      // The dialog appears only after the HTTP round trip, so this polls for it.
      await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

      assertEquals(kept, wlPref("YCServerURL"));
      assertEquals("earlier", wlPref("AUTH_INFO_FROM_THRID"));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("新版本可用", shadowOf(dialog).getTitle());
      assertEquals("新增消息中心", shadowOf(dialog).getMessage());
    } finally {
      // Stops the server even when an assertion fails, so it does not outlive the test.
      server.stop(0);
    }
  }

  private String wlPref(String key) {
    return app.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).getString(key, null);
  }

  static WebView webView(YYTCordovaActivity activity) {
    CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
    return (WebView) appView.getView();
  }

  private static android.graphics.drawable.Drawable headerBackground(YYTCordovaActivity activity) {
    int container = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
    // Reads the background drawable directly from the container's View field mBackground.
    return ReflectionHelpers.getField(activity.getWindow().getDecorView().findViewById(container), "mBackground");
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // A 15 s deadline; each round idles the main looper first, so posted work runs before the
    // check, then sleeps 20 ms.
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    // Fails the test once the deadline passes without the condition holding.
    throw new AssertionError("condition not met in time");
  }
}
