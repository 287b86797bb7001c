package com.dornezo.common;

import android.content.Intent;

import com.calvaro.hzyc.appstore.emember.EMember;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The running EMember page as Cordova's bridge sees it: plugins called by name, results read back. */
public class CordovaPage {

  public final ActivityController<EMember> controller;
  public final EMember activity;
  public final CordovaWebView appView;
  private final NativeToJsMessageQueue toPage;

  public CordovaPage() {
    this(new Intent());
  }

  public CordovaPage(Intent intent) {
    controller = Robolectric.buildActivity(EMember.class, intent).setup();
    activity = controller.get();
    ShadowLooper.idleMainLooper();
    appView = ReflectionHelpers.getField(activity, "appView");
    toPage = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
    // What the page's cordova.js does when it loads: turn the native-to-JS bridge on.
    toPage.setBridgeMode(0);
  }

  /** Calls the plugin of that feature name as the bridge does, and returns what it answered. */
  public Call exec(String feature, String action, Object... args) throws Exception {
    Call call = new Call(appView);
    CordovaPlugin plugin = appView.getPluginManager().getPlugin(feature);
    call.handled = plugin.execute(action, new JSONArray(args), call);
    ShadowLooper.idleMainLooper();
    return call;
  }

  /** The JavaScript native code has sent to the page since the last call, or null. */
  public String js() {
    ShadowLooper.idleMainLooper();
    return toPage.popAndEncodeAsJs();
  }

  /** A page callback: every result the plugin sent to it. */
  public static class Call extends CallbackContext {
    public final List<PluginResult> results = new ArrayList<>();
    public boolean handled;

    Call(CordovaWebView webView) {
      super("test-callback", webView);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      results.add(result);
    }

    public PluginResult last() {
      return results.isEmpty() ? null : results.get(results.size() - 1);
    }
  }
}
