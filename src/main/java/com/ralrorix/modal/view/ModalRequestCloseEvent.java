/*
 * An event for a modal view, delivered to JS under the name topRequestClose with an empty map as
 * payload; the view id passed in picks the target.
 */
package com.ralrorix.modal.view;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/** Back was pressed on the modal: JS onRequestClose. */
public class ModalRequestCloseEvent extends Event<ModalRequestCloseEvent> {

  public ModalRequestCloseEvent(int viewId) {
    super(viewId);
  }

  @Override
  public String getEventName() {
    return "topRequestClose";
  }

  @Override
  protected WritableMap getEventData() {
    return Arguments.createMap();
  }
}
