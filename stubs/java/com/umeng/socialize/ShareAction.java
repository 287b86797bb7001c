/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves. share() hands
 * the share to the platform app through the app's callback screen for that platform
 * (<package>.wxapi.WXEntryActivity, .apshare.ShareEntryActivity, .ddshare.DDShareActivity); the
 * platform app's answer to that screen ends the share. A platform that is not configured or whose
 * app is not installed fails at once.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {

  private static UMShareListener pendingListener;
  private static SHARE_MEDIA pendingPlatform;

  private final Activity activity;
  private String text;
  private BaseMediaObject media;
  private SHARE_MEDIA platform;
  private UMShareListener listener;

  public ShareAction(Activity activity) {
    this.activity = activity;
  }

  public ShareAction withText(String text) {
    this.text = text;
    return this;
  }

  public ShareAction withMedia(BaseMediaObject media) {
    this.media = media;
    return this;
  }

  public ShareAction setPlatform(SHARE_MEDIA platform) {
    this.platform = platform;
    return this;
  }

  public ShareAction setCallback(UMShareListener listener) {
    this.listener = listener;
    return this;
  }

  public void share() {
    listener.onStart(platform);
    if (platform == null) {
      listener.onError(null, new IllegalStateException("no platform to share to"));
      return;
    }
    String appId = PlatformConfig.APP_IDS.get(platform);
    if (appId == null) {
      listener.onError(platform, new IllegalStateException(platform + " is not configured"));
      return;
    }
    try {
      activity.getPackageManager().getPackageInfo(platformPackage(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      listener.onError(platform, new IllegalStateException(platform + " app is not installed"));
      return;
    }
    // In this stub the share reaches the app's own callback screen as Intent extras, unlike the
    // Umeng SDK, which hands it to each platform's own SDK (for WeChat, its OpenSDK request).
    Intent request = new Intent()
        .setClassName(activity.getPackageName(), activity.getPackageName() + callbackScreen())
        .putExtra("platform", platform.name())
        .putExtra("appId", appId)
        .putExtra("text", text);
    if (media != null) {
      media.writeTo(request);
    }
    pendingListener = listener;
    pendingPlatform = platform;
    try {
      activity.startActivity(request);
    } catch (ActivityNotFoundException e) {
      pendingListener = null;
      listener.onError(platform, e);
    }
  }

  /** The platform app's answer, as its callback screen received it. */
  public static void onPlatformResponse(Intent response) {
    UMShareListener listener = pendingListener;
    if (listener == null || !response.hasExtra("errCode")) {
      return;
    }
    pendingListener = null;
    int errCode = response.getIntExtra("errCode", -1);
    if (errCode == 0) {
      listener.onResult(pendingPlatform);
    } else if (errCode == -2) {
      listener.onCancel(pendingPlatform);
    } else {
      listener.onError(pendingPlatform, new IllegalStateException("platform error " + errCode));
    }
  }

  private String platformPackage() {
    switch (platform) {
      case ALIPAY:
        return "com.eg.android.AlipayGphone";
      case DINGTALK:
        return "com.alibaba.android.rimet";
      default:
        return "com.tencent.mm";
    }
  }

  private String callbackScreen() {
    switch (platform) {
      case ALIPAY:
        return ".apshare.ShareEntryActivity";
      case DINGTALK:
        return ".ddshare.DDShareActivity";
      default:
        return ".wxapi.WXEntryActivity";
    }
  }
}
