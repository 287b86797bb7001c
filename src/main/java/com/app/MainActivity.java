/*
 * Hosts the React Native screen for the JavaScript component "app". A custom delegate wraps the
 * root view in a gesture-handler root view and passes fixed launch options to JavaScript. Text
 * size ignores the system font scale, because the configuration is reset whenever fontScale
 * differs from 1. On creation the activity shows a splash screen, draws under a transparent status
 * bar and checks for upgrades. It then verifies the app signature and, if that fails, kills its
 * own process two seconds after showing a toast.
 */
package com.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.tencent.bugly.beta.Beta;
import com.ralrorix.common.util.SplashScreenUtil;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "app";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {

    // Returning this delegate is what makes createRootView and getLaunchOptions below take effect.
    return new MainActivityDelegate();

  }

  public class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate() {
      super(MainActivity.this, MainActivity.this.getMainComponentName());
    }

    @Override
    protected ReactRootView createRootView() {
      // Wrapping the root in the gesture-handler root view lets that library receive touches from
      // this React root.
      return new RNGestureHandlerEnabledRootView(MainActivity.this);
    }

    @Nullable
    @Override
    protected Bundle getLaunchOptions() {
      // These values reach JavaScript as the root component's initial props, and a new Bundle is
      // built on each call.
      Bundle bundle = new Bundle();
      bundle.putString("hostKey", "PROD");
      bundle.putBoolean("isCanChangeEvn", false);
      bundle.putBoolean("isShowEvn", true);
      bundle.putString("flavor", "uat");
      return bundle;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * 禁掉fontScale，字体大小固定不变
   */
  @Override
  public Resources getResources() {
    Resources resources = super.getResources();
    // Any scale other than exactly 1 is replaced by a default Configuration whose fontScale is 1.
    // For example, with a system scale of 1.3, sp sizes then render as if the scale were 1.0.
    if (resources.getConfiguration().fontScale != 1) {
      Configuration configuration = new Configuration();
      configuration.setToDefaults();
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    return resources;
  }

  /**
   * 禁掉fontScale，字体大小固定不变
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    if (newConfig.fontScale != 1) {
      // Called only for its side effect of resetting the scale before the superclass handles the
      // change.
      getResources();
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Shown before super.onCreate so the splash is in place before the React host starts.
    SplashScreenUtil.show(this, R.style.SplashScreen);
    super.onCreate(savedInstanceState);

    // Layout fullscreen lets content draw under the status bar, and the light flag gives dark
    // status icons.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    getWindow().setStatusBarColor(Color.TRANSPARENT);

    Beta.checkUpgrade(false, false);

    // The verifier checks the installed package against this fixed, colon-separated certificate
    // fingerprint.
    com.ralrorix.common.util.signature.SignatureVerifier signatureVerifier = new com.ralrorix.common.util.signature.SignatureVerifier(this, "05:D5:A7:03:17:74:2A:44:6F:C3:48:07:9D:FA:61:61:FD:14:6A:11");

    // 签名校验不通过时提示并结束进程
    if (!signatureVerifier.verify()) {
      Toast.makeText(this, "请下载官网版本应用", Toast.LENGTH_SHORT).show();

      // The 2000 ms delay gives the short toast time to show; the activity keeps running until the
      // process is killed.
      Handler handler = new Handler();

      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          android.os.Process.killProcess(android.os.Process.myPid());
        }
      }, 2000 );
    }
  }
}
