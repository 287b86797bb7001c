/*
 * Shows one or more web pages from a JSON list passed in the launching intent, with an action-bar
 * drop-down to switch between pages when the list has more than one entry. onCreate reads the
 * extras, parses and checks the list, then builds a single WebView that every page is loaded into.
 * setActionBar chooses between list navigation and a plain title and loads the first page. The
 * list, currentIndex and actionBar fields are shared by the navigation callback and openURL, so
 * setActionBar must run after the list is parsed and the WebView exists.
 */
package com.dornezo.common.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import com.uftobacco.common.yytcommonlib.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenURLListActivity extends Activity {
	private static final String TAG = "OpenURLListActivity";
	WebView webView = null;
	String title = null;
	String url = null;
	boolean zoomable = false;
	JSONArray list = null;
	int currentIndex = 0;
	/**
	 * Any value above zero makes the WebView clear its cache after each page finishes loading.
	 */
	int clearCache = 0; // 0:不清除；1：清除当前页缓存；2：清除所有窗口缓存
	ActionBar actionBar;
	boolean showMenu = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String jsonArray = null; 
		String jsonCache = null;
		try {
			zoomable = intent.getBooleanExtra("zoomable", true);
			jsonArray = intent.getStringExtra("list");
			currentIndex = intent.getIntExtra("showOnOpen", 0);
			jsonCache = intent.getStringExtra("clearCache");
			showMenu = intent.getBooleanExtra("showMenu", true);
		} catch (Exception e) {
		}
		
		// Missing extras fall back to an empty list and no cache clearing, so the parsing below
		// never sees null.
		if (jsonArray == null) jsonArray = "[]";
		if (jsonCache == null) jsonCache = "NO";
		
		try {
			list = new JSONArray(jsonArray);
		} catch (Exception e) {
			// Malformed JSON is treated like an empty list, which returns a failure message and
			// finishes the activity before any view is created.
			list = new JSONArray();
		}
		if (list.length() == 0) {
			this.returnMessage(false, "列表错误");
			return;
		}
		
		// Only an index past the end is pulled back, e.g. showOnOpen 5 with 3 entries becomes 2.
		if (currentIndex > list.length() - 1)
			currentIndex = list.length() - 1;

		if ("THIS".equals(jsonCache)) {
			clearCache = 1;
		} else if ("ALL".equals(jsonCache)) {
			clearCache = 2;
		}
		
		webView = new WebView(this);
		
		// 获取webview的设置
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(zoomable);
		settings.setBuiltInZoomControls(zoomable);

		webView.setWebViewClient(new WebViewClient() {
			// 在本地loading网页
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getInstance(TAG).debug(url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (OpenURLListActivity.this.clearCache > 0) {
					view.clearCache(true);
				}
			}

		});
		
		if (!showMenu) {
			// With the menu hidden, long presses are consumed so the WebView shows no context
			// actions.
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			
			webView.setLongClickable(false);
		}
		
		setContentView(webView);
		setActionBar();			
	}

	private void setActionBar() {
		Bitmap iconBtm = webView.getFavicon();

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		if (iconBtm != null) {
			BitmapDrawable iconDrawable = new BitmapDrawable(getApplicationContext()
					.getResources(), iconBtm);
			actionBar.setIcon(iconDrawable);
		}
		actionBar.show();

		// A list of two or more entries gets a drop-down of titles; a single entry is shown
		// directly with its title in the action bar.
		if (list.length() > 1) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

			List<String> filenames = getFilenames();
			if (list.length() <= 1)
				return;

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, R.layout.openurllistdropdown, android.R.id.text1,
					filenames);
			spinnerArrayAdapter
					.setDropDownViewResource(android.R.layout.simple_list_item_1);

			actionBar.setListNavigationCallbacks(spinnerArrayAdapter,
					new ActionBar.OnNavigationListener() {

						boolean initializing = true;

						@Override
						public boolean onNavigationItemSelected(
								int itemPosition, long itemId) {
							Logger.getInstance(TAG).info(
									String.valueOf(itemPosition));
							Logger.getInstance(TAG).info(
									String.valueOf(itemId));

							// The first callback comes from installing the adapter, not from the
							// user, so it only moves the selection to currentIndex and returns
							// without loading.
							if (initializing) {
								actionBar.setSelectedNavigationItem(currentIndex);
								initializing = false;
								return false;
							}

							// Picking the page already shown does not reload it.
							if (itemPosition == currentIndex)
								return false;

							actionBar.setSelectedNavigationItem(itemPosition);
							openURL(itemPosition);
							return true;
						}
					});

			// The starting page is loaded here, not by the navigation callback.
			openURL(currentIndex);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);

			JSONObject object = list.optJSONObject(0);
			if (null != object) {
				// Entries without a title or url get a default title and a blank page.
				actionBar.setTitle(object.optString("title", "无标题"));
				webView.loadUrl(object.optString("url", "about:blank"));
			}
		}
	}

	private void openURL(int index) {
		// A position whose entry is not a JSON object is ignored, so the current page stays.
		JSONObject object = list.optJSONObject(index);
		if (null == object)
			return;

		actionBar.setSelectedNavigationItem(index);
		currentIndex =  index;
		String title = object.optString("title", "无标题");
		String url = object.optString("url",
				"about:blank");
		actionBar.setTitle(title);
		webView.loadUrl("about:blank");
		webView.loadUrl(url);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu, so the home button is the only action-bar item
		// that reaches onOptionsItemSelected.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
			    finish();
			    break;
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

	private void returnMessage(boolean status, String message) {
		// The result code is always RESULT_OK; the caller reads success from the "status" extra
		// and the reason from "msg".
		Intent intent = new Intent();
		intent.putExtra("status", status);
		if (message != null) {
			intent.putExtra("msg", message);
		}
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	private List<String> getFilenames() {
		List<String> filenames = new ArrayList<String>();

		JSONObject object;
		// Entries that are not JSON objects are skipped, and entries without a title show the
		// default title.
		for (int i = 0; i < this.list.length(); i++) {
			object = this.list.optJSONObject(i);
			if (null == object)
				continue;
			filenames.add(object.optString("title", "无标题"));
		}

		return filenames;
	}
}
