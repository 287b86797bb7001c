/*
 * Carries one WheelItem to JS under the event name CustomWheelPickerSelectEvent, with its label,
 * value and index in the payload.
 */
package com.ralrorix.picker.view;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/** The wheel's selected item, to JS as onValueChange({label, value, index}). */
public class WheelSelectEvent extends Event<WheelSelectEvent> {

  private final WheelItem item;

  public WheelSelectEvent(int viewId, WheelItem item) {
    super(viewId);
    this.item = item;
  }

  @Override
  public String getEventName() {
    return "CustomWheelPickerSelectEvent";
  }

  @Override
  protected WritableMap getEventData() {
    WritableMap data = Arguments.createMap();
    // value is null when the JS item had none, and label is null too when both keys were missing.
    data.putString("label", item.getLabel());
    data.putString("value", item.getValue());
    data.putInt("index", item.getIndex());
    return data;
  }
}
