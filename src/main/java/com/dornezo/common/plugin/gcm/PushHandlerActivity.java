package com.dornezo.common.plugin.gcm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.dornezo.common.YYTCordovaActivity;

/**
 * Opened by a tapped push notification: hands the notification's "notificationInfo" to the page as
 * the "showIndex" broadcast and brings the app's Cordova screen, whose page takes it, to the front.
 */
public class PushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendBroadcast(new Intent("showIndex").setPackage(getPackageName())
				.putExtra("msg", getIntent().getStringExtra("notificationInfo")));
		// Of the app's launchers, the page that takes showIndex is the Cordova one.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
		for (ResolveInfo info : getPackageManager().queryIntentActivities(launch, 0)) {
			try {
				if (YYTCordovaActivity.class.isAssignableFrom(Class.forName(info.activityInfo.name))) {
					startActivity(launch.setClassName(this, info.activityInfo.name)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					break;
				}
			} catch (ClassNotFoundException e) {
				// Not a class of this app, so not its page.
			}
		}
		finish();
	}
}
