/*
 * Builds the list of React packages the host registers: the core package, gesture handling,
 * CodePush and the app's own package. Each call returns a fresh ArrayList, so a caller may add to
 * it.
 */
package com.facebook.react;

import android.app.Application;

import com.app.AppPackage;
import com.calvaro.hzyc.appstore.emember.R;
import com.facebook.react.shell.MainReactPackage;
import com.microsoft.codepush.react.CodePush;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The package list that React Native's autolinking generates: the libraries' packages and the app's own. */
public class PackageList {

  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public List<ReactPackage> getPackages() {
    // The application supplies the CodePush deployment key from its string resources and is also
    // handed to CodePush itself.
    Application application = reactNativeHost.getApplication();
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new RNGestureHandlerPackage(),
        new CodePush(application.getString(R.string.CodePushDeploymentKey), application, false),
        new AppPackage()));
  }
}
