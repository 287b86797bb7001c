/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: music with its page. */
package com.umeng.socialize.media;

import android.content.Intent;

public class UMusic extends BaseMediaObject {
  private String targetUrl;

  public UMusic(String musicUrl) {
    super(musicUrl);
  }

  public void setmTargetUrl(String targetUrl) {
    this.targetUrl = targetUrl;
  }

  @Override
  public void writeTo(Intent request) {
    super.writeTo(request);
    request.putExtra("mediaTargetUrl", targetUrl);
  }
}
