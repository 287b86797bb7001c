/*
 * Starts the app's Cordova activity. It first sets the navigation colour and writes two WLPrefs
 * entries that name the release version JSON and APK paths, then runs the parent onCreate and
 * starts push registration. If any step throws, Bugly crash reporting is set up and the exception
 * is rethrown inside a RuntimeException, so the activity still fails.
 */
package com.calvaro.hzyc.appstore.emember;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.tencent.bugly.crashreport.CrashReport;
import com.calvaro.push.core.YCPushManager;
import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.util.WLUtils;

@SuppressLint("NewApi")
public class EMember extends YYTCordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

	try {
	    setNavColor("#03A9F5");

	    WLUtils.writeWLPref(this, "VERSIONSANDROID_JSON",
		    "/release/EMemberVersionsAndroid.json");
	    WLUtils.writeWLPref(this, "VERSION_APK", "/release/EMember.apk");

	    // The preferences are written before the parent's onCreate runs, and push starts only
	    // after the parent's setup has finished.
	    super.onCreate(savedInstanceState);

	    // Push
	    YCPushManager.init(this);
	} catch (Exception e) {
	    // 获取策略实例
	    CrashReport.UserStrategy crashReport = new CrashReport.UserStrategy(
		    this);
	    // 设置渠道
	    crashReport.setAppChannel("myChannel");
	    String appVer = "1.0.3";
	    crashReport.setAppVersion(appVer);

	    // Crash reporting is set up only on this failure path, just before the rethrow.
	    CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true, crashReport);
	    throw new RuntimeException("catch到的异常信息:" + e.getMessage(),
		    e);
	}
    }

}
