/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: an animated image. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMEmoji extends BaseMediaObject {
  public UMEmoji(Context context, String urlOrPath) {
    super(urlOrPath);
  }
}
