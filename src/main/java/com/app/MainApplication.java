/*
 * Application entry point that owns the single React Native host and initialises process-wide
 * libraries. Multidex is installed in attachBaseContext, before onCreate runs. The host disables
 * developer support, uses the autolinked package list and loads its JS bundle from the path
 * CodePush provides, with "index" as the main module. onCreate sets up native library loading,
 * shared app utilities, push registration and the crash and upgrade SDK.
 */
package com.app;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.ralrorix.jpush.JPushProvider;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // attachBaseContext runs before onCreate, so classes in secondary dex files are loadable for
    // everything onCreate touches.
    MultiDex.install(this);
  }

  /**
   * Built once per process, and getReactNativeHost always returns this same instance.
   */
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          List<ReactPackage> packages = new PackageList(this).getPackages();
          return packages;
        }

        @Nullable
        @Override
        protected String getJSBundleFile() {
          // CodePush chooses the bundle file, so bundles it has downloaded take the place of the
          // packaged JS.
          return CodePush.getJSBundleFile();
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    SoLoader.init(this, /* native exopackage */ false);

    initEmpty(this);

    com.ralrorix.common.util.AppInitializer.init(this);

    // Configuration comes first; the provider is then created, initialised and registered with the
    // push manager, in that order.
    JPushProvider.configure("com.calvaro.hzyc.appstore.emember", MainActivity.class.getName());
    
    com.ralrorix.common.push.PushProvider pushProvider = new JPushProvider();
    pushProvider.init(this);
    com.ralrorix.common.push.PushManager.register(this, pushProvider);

    JPushInterface.initCrashHandler(this);
    
    SoLoader.init(this, /* native exopackage */ false);

    // Set before Bugly.init so the setting is already in place when the SDK starts.
    Beta.enableHotfix = false;
    Bugly.init(this, "", false);
  }

  private static void initEmpty(Context context) {
  }

}
