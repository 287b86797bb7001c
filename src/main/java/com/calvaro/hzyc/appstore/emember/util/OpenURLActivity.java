/*
 * A web page screen for a URL passed in the intent, with an optional title and zoom setting. Every
 * link clicked stays inside the same WebView. The action bar gets back and forward buttons plus an
 * up arrow that closes the screen. Reflection forces the overflow menu into the action bar.
 */
package com.calvaro.hzyc.appstore.emember.util;

import com.dornezo.common.util.Logger;
import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvaro.hzyc.appstore.emember.BaseActivity;

import java.lang.reflect.Field;

public class OpenURLActivity extends BaseActivity {
	private static final String TAG = "OpenURLActivity";
	ActionBar actionBar;
	WebView webView = null;
	/*
	 * URL required; title and zoomable optional.
	 */
	String title = null;
	String url = null;
	/**
	 * Overwritten in onCreate, where a missing extra defaults to true.
	 */
	boolean zoomable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			this.title = getIntent().getStringExtra("title");
			this.url = getIntent().getStringExtra("url");
			// A missing "zoomable" extra means true, so zoom is on unless the caller passes false.
			this.zoomable = getIntent().getBooleanExtra("zoomable", true);
		} catch (Exception e) {
		}
		if (this.title == null) this.title = "";
		// With no URL, the screen loads a blank page instead of failing.
		if (this.url == null) this.url = "about:blank";

		// Force the overflow menu into the action bar even on devices with a menu key.

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// If the private field doesn't exist, getDeclaredField throws, the exception is
			// ignored, and the menu is left as it was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// presumably, not relevant
		}

		this.webView = new WebView(this);
		
		// Read from the new view before any page is loaded, so the icon below reflects only what
		// it reports at creation.
		Bitmap favIcon = webView.getFavicon();
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(this.zoomable);
		webSettings.setBuiltInZoomControls(this.zoomable);
		//使用宽视口并按概览模式缩放，使页面适配屏幕
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getInstance(TAG).info(url);
                view.loadUrl(url);
				return true;
			}
		});

		webSettings.setDefaultTextEncodingName("utf-8");
		
		webView.loadUrl(this.url);		

		setContentView(this.webView);
		
		this.actionBar = getActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(this.title);
        actionBar.setTitle(this.title);
        if (favIcon != null){
           Drawable icon = new BitmapDrawable(getApplicationContext().getResources(), favIcon);
           actionBar.setIcon(icon);
        }
		actionBar.show();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// IDs 1 and 2 map to goBack and goForward in onOptionsItemSelected. SHOW_AS_ACTION_ALWAYS
		// keeps them as visible buttons.
		MenuItem backButton = menu.add(0, 1, 0, "<");
		backButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem forwardButton = menu.add(0, 2, 0, ">");
		forwardButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow and ID 0 close the screen. Every item returns true and is treated as
		// handled.
		switch (item.getItemId()) {
		case android.R.id.home:
		case 0:
			finish();
			break;
		case 1:
			webView.goBack();
			break;
		case 2:
			webView.goForward();
			break;

		}
		return true;
	}

}
