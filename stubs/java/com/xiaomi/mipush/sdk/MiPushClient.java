/*
 * Stand-in for the Xiaomi MiPush SDK's client (com.xiaomi.mipush.sdk), which no registry serves.
 * Push is a vendor service: registering with an app id and key hands a registration id for this app
 * and device back to the app's MiPush receiver, as the MiPush service would; without an id or key
 * the registration fails.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {

  private MiPushClient() {
  }

  public static void registerPush(Context context, String appId, String appKey) {
    MiPushCommandMessage result;
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
      result = new MiPushCommandMessage("register", null, 70000001L, "app id or app key missing");
    } else {
      String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      String regId = UUID.nameUUIDFromBytes((appId + context.getPackageName() + device).getBytes(StandardCharsets.UTF_8))
          .toString();
      result = new MiPushCommandMessage("register", Collections.singletonList(regId), 0L, null);
    }
    context.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName())
        .putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_COMMAND)
        .putExtra(PushMessageReceiver.EXTRA_MESSAGE, result));
  }
}
