/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: each platform's app key. */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

  static final Map<SHARE_MEDIA, String> APP_IDS = new EnumMap<>(SHARE_MEDIA.class);

  public static void setWeixin(String appId, String appSecret) {
    APP_IDS.put(SHARE_MEDIA.WEIXIN, appId);
    APP_IDS.put(SHARE_MEDIA.WEIXIN_CIRCLE, appId);
  }

  public static void setAlipay(String appId) {
    APP_IDS.put(SHARE_MEDIA.ALIPAY, appId);
  }

  public static void setDing(String appKey) {
    APP_IDS.put(SHARE_MEDIA.DINGTALK, appKey);
  }
}
