/*
 * Keeps simple app state and reports device and network status for an Android app. Strings go into
 * one private SharedPreferences file named by WL_PREFS, which the write, read and clear methods
 * all share. getNetworkData collects connectivity, roaming, Wi-Fi, radio, carrier, airplane-mode
 * and IP details into a JSON object of strings; it uses getAllIpAddresses for the addresses and
 * getPrimaryAddress to pick one. customDefindedWebView reads that object's "isNetworkConnected"
 * value to choose a WebView cache mode, and clearWebViewCache removes two cache directories
 * through the recursive deleteFile.
 */
package com.dornezo.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.dornezo.common.custom.YCWebView;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WLUtils {
	
	public static final String WL_PREFS = "WLPrefs";
	public static final String TAG = "WLUtils";
	public static String getServerUrlByPreferenceName(Context context, String serviceName){
		String result = MobileUtil.getCordovaPreferences(context, serviceName, "");
		return result.endsWith("/") ? result.substring(0, result.length()-1) : result;
		
	}
	
	/**
	 * 通过SharedPreferences保存信息
	 **/
	public static void writeWLPref(Context context,String tag,String value){
		// commit() writes synchronously and blocks until the value is stored; readWLPref and
		// clearWLPref open the same WL_PREFS file.
		SharedPreferences.Editor prefs = context.getSharedPreferences(WL_PREFS, Context.MODE_PRIVATE).edit();
		prefs.putString(tag, value);
		prefs.commit();
	}

	public static String readWLPref(Context context,String tag){
		SharedPreferences prefs = context.getSharedPreferences(WL_PREFS, Context.MODE_PRIVATE);
		// Gives null for a tag that was never written, or for any tag after clearWLPref.
		return prefs.getString(tag, null);
	}
	
	/**
	 * 通过SharedPreferences清空所有信息
	 */
	public static void clearWLPref(Context context){
		SharedPreferences.Editor prefs = context.getSharedPreferences(WL_PREFS, Context.MODE_PRIVATE).edit();
		// Clears every key in WL_PREFS, whichever method stored it.
		prefs.clear();
		prefs.commit();
	}
	
	/**
	 * 获取UDID
	 **/
	public static String getDeviceUUID(Context context){
		if(context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI)){
			WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wm.getConnectionInfo();
			String macAddr = wifiInfo.getMacAddress();
		}
		// The returned value is the ANDROID_ID entry from secure settings.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	
	
	/**
	 * 设置屏幕亮度
	 **/
	public static void setBrightness(Context context,float brightness) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Activity localActivity = (Activity)context;
        Window localWindow = localActivity.getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        // -1 restores the system brightness
        if (brightness == -1.0F)
            localLayoutParams.screenBrightness = -1.0F;
        else {
            // The input uses a 0–255 scale that is divided by 255 to give the window's 0–1 range:
            // 128 gives about 0.502, and 0 or any negative other than -1 becomes 1, about 0.0039.
            // Nothing limits the top, so 510 gives 2.0.
            if (brightness <= 0)
                brightness = 1;
            localLayoutParams.screenBrightness = brightness / 255;
        }
        // The new brightness only takes effect once the edited attributes are set back on the
        // window.
        localWindow.setAttributes(localLayoutParams);
    }

    /**
     * 获取当前按键亮度
     **/
    public static float getBrightness(Context context){
        // As in setBrightness, the context must be an Activity.
        Activity localActivity = (Activity)context;
        Window localWindow = localActivity.getWindow();
        localWindow.setAttributes(localWindow.getAttributes());
        // Reads buttonBrightness, the key backlight field, not the screenBrightness field that
        // setBrightness writes.
        return localWindow.getAttributes().buttonBrightness;
    }
	
    /**
     * 获取网络信息
     **/
    public static JSONObject getNetworkData(Context context){
		// Every value is stored as a string such as "true" or "false". An exception at any step is
		// logged and ends the filling early, so the result may lack keys; callers must allow for
		// that.
		JSONObject networkInfo = new JSONObject();
		try {
			// These defaults stay in place when there is no active network: not connected, not
			// roaming, empty type and SSID.
			String isNetworkConnected     = Boolean.toString(false);
			String isRoaming              = Boolean.toString(false);
			String networkConnectionType  = "";
			String wifiName               = "";
			
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo aNetworkInfo = cm.getActiveNetworkInfo();
			
			if (aNetworkInfo != null) {
				isNetworkConnected    = Boolean.toString(aNetworkInfo.isConnected());
				isRoaming             = Boolean.toString(aNetworkInfo.isRoaming());
				networkConnectionType = aNetworkInfo.getTypeName();
				
				// This has its own try block, so a failing Wi-Fi lookup, such as one denied for
				// lack of ACCESS_WIFI_STATE, only leaves wifiName empty and the rest is still
				// collected.
				try {
				    WifiManager wm         = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				    WifiInfo    wifiInfo   = wm.getConnectionInfo();
					wifiName = wifiInfo.getSSID();
					
				} catch (Exception e) {
					Logger.getInstance(TAG).warn("Diagnostics information is missing Wi-Fi info with " + e.getMessage() + ".  Ensure application permission ACCESS_WIFI_STATE in AndroidManifest.xml.");
				}
			}
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String telephonyNetworkType = "";
			// Only these older radio types get a name. An unknown type maps to "", and any other
			// type, for example LTE, becomes "UNDETECTABLE".
			switch (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					telephonyNetworkType = "";
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					telephonyNetworkType = "1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					telephonyNetworkType = "CDMA";
				break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					telephonyNetworkType = "EDGE";
				break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					telephonyNetworkType = "EVDO_0";
				break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					telephonyNetworkType = "EVDO_A";
				break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					telephonyNetworkType = "GPRS";
				break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					telephonyNetworkType = "HSDPA";
				break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					telephonyNetworkType = "HSPA";
				break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					telephonyNetworkType = "HSUPA";
				break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					telephonyNetworkType = "UMTS";
				break;
				default:
					telephonyNetworkType = "UNDETECTABLE";
				break;
			}
			// Gives "name(code)", where getNetworkOperator is the numeric MCC+MNC, for example
			// "Operator(31026)".
			String carrierName = tm.getNetworkOperatorName() + "(" + tm.getNetworkOperator() + ")";
			
			// Reads the global airplane flag with default 0; any nonzero value counts as on.
			boolean isInAirplaneMode = Settings.System.getInt(
					context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			
			String isAirplaneMode = Boolean.toString(isInAirplaneMode);
			
			// Index 0 holds the IPv4 object and index 1 the IPv6 object, the order
			// getPrimaryAddress expects.
			JSONObject[] allIpAddresses = getAllIpAddresses();
			
			
			networkInfo.put(
				"isNetworkConnected", 
				isNetworkConnected);
			
			networkInfo.put("isAirplaneMode", isAirplaneMode);
			
			networkInfo.put(
				"isRoaming", isRoaming);
			
			networkInfo.put(
				"networkConnectionType", 
				networkConnectionType);
			
			networkInfo.put(
				"wifiName", 
				wifiName);
			
			networkInfo.put(
				"telephonyNetworkType", 
				telephonyNetworkType);
			
			networkInfo.put(
				"carrierName", 
				carrierName);
			
			// Each of these objects holds at most one key, "3GAddress".
			networkInfo.put("ipv4Addresses", allIpAddresses[0]);
			networkInfo.put("ipv6Addresses", allIpAddresses[1]);
			
			networkInfo.put("ipAddress", getPrimaryAddress(allIpAddresses));
			
			
			
		} catch (Exception e) {
			Logger.getInstance(TAG).error("Diagnostics information is missing because of " + e.getMessage());
		}
		
		return networkInfo;
	}
    
    /**
     * 获取IP信息
     **/
    private static JSONObject[] getAllIpAddresses() throws JSONException {
		// Each non-loopback address overwrites the "3GAddress" key of its family, so only the last
		// one found per family is kept. No "wifiAddress" key is written here.
		JSONObject ipv4Addresses = new JSONObject();
		JSONObject ipv6Addresses = new JSONObject();
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			while ( interfaces.hasMoreElements() ) {
				NetworkInterface nInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = nInterface.getInetAddresses();
				
				while ( addresses.hasMoreElements() ) {
					InetAddress inetAddress = addresses.nextElement();
					
					if ( !inetAddress.isLoopbackAddress() ) {
						String address = inetAddress.getHostAddress().toString();
						// For example, "fe80::1%wlan0" becomes "fe80::1".
						int delimitingIndex = address.indexOf("%");
						
						// strip the scope id
						if ( delimitingIndex != -1 ) {
							address = address.substring(0, delimitingIndex);
						}
						
						if ( inetAddress instanceof Inet4Address ) {
							ipv4Addresses.put("3GAddress", address);
						}
						else if ( inetAddress instanceof Inet6Address ) {
							ipv6Addresses.put("3GAddress", address);
						}
					}
				}
			}
		}
		catch(SocketException ex) {
			// get nothing
		}
		
		// After a SocketException the objects come back empty or partly filled, not as an error.
		return new JSONObject[]{ipv4Addresses, ipv6Addresses};
	}


    /**
     * Needs an array of at least two objects. It tries the IPv4 "wifiAddress" then the IPv4
     * "3GAddress", and only if both are missing moves to the IPv6 ones in the same order. For
     * example, IPv4 {} with IPv6 {"3GAddress":"fe80::1"} gives "fe80::1", and all four missing
     * gives null.
     */
    public static String getPrimaryAddress(JSONObject[] ipAddresses) throws JSONException {
		JSONObject ipv4Addresses = ipAddresses[0];
		JSONObject ipv6Addresses = ipAddresses[1];
		
		String result;
		
		String ipv4WifiAddress = (ipv4Addresses.has("wifiAddress")) ? ipv4Addresses.getString("wifiAddress") : null;
		String ipv4WANAddress = (ipv4Addresses.has("3GAddress")) ? ipv4Addresses.getString("3GAddress") : null;
		
		result = (ipv4WifiAddress != null) ? ipv4WifiAddress : ipv4WANAddress;
		
		if (result == null || result == "") {
			// IPv6 values replace the IPv4 ones only where present
			String ipv6WifiAddress = (ipv6Addresses.has("wifiAddress")) ? ipv6Addresses.getString("wifiAddress") : ipv4WifiAddress;
			String ipv6WANAddress = (ipv6Addresses.has("3GAddress")) ? ipv6Addresses.getString("3GAddress") : ipv4WANAddress;
			
			result = (ipv6WifiAddress != null) ? ipv6WifiAddress : ipv6WANAddress;
		}
		return result;
	}
    
    /**
     * 通过对网络信息的监控，设置页面缓存
     **/
    public static void customDefindedWebView(Context ctx,YCWebView webView){
    	// Holds the page text at 100% so the system font-size setting does not rescale it.
    	webView.getSettings().setTextZoom(100);
    	try{
			// If "isNetworkConnected" is missing because getNetworkData stopped early, getString
			// throws JSONException, which is caught, and the cache mode stays as it was.
			JSONObject jsonObject = getNetworkData(ctx);
			boolean isNetworkConnected = Boolean.parseBoolean(jsonObject.getString("isNetworkConnected"));
			if(isNetworkConnected){
				// LOAD_DEFAULT follows normal HTTP cache rules. Offline, LOAD_CACHE_ELSE_NETWORK
				// serves cached copies even when expired.
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}else{
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
		}catch(JSONException je){
			
		}
    }
    
    /**
     * 清空缓存
     **/
    public static void clearWebViewCache(Context ctx){
		//清除网页访问留下的缓存
		String appCacheDir = ctx.getApplicationContext().getDir("webview", Context.MODE_PRIVATE).getPath();
	
		// "Cache" is appended with no separator, so getDir's ".../app_webview" becomes
		// ".../app_webviewCache", a sibling directory.
		File appCacheFile = new File(appCacheDir+"Cache");
		Log.e(TAG, "app缓存地址="+appCacheFile.getAbsolutePath());
		
		
		
		// This second directory sits under the app's cache directory.
		File webviewCacheDir = new File(ctx.getCacheDir().getAbsolutePath()+"/webviewCache");
		Log.e(TAG, "webview缓存地址="+webviewCacheDir.getAbsolutePath());
		//删除webview 缓存目录
		if(webviewCacheDir.exists()){
			deleteFile(webviewCacheDir);
		}
		//删除app 缓存目录
		if(appCacheFile.exists()){
			deleteFile(appCacheFile);
		}
	}
	
	/**
	 * 递归删除 文件/文件夹
	 * @param file
	 */
	private static void deleteFile(File file) {
        // Deletes depth first, because File.delete only removes empty directories.
        if(file.exists()){                  //判断文件是否存在
            if(file.isFile()){              //判断是否是文件
                file.delete();           //删除文件
            }else if(file.isDirectory()){   //否则如果它是一个目录
                File[] files = file.listFiles();            //声明目录下所有的文件 files[];
                for(int i = 0;i < files.length;i++){        //遍历目录下所有的文件
                    deleteFile(files[i]);    //把每个文件用这个方法进行迭代
                }
            }
            // This also runs for plain files, where the second delete just returns false.
            file.delete();                  //删除文件夹
        }
    }
	
	


}
