/*
 * Completes the most recent DownloadManager request recorded by Robolectric's shadow: fetches its
 * URI, writes the bytes to the request's destination file, and marks it successful, with total and
 * downloaded size both equal to the body length. Call it after the app has enqueued a download.
 */
package com.dornezo.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** What the system download service does for the app: fetches the latest request into its destination. */
public final class DownloadService {

  private DownloadService() {
  }

  public static void serveLatest(Context context) throws Exception {
    DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    ShadowDownloadManager.ShadowRequest request =
        shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
    byte[] body;
    try (InputStream in = new URL(request.getUri().toString()).openStream()) {
      body = in.readAllBytes();
    }
    Files.write(new File(request.getDestination().getPath()).toPath(), body);
    request.setTotalSize(body.length);
    request.setBytesSoFar(body.length);
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
  }
}
