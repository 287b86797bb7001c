/*
 * Robolectric tests for the file service plugins: asking whether a type can be opened, opening a
 * kept download in another app, deleting, downloading with records and reuse, and uploading a
 * given or picked file. Each test first sets the user and paths through
 * AppStatesOperationsPlugin's UPDATEUSERANDPATHINFO, because the file plugins resolve DownloadFile
 * under that persistent path. Downloads and upload copies are kept there encrypted and are read
 * back through FileDecryptor. A local com.sun HttpServer on a free port answers the network calls,
 * and asynchronous answers are awaited by polling the Call while idling the main looper.
 */
package com.dornezo.common.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;
import com.dornezo.common.CordovaPage;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePluginsTest {

  @Test
  public void fileServiceAnswersTypesDeletesAndHandsDecryptedFilesOn() throws Exception {
    CordovaPage page = new CordovaPage();
    File persistent = new File(page.activity.getFilesDir(), "u1");
    File temp = new File(page.activity.getCacheDir(), "tmp");
    // Arguments are the user code, the persistent folder as a file URL, the temp folder, and a
    // fourth path, here the persistent folder again.
    page.exec("AppStatesOperationsPlugin", "UPDATEUSERANDPATHINFO", "u1", "file://" + persistent, temp.getPath(), persistent.getPath());

    // A type some app opens, and one nothing opens.
    shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    // The viewer is registered for a VIEW intent on temp/extension/file.pdf with the pdf MIME
    // type, so the probe the plugin resolves for "pdf" finds an app, while "xyz" has neither a
    // MIME mapping nor a viewer.
    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new ActivityInfo();
    viewer.activityInfo.packageName = "com.example.reader";
    viewer.activityInfo.name = "Viewer";
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(temp.getPath() + "/extension/file.pdf"), "application/pdf"), viewer);
    assertEquals(PluginResult.Status.OK.ordinal(), page.exec("FileServicePlugin", "isFileTypeSupported", "pdf").last().getStatus());
    // The unsupported answer is a JSON-quoted string ("unsupported format"), hence the escaped
    // quotes.
    assertEquals("\"不支持的格式\"", page.exec("FileServicePlugin", "isFileTypeSupported", "xyz").last().getMessage());

    // A downloaded file is kept encrypted; opening it in another app decrypts it first.
    File download = new File(persistent, "DownloadFile/合同.pdf");
    download.getParentFile().mkdirs();
    byte[] content = "%PDF-1.4 contract".getBytes("UTF-8");
    Files.write(download.toPath(), content);
    // encrypt rewrites the file in place, as the changed bytes on the next line show.
    assertTrue(FileDecryptor.getFileDecryptor(download.getPath()).encrypt());
    assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(download.toPath())));
    // Opening decrypts the file in place before handing it on: afterwards the bytes equal the
    // plain content, and a chooser wraps a VIEW intent on the file's own uri.
    assertTrue(page.exec("FileServicePlugin", "selectAppToOpenLocalFile", download.getPath()).handled);
    assertArrayEquals(content, Files.readAllBytes(download.toPath()));
    Intent chooser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Uri.fromFile(download), view.getData());

    // Deleting a file that is gone still answers; deleting the download removes it.
    assertEquals(PluginResult.Status.OK.ordinal(), page.exec("FileServicePlugin", "deleteFiles", "missing.pdf").last().getStatus());
    // deleteFiles takes a bare file name and resolves it inside the user's DownloadFile folder.
    page.exec("FileServicePlugin", "deleteFiles", "合同.pdf");
    assertFalse(download.exists());
  }

  @Test
  public void downloadsRecordsAndOpensAFile() throws Exception {
    byte[] served = "%PDF-1.4 annual report".getBytes("UTF-8");
    // Port 0 lets the system pick a free port, read back through getAddress(); a backlog of 0 uses
    // the system default.
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    // Sends the fixed body with its exact length, then closes the exchange so the client sees a
    // complete response.
    server.createContext("/files/7", exchange -> {
      exchange.sendResponseHeaders(200, served.length);
      exchange.getResponseBody().write(served);
      exchange.close();
    });
    server.start();
    try {
      CordovaPage page = new CordovaPage();
      File persistent = new File(page.activity.getFilesDir(), "u2");
      page.exec("AppStatesOperationsPlugin", "UPDATEUSERANDPATHINFO", "u2", "file://" + persistent, "/tmp", persistent.getPath());
      // The download record; its filePk comes back under the lower-case key "filepk" in the stored
      // list, and fileName sets the saved file's name.
      org.json.JSONObject file = new org.json.JSONObject().put("filePk", "f7").put("fileName", "年报.pdf")
          .put("fileURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/7").put("fileSize", served.length)
          .put("mTime", "2026-12-01 10:00").put("hash", "abc").put("zoneName", "公共文件").put("dir", "/报告");

      CordovaPage.Call first = page.exec("FileServicePlugin", "downloadFile", file);
      // Another call while the download runs keeps its own answer.
      page.exec("FileServicePlugin", "isFileTypeSupported", "pdf");
      com.dornezo.common.DownloadService.serveLatest(page.activity);
      // Polls up to about 5 s, idling the main looper, until the first call has any result, so the
      // answer comes from the first call's own callback and not from the isFileTypeSupported call
      // made in between.
      for (int i = 0; i < 500 && first.results.isEmpty(); i++) {
        Thread.sleep(10);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
      }
      assertEquals(PluginResult.Status.OK.ordinal(), first.last().getStatus());
      File saved = new File(persistent, "DownloadFile/年报.pdf");
      assertTrue(saved.exists());
      // The saved copy differs from the served bytes: downloads are stored encrypted.
      assertFalse(java.util.Arrays.equals(served, Files.readAllBytes(saved.toPath())));
      org.json.JSONArray listed = new org.json.JSONArray(page.exec("FileServicePlugin", "getDownloadFileList").last().getMessage());
      assertEquals("f7", listed.getJSONObject(0).getString("filepk"));

      // Already here: answered from the local file, nothing is downloaded again.
      android.app.DownloadManager downloads =
          (android.app.DownloadManager) page.activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
      // Counts DownloadManager requests so far; a second downloadFile for the same record must
      // answer OK without adding one.
      int requests = shadowOf(downloads).getRequestCount();
      assertEquals(PluginResult.Status.OK.ordinal(), page.exec("FileServicePlugin", "downloadFile", file).last().getStatus());
      assertEquals(requests, shadowOf(downloads).getRequestCount());

      // openDocument starts an activity whose data is the saved file's uri.
      assertEquals(PluginResult.Status.OK.ordinal(), page.exec("FileServicePlugin", "openDocument", saved.getPath()).last().getStatus());
      assertEquals(Uri.fromFile(saved), shadowOf(page.activity).getNextStartedActivity().getData());

      // EMember's own copy of the plugin, on the same records: the kept file answers at once, and a new
      // download answers its own caller.
      page.appView.getPluginManager().addService(new org.apache.cordova.PluginEntry("EMemberFileService",
          new com.calvaro.hzyc.appstore.emember.plugin.FileServicePlugin()));
      assertEquals(PluginResult.Status.OK.ordinal(), page.exec("EMemberFileService", "downloadFile", file).last().getStatus());
      assertEquals(requests, shadowOf(downloads).getRequestCount());
      // put changes the same JSONObject, so this call carries a new key and name with no saved
      // file, and a real download starts.
      CordovaPage.Call second = page.exec("EMemberFileService", "downloadFile", file.put("filePk", "f8").put("fileName", "年报2.pdf"));
      page.exec("EMemberFileService", "isFileTypeSupported", "pdf");
      com.dornezo.common.DownloadService.serveLatest(page.activity);
      awaitAnswer(second);
      assertEquals(PluginResult.Status.OK.ordinal(), second.last().getStatus());
    } finally {
      // Runs in finally so the server stops even when an assertion fails; a delay of 0 does not
      // wait for open exchanges.
      server.stop(0);
    }
  }

  @Test
  public void uploadsAGivenOrPickedFile() throws Exception {
    // A copy-on-write list because the handler adds from the server's thread while the test reads
    // on its own.
    java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/upload", exchange -> {
      // Each upload is recorded as its query string, a newline, then the body as UTF-8.
      received.add(exchange.getRequestURI().getQuery() + "\n" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      // The server names the stored file "周报-1.txt"; the local copy takes that name, not the
      // source file's.
      byte[] answer = "{\"success\":true,\"data\":{\"vfdname\":\"周报-1.txt\",\"pk_file_meta\":\"p9\"}}".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    try {
      CordovaPage page = new CordovaPage();
      File persistent = new File(page.activity.getFilesDir(), "u3");
      // The download folder, as an earlier download left it.
      new File(persistent, "DownloadFile").mkdirs();
      page.exec("AppStatesOperationsPlugin", "UPDATEUSERANDPATHINFO", "u3", "file://" + persistent, "/tmp", persistent.getPath());
      File report = new File(persistent, "周报.txt");
      Files.write(report.toPath(), "本周完成".getBytes("UTF-8"));
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload?type=doc";

      CordovaPage.Call given = page.exec("FileServicePlugin", "uploadFile",
          new org.json.JSONObject().put("url", url).put("path", report.getPath()).put("userCode", "u3").put("dir", "9"));
      awaitAnswer(given);
      assertEquals(PluginResult.Status.OK.ordinal(), given.last().getStatus());
      // The query keeps the given "type=doc" and gains U from userCode and pdirid from dir, in
      // that order.
      assertTrue(received.get(0), received.get(0).startsWith("type=doc&U=u3&pdirid=9\n"));
      assertTrue(received.get(0).contains("本周完成"));
      // The local copy is stored as a download is: encrypted, readable through the decryptor.
      File copy = new File(persistent, "DownloadFile/周报-1.txt");
      // The copy sits in DownloadFile under the server's name and differs from the source bytes,
      // since it is encrypted.
      assertFalse(java.util.Arrays.equals(Files.readAllBytes(report.toPath()), Files.readAllBytes(copy.toPath())));
      // decrypt rewrites the copy in place, after which it reads as the original text.
      assertTrue(FileDecryptor.getFileDecryptor(copy.getPath()).decrypt());
      assertEquals("本周完成", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

      // Without a path the local file picker opens on the user's folder.
      CordovaPage.Call picked = page.exec("FileServicePlugin", "uploadFile",
          new org.json.JSONObject().put("url", url).put("userCode", "u3"));
      // Finds the picker's list inside the latest dialog's window.
      android.widget.ListView picker = com.dornezo.common.Views.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
      // Stays -1 if no row matches; the loop keeps the last row whose text contains the report's
      // name.
      int row = -1;
      for (int i = 0; i < picker.getCount(); i++) {
        if (String.valueOf(picker.getItemAtPosition(i)).contains("周报.txt")) {
          row = i;
        }
      }
      // Clicking a row with no view is enough to pick that file and start its upload.
      picker.performItemClick(null, row, row);
      awaitAnswer(picked);
      assertEquals(PluginResult.Status.OK.ordinal(), picked.last().getStatus());
      // One upload from the given path and one from the picker.
      assertEquals(2, received.size());
    } finally {
      server.stop(0);
    }
  }

  /**
   * Waits up to 500 rounds of 10 ms, idling the main looper each round, until the latest result
   * exists and is not NO_RESULT; last() can be null before any answer. On timeout it returns
   * quietly and the caller's status assert fails.
   */
  private static void awaitAnswer(CordovaPage.Call call) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      PluginResult last = call.last();
      if (last != null && last.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
        return;
      }
      Thread.sleep(10);
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
  }
}
