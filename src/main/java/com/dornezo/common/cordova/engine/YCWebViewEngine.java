/*
 * Supplies a Cordova system WebView engine whose Context constructor builds a YCWebView, so pages
 * get its swipe and scroll-callback handling; all other behaviour is inherited from
 * SystemWebViewEngine.
 */
package com.dornezo.common.cordova.engine;

import android.content.Context;

import com.dornezo.common.custom.YCWebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class YCWebViewEngine extends SystemWebViewEngine {

    public YCWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);
    }

    public YCWebViewEngine(Context context, CordovaPreferences preferences) {
        this(new YCWebView(context), preferences);
    }
}
