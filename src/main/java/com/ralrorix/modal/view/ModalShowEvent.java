/*
 * An event for a modal view, delivered to JS as topShow with an empty map as payload; the
 * constructor's view id names the target.
 */
package com.ralrorix.modal.view;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/** The modal has been shown: JS onShow. */
public class ModalShowEvent extends Event<ModalShowEvent> {

  public ModalShowEvent(int viewId) {
    super(viewId);
  }

  @Override
  public String getEventName() {
    return "topShow";
  }

  @Override
  protected WritableMap getEventData() {
    return Arguments.createMap();
  }
}
