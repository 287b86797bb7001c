/*
 * Registers the device with a vendor push service and keeps the token it gets back. init or
 * getInstance(Activity) creates one shared instance, and construction reads the lowercased
 * manufacturer. On Huawei devices whose HMS package version is at least 20603300, it starts HMS
 * and requests a token; on every other device it registers with MiPush, using the app id and key
 * from manifest meta-data, but only when running in the main process. The push receivers reach the
 * instance through getInstance() to store the token in WLPrefs, set the launcher badge, add log
 * text or retry registration.
 */
package com.calvaro.push.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Method;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class YCPushManager {

    public final static String BRAND_HUAWEI = "huawei";
    public final static String BRAND_XIAOMI = "xiaomi";

    /**
     * Once the instance exists, each getInstance(Activity) call replaces this field, so later work
     * uses the newest activity.
     */
    private Activity activity;
    private String token;
    private String brand; // 手机品牌
    private String manufacturer; // 手机厂商

    /**
     * Starts as null, so the first writeLogInfo("success") gives "null => success".
     */
    private String logInfo;// 通过它把获取mipush的消息带回去

    /**
     * Shared with the push receivers. getInstance() returns null until init(Activity) has run.
     */
    private static YCPushManager pushManager;

    private static final String METADATA_KEY_XIAOMI_APPID = "com.xiaomi.push.appid";
    private static final String METADATA_KEY_XIAOMI_APPKEY = "com.xiaomi.push.appkey";

    /**
     * Counts how many times retryConnect has re-run initManager; it stops at 3.
     */
    private int retryTimes = 0;

    /**
     * Registration runs straight away in the constructor, so a live activity must be passed in.
     */
    public YCPushManager(Activity activity) {
        this.activity = activity;
        initManager();
    }

    /**
     * Only the first call builds the instance and registers; later calls only swap the activity
     * and do not register again.
     */
    public static YCPushManager getInstance(Activity activity) {
        if (pushManager == null) {
            pushManager = new YCPushManager(activity);
        } else {
            pushManager.activity = activity;
        }
        return pushManager;
    }

    public static YCPushManager getInstance() {
        return pushManager;
	}

    public static YCPushManager init(Activity activity) {
        return YCPushManager.getInstance(activity);
    }

    private void initManager() {
        brand = Build.BRAND.toLowerCase();
        manufacturer = Build.MANUFACTURER.toLowerCase();
        if (this.isHuawei()) {
            String emuiVerStr = Build.VERSION.RELEASE;
            int serviceVer = this.getHuaweiServiceVersion();
            // A Huawei device below this HMS version, which includes the value 0 returned when the
            // package is absent, gets no push registration, because MiPush is only the else
            // branch.
            if (serviceVer >= 20603300) {
                HMSAgent.init(this.activity);
                requestToken();
            }
        } else {
            // Every manufacturer that is not Huawei takes this branch, not only Xiaomi.
            if (this.shouldMiPushInit()) {
                MiPushClient.registerPush(this.activity,
                        getMetaValue(METADATA_KEY_XIAOMI_APPID),
                        getMetaValue(METADATA_KEY_XIAOMI_APPKEY));
            }
        }
    }

    /**
     * Does anything only on Huawei devices. The handler here only logs the result code; the token
     * itself arrives through HuaweiPushReceiver.onToken.
     */
    public void requestToken() {
        if (this.isHuawei()) {
            HMSAgent.Push.enableReceiveNormalMsg(true, null);
            HMSAgent.Push.enableReceiveNotifyMsg(true, null);
            HMSAgent.connect(this.activity, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    HMSAgent.Push.getToken(new GetTokenHandler() {
                        @Override
                        public void onResult(int rst) {
                            Log.e(BRAND_HUAWEI, "get token rst is" + rst);
                        }
                    });
                }
            });
        }
    }

    /**
     * Keeps the token in memory and saves it as PUSH_TOKEN in the WLPrefs file; commit writes it
     * synchronously.
     */
    public void setToken(String aToken) {
        this.token = aToken;

	   SharedPreferences preferences = activity.getSharedPreferences("WLPrefs", Activity.MODE_PRIVATE);
	   SharedPreferences.Editor editor = preferences.edit();
	   editor.putString("PUSH_TOKEN", this.token);
	   editor.commit();

    }

    public String getToken() {
        return this.token;
    }

    /**
     * Returns true only when a running process has both this pid and the bare package name as its
     * name. A secondary process named, for example, pkg:push fails the name match.
     */
    private boolean shouldMiPushInit() {
        ActivityManager am = ((ActivityManager) this.activity
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        String mainProcessName = this.activity.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    // 获取meta值
    private String getMetaValue(String metaKey) {
        Bundle metaData = null;
        String apiKey = "";
        try {
            ApplicationInfo ai = this.activity.getPackageManager()
                    .getApplicationInfo(this.activity.getPackageName(),
                            PackageManager.GET_META_DATA);
            metaData = ai.metaData;

            // Without meta-data, or without this key, the value is "".
            apiKey = metaData == null ? "" : metaData.getString(metaKey, "");
            // Keeps only the text after the first '=' when '=' is not the first character:
            // "id=123" becomes "123", while "=123" stays as it is.
            if (apiKey.indexOf("=") > 0) {
                apiKey = apiKey.substring(apiKey.indexOf("=") + 1);
            }
        } catch (NameNotFoundException e) {
            // After a failed lookup the method returns "".
            Log.e(this.activity.getPackageName(),
                    "读取meta-data失败！key为：" + metaKey);
        }
        return apiKey;
    }

    private Boolean isHuawei() {
        // Compares the lowercased manufacturer with "huawei"; callers unbox the Boolean result.
        return this.manufacturer.equals(BRAND_HUAWEI);
    }

    private Boolean isXiaomi() {
        return this.manufacturer.equals(BRAND_XIAOMI);
    }

    // 获取华为EMUI版本
    private int getHuaweiEMUIVersion() {
        // Reads ro.build.hw_emui_api_level through the hidden SystemProperties.get by reflection.
        // A missing or non-numeric value makes parseInt throw, so the method returns 0.
        int emuiVer = 0;
        try {
            @SuppressLint("PrivateApi")
            Class<?> systemPropertiesClass = Class
                    .forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getDeclaredMethod("get",
                    String.class);
            String emuiVerStr = (String) method.invoke(systemPropertiesClass,
                    "ro.build.hw_emui_api_level");
            emuiVer = Integer.parseInt(emuiVerStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emuiVer;
    }

    // 获取HMS版本号
    private int getHuaweiServiceVersion() {
        PackageManager pm = this.activity.getPackageManager();
        PackageInfo packageInfo;
        int versionCode = 0;
        try {
            // Takes the versionCode of com.huawei.hwid; the value stays 0 when that package is not
            // installed.
            packageInfo = pm.getPackageInfo("com.huawei.hwid", 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public void setBadge (int badgeCount) {
        // Shows the count on the launcher icon through ShortcutBadger.
        ShortcutBadger.applyCount(this.activity, badgeCount);
    }

    public void writeLogInfo(String logInfo) {
        this.logInfo = this.logInfo + " => " + logInfo;
    }

    public String getLogInfo () {
        return this.logInfo;
    }

    /**
     * Re-runs the whole registration path at most three times per instance, and nothing here
     * resets the counter.
     */
    public void retryConnect() {
        if (this.retryTimes < 3) {
            this.initManager();
            this.retryTimes++;
        }

    }
}
