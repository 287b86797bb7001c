/*
 * Cordova plugin for moving between screens. openWindow starts YCAppsActivity for a result,
 * passing the url and optional extras built from a JSON settings string. closeWindow finishes the
 * current activity. popToRoot brings EMember forward and broadcasts "showIndex", carrying the
 * first argument object when there is one. When the opened activity returns, its extras are turned
 * into JSON and sent through the callback saved by the most recent execute, so an execute call in
 * between redirects that reply.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.content.Intent;

import com.calvaro.hzyc.appstore.emember.EMember;
import com.dornezo.common.custom.YCAppsActivity;
import com.dornezo.common.util.YCPubUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category window 
 *
 */
public class YCWindow extends CordovaPlugin {
	
	
	private static final String OPENWINDOW_METHOD="openWindow";
	private static final String CLOSEWINDOW_METHOD="closeWindow";
	private static final String POPTOROOT_METHOD="popToRoot";
	/**
	 * This request code goes to startActivityForResult, but onActivityResult replies without
	 * checking it.
	 */
	public static int YC_ACTIVITY_REQ_CODE = 54682;
	private CallbackContext callbackContext; 
	
	/**
	 * 
	 * @param jsondata
	 */
	private void openWindow(JSONArray jsondata) throws Exception{
		final String url=jsondata.getString(0);
		// The settings are optional: without them only the url is passed.
		final String setting=jsondata.optString(1, null);
		Intent intent = new Intent(this.cordova.getActivity().getApplicationContext(), YCAppsActivity.class);
		intent.putExtra("url", url);
				
		// The settings are parsed only if they contain both braces; a string such as "abc" adds no
		// extras.
		if ((setting!=null)&&setting.contains("{")&&setting.contains("}")) {
			intent.putExtras(YCPubUtils.createIntentFromJSONData(setting));
		}
		// Passing this makes Cordova deliver the result to this plugin's onActivityResult.
		this.cordova.startActivityForResult(this, intent,YC_ACTIVITY_REQ_CODE);
		
		
		
	}
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		try {
			 if (OPENWINDOW_METHOD.equals(action)) {
				 this.openWindow(data);
			} else if (CLOSEWINDOW_METHOD.equals(action)) {
            	  this.cordova.getActivity().finish();
			} else if (POPTOROOT_METHOD.equals(action)) {
            	  Intent nIntent=new Intent(this.cordova.getActivity(), EMember.class);  
          	   // CLEAR_TOP finishes any activities above an existing EMember in the task.
          	   nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
          	this.cordova.getActivity().startActivity(nIntent);
          	 // 需要设置刷新YCIndex页面数据
          	Intent intent=new Intent("showIndex");
			   // 接收从menu传递过来的菜单地址。
				if (data !=null) {
					// This throws if the array is empty or its first element is not an object. The
					// catch below then runs after EMember has already started, so no broadcast is
					// sent.
					JSONObject obj = data.getJSONObject(0);
					// 如果第一个参数是menu菜单的数据
					if (obj != null) {
						intent.putExtra("msg",obj.toString());
					}
				}
          	 // The broadcast is addressed only by its action name, so any receiver registered for
          	 // "showIndex" gets it.
          	 this.cordova.getActivity().sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
       
		return true;
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) { 

	         PluginResult serviceResult = 
	                new PluginResult(PluginResult.Status.OK,intentToJSON(intent)); 
	        	 // The status is OK whatever the result code, and with keepCallback false the
	        	 // callback closes after this one reply.
	        	 serviceResult.setKeepCallback(false ); 

	            // Send Result to plugin caller 
	            this.callbackContext.sendPluginResult(serviceResult ); 
		       
		        } 
	 
	 
	/**
	 * A null intent or one without extras yields {}. Otherwise each extra becomes a key, so extras
	 * name "a" and count 3 give {"name":"a","count":3}.
	 */
	protected JSONObject intentToJSON(Intent intent)
	   {
		    Map extrasMap = new HashMap();
	       if(intent !=null && intent.getExtras()!=null){
	          Set<String> keys = intent.getExtras().keySet();
	          for (String key : keys) {
	             extrasMap.put(key, intent.getExtras().get(key));
	          }
	       }
	 return new org.json.JSONObject(extrasMap);      
	   }

}
