/*
 * Reports whether any broadcast receiver on the device matches an intent, by asking PackageManager
 * to resolve it with no flags.
 */
package com.dornezo.common.shortcutbadger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastHelper {

    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        // An empty or null list means the intent would reach no receiver.
        return receivers != null && receivers.size() > 0;
    }
}
