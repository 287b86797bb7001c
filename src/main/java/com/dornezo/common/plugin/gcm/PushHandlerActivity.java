package com.dornezo.common.plugin.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tapped push notification: hands the notification's "notificationInfo" to the page as
 * the "showIndex" broadcast and brings the app to the front.
 */
public class PushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendBroadcast(new Intent("showIndex").setPackage(getPackageName())
				.putExtra("msg", getIntent().getStringExtra("notificationInfo")));
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
		finish();
	}
}
