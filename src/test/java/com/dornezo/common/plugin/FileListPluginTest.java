/*
 * Robolectric tests that drive the file-list plugin through CordovaPage.exec and read its answers
 * from the returned Call. Documents come from a walk of external storage that REFRESH starts and
 * LIST later serves. Images come from the media store once the scanner's started and finished
 * broadcasts arrive. Answers can come later than the exec call, so each test idles the main looper
 * (and sleeps where work runs off it) before reading the latest result.
 */
package com.dornezo.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.dornezo.common.CordovaPage;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileListPluginTest {

  @Test
  public void documentsAreCachedByRefreshAndListed() throws Exception {
    CordovaPage page = new CordovaPage();
    // One pdf and one md file sit in a subfolder of Documents, so the pdf-only filter given to
    // REFRESH has a file to drop and the walk has to go below the top folder.
    File docs = new File(Environment.getExternalStorageDirectory(), "Documents/2026");
    docs.mkdirs();
    Files.write(new File(docs, "预算.pdf").toPath(), new byte[] {1, 2, 3});
    Files.write(new File(docs, "notes.md").toPath(), new byte[] {4});

    // Before any refresh has run, LIST answers at once with status "blank" rather than an empty
    // list.
    CordovaPage.Call before = page.exec("FileListServicePlugin", "LIST", new JSONObject("{type:'document'}"));
    assertEquals("blank", new JSONObject(before.last().getMessage()).getString("status"));

    // The filter is a list of extensions; only files ending in one of them are kept.
    CordovaPage.Call refresh = page.exec("FileListServicePlugin", "REFRESH", new JSONObject("{type:'DOCUMENT',filter:['pdf']}"));
    // Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so answers
    // posted there reach the Call, until the latest message reports "finished".
    for (int i = 0; i < 500 && !refresh.last().getMessage().contains("finished"); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    // A further pause before LIST, so work still running after the "finished" answer does not race
    // the read.
    Thread.sleep(200);

    CordovaPage.Call listed = page.exec("FileListServicePlugin", "LIST", new JSONObject("{type:'DOCUMENT'}"));
    JSONObject answer = new JSONObject(listed.last().getMessage());
    assertEquals("finished", answer.getString("status"));
    // Exactly one entry: notes.md was excluded by the pdf filter.
    assertEquals(1, answer.getJSONArray("data").length());
    assertTrue(answer.getJSONArray("data").toString().contains("预算.pdf"));
    // A type the plugin does not know makes exec report the action as not handled.
    assertTrue(!page.exec("FileListServicePlugin", "LIST", new JSONObject("{type:'ALL'}")).handled);
  }

  @Test
  public void imagesAreListedWhenTheMediaScannerFinishes() throws Exception {
    // Registers the Media stub under the "media" authority, the authority of Android's MediaStore,
    // so the plugin's media queries reach it.
    Robolectric.buildContentProvider(Media.class).create("media");
    CordovaPage page = new CordovaPage();
    CordovaPage.Call refresh = page.exec("FileListServicePlugin", "REFRESH", new JSONObject("{type:'image'}"));
    Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
    // The root is rescanned through the scanner, not by a MEDIA_MOUNTED broadcast, which only the system may send.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(storage.getPath()));
    assertTrue(shadowOf(page.activity.getApplication()).getBroadcastIntents().stream()
        .noneMatch(sent -> Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction())));
    // Broadcast receivers run on the main looper, so it must be idled before the "started" answer
    // can be seen.
    page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, storage));
    ShadowLooper.idleMainLooper();
    assertEquals("started", new JSONObject(refresh.last().getMessage()).getString("status"));
    page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, storage));
    ShadowLooper.idleMainLooper();
    JSONObject answer = new JSONObject(refresh.last().getMessage());
    assertEquals(PluginResult.Status.OK.ordinal(), refresh.last().getStatus());
    assertEquals("finished", answer.getString("status"));
    // The filename is the last segment of the stored path: "/sdcard/DCIM/合影.jpg" gives "合影.jpg".
    assertEquals("合影.jpg", answer.getJSONArray("data").getJSONObject(0).getString("filename"));
    // A later scan answers no more: the receiver went with its answer.
    int answers = refresh.results.size();
    page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, storage));
    ShadowLooper.idleMainLooper();
    assertEquals(answers, refresh.results.size());
  }

  /** The device's media store, with one picture. */
  public static class Media extends android.content.ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the uri, selection and order and returns one row built positionally, so the caller's
     * projection must have exactly two columns, size first and path second; MatrixCursor rejects a
     * row whose length differs from the column count.
     */
    @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      cursor.addRow(new Object[] {"2048", "/sdcard/DCIM/合影.jpg"});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
  }
}
