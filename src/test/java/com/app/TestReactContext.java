package com.app;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;

import org.robolectric.shadows.ShadowTrace;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A React context as the host makes it, whose JS side records what native code emits. */
public class TestReactContext extends ReactApplicationContext {

  /** Each call to a JS module: method name, then its arguments. */
  public final List<Object[]> jsCalls = new ArrayList<>();

  private UIManagerModule uiManager;

  public TestReactContext(Context context, Activity current) {
    super(context);
    ReactChoreographer.initialize();
    // React Native's event frames reuse one trace cookie, which the device tolerates.
    ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false);
    MessageQueueThread main = MessageQueueThreadImpl.create(MessageQueueThreadSpec.mainThreadSpec(),
        e -> { throw new RuntimeException(e); });
    initializeWithInstance(proxy(CatalystInstance.class, (method, args) -> {
      switch (method) {
        case "getNativeModule":
          return args[0] == UIManagerModule.class ? uiManager() : null;
        case "hasNativeModule":
          return args[0] == UIManagerModule.class;
        case "getReactQueueConfiguration":
          return proxy(ReactQueueConfiguration.class, (m, a) -> m.endsWith("Thread") ? main : null);
        default:
          return null;
      }
    }));
    onHostResume(current);
  }

  /** The UI manager as the host registers it, with the app's view managers. */
  public UIManagerModule uiManager() {
    if (uiManager == null) {
      uiManager = new UIManagerModule(this, new AppPackage().createViewManagers(this), 0);
    }
    return uiManager;
  }

  /** The view manager of that JS name from the app's registered package. */
  @SuppressWarnings("unchecked")
  public <T extends ViewManager> T viewManager(String name) {
    for (ViewManager manager : new AppPackage().createViewManagers(this)) {
      if (manager.getName().equals(name)) {
        return (T) manager;
      }
    }
    throw new AssertionError("no view manager " + name);
  }

  /** Every event dispatched to the UI manager's event dispatcher. */
  public List<Event> events() {
    List<Event> events = new ArrayList<>();
    uiManager().getEventDispatcher().addListener(events::add);
    return events;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
      Object value = answer.apply(method.getName(), args);
      Class<?> returns = method.getReturnType();
      if (value != null || !returns.isPrimitive() || returns == void.class) {
        return value;
      }
      return returns == boolean.class ? (Object) false : returns == long.class ? (Object) 0L : (Object) 0;
    });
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
