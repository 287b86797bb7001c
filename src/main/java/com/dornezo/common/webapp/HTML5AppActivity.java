package com.dornezo.common.webapp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.uftobacco.common.yytcommonlib.R;
import com.calvaro.hzyc.appstore.emember.BaseActivity;
import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.custom.YCWebView;
import com.dornezo.common.resources.plugin.WebResourcesHelper;
import com.dornezo.common.views.TextButtonWithImage;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

@SuppressLint("ResourceAsColor")
public class HTML5AppActivity extends BaseActivity implements CordovaInterface {

	public static String TAG = "HTML5AppActivity";

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    protected CordovaWebView appView;

    protected CordovaPreferences preferences;

    protected ArrayList<PluginEntry> pluginEntries;

    protected int activityResultRequestCode;

    protected CordovaPlugin activityResultCallback = null;

	private String url=null;

	private ActionBar actionBar;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	loadConfig();
    	

        super.onCreate(savedInstanceState);

        actionBar = getActionBar();
        
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.header_view);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(YYTCordovaActivity.navColor)));
		}

		if (Build.VERSION.SDK_INT >= 19) {
			// Remote inspection of the pages is for debug builds only.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
    	
		if ("LANDSCAPE".equals(getIntent().getStringExtra("orientation"))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
     	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
     	
        super.onCreate(savedInstanceState);
        

        try {
            url = getIntent().getStringExtra("url");
        }
        catch (Exception e) {
        }
        if (url == null)
            url = "about:blank";
        
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			loadUrl(WebResourcesHelper.getWebUrl(getApplicationContext()) + "/default/" + url);
		} else {
			loadUrl(url);
		}
		
		TextButtonWithImage title = (TextButtonWithImage) actionBar.getCustomView().findViewById(R.id.header_view_title);
		title.textView.setText(getIntent().getStringExtra("title"));

    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        preferences.setPreferencesBundle(getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
    }

    protected void createViews() {
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(appView.getView());

        appView.getView().requestFocusFromTouch();
    }

    public void loadUrl(String url) {
        if (appView == null) {
            this.appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, preferences));
            this.createViews();
            if (!appView.isInitialized()) {
            	// drop the second configured plugin entry before initializing
            	this.pluginEntries.remove(1);
                this.appView.init(this, pluginEntries, preferences);
            }
        }

        if (appView.getEngine().getView() != null) {
            YCWebView webview = (YCWebView) appView.getEngine().getView();
        }

        appView.getCookieManager().setCookiesEnabled(true);

        this.appView.loadUrlIntoView(url, true);
    }

    /**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     *
     * @param command  The command object
     * @param intent   The intent to start
     * @param requestCode    The request code that is passed to callback to identify the activity
     */
    @Override
    @SuppressWarnings("deprecation")
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param intent      An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = this.activityResultCallback;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * @return the shared ExecutorService.
     */
    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public boolean hasPermission(String permission) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED == checkSelfPermission(permission);
        }
        else
            return true;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String [] permissions) {
    }

    @Override
    protected void onPause() {
        super.onPause();


        if (this.appView != null) {
            // If an activity was started for result, keep WebView JavaScript timers running
            // while waiting for its callback
            boolean keepRunning = this.activityResultCallback != null;
            this.appView.handlePause(keepRunning);
        }

    }

    @Override
    protected void onResume() {


        super.onResume();

        if (this.appView == null) {
            return;
        }
        
	 	View decorView = getWindow().getDecorView();

        // Force window to have focus, so application always receives user input.
    		decorView.requestFocus();
        
        
        this.appView.handleResume(true);
    }
    
    
}
