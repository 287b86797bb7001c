/*
 * Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk), which no registry serves: turns the
 * MiPush service's broadcasts into the callbacks an app overrides.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

  public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
  public static final String EXTRA_TYPE = "mipush_type";
  public static final String EXTRA_MESSAGE = "mipush_message";
  public static final String TYPE_COMMAND = "command";
  public static final String TYPE_ARRIVED = "arrived";
  public static final String TYPE_CLICKED = "clicked";
  public static final String TYPE_PASS_THROUGH = "pass_through";

  @Override
  public void onReceive(Context context, Intent intent) {
    // In this stub the callbacks run at once inside onReceive, unlike the MiPush SDK, which queues
    // the intent to its message-handling service and calls them from there.
    String type = intent.getStringExtra(EXTRA_TYPE);
    Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
    if (TYPE_COMMAND.equals(type)) {
      MiPushCommandMessage command = (MiPushCommandMessage) message;
      onCommandResult(context, command);
      if ("register".equals(command.getCommand())) {
        onReceiveRegisterResult(context, command);
      }
    } else if (TYPE_ARRIVED.equals(type)) {
      onNotificationMessageArrived(context, (MiPushMessage) message);
    } else if (TYPE_CLICKED.equals(type)) {
      onNotificationMessageClicked(context, (MiPushMessage) message);
    } else if (TYPE_PASS_THROUGH.equals(type)) {
      onReceivePassThroughMessage(context, (MiPushMessage) message);
    }
  }

  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
  }

  public void onCommandResult(Context context, MiPushCommandMessage message) {
  }

  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
  }
}
