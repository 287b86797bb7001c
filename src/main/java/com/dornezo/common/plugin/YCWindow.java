/*
 * Opens, closes and unwinds the activity windows that host Cordova pages. openWindow starts
 * YCAppsActivity with a url and optional JSON extras and waits for its result. onActivityResult
 * returns that result's extras as JSON to the callback stored by the most recent execute call.
 * closeWindow finishes the current activity. popToRoot brings YYTCordovaActivity back to the top
 * with CLEAR_TOP, then broadcasts a "showIndex" intent carrying the page's optional JSON argument.
 */
package com.dornezo.common.plugin;

import android.content.Intent;

import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.custom.YCAppsActivity;
import com.dornezo.common.util.YCPubUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 窗口相关操作（打开窗口、关闭窗口、返回首页窗口等.）..
 */
public class YCWindow extends CordovaPlugin {
	private static final String OPENWINDOW_METHOD = "openWindow";
	private static final String CLOSEWINDOW_METHOD = "closeWindow";
	private static final String POPTOROOT_METHOD = "popToRoot";

	/**
	 * Each execute call overwrites this field, so a window result goes to the callback of the
	 * latest call.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		this.callbackContext = callbackContext;
		
		// Failures are reported through the error callback; true is returned for every action, and
		// an unknown action gets no callback.
		try{
			if (OPENWINDOW_METHOD.equals(action)){
				openWindow(args);
			} else if(CLOSEWINDOW_METHOD.equals(action)){
				closeWindow(this);
			} else if (POPTOROOT_METHOD.equals(action)){
				popToRoot(args);
			}
		} catch (Exception e){
			e.printStackTrace();
			callbackContext.error(e.toString());
		}
		return true;
	}

	private void openWindow(JSONArray args) throws Exception{
		String url = args.getString(0);
		String paras = args.optString(1, null);
		Intent popupIntent = new Intent(cordova.getActivity()
				.getApplicationContext(), YCAppsActivity.class);
		popupIntent.putExtra("url", url);
		
		// 参数为null时不解析
		if(paras != null){
			// Only a string containing both braces is parsed, so a value like "a=1" adds no
			// extras.
			if(paras.contains("{") && paras.contains("}")){//传入的不是{}时不解析
				popupIntent.putExtras(YCPubUtils.createIntentFromJSONData(paras));
			}
		}
		
		// Starting the activity through cordova with this plugin routes the child's result to
		// onActivityResult below.
		cordova.startActivityForResult(this, popupIntent, YC_ACTIVITY_REQ_CODE);
	}

	private void closeWindow(YCWindow opener){
		opener.cordova.getActivity().finish();
	}
	
	private void popToRoot(JSONArray args) throws JSONException {
		Intent intent = new Intent(cordova.getActivity(),YYTCordovaActivity.class);
		//用于清除栈内activity  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		cordova.getActivity().startActivity(intent);  
		
		String tag = "showIndex";
		Intent intent_temp = new Intent(tag);
		String msg;
		if(args!=null){
			// A missing or non-object first argument throws here after the root activity has
			// already started, so execute sends an error and no broadcast is made.
			JSONObject obj =  args.getJSONObject(0);
			if(obj!=null){
				msg = obj.toString();
				intent_temp.putExtra("msg", msg);
			}
			
		}
		
		
		cordova.getActivity().sendBroadcast(intent_temp);
	}
	
	/**
	 * 
	 * The request codes for starting activities.
	 * 
	 */
	public static int YC_ACTIVITY_REQ_CODE = 54682;

	/**
	 * Called when the activity recevies a result
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Neither code is checked: a back press that returns a null intent still sends OK with {}.
		PluginResult result = new PluginResult(PluginResult.Status.OK,
					intentToJSON(intent));
		// Not keeping the callback closes it after this single result.
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);		
	}
	
	/**
	 * Convert an Intent object to a JSON Object.
	 * 
	 */
	protected JSONObject intentToJSON(Intent intent) {
		Map<String, Object> dict = new HashMap<String, Object>();
		if ((null != intent) && (null != intent.getExtras())) {
			// Each extra becomes one JSON key, holding its value as stored in the Bundle.
			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				dict.put(key, value);
			}
		}
		return new JSONObject(dict);
	}
}
