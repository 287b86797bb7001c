/*
 * Embeds a Cordova web view in a framework Fragment that also serves as the CordovaInterface for
 * its plugins. onCreateView parses config.xml, builds the engine and initialises plugins on the
 * first call, tags the user agent, and returns the web view as the fragment's view.
 * onActivityCreated then enables remote debugging for debuggable apps and loads the bundled login
 * page. Activity results are routed to the last plugin that started an activity, and one cached
 * thread pool is shared with all plugins.
 */
package com.dornezo.common.custom;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

@SuppressLint("NewApi")
public class YCWebViewFragment extends Fragment implements CordovaInterface {

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaPlugin activityResultCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        loadConfig();

        // appView outlives view recreation, so engine and plugins are set up once, although
        // config.xml is parsed again on each call.
        if (appView == null) {

            CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(getContext(), preferences);

            appView = new CordovaWebViewImpl(engine);

            if (!appView.isInitialized()) {
                // Drops the second parsed plugin entry before init, so that plugin is not
                // registered here; the list needs at least two entries or remove throws.
                pluginEntries.remove(1);
                appView.init(this, pluginEntries, preferences);
            }
        }

        appView.getCookieManager().setCookiesEnabled(true);

        if (appView.getEngine().getView() != null) {
            // The cast expects a YCWebView; a text zoom of 100 keeps page text at its CSS size
            // regardless of system font scale.
            YCWebView webView = ((YCWebView)appView.getEngine().getView());
            webView.getSettings().setTextZoom(100);

            String userAgent = webView.getSettings().getUserAgentString();

            // Appends "; UFTPortal/Android" to the agent string the settings currently hold.
            webView.getSettings().setUserAgentString(userAgent + "; " + "UFTPortal/Android");
        }

        return appView.getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 19) {
            // Remote inspection of the pages is for debug builds only.
            WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // The start URL is fixed to the bundled login page, and true asks Cordova to recreate
        // plugins for it.
        appView.loadUrlIntoView("file:///android_asset/www/default/page/Login.html", true);
    }

    protected void loadConfig() {

        ConfigXmlParser parser = new ConfigXmlParser();
        // Unlike the activity version, no intent extras are attached to the preferences here.
        parser.parse(getContext());
        preferences = parser.getPreferences();
        pluginEntries = parser.getPluginEntries();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

        // Only one plugin can wait for a result at a time; a later call replaces it.
        this.activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The plugin that started an activity for a result gets that result.
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean hasPermission(String permission) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Checked against the fragment's context; before API 23 permissions are granted at
            // install, so true is returned.
            int result = getContext().checkSelfPermission(permission);
            return PackageManager.PERMISSION_GRANTED == result;
        } else {
            return true;
        }
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
