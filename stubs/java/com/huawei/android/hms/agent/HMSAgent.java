/*
 * Stand-in for Huawei's HMS push agent (com.huawei.android.hms.agent), which no registry serves.
 * Push is a vendor service: connecting always succeeds, and a token request hands a token for this
 * app and device back to the app's HMS push receiver, as the HMS service would.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class HMSAgent {

  private static Context context;

  private HMSAgent() {
  }

  public static void init(Activity activity) {
    context = activity.getApplicationContext();
  }

  public static void connect(Activity activity, ConnectHandler handler) {
    context = activity.getApplicationContext();
    handler.onConnect(0);
  }

  public static final class Push {
    private Push() {
    }

    public static void enableReceiveNormalMsg(boolean enable, Object handler) {
    }

    public static void enableReceiveNotifyMsg(boolean enable, Object handler) {
    }

    public static void getToken(GetTokenHandler handler) {
      String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      String token = UUID.nameUUIDFromBytes((context.getPackageName() + device).getBytes(StandardCharsets.UTF_8))
          .toString().replace("-", "");
      context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(context.getPackageName())
          .putExtra(PushReceiver.EXTRA_TOKEN, token));
      handler.onResult(0);
    }
  }
}
