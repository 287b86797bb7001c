package com.ralrorix.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The app's view of which networks are connected, kept in step by NetworkConnectChangedReceiver. */
public enum NetworkStateHolder {
  INSTANCE;

  private volatile boolean wifiConnected;
  private volatile boolean mobileConnected;

  public void setWifiConnected(boolean wifiConnected) {
    this.wifiConnected = wifiConnected;
  }

  public void setMobileConnected(boolean mobileConnected) {
    this.mobileConnected = mobileConnected;
  }

  public boolean isWifiConnected() {
    return wifiConnected;
  }

  public boolean isMobileConnected() {
    return mobileConnected;
  }

  /** Reads every network the system knows and sets each flag from whether one of its type is connected. */
  public void refreshNetwork(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean wifi = false;
    boolean mobile = false;
    for (NetworkInfo info : manager.getAllNetworkInfo()) {
      if (info.isConnected()) {
        wifi |= info.getType() == ConnectivityManager.TYPE_WIFI;
        mobile |= info.getType() == ConnectivityManager.TYPE_MOBILE;
      }
    }
    wifiConnected = wifi;
    mobileConnected = mobile;
  }
}
