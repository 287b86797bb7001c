/*
 * Cordova plugin that checks by package name whether another app is installed, and launches an app
 * through its launcher intent with caller-supplied key/value pairs attached as string extras. Both
 * actions need a non-empty package name as the first argument and answer error(0) when it is
 * missing or when the check or the launch fails.
 */
package com.dornezo.common.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: cordova插件，根据包名判断并打开手机上的其他应用程序
 */
public class UFTAppPlugin extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if("canOpenApp".equals(action)) {
			String packageName = args.optString(0, "");
			if(packageName.length() == 0) {
				callbackContext.error(0);
			} else {
				canOpenApp(packageName, callbackContext);
			}
			return true;
		} else if ("openApp".equals(action)) {
			String packageName = args.optString(0, "");
			if(packageName.length() == 0) {
				callbackContext.error(0);
			} else {
				// A missing or non-object second argument becomes an empty JSONObject, so openApp
				// can iterate it without a null check.
				JSONObject object = args.optJSONObject(1);
				if(object == null)
					object = new JSONObject();
				openApp(packageName, object, callbackContext);
			}
			return true;
		}
		return false;
		
	}
	
	private void canOpenApp(String packageName, CallbackContext callbackContext) {
		if(isAppInstalled(cordova.getActivity(), packageName)) {
			callbackContext.success();
		} else {
			callbackContext.error(0);
		}
	}
	 
	private void openApp(String packageName, JSONObject params, CallbackContext callbackContext) {
		Context context = cordova.getActivity();
		Intent intent;
		try {
			// A null intent, meaning no launchable activity was found for the package, is also
			// answered with error(0).
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		} catch(Exception e) {
			callbackContext.error(0);
			return;
		}
		if(intent == null) {
			callbackContext.error(0);
			return;
		}
		
		//添加自定义参数
		Iterator<String> it = params.keys();
		while(it.hasNext()) {
			String key = it.next();
			// Each value is stored as a string extra, e.g. {"id":5} adds extra "id" with the value
			// "5".
			intent.putExtra(key, params.optString(key, "error"));
		}
		
		try {
			context.startActivity(intent);
		} catch(Exception e) {
			callbackContext.error(0);
			return;
		}
		callbackContext.success();
	}
	
	
	
	/**
	 * The package counts as installed only when getPackageInfo returns without throwing; any
	 * exception means not installed.
	 */
	private boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = true;
		try {
		     pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);  
		} catch(Exception e) {  
		     installed = false;  
		}
		return installed;
	}
	
}
