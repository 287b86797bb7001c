/*
 * Broadcast receiver whose onReceive does nothing, so each broadcast it gets is accepted and
 * ignored.
 */
package com.dornezo.common.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobileProtalReceiverTwo extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
