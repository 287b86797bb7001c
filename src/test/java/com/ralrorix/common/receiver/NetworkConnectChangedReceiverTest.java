/*
 * Checks that a WIFI_STATE_CHANGED broadcast reporting Wi-Fi disabled clears only the Wi-Fi flag
 * in NetworkStateHolder, while a connectivity broadcast with no active network clears both flags.
 * Robolectric's shadow ConnectivityManager supplies the network state. Each step asserts on the
 * shared NetworkStateHolder.INSTANCE singleton, so every assertion depends on the broadcasts sent
 * before it in this method.
 */
package com.ralrorix.common.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ralrorix.common.network.NetworkStateHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectChangedReceiverTest {

  /**
   * Robolectric's application context; the connectivity service below comes from it, so
   * shadowOf(connectivity) sets up what the code under test reads.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final ConnectivityManager connectivity =
      (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

  @Test
  public void wifiDisabledClearsWifiOnlyWhileLostConnectivityClearsBoth() {
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    // Registers the mobile network as a second network beside the active Wi-Fi one; the test
    // expects the mobile flag to stay true after Wi-Fi is disabled, although only Wi-Fi is ever
    // the active network.
    shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), mobile);
    shadowOf(connectivity).setActiveNetworkInfo(wifi);
    send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(NetworkStateHolder.INSTANCE.isWifiConnected());

    // The state extra says Wi-Fi is disabled, but the active network info in the shadow is still
    // the connected Wi-Fi one, so a false Wi-Fi flag here must come from this action alone.
    send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
    assertFalse(NetworkStateHolder.INSTANCE.isWifiConnected());
    assertTrue(NetworkStateHolder.INSTANCE.isMobileConnected());

    // A null active network info stands for no connection at all, which the last assertions expect
    // to clear the mobile flag too.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertFalse(NetworkStateHolder.INSTANCE.isWifiConnected());
    assertFalse(NetworkStateHolder.INSTANCE.isMobileConnected());
  }

  private void send(Intent intent) {
    app.sendBroadcast(intent);
    // Runs the tasks queued on the main looper, so a broadcast delivered through it has been
    // handled before the caller asserts.
    ShadowLooper.idleMainLooper();
  }
}
