/*
 * Receives MiPush callbacks and passes their results to the shared YCPushManager. A successful
 * register or set-account result stores the returned value as the push token, and a failed
 * set-account triggers a bounded retry of registration. When a notification arrives, its badge
 * field sets the launcher count. Each command result becomes a short log string added through
 * writeLogInfo. Every call to the manager relies on init having already run in this process.
 */
package com.calvaro.push.mipush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.calvaro.push.core.YCPushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {

  /**
   * These fields hold the first argument, and for accept-time also the second, of the last
   * successful matching command.
   */
  private String mRegId;
  private String mTopic;
  private String mAlias;
  private String mAccount;
  private String mStartTime;
  private String mEndTime;

  private static String TAG = "MiPushMessage";

  @Override
  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
  }

  @Override
  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    Log.e(TAG, "tester:::::onNotificationMessageClicked is called. " + message.toString());
    Bundle bundle = new Bundle();
    bundle.putString("notificationInfo", message.getContent());
  }

  @Override
  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    Log.e(TAG, "tester:::::onNotificationMessageArrived is called. " + message.toString());
    Bundle bundle = new Bundle();
    try {
        // {"badge":1,}
        JSONObject jsonBody = new JSONObject(message.getContent());
        // The content must be a JSON object with an int badge: {"badge":3} sets the icon count to
        // 3. A missing or non-int badge throws JSONException and is only logged.
        int badge = jsonBody.getInt("badge");
        YCPushManager.getInstance().setBadge(badge);
    } catch (JSONException e) {
      Log.e(TAG, "JSON转换出错：" + message.getContent());
    }
  }

  @Override
  public void onCommandResult(Context context, MiPushCommandMessage message) {
    Log.v(TAG, "onCommandResult is called. " + message.toString());
    String command = message.getCommand();
    List<String> arguments = message.getCommandArguments();
    // A null or short argument list leaves cmdArg1 and cmdArg2 null instead of throwing.
    String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
    String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
    String log = null;
    if ("register".equals(command)) {
      // Each branch treats result code 0 as success and otherwise logs the reason.
      if (message.getResultCode() == 0L) {
        mRegId = cmdArg1;
        log = "success";

        // The registration id becomes the push token saved in WLPrefs.
        YCPushManager.getInstance().setToken(mRegId);
      } else {
        log = "failure";
      }
    } else if ("set-alias".equals(command)) {
      if (message.getResultCode() == 0L) {
        mAlias = cmdArg1;
        log = mAlias;
      } else {
        log = message.getReason();
      }
    } else if ("unset-alias".equals(command)) {
      if (message.getResultCode() == 0L) {
        mAlias = cmdArg1;
        log = mAlias;
      } else {
          log = message.getReason();
      }
    } else if ("set-account".equals(command)) {
      if (message.getResultCode() == 0L) {
        mAccount = cmdArg1;
        log = "设置account成功：" + mAccount;
        // Here the account name, not the registration id, replaces the stored token.
        YCPushManager.getInstance().setToken(mAccount);
      } else {
        log = "设置account失败：" + message.getReason();

        // Registration is re-run through retryConnect, which stops after three attempts.
        YCPushManager.getInstance().retryConnect();

      }
    } else if ("unset-account".equals(command)) {
      if (message.getResultCode() == 0L) {
        mAccount = cmdArg1;
        log = mAccount;
      } else {
        log = message.getReason();
      }
    } else if ("subscribe-topic".equals(command)) {
      if (message.getResultCode() == 0L) {
        mTopic = cmdArg1;
        log = mTopic;
      } else {
        log = message.getReason();
      }
    } else if ("unsubscibe-topic".equals(command)) {
      if (message.getResultCode() == 0L) {
        mTopic = cmdArg1;
        log = mTopic;
      } else {
        log =  message.getReason();
      }
    } else if ("accept-time".equals(command)) {
      if (message.getResultCode() == 0L) {
        mStartTime = cmdArg1;
        mEndTime = cmdArg2;
        log = mStartTime + " " + mEndTime;
      } else {
        log = message.getReason();
      }
    } else {
      // Any other command logs only its reason.
      log = message.getReason();
    }
    // Runs for every command, so the log grows by one entry per result.
    YCPushManager.getInstance().writeLogInfo(log);
  }

  @Override
  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    Log.v(TAG, "onReceiveRegisterResult is called. " + message.toString());
    String command = message.getCommand();
    List<String> arguments = message.getCommandArguments();
    String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
    String log = null;
    // Handles register like onCommandResult, but does not save the token.
    if ("register".equals(command)) {
      if (message.getResultCode() == 0L) {
        mRegId = cmdArg1;
        log = "success";
      } else {
        log = "fail";
      }
    } else {
      log = message.getReason();
    }
    YCPushManager.getInstance().writeLogInfo(log);
  }

  @SuppressLint("SimpleDateFormat")
  private static String getSimpleDate() {
    // hh is the 12-hour field, so 13:05 prints as 01:05 and there is no AM/PM marker.
    SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
    return format.format(new Date());
  }

  private void showDialog(Context context, String text) {
  }
}
