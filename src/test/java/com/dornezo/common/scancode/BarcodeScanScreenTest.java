/*
 * Drives the scan screen through Robolectric with two task rows and feeds it codes three ways: a
 * camera preview frame, an image picked from a stub gallery, and key events from a hardware
 * scanner. After each input it checks the status counts or the toast. It then checks that a
 * recycled row view takes on the enabled or disabled look of its new row, that the light button
 * turns on the torch, and what the screen returns when scanning is finished. The helpers build the
 * inputs: `frame` renders a QR code into a preview buffer, and `image` writes a PNG.
 * `scanManagerPick` passes the PNG through the `Gallery` provider, whose static `picked` path must
 * be set before the result arrives.
 */
package com.dornezo.common.scancode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dornezo.common.plugin.NativePage;
import com.dornezo.common.scancode.scm.SCMCommonScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uftobacco.common.yytcommonlib.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanScreenTest {

  /**
   * Two rows of task t1: b1 is barcode type 0 and expects 2, and b2 is type 1 and expects 1. Only
   * b2 carries isenablebutton "N", which the row-recycling check below depends on.
   */
  private static final String ROWS = "[{\"pk_task_b\":\"b1\",\"pk_task\":\"t1\",\"ibarcodetype\":0,\"vbarcoderule\":\"6901##\","
      + "\"nnum\":2,\"auximeasnum\":0,\"nscannum\":0,\"nscanauximeasnum\":0,\"measconvrate\":1,\"isastunitctrl\":\"N\",\"vscanfield\":\"nscannum\",\"vcomparefield\":\"nnum\","
      + "\"invname\":\"矿泉水\",\"cinventorycode\":\"W01\"},"
      + "{\"pk_task_b\":\"b2\",\"pk_task\":\"t1\",\"ibarcodetype\":1,\"vbarcoderule\":\"6902##\","
      + "\"nnum\":1,\"auximeasnum\":0,\"nscannum\":0,\"nscanauximeasnum\":0,\"measconvrate\":1,\"isastunitctrl\":\"N\",\"vscanfield\":\"nscannum\",\"vcomparefield\":\"nnum\","
      + "\"invname\":\"茶叶\",\"cinventorycode\":\"T01\",\"isenablebutton\":\"N\"}]";

  @Test
  public void countsBarcodesFromCameraImageAndScanner() throws Exception {
    ActivityController<SCMCommonScanActivity> controller = Robolectric.buildActivity(SCMCommonScanActivity.class,
        new Intent().putExtra("body_data", ROWS).putExtra("barcode_data", "[]")).setup();
    SCMCommonScanActivity scan = controller.get();
    TextView status = scan.findViewById(R.id.scm_scan_toolbar_scanstatus);
    // The number waiting to be scanned is the sum of the rows' nnum, 2 + 1 = 3, and nothing has
    // been scanned yet.
    assertEquals("待扫码数量:3\n已扫码数量:0", status.getText().toString());

    // The camera hands in a frame with a code for row b1.
    Camera camera = cameraOf(scan);
    // The preview size is set to 240 × 240 so that it matches the 240-pixel buffer that `frame`
    // builds for the callback.
    Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewSize(240, 240);
    camera.setParameters(parameters);
    shadowOf(camera).invokePreviewCallback(frame("6901#ABC#01", 240));
    // Runs the work posted to the main looper, so that the decoded result reaches the status text
    // before it is read.
    ShadowLooper.idleMainLooper();
    assertEquals("待扫码数量:3\n已扫码数量:1", status.getText().toString());
    // No new frame is read until the preview restarts, 2 s later.
    shadowOf(camera).invokePreviewCallback(frame("6901#ABC#01", 240));
    assertEquals("待扫码数量:3\n已扫码数量:1", status.getText().toString());
    // Advances looper time by 2 s, so the delayed preview restart runs before the next input
    // arrives.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

    // A picked image without a code, then one with the same code again (type 0 counts it again).
    scanManagerPick(scan, image(null));
    assertEquals("未发现条码", ShadowToast.getTextOfLatestToast());
    scanManagerPick(scan, image("6901#ABC#01"));
    assertEquals("待扫码数量:3\n已扫码数量:2", status.getText().toString());

    // A hardware scanner types a new code for the type 1 row: it lists its own barcodes, so nothing is counted.
    scan.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "6902#NEW#09", 0, 0));
    assertEquals("待扫码数量:3\n已扫码数量:2", status.getText().toString());
    // Row b1 is full: one more is a repeat.
    scan.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "6901#ABC#01", 0, 0));
    assertEquals("重复扫码！！！！！", ShadowToast.getTextOfLatestToast());

    // A row view recycled from the enabled row to the disabled one keeps no buttons, and back again looks enabled.
    android.widget.ListView list = org.robolectric.util.ReflectionHelpers.getField(scan, "m_listview");
    // Passing null makes the adapter inflate a fresh view for row 0. The calls after it reuse that
    // same view for row 1 and then row 0 again, the way a scrolling list recycles rows.
    android.view.View row = list.getAdapter().getView(0, null, list);
    list.getAdapter().getView(1, row, list);
    assertFalse(row.findViewById(R.id.scm_scan_add).hasOnClickListeners());
    list.getAdapter().getView(0, row, list);
    assertEquals(0xFF212121, ((TextView) row.findViewById(R.id.scm_scan_add)).getCurrentTextColor());

    scan.findViewById(R.id.iv_light).performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

    // Finishing returns the screen's result with NATIVE_ACTIVITY_REQ_CODE as the result code. It
    // also returns the rows as "bodydata" and the scanned codes as "barcodedata".
    scan.findViewById(R.id.scm_scan_button_scanfinish).performClick();
    assertEquals(NativePage.NATIVE_ACTIVITY_REQ_CODE, shadowOf(scan).getResultCode());
    JSONArray rows = new JSONArray(shadowOf(scan).getResultIntent().getStringExtra("bodydata"));
    // Row b1 ends with nscannum 2, equal to its nnum of 2, and is marked finished with "Y".
    assertEquals(2.0, rows.getJSONObject(0).getDouble("nscannum"), 0);
    assertEquals("Y", rows.getJSONObject(0).getString("isscanfinish"));
    assertEquals(1, new JSONArray(shadowOf(scan).getResultIntent().getStringExtra("barcodedata")).length());
  }

  /**
   * Reaches through the screen's scanManager field to its camera field by reflection. The test
   * needs that Camera so its shadow can invoke the preview callback directly.
   */
  private static Camera cameraOf(SCMCommonScanActivity scan) {
    return org.robolectric.util.ReflectionHelpers.getField(
        org.robolectric.util.ReflectionHelpers.getField(scan, "scanManager"), "camera");
  }

  /** The gallery answers with a content Uri of the picked image, which its provider resolves to the file. */
  private static void scanManagerPick(SCMCommonScanActivity scan, File image) {
    // Registers the stub provider under the authority gallery.test, so that the content Uri
    // answered below resolves to it.
    Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
    // The path must be set before the result is delivered, because the provider's query returns
    // whatever `picked` holds at that moment.
    Gallery.picked = image.getPath();
    scan.findViewById(R.id.scm_scan_qrcode_g_gallery).performClick();
    // Clicking the gallery button starts an activity for result. The test takes that started
    // intent and answers it with RESULT_OK and a content Uri, as a gallery app would.
    Intent chooser = shadowOf(scan).getNextStartedActivityForResult().intent;
    shadowOf(scan).receiveResult(chooser, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://gallery.test/images/1")));
    ShadowLooper.idleMainLooper();
  }

  /** The gallery app's provider. */
  public static class Gallery extends android.content.ContentProvider {
    /**
     * A static field, because Robolectric creates the provider instance itself and the test has no
     * handle on it.
     */
    static String picked;

    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the Uri, projection and selection, and always returns one row whose single _data
     * column holds the picked file's path.
     */
    @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_data"});
      cursor.addRow(new Object[] {picked});
      return cursor;
    }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
  }

  /**
   * Builds a YUV 4:2:0 preview buffer: a size × size luminance plane followed by a chroma area
   * half as large. For a size of 240 that is 57600 + 28800 = 86400 bytes. Only the luminance plane
   * is filled, so the chroma bytes stay zero.
   */
  private static byte[] frame(String text, int size) throws Exception {
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    byte[] luminance = new byte[size * size * 3 / 2];
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        // Dark modules are written as luminance 0 and light ones as 255. The unsigned value 255
        // becomes -1 when stored as a Java byte.
        luminance[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
      }
    }
    return luminance;
  }

  /**
   * Draws a 300 × 300 white bitmap and paints the code's dark modules black. With null text the
   * image has no code, which produces the no-barcode toast.
   */
  private static File image(String text) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFFFFFFFF);
    if (text != null) {
      BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
      for (int y = 0; y < 300; y++) {
        for (int x = 0; x < 300; x++) {
          if (code.get(x, y)) {
            bitmap.setPixel(x, y, 0xFF000000);
          }
        }
      }
    }
    // Writes the PNG to the app's cache directory so the provider can hand its path to the screen.
    // The quality argument has no effect, since PNG is lossless.
    File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
