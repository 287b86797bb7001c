/*
 * Bridges JavaScript to the in-app update downloader. checkUpdate reads options from a JS map,
 * builds a DownloadManager from them and starts it on the current activity. The module listens for
 * activity events, which it forwards to the manager, and for download progress. Progress and
 * completion are relayed to JavaScript as "app_update" events whose "type" field is "progress" or
 * "complete", and each event is posted on the UI thread. A cancel is reported through the callback
 * with "cancel". Each call replaces mDownloadManager, so only the latest manager receives activity
 * results.
 */
package com.bradetro.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Objects;

public class RNUpdateModule extends ReactContextBaseJavaModule implements ActivityEventListener, DownloadManager.ProgressListener {

  private final String EVEN_APP_UPDATE = "app_update";

  private final String TAG_UPDATE_TYPR = "type";

  private final String EXTRA_UPDATE_PROGRESS = "progress";

  private ReactApplicationContext reactContext;

  private DownloadManager mDownloadManager;

  public RNUpdateModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.reactContext.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this exact name.
    return "bradetro_update";
  }

  @ReactMethod
  @RequiresApi(api = Build.VERSION_CODES.KITKAT)
  public void checkUpdate(ReadableMap readableMap, final Callback callback) {
    try {
      // Optional keys fall back to an empty string, or to false for updateNow, when they are
      // absent.
      String title = "";
      if (readableMap.hasKey("appUpdateVersion")) {
        title = readableMap.getString("appUpdateVersion");
      }
      String message = "";
      if (readableMap.hasKey("updateMessage")) {
        message = readableMap.getString("updateMessage");
      }

      String language = "";
      if (readableMap.hasKey("language")) {
        language = readableMap.getString("language");
      }

      String updateTitle = "";
      if (readableMap.hasKey("updateTitle")) {
        updateTitle = readableMap.getString("updateTitle");
      }

      String sureText = "";
      if (readableMap.hasKey("sureText")) {
        sureText = readableMap.getString("sureText");
      }
      String cancelText = "";
      if (readableMap.hasKey("cancelText")) {
        cancelText = readableMap.getString("cancelText");
      }

      boolean updateNow = false;
      if (readableMap.hasKey("updateNow")) {
        updateNow = readableMap.getBoolean("updateNow");
      }

      // These keys are read without hasKey, so a missing boolean or int key throws. The catch
      // below swallows the exception, and no download starts.
      boolean forceUpdate = readableMap.getBoolean("forceUpdate");
      String md5 = readableMap.getString("md5");

      String url = readableMap.getString("updateUrl");
      int upgradeChannelType = readableMap.getInt("upgradeChannelType");

      DownloadManager.Builder builder;

      builder = new DownloadManager.Builder()
        .setShowDialog(true)
        .setForceUpdate(forceUpdate)
        .setMd5(md5)
        .setUpdateNow(updateNow)
        .setVersion(title)
        .setTitle(updateTitle)
        .setSureText(sureText)
        .setCancelText(cancelText)
        .setMessage(message);

      // "hk" maps to ZH_HK, "en" to EN and "tw" to ZH_TW. Any other non-empty value, such as "fr",
      // maps to ZH_CH. An empty value leaves the builder's default language.
      if (!TextUtils.isEmpty(language)) {
        if (language.equals("hk")) {
          builder.setLanguage(DownloadManager.Language.ZH_HK);
        } else if (language.equals("en")) {
          builder.setLanguage(DownloadManager.Language.EN);
        } else if (language.equals("tw")) {
          builder.setLanguage(DownloadManager.Language.ZH_TW);
        } else {
          builder.setLanguage(DownloadManager.Language.ZH_CH);
        }
      }

      // Type 1 sets the URL as primary and type 2 as secondary. Any other value, such as 0, passes
      // the URL to neither.
      if (upgradeChannelType == 1) {
        builder.setPrimaryUrl(url);
      } else if (upgradeChannelType == 2) {
        builder.setSecondaryUrl(url);
      }

      mDownloadManager = builder.build();

      // Registering this module is what makes onProgress and onComplete below fire.
      mDownloadManager.setProgressListener(this);

      mDownloadManager.setDownloadListener(new DownloadManager.DownloadListener() {
        @Override
        public void onConfirm() {}

        @Override
        public void onCancel() {
          // Only cancel reaches the JS callback; confirm does nothing here, and progress and
          // completion go out as events.
          callback.invoke("cancel");
        }
      });

      // If no activity is current, this throws NullPointerException, which the catch below
      // absorbs.
      mDownloadManager.start(Objects.requireNonNull(reactContext.getCurrentActivity()));
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // An activity result can arrive before any checkUpdate call, hence the null check.
      if (mDownloadManager != null) {
        mDownloadManager.onActivityResult(activity, requestCode, resultCode, data);
      }
  }

  @Override
  public void onNewIntent(Intent intent) {

  }

  @Override
  public void onComplete() {
    // The event is dropped when no activity is current, because posting to the UI thread goes
    // through that activity.
    if (getCurrentActivity() != null) {
      getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WritableMap writableMap = Arguments.createMap();
          writableMap.putString(TAG_UPDATE_TYPR, "complete");
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVEN_APP_UPDATE, writableMap);
        }
      });
    }
  }

  @Override
  public void onProgress(final int progress) {
    if (getCurrentActivity() != null) {
      getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // For progress 42, JavaScript receives {type: "progress", progress: 42} on "app_update".
          WritableMap writableMap = Arguments.createMap();
          writableMap.putString(TAG_UPDATE_TYPR, "progress");
          writableMap.putInt(EXTRA_UPDATE_PROGRESS, progress);

          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVEN_APP_UPDATE, writableMap);
        }
      });
    }
  }
}
