/*
 * Robolectric tests of YCPushManager choosing a push vendor and storing its token under
 * "PUSH_TOKEN" in the "WLPrefs" preferences. MiPush command and arrival messages are delivered as
 * the SDK's broadcast, with type and message extras. A HUAWEI manufacturer plus an installed
 * "com.huawei.hwid" package should send registration to HMS, which also writes a
 * "huawei_"-prefixed token to the default preferences. Each test first clears the manager's static
 * singleton, so init builds a new manager.
 */
package com.calvaro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.calvaro.push.core.YCPushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {

  private Activity activity;

  @Before
  public void setUp() {
    // Each test is a fresh app process: no push manager yet.
    ReflectionHelpers.setStaticField(YCPushManager.class, "pushManager", null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void miPushRegistrationBecomesTheToken() {
    YCPushManager manager = YCPushManager.init(activity);
    // Idles the main looper so posted registration work finishes before the token is read.
    ShadowLooper.idleMainLooper();
    String token = token();
    assertNotNull(token);
    assertEquals(token, manager.getToken());
    // The log ends with the outcome of the last registration.
    assertTrue(manager.getLogInfo().endsWith("=> success"));
  }

  @Test
  public void failedRegistrationKeepsNoTokenAndAFailedAccountRetries() {
    YCPushManager manager = YCPushManager.init(activity);
    ShadowLooper.idleMainLooper();
    // Clears the token from the first registration, so the failure below can be seen to leave
    // none.
    activity.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).edit().clear().commit();

    // A register command with a non-zero result code and a reason must store no token and log a
    // failure.
    deliver(PushMessageReceiver.TYPE_COMMAND, new MiPushCommandMessage("register", null, 70000001L, "bad app id"));
    assertNull(token());
    assertTrue(manager.getLogInfo().endsWith("=> failure => fail"));

    // A failed account binding registers again.
    deliver(PushMessageReceiver.TYPE_COMMAND,
        new MiPushCommandMessage("set-account", Collections.singletonList("u1"), 1L, "timeout"));
    // A failed set-account is expected to register again, and the new token shows that it did.
    ShadowLooper.idleMainLooper();
    assertNotNull(token());

    // A badge count that is not JSON is only logged.
    deliver(PushMessageReceiver.TYPE_ARRIVED, new MiPushMessage("not json"));
    // A valid JSON badge; both arrival messages must be handled without throwing.
    deliver(PushMessageReceiver.TYPE_ARRIVED, new MiPushMessage("{\"badge\":4}"));
  }

  @Test
  public void huaweiDeviceTakesItsTokenFromHms() {
    ShadowBuild.setManufacturer("HUAWEI");
    PackageInfo hms = new PackageInfo();
    hms.packageName = "com.huawei.hwid";
    hms.versionCode = 20603300;
    // With manufacturer HUAWEI and this package installed, init is expected to choose HMS rather
    // than MiPush.
    shadowOf(activity.getPackageManager()).installPackage(hms);

    YCPushManager.init(activity);
    ShadowLooper.idleMainLooper();
    String token = token();
    assertNotNull(token);
    // The default preferences hold the same token with a "huawei_" prefix.
    assertEquals("huawei_" + token, PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
  }

  @Test
  public void aTokenBeforeTheManagerIsKeptAndNoMetaDataRegistersNothing() {
    // The push service starts the app's process for a token, before any screen has made the manager.
    new com.calvaro.push.hwpush.HuaweiPushReceiver().onReceive(activity,
        new Intent(com.huawei.hms.support.api.push.PushReceiver.ACTION_TOKEN)
            .putExtra(com.huawei.hms.support.api.push.PushReceiver.EXTRA_TOKEN, "hw-1"));
    // The receiver stores the token even though no manager exists yet.
    assertEquals("hw-1", token());

    // Clears the stored token so the result depends only on the init below.
    activity.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    // Removes the app's manifest meta-data; with none, init is expected to register with no
    // vendor.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
    YCPushManager.init(activity);
    ShadowLooper.idleMainLooper();
    assertNull(token());
  }

  private String token() {
    return activity.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).getString("PUSH_TOKEN", null);
  }

  private void deliver(String type, Serializable message) {
    // Sends the broadcast that MiPush's receiver listens for, limited to this package, then idles
    // so the receiver runs before returning.
    activity.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(activity.getPackageName())
        .putExtra(PushMessageReceiver.EXTRA_TYPE, type).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    ShadowLooper.idleMainLooper();
  }
}
