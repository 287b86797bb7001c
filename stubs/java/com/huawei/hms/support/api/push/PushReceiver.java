/*
 * Stand-in for Huawei's HMS push receiver (com.huawei.hms.support.api.push), which no registry
 * serves: turns the HMS service's broadcasts into the callbacks an app overrides.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

  public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
  public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
  public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";
  public static final String EXTRA_TOKEN = "device_token";
  public static final String EXTRA_MESSAGE = "msg_data";
  public static final String EXTRA_EVENT = "event_type";

  public enum Event {
    NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
    if (ACTION_TOKEN.equals(intent.getAction())) {
      onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
    } else if (ACTION_MESSAGE.equals(intent.getAction())) {
      onPushMsg(context, intent.getByteArrayExtra(EXTRA_MESSAGE), extras);
    } else if (ACTION_EVENT.equals(intent.getAction())) {
      onEvent(context, Event.valueOf(intent.getStringExtra(EXTRA_EVENT)), extras);
    }
  }

  public void onToken(Context context, String token, Bundle extras) {
  }

  public void onEvent(Context context, Event event, Bundle extras) {
  }

  public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
    return false;
  }

  /**
   * This stub never calls onPushState, whereas the HMS receiver calls it when it receives the push
   * state broadcast.
   */
  public void onPushState(Context context, boolean pushState) {
  }
}
