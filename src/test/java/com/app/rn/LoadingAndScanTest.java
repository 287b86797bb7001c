/*
 * Runs the loading HUD module and the QR scan module under Robolectric. The loading test checks
 * that one dialog is reused across show calls until hide dismisses it. The scan tests start the
 * scan through ScanModule and pick up the intent it launched for a result. They build ScanActivity
 * from that intent and drive it: the first-run notice, a recreate, and preview frames fed straight
 * to ZXingView. The activity's result is then passed back through the test React context with
 * request code 10, which settles the promise.
 */
package com.app.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.app.RecordingPromise;
import com.app.TestReactContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrorix.loading.RNLoadingModule;
import com.ralrorix.scan.R;
import com.ralrorix.scan.activity.ScanActivity;
import com.ralrorix.scan.module.ScanModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadingAndScanTest {

  private AppCompatActivity host;
  private TestReactContext react;

  @Before
  public void setUp() {
    host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    react = new TestReactContext(host.getApplication(), host);
  }

  @Test
  public void loadingShowsOneHudUntilHidden() {
    RNLoadingModule loading = react.module("RNLoading");
    // The first show creates the dialog and puts the given text in its views.
    loading.show("加载中", false);
    Dialog hud = ShadowDialog.getLatestDialog();
    assertTrue(hud.isShowing());
    assertTrue(hasText(hud.getWindow().getDecorView(), "加载中"));

    loading.show("second", true);
    // A second show while the HUD is up leaves the same dialog in place with its first text.
    assertSame(hud, ShadowDialog.getLatestDialog());
    assertFalse(hasText(hud.getWindow().getDecorView(), "second"));

    loading.hide();
    assertFalse(hud.isShowing());
  }

  @Test
  public void scannedTextResolvesTheScan() throws Exception {
    RecordingPromise promise = new RecordingPromise();
    ActivityController<ScanActivity> controller = startScan("扫描条码", promise);
    ScanActivity scan = controller.get();

    // The title given to startQRCode becomes the toolbar title.
    assertEquals("扫描条码", ((Toolbar) scan.findViewById(R.id.toolbar)).getTitle());
    // No flash on this device: the button is hidden with a toast.
    assertEquals(View.GONE, scan.findViewById(R.id.mBtnFlashLight).getVisibility());
    assertEquals("你的手机没有闪光灯!", ShadowToast.getTextOfLatestToast());
    // The first-run notice: back leaves it up, also when the screen pauses and resumes; confirming it is remembered.
    Dialog notice = ShadowDialog.getLatestDialog();
    notice.onBackPressed();
    controller.pause().resume();
    assertTrue(notice.isShowing());
    // true is the default here, so a key that was never written reads as "not yet confirmed".
    assertTrue(scan.getSharedPreferences("ScanDialog", Context.MODE_PRIVATE).getBoolean("ScanDialogFirst", true));
    // Turned while the notice is up: one notice, whose button still confirms it.
    controller.recreate();
    scan = controller.get();
    // The notice is found through the restored DialogFragments. Exactly one means it came back
    // once and was not shown again on top.
    java.util.List<Dialog> notices = new java.util.ArrayList<>();
    for (androidx.fragment.app.Fragment shown : scan.getSupportFragmentManager().getFragments()) {
      if (shown instanceof androidx.fragment.app.DialogFragment) {
        notices.add(((androidx.fragment.app.DialogFragment) shown).getDialog());
      }
    }
    assertEquals(1, notices.size());
    notice = notices.get(0);
    notice.findViewById(R.id.btn_scan_known).performClick();
    assertFalse(notice.isShowing());
    assertFalse(scan.getSharedPreferences("ScanDialog", Context.MODE_PRIVATE).getBoolean("ScanDialogFirst", true));

    BitMatrix code = new QRCodeWriter().encode("https://example.org/item/42", BarcodeFormat.QR_CODE, 200, 200);
    byte[] frame = new byte[200 * 200];
    for (int y = 0; y < 200; y++) {
      for (int x = 0; x < 200; x++) {
        // The frame holds one byte per pixel, row by row at y * 200 + x: dark modules become 0 and
        // light ones 255.
        frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 255);
      }
    }
    ((ZXingView) scan.findViewById(R.id.zx)).onPreviewFrame(frame, 200, 200);
    // The decode result reaches the activity through the main looper, so the looper must idle
    // before the activity finishes.
    ShadowLooper.idleMainLooper();

    assertTrue(scan.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    // The host would forward the result this way; the test uses request code 10 for it.
    react.onActivityResult(host, 10, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
    assertEquals("https://example.org/item/42", promise.resolved);
  }

  @Test
  public void backCancelsTheScan() {
    RecordingPromise promise = new RecordingPromise();
    ScanActivity scan = startScan(null, promise).get();
    // With a null title the toolbar falls back to this default text.
    assertEquals("扫一扫", ((Toolbar) scan.findViewById(R.id.toolbar)).getTitle());
    // A frame without a code changes nothing.
    ((ZXingView) scan.findViewById(R.id.zx)).onPreviewFrame(new byte[100 * 100], 100, 100);
    ShadowLooper.idleMainLooper();
    assertFalse(scan.isFinishing());

    scan.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    // A cancelled result with no intent rejects with code "0" and never resolves.
    react.onActivityResult(host, 10, Activity.RESULT_CANCELED, null);
    assertNull(promise.resolved);
    assertEquals("0", promise.rejectCode);
    assertEquals("user cancel", promise.rejectMessage);
  }

  /**
   * The module starts the activity for a result on the host, and the shadow hands back that
   * intent. setup then takes the activity through create, start and resume.
   */
  private ActivityController<ScanActivity> startScan(String title, RecordingPromise promise) {
    ScanModule module = react.module("QRCode");
    module.startQRCode(title, promise);
    Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
    assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(ScanActivity.class, intent).setup();
  }

  /**
   * Depth-first search of the view tree. contentEquals compares the TextView's CharSequence,
   * styled or not, with the plain string.
   */
  static boolean hasText(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return true;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (hasText(group.getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
