/*
 * Turns Android Wi-Fi and connectivity broadcasts into the Wi-Fi and mobile flags kept on the
 * shared NetworkStateHolder singleton. Each of the three action checks runs on its own, so one
 * broadcast updates at most the block matching its action. The Wi-Fi broadcasts only toggle the
 * Wi-Fi flag. A connectivity broadcast reads the active network from ConnectivityManager. Only a
 * connected Wi-Fi or mobile network there ends with a call to refreshNetwork.
 */
package com.ralrorix.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.ralrorix.common.network.NetworkStateHolder;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangedReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Stays false for every Wi-Fi broadcast and for any disconnect, so refreshNetwork runs
        // only after a flag was set true from the active network.
        boolean isShouldRealTimeUpdateNetwork=false;
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // Only the disabled state clears the flag. Enabling and enabled states change nothing
            // and leave setting it true to the network-state broadcast.
            final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

            if(wifiState== WifiManager.WIFI_STATE_DISABLED){
                //wifi 已关闭
                NetworkStateHolder.INSTANCE.setWifiConnected(false);
            }

        }
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A broadcast without the network info extra leaves the flag untouched.
            final Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                final NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                final NetworkInfo.State state = networkInfo.getState();
                // Any state other than CONNECTED, such as CONNECTING, clears the Wi-Fi flag.
                final boolean isConnected = state == NetworkInfo.State.CONNECTED;

                //如果当前的网络连接成功并且网络连接可用
                if (isConnected) {
                    NetworkStateHolder.INSTANCE.setWifiConnected(true);
                }else{
                    NetworkStateHolder.INSTANCE.setWifiConnected(false);
                }
            }

        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The active network is read at receive time instead of from the intent's extras.
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = manager.getActiveNetworkInfo();

            if (info != null) {
                // 如果当前的网络连接成功并且网络连接可用
                if (info.isConnected()) {

                    // Only the flag of the connected type is set. The other is left as it was, so
                    // a Wi-Fi to mobile switch sets mobile true here without clearing Wi-Fi. A
                    // type other than these two changes no flag and skips the refresh.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        NetworkStateHolder.INSTANCE.setWifiConnected(true);
                        isShouldRealTimeUpdateNetwork = true;

                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        NetworkStateHolder.INSTANCE.setMobileConnected(true);
                        isShouldRealTimeUpdateNetwork = true;
                    }
                } else{
                    // An inactive network clears both flags because the active network no longer
                    // tells which transport went down.
                    NetworkStateHolder.INSTANCE.setMobileConnected(false);
                    NetworkStateHolder.INSTANCE.setWifiConnected(false);
                }

            } else {
                // No active network at all also clears both flags.
                NetworkStateHolder.INSTANCE.setMobileConnected(false);
                NetworkStateHolder.INSTANCE.setWifiConnected(false);
            }
        }

        // Runs after the flags are written, so the refresh sees the new state.
        if(isShouldRealTimeUpdateNetwork) {
            NetworkStateHolder.INSTANCE.refreshNetwork(context);
        }
    }
}
