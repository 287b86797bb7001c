package com.app;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A React context as the host makes it, whose JS side records what native code emits. */
public class TestReactContext extends ReactApplicationContext {

  /** Each call to a JS module: method name, then its arguments. */
  public final List<Object[]> jsCalls = new ArrayList<>();

  public TestReactContext(Context context, Activity current) {
    super(context);
    onHostResume(current);
  }

  /** The module of that JS name, created by the app's registered package. */
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    for (NativeModule module : new AppPackage().createNativeModules(this)) {
      if (module.getName().equals(name)) {
        return (T) module;
      }
    }
    throw new AssertionError("no module " + name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      List<Object> call = new ArrayList<>();
      call.add(method.getName());
      if (args != null) {
        call.addAll(java.util.Arrays.asList(args));
      }
      jsCalls.add(call.toArray());
      return null;
    });
  }
}
