/*
 * Tests the screens that download a file from a list or a report and then show it in a WebView or
 * a PDF reader. `setUp` starts a local HttpServer on a free port. It serves an HTML body for every
 * /docs/ path, and a two-page PDF for /pdf/ paths, encrypted with FileDecryptor when the path is
 * under /pdf/reports/. The download requests are counted on the shadow DownloadManager before and
 * after each screen opens. `awaitView` then polls until the expected view appears. `setUp` also
 * mounts external storage, sets a user name and persistent path in AppStates, and maps the png and
 * pdf extensions to MIME types, so all tests start from the same state.
 */
package com.dornezo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;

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
import java.nio.file.Files;

/** The screens that download the files they are given, then show them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedFileScreensTest {

  /**
   * The Robolectric application, used for intents, file directories and the system
   * DownloadManager.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port. Every url is therefore built from
    // server.getAddress().getPort().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/docs/", exchange -> {
      // The same HTML body is sent for any /docs/ name. So "roster.png" and "week.png" actually
      // hold HTML, and "broken.pdf" is not a PDF at all.
      byte[] body = "<html>排班表</html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // A two-page PDF, as given and as the report server keeps its files: encrypted.
    byte[] plan = twoPagePdf();
    // The PDF is encrypted in place in a temp file and read back, so that report downloads receive
    // the encrypted bytes and plain /pdf/ downloads receive the original.
    File sealed = File.createTempFile("plan", ".pdf");
    Files.write(sealed.toPath(), plan);
    FileDecryptor.getFileDecryptor(sealed.getPath()).encrypt();
    byte[] sealedPlan = Files.readAllBytes(sealed.toPath());
    server.createContext("/pdf/", exchange -> {
      // Only paths under /pdf/reports/ get the encrypted copy. Every other /pdf/ path, including
      // gone.pdf, gets the plain PDF.
      byte[] body = exchange.getRequestURI().getPath().startsWith("/pdf/reports/") ? sealedPlan : plan;
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    AppStates.setUserName("u9");
    AppStates.setPersistentPath("file://" + new File(app.getFilesDir(), "p9").getPath());
    // Robolectric's MimeTypeMap knows no extensions until they are added, so png and pdf are
    // mapped here for the screens to use.
    shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
  }

  @After
  public void tearDown() {
    // Stops the server without any delay for exchanges still in progress.
    server.stop(0);
  }

  @Test
  public void fileAndPageListScreensDownloadThenShowTheFile() throws Exception {
    for (Class<? extends Activity> screen : java.util.Arrays.<Class<? extends Activity>>asList(
        OpenFileActivity.class, com.dornezo.common.util.zy.OpenURLListActivity.class)) {
      String list = new JSONArray().put(new JSONObject()
          .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/pdf/plan.pdf").put("title", "plan.pdf"))
          .put(new JSONObject()
          .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/roster.png")
          .put("title", "roster.png")).toString();
      // The request count taken before the screen opens lets the test check that exactly one
      // download was added.
      int requests = shadowOf(downloads()).getRequestCount();
      Activity shown = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("list", list)
          .putExtra("index", 1)).setup().get();
      DownloadService.serveLatest(shown);
      WebView page = awaitView(shown, WebView.class);
      // Both screens are expected to show the png file in a WebView. Since the file is really
      // HTML, a WebView can show it.
      assertTrue(screen.getName(), page != null);
      // Opened on the file of the index, which the drop-down shows; the other one is not downloaded.
      assertEquals(1, shown.getActionBar().getSelectedNavigationIndex());
      // Only the file at index 1 is requested, so the count grows by exactly one and plan.pdf is
      // never fetched.
      assertEquals(requests + 1, shadowOf(downloads()).getRequestCount());
      String url = shadowOf(page).getLastLoadedUrl();
      assertTrue(url, url.startsWith("file://") && url.endsWith("/roster.png"));
      assertTrue(new File(url.substring("file://".length())).exists());
    }
  }

  @Test
  public void reportScreenDownloadsOnceAndRemembersTheReport() throws Exception {
    // A report with two files, each carrying a size and a hash. The second file is served
    // encrypted from /pdf/reports/.
    String data = new JSONObject().put("subject", "2026Q4").put("reportFiles", new JSONArray().put(new JSONObject()
        .put("fileName", "周报.png").put("releaseTime", "2026-12-01").put("fileSize", 17).put("fileHash", "h1")
        .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/week.png"))
        .put(new JSONObject().put("fileName", "计划.pdf").put("releaseTime", "2026-12-08").put("fileSize", 9)
        .put("fileHash", "h2").put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/pdf/reports/plan.pdf")))
        .toString();

    // By default the last report: only it is downloaded, decrypted and shown, one page at a time at its own size.
    int requests = shadowOf(downloads()).getRequestCount();
    Activity first = Robolectric.buildActivity(ReportServiceActivity.class,
        new Intent(app, ReportServiceActivity.class).putExtra("data", data)).setup().get();
    DownloadService.serveLatest(first);
    MuPDFReaderView reader = awaitView(first, MuPDFReaderView.class);
    assertEquals(1, first.getActionBar().getSelectedNavigationIndex());
    assertEquals(requests + 1, shadowOf(downloads()).getRequestCount());
    // The reader must show both pages of the decrypted PDF. That only works if decryption turned
    // the downloaded bytes back into the original PDF.
    assertEquals(2, reader.getCount());
    // Page 0 has no box of its own and inherits 595 × 842 from the page tree, so its height is
    // 842/595 of its width. Page 1 uses its own 842 × 595 box, which gives 595/842.
    assertPage(reader, 842f / 595);
    reader.setDisplayedViewIndex(1);
    assertPage(reader, 595f / 842);
    File report = new File(AppStates.getUserReportDirectory("2026Q4").replace("file://", ""), "计划.pdf");
    assertTrue(new File(report.getParentFile(), "config.conf").exists());

    // Same size and hash: shown from the kept file, not downloaded again.
    requests = shadowOf(downloads()).getRequestCount();
    Activity again = Robolectric.buildActivity(ReportServiceActivity.class,
        new Intent(app, ReportServiceActivity.class).putExtra("data", data)).setup().get();
    assertEquals(2, awaitView(again, MuPDFReaderView.class).getCount());
    // The same data was opened a second time, and the request count stayed the same, so the report
    // came from the kept file.
    assertEquals(requests, shadowOf(downloads()).getRequestCount());

    Activity empty = Robolectric.buildActivity(ReportServiceActivity.class, new Intent(app, ReportServiceActivity.class)
        .putExtra("data", new JSONObject().put("subject", "2026Q4").put("reportFiles", new JSONArray()).toString()))
        .create().get();  // it finishes in onCreate, so the host goes no further
    assertTrue(empty.isFinishing());
    // An empty reportFiles list makes the screen finish with the "参数错误" message in its result
    // intent.
    assertEquals("参数错误", shadowOf(empty).getResultIntent().getStringExtra("message"));
  }

  @Test
  public void fileScreenEndsWithAMessageForNoFileAFileThatIsNoPdfOrARemovedDownload() throws Exception {
    // With no "list" extra the screen finishes during create, so only create() is run.
    Activity none = Robolectric.buildActivity(OpenFileActivity.class, new Intent(app, OpenFileActivity.class)).create().get();
    assertTrue(none.isFinishing());
    assertEquals("参数错误", shadowOf(none).getResultIntent().getStringExtra("message"));

    String broken = new JSONArray().put(new JSONObject().put("title", "broken.pdf")
        .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/broken.pdf")).toString();
    Activity notPdf = Robolectric.buildActivity(OpenFileActivity.class, new Intent(app, OpenFileActivity.class)
        .putExtra("list", broken)).setup().get();
    DownloadService.serveLatest(notPdf);
    // Polls up to 300 × 10 ms = 3 s for the screen to finish after it tries to open the HTML body
    // served as broken.pdf.
    for (int i = 0; i < 300 && !notPdf.isFinishing(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertEquals("无法打开此文件", shadowOf(notPdf).getResultIntent().getStringExtra("message"));

    String removed = new JSONArray().put(new JSONObject().put("title", "gone.pdf")
        .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/pdf/gone.pdf")).toString();
    Robolectric.buildActivity(OpenFileActivity.class, new Intent(app, OpenFileActivity.class).putExtra("list", removed)).setup();
    // Removed, as from its notification.
    downloads().remove(shadowOf(shadowOf(downloads()).getRequest(shadowOf(downloads()).getRequestCount() - 1)).getId());
    // Polls up to 3 s for the "下载取消" toast that the screen shows once its download has been
    // removed.
    for (int i = 0; i < 300 && !"下载取消".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertEquals("下载取消", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
  }

  /**
   * Polls up to 300 times, 10 ms apart, idling the main looper before each search. It returns null
   * if no view of the type appears in about 3 s.
   */
  private static <T extends View> T awaitView(Activity activity, Class<T> type) throws InterruptedException {
    T view = null;
    for (int i = 0; i < 300 && view == null; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
      view = com.dornezo.common.Views.find(activity.getWindow().getDecorView(), type);
    }
    return view;
  }

  /** The page shown is a drawn page with the height to width ratio of its box. */
  private static void assertPage(MuPDFReaderView reader, float ratio) {
    // The reader's first child is taken to be an ImageView holding a BitmapDrawable. For an A4
    // portrait page 595 pixels wide, the expected height is round(595 × 842/595) = 842.
    Bitmap page = ((BitmapDrawable) ((ImageView) reader.getChildAt(0)).getDrawable()).getBitmap();
    assertEquals(Math.round(page.getWidth() * ratio), page.getHeight());
  }

  private android.app.DownloadManager downloads() {
    return (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
  }

  /** A two-page PDF: A4 portrait from its page tree, then a landscape page with a box of its own. */
  private static byte[] twoPagePdf() throws Exception {
    // Object 2, the page tree, holds the shared A4 box. Page 3 inherits it, while page 4 overrides
    // it with a landscape box.
    String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >>",
        "<< /Type /Page /Parent 2 0 R >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >>"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    // The cross-reference table covers entries 0 to 4. Entry 0 is the required free head, and each
    // entry, including that free head, is exactly 20 bytes long.
    StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
    for (int i = 0; i < objects.length; i++) {
      // Each offset is the builder's length before the object is appended. The text is ASCII, so
      // characters equal bytes: the first object starts at 9, just after "%PDF-1.4\n".
      xref.append(String.format("%010d 00000 n \n", pdf.length()));
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    // startxref must give the byte offset where the xref table begins. It is taken before the
    // table is appended.
    int start = pdf.length();
    pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
    return pdf.toString().getBytes("US-ASCII");
  }
}
