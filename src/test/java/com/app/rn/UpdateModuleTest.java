/*
 * Runs the update module under Robolectric with a local server that serves a fixed APK at
 * /app.apk. checkUpdate with complete options shows a DialogFragment tagged "bradetro_update" with
 * the version in its title. Pressing update downloads the file and checks its MD5 against the
 * options. On a match the installer is started and progress, then "complete", events go to JS; on
 * a mismatch an error toast is shown and nothing is started. Callbacks from checkUpdate collect in
 * `callbacks`, so tests can tell cancel apart from success.
 */
package com.app.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.app.TestReactContext;
import com.bradetro.update.R;
import com.bradetro.update.RNUpdateModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {

  /**
   * The expected MD5 is computed from these bytes at run time, so only their length and hash
   * matter.
   */
  private static final byte[] APK = new byte[100_000];

  private HttpServer server;
  private FragmentActivity host;
  private TestReactContext react;
  private final List<Object> callbacks = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only /app.apk has a handler, and each request gets the full body with its exact length.
    server.createContext("/app.apk", exchange -> {
      exchange.sendResponseHeaders(200, APK.length);
      exchange.getResponseBody().write(APK);
      exchange.close();
    });
    server.start();
    host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    react = new TestReactContext(host.getApplication(), host);
    // Storage permission and permission to install packages are granted up front, so the flow gets
    // through to download and install.
    shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void confirmedUpdateDownloadsChecksAndInstalls() throws Exception {
    // The options carry the real digest and a non-forced update, so the dialog shows a cancel
    // button.
    View dialog = check(options(md5(APK), false));
    assertEquals("发现新版本 2.1.0", text(dialog, R.id.tv_title));
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.bt_cancel).getVisibility());

    dialog.findViewById(R.id.bt_update).performClick();
    // The download runs off the main thread; the test polls until the installer intent shows up.
    Intent installer = awaitStarted();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    Object[] last = react.jsCalls.get(react.jsCalls.size() - 1);
    assertEquals("app_update", last[1]);
    assertEquals("complete", ((JavaOnlyMap) last[2]).getString("type"));
    // The event before "complete" reports progress 100.
    assertEquals(100, ((JavaOnlyMap) react.jsCalls.get(react.jsCalls.size() - 2)[2]).getInt("progress"));
    // A finished install sends no callback.
    assertTrue(callbacks.isEmpty());
  }

  @Test
  public void wrongMd5IsRefused() throws Exception {
    // The digest does not match the served bytes, and force is true.
    View dialog = check(options("0123456789abcdef0123456789abcdef", true));
    // A forced update has no cancel.
    assertEquals(View.GONE, dialog.findViewById(R.id.bt_cancel).getVisibility());
    dialog.findViewById(R.id.bt_update).performClick();
    // Polls up to 10 seconds for the failure toast, idling the looper so the main-thread post that
    // shows it can run.
    for (long end = System.currentTimeMillis() + 10_000;
        ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    assertEquals(host.getString(R.string.bradetro_update_err), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(host).getNextStartedActivity());
    // After the failure the button row is visible again.
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.clt_btn).getVisibility());
  }

  @Test
  public void cancelCallsBackAndAMissingKeyStartsNothing() {
    check(options(md5(APK), false)).findViewById(R.id.bt_cancel).performClick();
    // Cancel calls back once with the single argument "cancel".
    assertArrayEquals(new Object[] {"cancel"}, (Object[]) callbacks.get(0));

    // This map has no appUpdateVersion, updateMessage or forceUpdate.
    JavaOnlyMap incomplete = JavaOnlyMap.of("md5", md5(APK), "updateUrl", "http://127.0.0.1/", "upgradeChannelType", 1);
    RNUpdateModule module = react.module("bradetro_update");
    module.checkUpdate(incomplete, args -> callbacks.add(args));
    ShadowLooper.idleMainLooper();
    // The size is still 1, so the incomplete options sent no new callback, and no dialog fragment
    // was added.
    assertEquals(1, callbacks.size());
    assertNull(host.getSupportFragmentManager().findFragmentByTag("bradetro_update"));
  }

  /**
   * Builds complete options pointing at the local server; only the digest and the force flag vary
   * between tests.
   */
  private JavaOnlyMap options(String md5, boolean force) {
    return JavaOnlyMap.of("appUpdateVersion", "2.1.0", "updateMessage", "修复问题", "forceUpdate", force,
        "md5", md5, "updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk",
        "upgradeChannelType", 1);
  }

  /**
   * Idling the main looper lets the dialog's fragment transaction commit before the fragment is
   * looked up by its tag.
   */
  private View check(JavaOnlyMap options) {
    RNUpdateModule module = react.module("bradetro_update");
    module.checkUpdate(options, args -> callbacks.add(args));
    ShadowLooper.idleMainLooper();
    DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("bradetro_update");
    return dialog.getView();
  }

  /**
   * Polls for up to 10 seconds, idling the looper each pass, and fails with an AssertionError if
   * nothing was started.
   */
  private Intent awaitStarted() throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      ShadowLooper.idleMainLooper();
      Intent started = shadowOf(host).getNextStartedActivity();
      if (started != null) {
        return started;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("nothing started");
  }

  private static String text(View root, int id) {
    return ((android.widget.TextView) root.findViewById(id)).getText().toString();
  }

  private static String md5(byte[] bytes) {
    return com.ralrorix.common.d.MD5Util.md5(bytes);
  }

}
