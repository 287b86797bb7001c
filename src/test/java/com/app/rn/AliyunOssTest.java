/*
 * Runs the Aliyun OSS React module under Robolectric against a local HTTP server that plays the
 * storage service. setUp starts the server on a free loopback port and initialises the module with
 * that endpoint. The server stores each non-GET body in `stored` under its request path and
 * answers GETs from that map. Any path starting with /refused gets a 403 XML error. Each test
 * calls the module, waits for the promise with `await` (which keeps pumping the main looper), and
 * then compares the bytes the server received or returned with the files the test wrote.
 */
package com.app.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import com.app.RecordingPromise;
import com.app.TestReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.ralrorix.aliyunoss.AliYunOssModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AliyunOssTest {

  /** What the local storage server was sent, by path. */
  private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
  private HttpServer server;
  private String endpoint;
  private AppCompatActivity host;
  private TestReactContext react;
  private AliYunOssModule oss;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 means the system default; the
    // chosen port is read back when the endpoint is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A single handler at the root sees every path. The /refused check comes before the method
    // check, so even a GET under /refused gets the 403.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      // This header is added before the branch, so every reply carries it, including the 403 and
      // the 404.
      exchange.getResponseHeaders().add("x-oss-request-id", "req-1");
      if (path.startsWith("/refused")) {
        byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code>"
            + "<Message>refused</Message><RequestId>req-1</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes();
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(403, error.length);
        exchange.getResponseBody().write(error);
      } else if (exchange.getRequestMethod().equals("GET")) {
        byte[] object = stored.get(path);
        if (object == null) {
          // A length of -1 sends the status with no body, which is how a missing object answers.
          exchange.sendResponseHeaders(404, -1);
        } else {
          exchange.sendResponseHeaders(200, object.length);
          exchange.getResponseBody().write(object);
        }
      } else {
        // Any non-GET request, such as the SDK's object upload or the multipart form post,
        // overwrites what is stored at its path. The form test later reads the raw body back from
        // "/form".
        stored.put(path, body);
        exchange.getResponseHeaders().add("ETag", "\"etag\"");
        exchange.sendResponseHeaders(200, -1);
      }
      // Closing the exchange ends the response, so the client's call can complete.
      exchange.close();
    });
    server.start();
    // A host name, not an IP: for an IP endpoint the SDK wants a Host header set by hand. A custom
    // host carries the object key as the whole path (no bucket in it).
    endpoint = "http://localhost:" + server.getAddress().getPort();
    host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    react = new TestReactContext(host.getApplication(), host);
    oss = react.module("AliyunOSS");
    // The module needs its credentials and endpoint set here, before any test issues an upload or
    // download.
    oss.initWithKey("ak", "sk", "token", endpoint);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void smallImageIsPutAsItIsAndDownloadedBack() throws Exception {
    File image = image(64, 64, "small.png");
    RecordingPromise put = new RecordingPromise();
    oss.uploadObjectAsync(endpoint, "photos", "file://" + image.getPath(), "user/1", "", put);
    JavaOnlyMap result = (JavaOnlyMap) await(put).resolved;
    assertTrue(result.toString(), result.getBoolean("success"));
    assertEquals(200, result.getInt("statusCode"));
    String key = result.getString("successFile").substring(endpoint.length() + 1);
    // The key is the folder argument, then 32 hex digits, then more digits, then the source file's
    // extension.
    assertTrue(key, key.matches("user/1/[0-9a-f]{32}\\d+\\.png"));
    assertArrayEquals(Files.readAllBytes(image.toPath()), stored.get("/" + key));
    // Each entry in jsCalls keeps the event name at index 1, and the last event sent is a progress
    // event.
    assertEquals("uploadProgress", react.jsCalls.get(react.jsCalls.size() - 1)[1]);

    RecordingPromise get = new RecordingPromise();
    oss.downloadObjectAsync("photos", key, "ignored", get);
    String saved = (String) await(get).resolved;
    assertTrue(saved, saved.contains("/ImgCache/"));
    assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(saved).toPath()));

    RecordingPromise missing = new RecordingPromise();
    oss.downloadObjectAsync("photos", "user/1/none.png", "ignored", missing);
    // The server returns 404 for an unknown key, and the promise is rejected with this code.
    assertEquals("DownloadFaile", await(missing).rejectCode);

    // No room for the copy: rejected once, and nothing is written.
    File cache = new File(android.os.Environment.getExternalStorageDirectory(), "ImgCache");
    deleteTree(cache);
    // A one-byte regular file now sits where the ImgCache directory would go, so the directory
    // cannot be created.
    Files.write(cache.toPath(), new byte[] {1});
    RecordingPromise blocked = new RecordingPromise();
    oss.downloadObjectAsync("photos", key, "ignored", blocked);
    assertEquals("DownloadFaile", await(blocked).rejectCode);
    // The pause gives any second settlement time to arrive before the count is checked.
    Thread.sleep(300);
    assertEquals(1, blocked.settled);
  }

  @Test
  public void largeImageIsCompressedFirstAndARefusalIsReported() throws Exception {
    File image = image(1600, 1600, "large.png");
    // The 2048 * 1024 byte (2 MiB) bound is checked first, so the test really takes the large-file
    // path; the random noise in `image` keeps a 1600 x 1600 PNG above it.
    assertTrue(image.length() > 2048 * 1024);
    RecordingPromise put = new RecordingPromise();
    oss.uploadObjectAsync(endpoint, "photos", image.getPath(), "big", "", put);
    JavaOnlyMap result = (JavaOnlyMap) await(put).resolved;
    assertTrue(result.getBoolean("success"));
    byte[] sent = stored.get("/" + result.getString("successFile").substring(endpoint.length() + 1));
    assertTrue(result.getString("successFile").endsWith(".jpg"));
    assertTrue(sent.length < image.length());
    // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the stored body is a JPEG and not
    // the original PNG.
    assertEquals((byte) 0xFF, sent[0]);
    assertEquals((byte) 0xD8, sent[1]);

    RecordingPromise refused = new RecordingPromise();
    // The folder "refused" makes the object path start with /refused, so the server answers 403.
    oss.uploadObjectAsync(endpoint, "photos", image(8, 8, "tiny.png").getPath(), "refused", "", refused);
    // A refusal still resolves the promise: it comes back with success false and the exception's
    // class name, not as a rejection.
    JavaOnlyMap failure = (JavaOnlyMap) await(refused).resolved;
    assertFalse(failure.getBoolean("success"));
    assertEquals("ServiceException", failure.getString("exception"));

    // No room for the compressed copy: compression fails, and both uploads answer so.
    File compressed = new File(host.getCacheDir(), "luban_disk_cache");
    deleteTree(compressed);
    // A plain file blocks the compressor's cache directory. Both the OSS upload and the form
    // upload of the same large image must then resolve with success false.
    Files.write(compressed.toPath(), new byte[] {1});
    RecordingPromise unreadable = new RecordingPromise();
    oss.uploadObjectAsync(endpoint, "photos", image.getPath(), "big", "", unreadable);
    assertFalse(((JavaOnlyMap) await(unreadable).resolved).getBoolean("success"));
    RecordingPromise unreadableForm = new RecordingPromise();
    oss.uploadImageByNoOSS(endpoint + "/form", image.getPath(), "ak", "p", "s", "big.png", unreadableForm);
    assertFalse(((JavaOnlyMap) await(unreadableForm).resolved).getBoolean("success"));
  }

  @Test
  public void policyFormUploadReportsProgressAndRefusal() throws Exception {
    File image = image(32, 32, "form.png");
    RecordingPromise sent = new RecordingPromise();
    oss.uploadImageByNoOSS(endpoint + "/form", image.getPath(), "ak", "policy-doc", "sig", "dir/form.png", sent);
    JavaOnlyMap result = (JavaOnlyMap) await(sent).resolved;
    assertTrue(result.getBoolean("success"));
    assertEquals(endpoint + "/form/dir/form.png", result.getString("successFile"));
    String form = new String(stored.get("/form"), "ISO-8859-1");
    assertTrue(form.contains("policy-doc"));
    assertTrue(form.contains("name=\"key\"\r\nContent-Length: 12\r\n\r\ndir/form.png"));
    Object[] last = react.jsCalls.get(react.jsCalls.size() - 1);
    JavaOnlyMap progress = (JavaOnlyMap) last[2];
    assertEquals("uploadProgress", last[1]);
    assertEquals(progress.getString("totalSize"), progress.getString("currentSize"));

    RecordingPromise refused = new RecordingPromise();
    oss.uploadImageByNoOSS(endpoint + "/refused", image.getPath(), "ak", "p", "s", "k.png", refused);
    assertFalse(((JavaOnlyMap) await(refused).resolved).getBoolean("success"));
  }

  /**
   * Children are deleted before their parent because File.delete fails on a non-empty directory.
   * listFiles returns null for a plain file or a missing path, so one call handles files,
   * directories and absent paths.
   */
  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      deleteTree(children[i]);
    }
    file.delete();
  }

  /**
   * Fixed seed 7 makes every run draw the same pixels. Random noise barely compresses, which keeps
   * the large PNG over the size bound. OR-ing 0xFF000000 makes each pixel fully opaque.
   */
  private File image(int width, int height, String name) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Random random = new Random(7);
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    File file = new File(host.getFilesDir(), name);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(png.toByteArray());
    }
    return file;
  }

  /**
   * Polls for up to 20 seconds. Idling the main looper on each pass runs whatever the module posts
   * to the main thread, and a promise that never settles fails the assertion instead of hanging.
   */
  private static RecordingPromise await(RecordingPromise promise) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; promise.settled == 0 && System.currentTimeMillis() < end; ) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    assertTrue("promise settled", promise.settled > 0);
    return promise;
  }
}
