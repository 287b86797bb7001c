/*
 * Registers the "YxModal" view manager. It creates ReactModalHostView instances, passes three
 * props to them and forwards the dialog's show and request-close callbacks to JavaScript. After
 * each batch of prop updates it calls showOrUpdate so the dialog applies them together. When a
 * view is dropped, the view's own teardown runs. Layout uses ModalShadowNode, and state updates
 * hand the view the current screen size.
 */
package com.ralrorix.modal;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.StateWrapper;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.ralrorix.modal.view.ModalRequestCloseEvent;
import com.ralrorix.modal.view.ModalShadowNode;
import com.ralrorix.modal.view.ModalShowEvent;
import com.ralrorix.modal.view.ReactModalHostView;
import com.ralrorix.modal.view.ScreenSizeUtil;

import java.util.Map;

@ReactModule(name = YxModalViewManager.REACT_CLASS)
public class YxModalViewManager extends ViewGroupManager<ReactModalHostView> {

  public static final String REACT_CLASS = "YxModal";

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Maps the native event names to the JavaScript handler props. ModalRequestCloseEvent and
    // ModalShowEvent must emit these same names to be delivered.
    return MapBuilder.<String, Object>builder()
      .put("topRequestClose", MapBuilder.of("registrationName", "onRequestClose"))
      .put("topShow", MapBuilder.of("registrationName", "onShow"))
      .build();
  }

  @Override
  public Class<? extends LayoutShadowNode> getShadowNodeClass() {
    return ModalShadowNode.class;
  }

  /**
   * Like the other prop setters, it passes the value straight to the view. The dialog picks it up
   * in showOrUpdate after the update batch.
   */
  @ReactProp(name = "animationType")
  public void setAnimationType(final ReactModalHostView view, String animationType) {
    view.setAnimationType(animationType);
  }

  @ReactProp(name = "hardwareAccelerated")
  public void setHardwareAccelerated(final ReactModalHostView view, boolean hardwareAccelerated) {
    view.setHardwareAccelerated(hardwareAccelerated);
  }

  @ReactProp(name = "transparent")
  public void setTransparent(final ReactModalHostView view, boolean transparent) {
    view.setTransparent(transparent);
  }

  @Override
  protected void addEventEmitters(final ThemedReactContext reactContext, final ReactModalHostView view) {
    // Each listener tags its event with this view's id, so JavaScript routes it to the matching
    // component.
    final EventDispatcher eventDispatcher =
      reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
    view.setOnRequestCloseListener(
      new ReactModalHostView.OnRequestCloseListener() {
        @Override
        public void onRequestClose(DialogInterface dialog) {
          eventDispatcher.dispatchEvent(new ModalRequestCloseEvent(view.getId()));
        }
      });
    view.setOnShowListener(
      new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          eventDispatcher.dispatchEvent(new ModalShowEvent(view.getId()));
        }
      });
  }

  @Override
  public LayoutShadowNode createShadowNodeInstance() {
    // Matches getShadowNodeClass so the declared and created shadow node types agree.
    return new ModalShadowNode();
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ReactModalHostView createViewInstance(ThemedReactContext reactContext) {
    return new ReactModalHostView(reactContext);
  }

  @Override
  protected void onAfterUpdateTransaction(ReactModalHostView view) {
    // The superclass finishes the transaction first, and only then is the dialog shown or updated
    // with every new prop in place.
    super.onAfterUpdateTransaction(view);
    view.showOrUpdate();
  }

  @Override
  public void onDropViewInstance(ReactModalHostView view) {
    // The view's own onDropInstance runs after the superclass has handled the drop.
    super.onDropViewInstance(view);
    view.onDropInstance();
  }

  @Override
  public Object updateState(
    ReactModalHostView view,
    ReactStylesDiffMap props,
    StateWrapper stateWrapper) {
    Context context = view.getContext();
    // Computed on every state update, so a rotation or resize reaches the view the next time state
    // changes.
    Point screenSize = ScreenSizeUtil.getScreenSize(context);

    // The screen's x and y are passed as the width and height for the view's state.
    view.updateState(stateWrapper, screenSize.x, screenSize.y);
    // Returns null because the view already received the state and needs no extra object.
    return null;
  }
}
