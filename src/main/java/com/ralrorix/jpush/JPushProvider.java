package com.ralrorix.jpush;

import android.content.ComponentName;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.ralrorix.common.push.PushProvider;

/** Push through JPush: configured with the app's package and the activity that a tapped notification opens. */
public class JPushProvider implements PushProvider {

  private static ComponentName notificationTarget;

  public static void configure(String packageName, String activityClassName) {
    notificationTarget = new ComponentName(packageName, activityClassName);
  }

  @Override
  public void init(Context context) {
    JPushInterface.init(context);
  }
}
