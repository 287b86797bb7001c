/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: an image by URL or path. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage extends BaseMediaObject {
  public UMImage(Context context, String urlOrPath) {
    super(urlOrPath);
  }
}
