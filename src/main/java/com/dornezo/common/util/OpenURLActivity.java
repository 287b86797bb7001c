/*
 * Shows a single WebView that loads the "url" extra under an action bar titled with the "title"
 * extra, with back and forward buttons in the menu. Zoom follows the "zoomable" extra, JavaScript
 * is on, and every link navigation stays inside this WebView. A missing title becomes empty and a
 * missing url becomes about:blank.
 */
package com.dornezo.common.util;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvaro.hzyc.appstore.emember.BaseActivity;

import java.lang.reflect.Field;

public  class OpenURLActivity extends BaseActivity {
    private static final String TAG = "OpenURLActivity";
    ActionBar actionBar;
    WebView webView = null;
    String title = null;
    String url = null;
    boolean zoomable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            title = getIntent().getStringExtra("title");
            url = getIntent().getStringExtra("url");
            zoomable = getIntent().getBooleanExtra("zoomable", true); //默认页面可缩放
        } catch (Exception e) {
        }
        // The defaults apply whenever an extra is missing, not only after an exception.
        if (title == null)
            title = "";
        if (url == null)
            url = "about:blank";

        // force overflow menu on ActionBar.
        try{
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets the hidden sHasPermanentMenuKey field to false through reflection so devices
            // with a hardware menu key still show the overflow menu; a missing field or denied
            // access is ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
            // 忽略
        }

        //创建WebView并加载url
        webView = new WebView(this);
        //显示网页图标
        Bitmap bm = webView.getFavicon();
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(zoomable);
        webSettings.setBuiltInZoomControls(zoomable);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Each link is logged and loaded in this same WebView instead of being handed to an
        // external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.getInstance(TAG).info(url);
                view.loadUrl(url);
                return true;
            }
        });
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.loadUrl(url);
        setContentView(webView);
        actionBar = getActionBar();
        //设置ActionBar左侧返回键
        actionBar.setDisplayHomeAsUpEnabled(true);
        //设置标题
        setTitle(title);
        actionBar.setTitle(title);
        //显示网页图标
        if (bm != null) {
            BitmapDrawable d = new BitmapDrawable(this.getApplicationContext().getResources(), bm);

            actionBar.setIcon(d);
        }
        actionBar.show();
    }

    @Override
    //创建上一页下一页按钮
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 map to goBack and goForward in onOptionsItemSelected; both always appear as
        // action buttons.
        menu.add(Menu.NONE, 1, Menu.NONE, "<").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 2, Menu.NONE, ">").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //     Menu_Item 与 switchcase 对应
        switch (item.getItemId()) {
        // The up arrow enabled in onCreate and id 0 both close the activity, though no menu item
        // uses id 0. goBack and goForward do nothing without history, and every selection is
        // reported as handled.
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
       default:
            break;
        }
        return true;
    }

}
