/*
 * Hosts a Cordova web view in an activity with a custom action-bar header, and acts as the
 * CordovaInterface that its plugins call back into. onCreate parses config.xml first, styles the
 * header, then resolves the url extra and calls loadUrl. The first loadUrl builds the engine,
 * nests the web view in a pull-to-refresh layout and registers the plugins. The back button walks
 * web history or closes the activity. Activity results are forwarded to the plugin that asked for
 * them, and that same plugin state decides whether the web view keeps running on pause.
 */
package com.dornezo.common.custom;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.uftobacco.common.yytcommonlib.R;
import com.calvaro.hzyc.appstore.emember.BaseActivity;
import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.resources.plugin.WebResourcesHelper;
import com.dornezo.common.util.ResDrawableImgUtil;
import com.dornezo.common.views.ImageButtonWithText;
import com.dornezo.common.views.TextButtonWithImage;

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

public class YCAppsActivity extends BaseActivity implements CordovaInterface {

    public static String TAG = "YCAppsActivity";
    /**
     * Handed to plugins through getThreadPool; a cached pool creates threads on demand and reuses
     * idle ones.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private String url;

    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected ArrayList<PluginEntry> pluginEntries;

    /**
     * Plugin awaiting an activity result, set by startActivityForResult or
     * setActivityResultCallback; while non-null, onPause keeps the web view running.
     */
    protected CordovaPlugin activityResultCallback = null;
    protected int activityResultRequestCode;

    private ActionBar actionBar;
    private Context mContext;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs first so preferences and pluginEntries exist before loadUrl below builds the engine
        // from them.
        loadConfig();

        super.onCreate(savedInstanceState);

        mContext = this;

        if (Build.VERSION.SDK_INT >= 19) {
            // Remote inspection of the pages is for debug builds only.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        actionBar = getActionBar();

        // The header is only styled when the activity has an action bar.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.header_view);

            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(YYTCordovaActivity.navColor)));
        }

        Intent intent = getIntent();

        String showBar = intent.getStringExtra("showBar");

        // Only the exact string "false" hides the bar; a missing extra or any other value shows
        // it.
        if (showBar != null && showBar.equals("false")) {
            actionBar.hide();
        } else {
            actionBar.show();
        }

        try {
            url = intent.getStringExtra("url");
        } catch (Exception e) {
        }
        if (url == null) {
            url = "about:blank";
        }

        // Anything not an absolute http or https URL is treated as a path under the local web
        // root; e.g. "page/a.html" becomes getWebUrl(...) + "/default/page/a.html".
        if (! url.startsWith("http://") && ! url.startsWith("https://")) {
            loadUrl(WebResourcesHelper.getWebUrl(getApplicationContext()) + "/default/" + url);
        } else {
            loadUrl(url);
        }

        View topBar = actionBar.getCustomView();

        String title = getIntent().getStringExtra("title");

        TextButtonWithImage textButtonWithImage = (TextButtonWithImage) topBar.findViewById(R.id.header_view_title);
        textButtonWithImage.textView.setText(title);

        ImageButtonWithText leftBtn = (ImageButtonWithText) topBar.findViewById(R.id.header_view_left_btn);

        // Looks the back icon up by name; -1 means it was not found, and the layout's own image is
        // kept.
        int resId = ResDrawableImgUtil.getResourceIdByIdentifier(getActivity(), "icon_back.png");

        if (resId != -1) {
            leftBtn.imageView.setBackgroundResource(resId);
        }

        leftBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // With directClose true the button always closes the activity; otherwise it steps
                // back through web history and closes only when none is left.
                Boolean directClose = getIntent().getBooleanExtra("directClose", false);

                if (appView.getEngine().canGoBack() && !directClose) {
                    appView.getEngine().goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Reads config.xml through Cordova's parser and attaches the launching intent's extras to the
     * preferences as an additional source of values.
     */
    protected void loadConfig() {

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
    }

    /**
     * Called by loadUrl after appView is created and before plugins are initialised; it sets the
     * layout and adds header, web view and footer to the refresh layout in that order.
     */
    protected void createViews() {

        appView.getView().setId(100);

        setContentView(R.layout.ycapp_activity);
        PullToRefreshLayout mRefreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mRefreshView.addView(addRefreshHeader());
        mRefreshView.addView(appView.getView());
        mRefreshView.addView(addRefreshFoot());
        appView.getView().requestFocusFromTouch();

        // Refresh gestures do no native loading; they only invoke the page's YC.Refresh functions
        // through Cordova.
        mRefreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                appView.sendJavascript("YC.Refresh.doPullDownRefresh()");
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                appView.sendJavascript("YC.Refresh.doPullUpRefresh()");
            }
        });
    }

    private View addRefreshHeader() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.refresh_head, null);

        headerView.setLayoutParams(lp);

        return headerView;
    }

    private View addRefreshFoot() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.load_more, null);

        footerView.setLayoutParams(lp);

        return footerView;
    }

    /**
     * The first call builds the engine from preferences, wraps it, lays out the views and
     * initialises plugins; later calls reuse appView and only load the new URL.
     */
    public void loadUrl(String url) {

        if (appView == null) {

            CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this, preferences);
            appView = new CordovaWebViewImpl(engine);
            createViews();

            if (!appView.isInitialized()) {
                // Drops the second parsed plugin entry before init, so that plugin is not
                // registered here; the list needs at least two entries or remove throws.
                pluginEntries.remove(1);
                appView.init(this, pluginEntries, preferences);
            }
        }

        appView.getCookieManager().setCookiesEnabled(true);

        if (appView.getEngine().getView() != null) {
            // The cast expects the engine's view to be a YCWebView; a text zoom of 100 keeps page
            // text at its CSS size whatever the system font scale.
            WebView webView = ((YCWebView)appView.getEngine().getView());
            webView.getSettings().setTextZoom(100);
        }

        // The true flag asks Cordova to recreate plugins for the new page.
        appView.loadUrlIntoView(url, true);
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

        // Only one plugin can wait for a result at a time; a later call replaces the earlier one.
        this.activityResultCallback = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // The callback is not cleared after delivery, so it stays set for later results and for
        // onPause.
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

    @Override
    public Activity getActivity() {
        return this;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean hasPermission(String permission) {
        // Before API 23 permissions are granted at install time, so true is reported.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int result = this.checkSelfPermission(permission);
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

    protected void onPause() {
        super.onPause();

        if (appView != null) {
            // While a plugin awaits a result, the web view keeps running through the pause so that
            // result can still be handled.
            boolean keepRunning = activityResultCallback != null;
            appView.handlePause(keepRunning);
        }
    }

    protected void onResume() {
        super.onResume();

        if (appView == null) {
            return;
        }

        getWindow().getDecorView().requestFocus();
        appView.handleResume(true);
    }
}
