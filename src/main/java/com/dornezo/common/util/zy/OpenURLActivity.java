/*
 * Shows a web page in a full-screen WebView under an action bar, and lets page script pass files
 * to a separate viewer. onCreate reads the title, url and zoom flags from the launching Intent and
 * sets up the WebView without caching. After each page finishes, script is injected that sends
 * unnamed or _blank window.open calls to UFTJavascriptInterface.open and sends window.close to
 * close. open resolves the address against the launch url and starts OpenFileActivity with a
 * one-entry JSON list. The action bar's home button finishes the activity.
 */
package com.dornezo.common.util.zy;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calvaro.hzyc.appstore.emember.BaseActivity;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.YCPubUtils;
import com.dornezo.common.webapp.OpenFileActivity;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenURLActivity extends BaseActivity {
	public class UFTJavascriptInterface {
		OpenURLActivity activity;

		public UFTJavascriptInterface(OpenURLActivity activity) {
			this.activity = activity;
		}

		/**
		 * Called by the injected window.open replacement. It wraps the address in a one-entry JSON
		 * array of {url, title} under the "list" extra, the same shape OpenURLListActivity parses.
		 * A bad launch address or a JSON failure is logged, and nothing is started.
		 */
		@JavascriptInterface
		public void open(String urlString) {
			try {
				Intent intent = new Intent(OpenURLActivity.this, OpenFileActivity.class);
				URI u = new URI(OpenURLActivity.this.url);

				// The title is the decoded last path segment, so "docs/r%20a.pdf" gives "r a.pdf".
				String s = Uri.decode(urlString);
				String title = s.substring(s.lastIndexOf("/") + 1);

				// An absolute address is taken as it is; a relative one is beside the current page.
				String url = Uri.parse(urlString).isAbsolute() ? urlString
						: u.getScheme() + "://" + u.getAuthority() + u.getPath() + "/../" + urlString;
				JSONArray files = new JSONArray();

				JSONObject file = new JSONObject();

				file.put("url", url);
				file.put("title", title);

				files.put(file);
				intent.putExtra("list", files.toString());

				OpenURLActivity.this.startActivity(intent);
			} catch (URISyntaxException e) {
				Logger.getInstance(TAG).error("URISyntaxException异常。" + e.getMessage());
			} catch (JSONException e) {
				Logger.getInstance(TAG).error("JSON转换异常。" + e.getMessage());
			}
		}

		/**
		 * Called by the injected window.close replacement; it finishes this activity through the
		 * outer close().
		 */
		@JavascriptInterface
		public void close() {
			Logger.getInstance(TAG).error("close");
			activity.close();
		}

		/**
		 * A null text becomes an empty message; the text is also written to the error log.
		 */
		public void toast(String text) {
			if (text == null)
				text = "";
			Logger.getInstance(TAG).error(text);
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}

	}

	public static final String TAG = "OpenURLActivity";
	ActionBar actionBar;
	WebView webView = null;
	String title = null;
	String url = null;
	boolean zoomable = false;

	/**
	 * Defaults to true; openNewWithURL launches nested instances with false.
	 */
	boolean isFirstLevel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 调用基类onCreate()

		final Intent intent = getIntent();
		try {
			title = intent.getStringExtra("title");
			url = intent.getStringExtra("url");
			// Missing extras give zoom enabled and first-level true; an empty title and
			// about:blank are filled in below.
			zoomable = intent.getBooleanExtra("zoomable", true);

			isFirstLevel = intent.getBooleanExtra("isFirstLevel", true);
		} catch (Exception e) {
		}
		if (title == null)
			title = "";
		if (url == null)
			url = "about:blank";

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection makes ViewConfiguration report no hardware menu key, so the action bar
			// shows its overflow menu even on devices with one; any failure is ignored.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

		webView = new WebView(this);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(zoomable);
		webSettings.setBuiltInZoomControls(zoomable);
		// Together with clearCache in onPageFinished, this makes every load fetch the page again.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// There is one dialog per client. It is shown at each page start but dismissed and set
			// to null at the first finish, so later navigations show no dialog.
			ProgressDialog dialog = YCPubUtils.createProgressDialog(OpenURLActivity.this, null, "加载中，请稍后……");

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getInstance(TAG).debug(url);
				view.loadUrl(url);
				return true;

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap facicon) {
				Logger.getInstance(TAG).debug(url);
				if (dialog != null)
					dialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// The isInjected flag stops a second wrap within one page. window.open(url) and
				// window.open(url, "_BLANK") go to uft.open, while window.open(url, "popup") keeps
				// the original behaviour.
				view.loadUrl("javascript:" + "if (!(typeof isInjected == typeof true)) {isInjected = true;window.originalOpen = window.open;window.open = function(url, name) {if (name) name = name.toLowerCase();if (!name || name.length == 0 || name == '_blank') uft.open(url); else window.originalOpen(url, name);};window.close = function() {uft.close();};}");
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				webView.clearCache(true);
				webView.clearFormData();
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

		});
		// The name "uft" must match the object the injected script calls.
		webView.addJavascriptInterface(new UFTJavascriptInterface(this), "uft");
		webView.loadUrl(url);
		setContentView(webView);
		actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true); /* 设定是否有上级屏幕 */
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setIcon(android.R.color.transparent);
		setTitle(title);

		// A blank or whitespace-only title shows a fixed back label instead.
		if (title.trim().length() == 0)
			actionBar.setTitle("返回");
		else
			actionBar.setTitle(title);

		actionBar.show();
	}

	/**
	 * Starts another instance with the same zoom setting, an empty title and isFirstLevel false.
	 */
	public void openNewWithURL(String url) {
		final Intent intent = new Intent(this, OpenURLActivity.class);
		intent.putExtra("zoomable", zoomable);
		intent.putExtra("isFirstLevel", false);
		intent.putExtra("url", url);
		intent.putExtra("title", "");
		this.startActivity(intent);
	}

	private void close() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and item id 0 finish the activity; id 1 steps back in WebView history. Every case
		// reports the item as handled.
		switch (item.getItemId()) {
		case android.R.id.home: /* 对应ActionBar的返回键的ID */
		case 0:
			this.finish();
			break;
		case 1:
			webView.goBack();
			break;
		default:
			break;
		}
		return true;
	}
}
