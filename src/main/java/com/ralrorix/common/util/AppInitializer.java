package com.ralrorix.common.util;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ralrorix.common.network.NetworkStateHolder;
import com.ralrorix.common.receiver.NetworkConnectChangedReceiver;

/** The app-wide set-up that MainApplication runs at start. */
public final class AppInitializer {

  private AppInitializer() {
  }

  public static void init(Application application) {
    NetworkStateHolder.INSTANCE.refreshNetwork(application);
    // Since API 24 the connectivity broadcast reaches only receivers registered at run time.
    application.registerReceiver(new NetworkConnectChangedReceiver(),
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }
}
