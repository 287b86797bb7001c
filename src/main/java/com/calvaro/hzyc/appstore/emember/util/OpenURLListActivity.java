/*
 * Shows several web pages in one WebView. The "list" extra is a JSON array of {title, url}
 * objects, and "showOnOpen" picks the first page shown. With more than one entry, a dropdown in
 * the action bar switches pages; with exactly one, its title is shown and its URL loaded directly.
 * An empty or unparsable list returns a result with status false and finishes. The "clearCache"
 * extra ("THIS" or "ALL") makes the view clear its cache after each page load, and "showMenu" set
 * to false disables long press.
 */
package com.calvaro.hzyc.appstore.emember.util;

import com.dornezo.common.util.Logger;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import com.calvaro.hzyc.appstore.emember.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Open multiple pages with one intent.
 */
public class OpenURLListActivity extends Activity {
	private static final String TAG = "OpenURLListActivity";
	ActionBar actionBar;
	WebView webView = null;
	String title = null;
	String url = null;
	boolean zoomable = false;
	/**
	 * After onCreate this is never null, because an unparsable list becomes an empty array.
	 */
	JSONArray list  = null;
	/**
	 * Index of the entry on screen. It is clamped so it never exceeds the last entry.
	 */
	int currentIndex = 0;
	/**
	 * 0 means none, 1 means "THIS", 2 means "ALL". Only > 0 is tested, so both values behave the
	 * same.
	 */
	int clearCache = 0;
	boolean showMenu = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String listString = null;
		String clearCacheStr = null;
		// If reading extras throws, the exception is swallowed and the defaults set below apply.
		try {
			this.zoomable = intent.getBooleanExtra("zoomable", true);
			listString = intent.getStringExtra("list");
			this.currentIndex = intent.getIntExtra("showOnOpen", 0);
			clearCacheStr = intent.getStringExtra("clearCache");
			this.showMenu = intent.getBooleanExtra("showMenu", true);
		} catch (Exception e) {}
		
		if (listString == null) listString = "[]";
		if (clearCacheStr == null) clearCacheStr = "NO";
		try{
			this.list = new JSONArray(listString);
		}catch(Exception e2){
			this.list = new JSONArray();
		}
		// Here setActionBar never runs and webView stays null; the activity finishes with status
		// false.
		if (this.list.length() == 0){
			returnMessage(false, "列表错误");
		}else{
			
			// For example, showOnOpen 5 with 3 entries becomes 2.
			if (this.currentIndex > this.list.length() - 1){
				this.currentIndex = this.list.length() - 1;
			}
			
			if ("THIS".equals(clearCacheStr)){
				this.clearCache = 1;
			}else if ("ALL".equals(clearCacheStr)){
				this.clearCache = 2;
			}
			
			this.webView = new WebView(this);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(this.zoomable);
			webSettings.setBuiltInZoomControls(this.zoomable);
			this.webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Logger.getInstance(TAG).debug(url);
					view.loadUrl(url);
					return true;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (clearCache > 0){
						// clearCache(true) also deletes the disk cache, not only the in-memory
						// one.
						view.clearCache(true);
					}
				}
			});
			//去掉长按
			if (!this.showMenu){
				// Consuming the long press stops the view's context menu and text selection.
				webView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
				webView.setLongClickable(false);
			}
			setContentView(this.webView);		

			setActionBar();
		}
	}
	private void setActionBar(){
	    Bitmap favIcon = webView.getFavicon();
		this.actionBar = getActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setDisplayShowTitleEnabled(false);
        if (favIcon != null){
           Drawable icon = new BitmapDrawable(getApplicationContext().getResources(), favIcon);
           actionBar.setIcon(icon);
        }
		actionBar.show();
		// Several entries switch the action bar to a list dropdown. A single entry uses a plain
		// title.
		if (this.list.length() > 1){
			this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			List<String> filenamesList = getFilenames();
			if (this.list.length() > 1){
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					this,
					R.layout.openurllistdropdown,
					android.R.id.text1,
					filenamesList);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
				this.actionBar.setListNavigationCallbacks(dataAdapter, new  ActionBar.OnNavigationListener(){
					// The first callback after the adapter is installed counts as the initial
					// selection. It only moves the dropdown to currentIndex; the page itself is
					// loaded by the openURL call below.
					boolean initializing = true;
					@Override
					public boolean onNavigationItemSelected(int item, long id) {
						Logger.getInstance(TAG).info(String.valueOf(item));
						Logger.getInstance(TAG).info(String.valueOf(id));
						boolean isProcessed = false;
						if (initializing){
							actionBar.setSelectedNavigationItem(currentIndex);
							initializing = false;
						}else{
							// Reselecting the current entry does nothing. Any other entry is
							// loaded.
							if (item != currentIndex){
								actionBar.setSelectedNavigationItem(item);
								openURL(item);	
								isProcessed = true;
							}
						}
						return isProcessed;
					}
				});
				this.openURL(this.currentIndex);
			}

		}else{
			this.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			this.actionBar.setDisplayShowTitleEnabled(true);
			// If the single entry isn't a JSON object, no title is set and nothing is loaded.
			JSONObject jo = this.list.optJSONObject(0);
			if (jo != null){
				this.actionBar.setTitle(jo.optString("title", "无标题"));
				webView.loadUrl(jo.optString("url", "about:blank"));
			}
		}
        
	}
	/**
	 * Entries that aren't JSON objects are ignored, and a missing title or URL falls back to a
	 * default. The view is cleared with about:blank before the new URL loads.
	 */
	private void openURL(int index){
		JSONObject jo = this.list.optJSONObject(index);
		if (jo != null){
			this.actionBar.setSelectedNavigationItem(index);
			this.currentIndex = index;
			String title = jo.optString("title", "无标题");
			String url = jo.optString("url", "about:blank");
			this.actionBar.setTitle(title);
			this.webView.loadUrl("about:blank");
			this.webView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown, so the up arrow is the only item that
		// reaches onOptionsItemSelected.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	
	/**
	 * Always returns RESULT_OK, so callers tell success from failure by the "status" boolean.
	 * "msg" is added only when a message is given.
	 */
	private void returnMessage(boolean status,String message){
		final Intent msg = new Intent();
		msg.putExtra("status", status);
		if (message != null) {
			msg.putExtra("msg", message);
		}
		
		setResult(RESULT_OK, msg);
		finish();
	}
	/**
	 * Titles in list order, skipping entries that aren't objects. A missing title gets the
	 * default.
	 */
	private List<String> getFilenames(){
		List<String> filenames = new ArrayList<String>();
		for (int i = 0; i < this.list.length(); i++){
			JSONObject jo = this.list.optJSONObject(i);
			if (jo != null){
				filenames.add(jo.optString("title", "无标题"));
			}
		}
		return filenames;
	}
}
