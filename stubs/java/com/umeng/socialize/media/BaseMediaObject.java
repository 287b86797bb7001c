/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: what every shared medium carries. */
package com.umeng.socialize.media;

import android.content.Intent;

public abstract class BaseMediaObject {
  protected final String url;
  protected String title;
  protected String description;
  protected UMImage thumb;

  protected BaseMediaObject(String url) {
    this.url = url;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setThumb(UMImage thumb) {
    this.thumb = thumb;
  }

  /** Puts the medium into the request handed to the platform app. */
  public void writeTo(Intent request) {
    request.putExtra("mediaType", getClass().getSimpleName())
        .putExtra("mediaUrl", url)
        .putExtra("mediaTitle", title)
        .putExtra("mediaDescription", description)
        .putExtra("mediaThumb", thumb == null ? null : thumb.url);
  }
}
