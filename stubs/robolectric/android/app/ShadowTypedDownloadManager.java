/*
 * Host fix (Robolectric shadow): Robolectric's download manager keeps no media type, so
 * getMimeTypeForDownloadedFile fails; a device answers with the downloaded file's type, which this
 * takes from the request or, like the platform, from the file's extension.
 */
package android.app;

import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowTypedDownloadManager extends ShadowDownloadManager {

  @Implementation
  protected String getMimeTypeForDownloadedFile(long id) {
    DownloadManager.Request request = getRequest(id);
    if (request == null) {
      return null;
    }
    ShadowDownloadManager.ShadowRequest state = org.robolectric.shadow.api.Shadow.extract(request);
    if (state.getMimeType() != null) {
      return state.getMimeType().toString();
    }
    String path = state.getDestination() == null ? "" : state.getDestination().getPath();
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
  }
}
