/*
 * Hosts the Cordova web app. onCreate sets up the window, action bar and crash handling, creates
 * the web view through init, registers a receiver that forwards "showIndex" broadcasts to the page
 * as a document event, and starts a background task. On a fresh install or upgrade, that task
 * wipes stored preferences and the local "www" directory and reinstalls web resources. Back on the
 * UI thread it then fills in default server URLs, loads the main page, ties the action bar's
 * opacity to scrolling, starts the MQTT service and checks for a newer app version. The static
 * thisapp and navColor are shared with code outside the instance.
 */
package com.dornezo.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.tencent.bugly.crashreport.CrashReport;
import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.custom.YCWebView;
import com.dornezo.common.exception.CrashHandler;
import com.dornezo.common.mqtt.UFTMqttService;
import com.dornezo.common.resources.plugin.WebResourcesHelper;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.MobileUtil;
import com.dornezo.common.util.WLUtils;
import com.dornezo.common.util.YCPubUtils;

import java.io.File;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class YYTCordovaActivity extends CordovaActivity {

	private static final String TAG = "MobilePortal";


	private BroadcastReceiver showIndex;
	private PrepareClientAsyncTask longPrepareTask;
	/**
	 * Set first in onCreate because the task constructor reads it to initialise crash reporting.
	 */
	public static Activity thisapp;
	private ActionBar actionBar;
	public static String navColor="#15C8A9";

	/**
	 * APP 安装时间
	 */
	private long appInstallTime = -1;

	public void onCreate(Bundle savedInstanceState) {

		thisapp=this;
		Logger.setContext(this);

		// action bar overlays the content
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// The overlay window feature has to be requested before content is added, so it comes
		// before super.onCreate.
		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.header_view);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote inspection of the pages is for debug builds only.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		// Cordova's init creates appView; the receiver and loadUrl use it, so they must run after
		// this.
		init();

		// Only "showIndex" broadcasts reach it; the "msg" extra becomes the event's argument.
		showIndex = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String msg = intent.getStringExtra("msg");

				//推送点击事件

				appView.sendJavascript("cordova.fireDocumentEvent('showIndex',"
						+ toJavascriptValue(msg) + ")");
			}
		};

		WLUtils.writeWLPref(YYTCordovaActivity.this, "brightness",
				String.valueOf(WLUtils.getBrightness(YYTCordovaActivity.this)));

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("showIndex");
		registerReceiver(showIndex, intentFilter);


		longPrepareTask = new PrepareClientAsyncTask();
		// The saved state is passed through the task and handed back to onPostExecute.
		longPrepareTask.execute(savedInstanceState);

	}

	/**
	 * Turns a message into a JavaScript literal. JSON objects, arrays, booleans and numbers pass
	 * through as written, and other text is quoted. For example, "42" gives 42, "hello" gives
	 * "\"hello\"", and an unparsable "{x" is quoted whole. null gives the literal null.
	 */
	private static String toJavascriptValue(String msg) {
		if (msg == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(msg).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Boolean) {
				return value.toString();
			}
			if (value instanceof Number) {
				return JSONObject.numberToString((Number) value);
			}
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
			return "null";
		} catch (JSONException e) {
			return JSONObject.quote(msg);
		}
	}

	/**
	 * Uses the APK file's last-modified time as an install marker and compares it with the value
	 * saved in preferences, which is 0 when none was saved. It also stores the time in
	 * appInstallTime so that setNewInstallTime can save it later.
	 */
	private boolean isNewInstallOrUpgrade() {

		try {
			long newInstallTime = -1;
			PackageManager packageManager = getApplicationContext()
					.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(this.getPackageName(), 0);
			String appFile = applicationInfo.sourceDir;
			newInstallTime = new File(appFile).lastModified();

			appInstallTime = newInstallTime;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			// Install time from preferences
			long installTime = pref.getLong("appInstallTime", 0);

			return (newInstallTime != installTime);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"PrepackagedAssetsManager Failure. Can't retrieve ApplicationInfo - something fundumental went wrong here.",
					e);
		}

	}

	/**
	 * Depends on isNewInstallOrUpgrade having set appInstallTime first; otherwise it would store
	 * -1.
	 */
	private void setNewInstallTime() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong("appInstallTime", appInstallTime);
		edit.commit();
	}

	/**
	 * Fixes text zoom at 100 percent so the system font size does not scale pages; assumes the
	 * engine's view is a YCWebView.
	 */
	public void loadUrl(String url) {
		appView.getCookieManager().setCookiesEnabled(true);
		if (appView.getEngine().getView() != null) {
			((YCWebView) appView.getEngine().getView()).getSettings().setTextZoom(100);
		}
		super.loadUrl(url);
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(showIndex);

		// Ends the whole process once the activity is destroyed, after the receiver is
		// unregistered.
		System.exit(0);

	}

	@Override
	protected void onStop() {
		super.onStop();
		boolean onground=isAppOnForeground();
		// isActive is cleared only when no foreground process of this package exists.
		if(onground!=true){
			AppStates.isActive = false;
		}
	}

	@Override
	protected void onRestart() {
		appView.sendJavascript("cordova.fireDocumentEvent('onPageRestart')");
		super.onRestart();
	}

	/**
	 * Matches processes by package name; a null process list counts as not in the foreground.
	 */
	private boolean isAppOnForeground() {
		Context context=this.getApplicationContext();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	private class PrepareClientAsyncTask extends
			AsyncTask<Bundle, Void, Bundle> {

		/**
		 * Runs on the creating thread and reads thisapp, so the task can only be built after
		 * onCreate sets it.
		 */
		private PrepareClientAsyncTask(){
			CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(thisapp);

			strategy.setAppChannel("myChannel"); // 设置渠道

			strategy.setAppVersion("1.0.3"); // App版本

			CrashReport.initCrashReport(thisapp, "YOUR_BUGLY_APP_ID", true, strategy);

		}
		@Override
		protected Bundle doInBackground(Bundle... params) {

			// Runs off the UI thread. The cleanup below runs only when the APK time differs from
			// the saved one.
			if (isNewInstallOrUpgrade() == true) {

				Logger.getInstance(TAG).info("发现新安装或者更新的应用，删除外部储存的资源。");

				// 需要清除配置元素
				WLUtils.clearWLPref(getApplicationContext());

				try {
					File CordovaAppDir = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/www");

					YCPubUtils.deleteDirectory(CordovaAppDir);
				} catch (Exception e) {
					String errorMessage = String.format("Failed deleting directory %s. This might happen if the" +
							" application was installed, then the " +
							"shareduserID  in AndroidManifest.xml was changed," +
							" and the application was redeployed.", getApplicationContext().getFilesDir().getAbsolutePath() + "/www");
					Logger.getInstance(TAG).error(errorMessage);
					// Rethrowing here skips setNewInstallTime, so the next launch detects the
					// upgrade again and retries the cleanup.
					throw new RuntimeException(errorMessage, e);
				}

				//这里是存储转发到APP的第三方的APP传过去的参数
				Intent i = getIntent();

				// Saved only during this first launch after install or upgrade, after the
				// preferences have been cleared.
				final String param = i.getStringExtra("param");

				//将新安装接受的参数取出来
				WLUtils.writeWLPref(YYTCordovaActivity.this,MobilePortalConstants.AUTH_INFO_FROM_THRID, param);

				// Saved after the old resources are deleted and before new ones are set up.
				setNewInstallTime();

				// 设置外部的Web资源
				WebResourcesHelper.setExternalWebResources(YYTCordovaActivity.this, false);
			}

			// Returns the Bundle passed to execute; it may be null on a first start.
			return params[0];
		}


		@Override
		protected void onPostExecute(Bundle savedInstanceState) {

			// 准备默认的服务器地址



			String ycServerURL = WLUtils.readWLPref(YYTCordovaActivity.this, MobilePortalConstants.YC_SERVER_URL);

			// Only fills empty values, so a server URL already stored in preferences is kept.
			if (ycServerURL == null || "".equals(ycServerURL)) {
				WLUtils.writeWLPref(YYTCordovaActivity.this,MobilePortalConstants.YC_SERVER_URL,
						WLUtils.getServerUrlByPreferenceName(YYTCordovaActivity.this, MobilePortalConstants.YC_SERVER_URL_CONFIG_NAME));
			}

			String ycServerBackupURL = WLUtils.readWLPref(YYTCordovaActivity.this,MobilePortalConstants.YC_SERVER_BACKUP_URL);

			if (ycServerBackupURL == null || "".equals(ycServerBackupURL)) {
				WLUtils.writeWLPref(YYTCordovaActivity.this,MobilePortalConstants.YC_SERVER_BACKUP_URL,
						WLUtils.getServerUrlByPreferenceName(YYTCordovaActivity.this, MobilePortalConstants.YC_SERVER_BACKUP_URL_CONFIG_NAME));
			}

			// Runs on the UI thread after doInBackground, so on an upgrade the page loads only
			// after resources are reset.
			loadUrl(WebResourcesHelper.getWebMainFilePath(YYTCordovaActivity.this));
			// Scroll tinting is attached only if the engine exposes a view.
			final YCWebView  yc = (YCWebView) appView.getEngine().getView();
			if(yc != null){
				yc.setOnScrollChangedCallback(new YCWebView.OnScrollChangedCallback () {

					@SuppressLint("NewApi")
					@Override
					public void onScroll(int l, int t) {
					}

					@SuppressLint("NewApi")
					public void onScrollChanged(int l, int t) {
						int alpha = 0;
						ColorDrawable d = new ColorDrawable(Color.parseColor(navColor));
						// Alpha rises with scroll offset t up to 110 pixels: t=55 gives 55*255/110
						// = 127, t=109 gives 252. At 110 and beyond it is fully opaque (255); at
						// t<=0 it is transparent.
						if (t > 0 && t < 110){
							alpha = t * 255/110;
							d.setAlpha(alpha);
						}else if(t >= 110){
							d.setAlpha(255);
						}else{
							d.setAlpha(0);
						}
						actionBar.setBackgroundDrawable(d);
					}
				});
			}

			// 加载mqtt推送服务
			UFTMqttService.actionStart(YYTCordovaActivity.this, MobileUtil.getCordovaPreferences(YYTCordovaActivity.this, "ycmobilpusheserver-url",
					"pushserver.example:61613"));

			// 检查app版本
			VersionManager versionManager = VersionManager.getInstance(YYTCordovaActivity.this);
			// Element 0 is the version-content URL and element 1 the update URL.
			String[] urls = MobileUtil.getVersionURLs(YYTCordovaActivity.this);
			// 设置urls[0]为检查版本内容的url
			versionManager.setVersionContentUrl(urls[0]);
			// 设置urls[1]升级动作要执行的url
			versionManager.setUpdateUrl(urls[1]);
			versionManager.setTitle("新版本可用");
			versionManager.setUpdateNowLabel("体验新版本");
			versionManager.setRemindMeLaterLabel("暂不更新");
			versionManager.setIgnoreThisVersionLabel("忽略此版本");
			versionManager.setReminderTimer(3);
			// Passed the fixed request code 110.
			versionManager.checkVersion(REQUEST_VERSION_CODE);
		}


	}

	private static final int REQUEST_VERSION_CODE = 110;

	/**
	 * Changes a static field, so it affects every instance; it is read on the next scroll change
	 * and must be a format Color.parseColor accepts.
	 */
	public void setNavColor(String color){
		navColor = color;
	}

	public Activity getActivity(){
		return this;
	}



}
