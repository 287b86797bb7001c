package com.dornezo.common.resources.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * Where the Cordova pages are loaded from: the web resources bundled in the APK's assets, or the
 * external copy under files/www that an update writes.
 */
public class WebResourcesHelper {

	private static final String PREFS = "WebResources";
	private static final String EXTERNAL = "external";
	private static final String MAIN_PAGE = "/default/page/Login.html";

	public static void setExternalWebResources(Activity activity, boolean external) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(EXTERNAL, external).commit();
	}

	/** The root of the web resources, without a trailing slash. */
	public static String getWebUrl(Context context) {
		if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(EXTERNAL, false)) {
			return "file://" + context.getFilesDir().getAbsolutePath() + "/www";
		}
		return "file:///android_asset/www";
	}

	/** The page the app starts on. */
	public static String getWebMainFilePath(Activity activity) {
		return getWebUrl(activity) + MAIN_PAGE;
	}
}
