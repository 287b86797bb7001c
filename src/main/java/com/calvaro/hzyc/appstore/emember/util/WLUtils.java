/*
 * Static helpers for device and WebView state: a private SharedPreferences file for string
 * settings, server URL lookup, window brightness, a connectivity snapshot as JSON, and WebView
 * cache mode and cache deletion. getNetworkData builds its JSON from the connectivity, Wi-Fi and
 * telephony services, the airplane-mode setting and the addresses from getAllIpAddresses.
 * getPrimaryAddress then reduces that two-element address array to one string.
 * customDefindedWebView reads the snapshot's isNetworkConnected value to pick a cache mode.
 * Nothing is kept between calls except what SharedPreferences stores.
 */
package com.calvaro.hzyc.appstore.emember.util;

import com.dornezo.common.util.Logger;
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
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WLUtils {

    /**
     * Name of the preferences file shared by writeWLPref, readWLPref and clearWLPref.
     */
    public static final String WL_PREFS = "WLPrefs";
    public final static String TAG = "WLUtils";

    public static String getServerUrlByPreferenceName(Context context, String ycpreferencename) {
        String ycmobileserver = MobileUtil.getCordovaPreferences(context, ycpreferencename, "");
        if (ycmobileserver.endsWith("/")) {
            ycmobileserver = ycmobileserver.substring(0, ycmobileserver.length() - 1);
        }
        return ycmobileserver;
    }
	
	public static void writeWLPref(Context context,
			String prefName, String PrefValue) {

		// commit writes synchronously, so the value is on disk before the method returns.
		SharedPreferences prefs = context.getSharedPreferences(WL_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(prefName, PrefValue);
		editor.commit();

	}

	public static String readWLPref(Context context, String prefName) {
		SharedPreferences prefs = context.getSharedPreferences(WL_PREFS,
				Context.MODE_PRIVATE);
		
		// Returns null when the key was never written or was removed by clearWLPref.
		return prefs.getString(prefName, null);
	}

	public static void clearWLPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(WL_PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key in the WLPrefs file, not just one setting.
		editor.clear();
		editor.commit();

	}
	/** 
     * 得到设备的唯一编号，通过ANDROID_ID获得
     * @param context 
     * @return 
     */ 
	public static String getDeviceUUID(Context context) {
		String deviceUUID = null;
		if (deviceUUID == null || "".equals(deviceUUID)) {
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_WIFI)) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiManager.getConnectionInfo();
				deviceUUID = info.getMacAddress();
			}

		}
		// The value returned is Settings.Secure.ANDROID_ID; the Wi-Fi lookup above does not affect
		// it.
		String uuid = Settings.Secure.getString(context.getContentResolver(),  
                Settings.Secure.ANDROID_ID); 
		return uuid;
	}
	
	/**
	 * @param cxt
	 * @param light
	 */
	public static void setBrightness(Context cxt, float light) {
		// The context must be an Activity, or the cast throws ClassCastException.
		Window w = ((Activity) cxt).getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// Per WindowManager.LayoutParams, -1 means the window follows the system brightness
		// instead of overriding it.
		if(light == -1) {
			lp.screenBrightness = -1;
		} else {
			if(light <= 0) {
				light = 1;
			}
			// Input is on a 0–255 scale: 128 gives 128/255 ≈ 0.502, and 0 or a negative value
			// other than -1 becomes 1, giving about 0.0039.
			lp.screenBrightness = light / 255.0f;
		}
		w.setAttributes(lp);
	}
	
	public static float getBrightness(Context cxt) {
		Window w = ((Activity) cxt).getWindow();
    	android.view.WindowManager.LayoutParams lp = w.getAttributes();
    	w.setAttributes(lp);
    	// Returns the window's override value, which is -1 when no override is set.
    	return w.getAttributes().screenBrightness;
	}
	
	/**
	 * Collects the device's connectivity information
	 * @param ctx
	 * @return JSONObject
	 */
	public static JSONObject getNetworkData(Context ctx){
		// All values are stored as strings, booleans included ("true"/"false"), so readers must
		// parse them.
		JSONObject response = new JSONObject();
		try {
			String isNetworkConnected = "false";
			String isRoaming = "false";
			String networkConnectionTypeName = "";
			String wifiName = "";
			
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        
	        // With no active network the fields keep their defaults: "false" for both flags and
	        // empty type and Wi-Fi names.
	        if (ni!=null) {
	            isNetworkConnected = Boolean.valueOf(ni.isConnected()).toString();
	            isRoaming = Boolean.valueOf(ni.isRoaming()).toString();
	            networkConnectionTypeName = ni.getTypeName();
	            
	            // A separate try means a Wi-Fi lookup failure only leaves wifiName empty, and the
	            // rest of the snapshot is still filled.
	            try {
	            	WifiManager wifiManager = (WifiManager)ctx.getSystemService( Context.WIFI_SERVICE );
	            	wifiName = wifiManager.getConnectionInfo().getSSID();
	            } catch (Exception e) {
	            	Logger.getInstance(TAG).warn("Diagnostics information is missing Wi-Fi info with " + e.getMessage() + ".  Ensure application permission ACCESS_WIFI_STATE in AndroidManifest.xml.");
	            }
	        }
			
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String telephonyNetworkType;
	        // Newer types such as LTE are reported as "UNDETECTABLE".
	        switch (tm.getNetworkType()) {
	        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	            telephonyNetworkType="";
	            break;
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	            telephonyNetworkType="GPRS";
	            break;
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	            telephonyNetworkType="EDGE";
	            break;
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	            telephonyNetworkType="UMTS";
	            break;
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	            telephonyNetworkType="CDMA";
	            break;
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	            telephonyNetworkType="EVDO_0";
	            break;
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	            telephonyNetworkType="EVDO_A";
	            break;
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	            telephonyNetworkType="1xRTT";
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	            telephonyNetworkType="HSDPA";
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	            telephonyNetworkType="HSUPA";
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	            telephonyNetworkType="HSPA";
	            break;
	        default:
	        	telephonyNetworkType="UNDETECTABLE";
	        }

	        // For an operator name "Carrier" and operator code "12345", carrierName becomes
	        // "Carrier(12345)".
	        String networkOperator = "(" + tm.getNetworkOperator() + ")";
	        String carrierName = tm.getNetworkOperatorName() + networkOperator;
	        
			// A nonzero AIRPLANE_MODE_ON setting, or 0 when it is absent, is turned into "true" or
			// "false".
			String isAirplaneMode =  Boolean.toString(Settings.System.getInt(ctx.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
			
			JSONObject[] addresses = getAllIpAddresses();
			
	        response.put("isNetworkConnected", isNetworkConnected);
	        response.put("isAirplaneMode", isAirplaneMode);
	        response.put("isRoaming", isRoaming);
	        response.put("networkConnectionType", networkConnectionTypeName);
	        response.put("wifiName", wifiName);
	        response.put("telephonyNetworkType", telephonyNetworkType);
	        response.put("carrierName", carrierName);
	        // Index 0 of getAllIpAddresses holds the IPv4 map and index 1 the IPv6 map.
	        response.put("ipv4Addresses", addresses[0]);
	        response.put("ipv6Addresses", addresses[1]);
	        response.put("ipAddress", getPrimaryAddress(addresses));
	        
		} catch (Exception e) {
			// Any exception here returns whatever keys were put so far, possibly none, so callers
			// cannot assume a key is present.
			Logger.getInstance(TAG).error("Diagnostics information is missing because of " + e.getMessage());
		}
		return response;
	}
	
	private static JSONObject[] getAllIpAddresses() throws JSONException {
		JSONObject ipv4Addresses = new JSONObject();
		JSONObject ipv6Addresses = new JSONObject();
        
        try {
            // Walks every interface and every address on it, skipping loopback addresses.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ipAddress = inetAddress.getHostAddress().toString();
                            // Every qualifying address is stored under this one key, so a later
                            // address of the same family replaces an earlier one. Each map ends
                            // with at most one entry.
                            String interfaceName = "3GAddress";
                            // strip the scope id suffix ("%...")
                            ipAddress = ipAddress.substring(0, ipAddress.indexOf("%")==-1 ? ipAddress.length() : ipAddress.indexOf("%"));
                            // After stripping, "fe80::1%wlan0" becomes "fe80::1"; the address is
                            // then filed by its family.
                            if (inetAddress instanceof java.net.Inet4Address) {
                                    ipv4Addresses.put(interfaceName, ipAddress);
                            }
                            if (inetAddress instanceof java.net.Inet6Address) {
                                    ipv6Addresses.put(interfaceName, ipAddress);
                            }
                        }
                }
            }
        } catch (SocketException ex) {
        }
        
        // A SocketException leaves the maps with whatever was collected before it.
        return new JSONObject[] {ipv4Addresses, ipv6Addresses};
	}
    
	/**
	 *  @return 主IP地址，优先取IPv4，没有时取IPv6
	 */
	public static String getPrimaryAddress(JSONObject[] ips) throws JSONException {
		// Checks the wifiAddress key before 3GAddress, first in the IPv4 map and then in the IPv6
		// map, and returns null if none is present.
		String ip_wifiAddress = null;
		String ip_3GAddress = null;
		String ip = null;
		
		JSONObject ipv4Addresses = ips[0];
		JSONObject ipv6Addresses = ips[1];
		
		// get IPv4 addresses first
		
		if (ipv4Addresses.has("wifiAddress")) {
			ip_wifiAddress = ipv4Addresses.getString("wifiAddress");
		}
		if (ipv4Addresses.has("3GAddress")) {
			ip_3GAddress = ipv4Addresses.getString("3GAddress");
		}
		
		ip = (ip_wifiAddress != null ? ip_wifiAddress : ip_3GAddress);
		
		// get IPv6 if no IPv4 addresses found
		
		if (ip == null || ip=="") {
			if (ipv6Addresses.has("wifiAddress")) {
				ip_wifiAddress = ipv6Addresses.getString("wifiAddress");
			}
			if (ipv6Addresses.has("3GAddress")) {
				ip_3GAddress = ipv6Addresses.getString("3GAddress");
			}
			
			// With IPv4 {} and IPv6 {"3GAddress":"fe80::1"}, the first pick is null, so this
			// returns "fe80::1".
			ip = (ip_wifiAddress != null ? ip_wifiAddress : ip_3GAddress );
		}
		
		return ip;
	}

	 /**
	  * 根据网络状态设置webview的缓存模式
	  * @param ctx
	  * @param webView
	  */
	 public static void customDefindedWebView(Context ctx,YCWebView webView){
		 // By default set default 100% font size 
		 webView.getSettings().setTextZoom(100);
		 
		 // getString throws JSONException when getNetworkData returned without the key; the catch
		 // then leaves the cache mode unchanged.
		 boolean IsNetworkConnect = false;
		try {
			JSONObject jsonNetWorkinfo = getNetworkData(ctx);
			IsNetworkConnect = Boolean.parseBoolean(jsonNetWorkinfo
							.getString("isNetworkConnected"));
		
	    // When connected, the normal cache rules apply; offline, cached pages are used even if
	    // they are stale, so content can still load.
	    if(IsNetworkConnect) {
	      webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	    } else { // Load offline
	    	webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	    }
		
		
		} catch (JSONException e) {
		} 
	}
	 
	/**
	 * 清除缓存
	 * @param ctx
	 */
	 public static void clearWebViewCache(Context ctx){
		 // getDir creates the directory if needed and, on Android, names it with an "app_" prefix;
		 // "Cache" is appended to that path as text, which gives a sibling path rather than a
		 // child.
		 String prefixPath = ctx.getApplicationContext().getDir("webview",
					Context.MODE_PRIVATE).getPath();
		 File appFile = new File(prefixPath + "Cache"); // 应用缓存
		Log.e(TAG, "app缓存地址=" + appFile.getAbsolutePath());
		// Each path is deleted only if it exists, so calling this with no cache present does
		// nothing.
		File webFile = new File(ctx.getCacheDir().getAbsolutePath()+ "/webviewCache"); // webview 缓存
		Log.e(TAG, "webview缓存地址=" + webFile.getAbsolutePath());
		if (webFile.exists()) {
			deleteFile(webFile);
		}
		if (appFile.exists()) {
			deleteFile(appFile);
		}

	 }
	 /**
	  * Deletes depth-first: a directory's children go first because File.delete fails on a
	  * directory that is not empty.
	  */
	 private static void deleteFile(File file) {

			if (file.exists()) { // 判断文件是否存在
				if (file.isFile()) { // 判断是否是文件
					file.delete(); // 删除文件
				} else if (file.isDirectory()) { // 否则如果它是一个目录
					File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
					for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
						deleteFile(files[i]); // 把每个文件用这个方法进行迭代
					}
				}
				// Runs for plain files as well; deleting a file that is already gone just returns
				// false.
				file.delete(); // 删除文件夹
			}
		}
}
