/*
 * Cordova plugin whose execute ignores the action and arguments and, on every call, starts one
 * fixed activity of another app through the static YYTCordovaActivity.thisapp. It returns true
 * without answering the callback.
 */
package com.dornezo.common.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.dornezo.common.YYTCordovaActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Description: cordova插件，用于直接打开手机上的其他应用程序，需要设置源应用的包名及activity名
 */
public class ThirdAppOpenPlugin extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		openThirdApp(YYTCordovaActivity.thisapp);
		return true;
		
	}
	
	public void openThirdApp(Activity activity) {
		Intent intent = new Intent();
		// The explicit component names the target package and activity class; startActivity throws
		// if that app isn't installed.
		intent.setComponent(new ComponentName("com.example.myfirstapp","com.example.myfirstapp.MainActivity"));           //setComponent接收的参数为引用其它应用包名及要启动的Activity
		intent.setAction(Intent.ACTION_VIEW);
		activity.startActivity(intent); 
    }
	
}
