package com.app;

import com.bradetro.update.RNUpdateModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralrorix.aliyunoss.AliYunOssModule;
import com.ralrorix.loading.RNLoadingModule;
import com.ralrorix.modal.YxModalViewManager;
import com.ralrorix.picker.view.WheelPickerManager;
import com.ralrorix.scan.module.ScanModule;
import com.ralrorix.share.UmengShareModule;

import java.util.Arrays;
import java.util.List;

/** The app's own native modules and view managers, as autolinking registers them through PackageList. */
public class AppPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new RNLoadingModule(reactContext),
        new ScanModule(reactContext),
        new RNUpdateModule(reactContext),
        new UmengShareModule(reactContext),
        new AliYunOssModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(new WheelPickerManager(), new YxModalViewManager());
  }
}
