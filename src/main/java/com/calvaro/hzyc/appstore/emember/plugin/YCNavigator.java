/*
 * A Cordova plugin with one action, "nav", that opens an installed map app to navigate to a
 * destination passed as a JSON string. execute reads an integer type and the destination text. nav
 * then checks for coordinates, takes the app's label as sourceApplication, builds the
 * type-specific URI, and confirms the target package is installed. Only then does it start the app
 * and report success. Failures go to the error callback.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YCNavigator extends CordovaPlugin {

	private static final String TAG = "YCNavigator";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		// Returning false tells Cordova that the action is not handled here.
		if (action.equals("nav")) {
			// A missing or non-numeric first argument throws JSONException out of execute.
			int type = args.getInt(0);
			String dist = args.getString(1);
			nav(type, dist, callbackContext);
		} else {
			ret = false;
		}
		return ret;
	}

	private void nav(int type, String dist, CallbackContext callbackContext) {
		try {
			JSONObject obj = new JSONObject(dist);
			// Both coordinate keys are required, and distName defaults to an empty string.
			if (obj.length() > 0 && obj.has("latitude")
					&& obj.has("longitude")) {
				double latitude = obj.getDouble("latitude");
				double longitude = obj.getDouble("longitude");
				String distName = "";
				if (obj.has("distName")) {
					distName = obj.getString("distName");
				}

				PackageManager pm = cordova.getActivity().getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(cordova
						.getActivity().getPackageName(), 0);
				// Resolves the app's label resource to text for the sourceApplication parameter.
				int labelRes = packageInfo.applicationInfo.labelRes;
				String appName = cordova.getActivity().getResources()
						.getString(labelRes);
				if (type == 1) {
					Intent intent = new Intent();
					String url;
					// Non-zero coordinates use coordinate navigation. %f prints six decimals with a
					// dot, so 30.25 becomes 30.250000. Otherwise a route to distName is requested.
					if (latitude != 0 && longitude != 0) {
						url = String
								.format(Locale.US, "androidamap://navi?sourceApplication=%s&lat=%f&lon=%f&dev=0&style=2",
								appName, latitude, longitude);
					} else {
						// This form uses only the URI-encoded distName. Here format has no
						// Locale.US, unlike the coordinate form.
						url = String
								.format("androidamap://route?sourceApplication=%s&sname=我的位置&dname=%s&dev=0&t=1",
								appName, Uri.encode(distName));
					}
					
					if (!isPackageInstalled("com.autonavi.minimap", pm)) {
						callbackContext.error("打开出错，请确认是否安装了高德地图。");
					} else {
						intent.setData(Uri.parse(url));
						cordova.startActivityForResult(this, intent, 0);
						callbackContext.success();
					}
				} else if (type == 2) {
					// Type 2 needs both coordinates to be non-zero; there is no name-only
					// fallback.
					if (latitude == 0 || longitude == 0) {
						callbackContext.error("打开出错，参数不正确。");
					} else {
						Intent intent = new Intent();
						// 跳转百度互联网地图,线路规划
						String url = "baidumap://map/direction?origin=&destination=latlng:%f,%f|name=%s&mode=driving&coord_type=gcj02";
						url = String.format(Locale.US, url, latitude, longitude, Uri.encode(distName));
						if (!isPackageInstalled("com.baidu.BaiduMap", pm)) {
							callbackContext.error("打开出错，请确认是否安装了百度地图。");
						} else {
							intent.setData(Uri.parse(url));
							cordova.startActivityForResult(this, intent, 0);
							callbackContext.success();
						}
					}
				}
			} else {
				callbackContext.error("打开出错，参数不正确。");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			callbackContext.error(e.toString());
		}
	}

	/**
	 * 判断是否安装某程序
	 */
	private boolean isPackageInstalled(String packagename,
			PackageManager packageManager) {
		boolean isInstalled = true;
		try {
			packageManager.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			isInstalled = false;
		}
		return isInstalled;
	}
}
