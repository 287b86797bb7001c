/*
 * Broadcast receiver with an empty onReceive, so each broadcast delivered to it is taken and
 * dropped.
 */
package com.dornezo.common.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobileProtalReceiverOne extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
