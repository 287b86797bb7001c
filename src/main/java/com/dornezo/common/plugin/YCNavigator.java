/*
 * Opens turn-by-turn navigation in an external map app for the page. The "nav" action takes an app
 * type and a JSON options string with latitude, longitude and an optional distName. It builds the
 * matching deep-link URI, checks that the target package is installed, and launches it through
 * startActivityForResult, answering the callback with success or an error message.
 */
package com.dornezo.common.plugin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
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
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Any other action returns false; a missing or non-integer args[0] throws JSONException
		// out of execute.
		if (action.equals("nav")) {
			this.nav(args.getInt(0), args.getString(1), callbackContext);
			return true;
		}
		return false;
	}

	private void nav(int appType, final String options,
			final CallbackContext callbackContext) {
		try {
			JSONObject opts = new JSONObject(options);

			// Both coordinates are required; otherwise an error is reported.
			if (opts.length() > 0 && opts.has("latitude")
					&& opts.has("longitude")) {
				String uri = "";

				double lat = opts.getDouble("latitude");// 目的纬度
				double lon = opts.getDouble("longitude");// 目的经度
				String distName = opts.has("distName") ? opts
						.getString("distName") : "";// 目的地名称
				PackageManager pm = this.cordova.getActivity()
						.getPackageManager();
				ApplicationInfo applicationInfo = pm.getPackageInfo(
						this.cordova.getActivity().getPackageName(), 0).applicationInfo;
				// If the app label is not a string resource, labelRes is 0 and getString throws.
				// The catch below then logs it and answers with the error.
				int stringId = applicationInfo.labelRes;
				String appName = this.cordova.getActivity().getResources().getString(stringId);
				// The label resolved above is passed as sourceApplication.
				if (appType == 1) {
					Intent intent = new Intent();

					// Type 1 with both coordinates non-zero navigates to the point; if either is
					// zero, it routes from the current position to distName.
					if (lat != 0 && lon != 0) {
						uri = String
								.format(Locale.US, "androidamap://navi?sourceApplication=%s&lat=%f&lon=%f&dev=0&style=2",
										appName, lat, lon);

					} else {
						uri = String
								.format("androidamap://route?sourceApplication=%s&sname=我的位置&dname=%s&dev=0&t=1",appName,
										Uri.encode(distName));
					}
					// Checked after the URI is built; a missing package ends with an error and no
					// launch.
					if (!isPackageInstalled("com.autonavi.minimap", pm)) {
						callbackContext.error("打开出错，请确认是否安装了高德地图。");
						return;
					}
					intent.setData(Uri.parse(uri));
					cordova.startActivityForResult(this, intent, 0);
					callbackContext.success();

				} else if (appType == 2) {

					// Type 2 needs both coordinates non-zero, because its URI only takes latitude
					// and longitude.
					if (lat == 0 || lon == 0) {// 没有经纬度
						callbackContext.error("打开出错，参数不正确。");
						return;
					}

					Intent intent = new Intent();

					// %f prints six decimals with a dot, so 39.9 becomes 39.900000 in the URI.
					uri = String
							.format(Locale.US, "baidumap://map/direction?origin=&destination=latlng:%f,%f|name=%s&mode=driving&coord_type=gcj02",
									lat, lon, Uri.encode(distName));

					if (!isPackageInstalled("com.baidu.BaiduMap", pm)) {
						callbackContext.error("打开出错，请确认是否安装了百度地图。");
						return;
					}

					intent.setData(Uri.parse(uri));
					cordova.startActivityForResult(this, intent, 0);
					callbackContext.success();
				}
			} else {
				callbackContext.error("打开出错，参数不正确。");
			}

		} catch (Exception ex) {
			// Errors here, including JSON parse failures of options, are logged and answered.
			Log.e(TAG, ex.toString(), ex);
			callbackContext.error(ex.toString());
		}
	}

	/**
	 * getPackageInfo throws when the package is unknown; any exception counts as not installed.
	 */
	private boolean isPackageInstalled(String packagename, PackageManager pm) {
		try {
			pm.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
