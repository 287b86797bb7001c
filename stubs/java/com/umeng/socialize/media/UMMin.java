/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: a WeChat mini program page. */
package com.umeng.socialize.media;

import android.content.Intent;

public class UMMin extends BaseMediaObject {
  private String path;
  private String userName;

  public UMMin(String url) {
    super(url);
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  @Override
  public void writeTo(Intent request) {
    super.writeTo(request);
    request.putExtra("minPath", path).putExtra("minUserName", userName);
  }
}
