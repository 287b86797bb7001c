/*
 * Reads a JS item map into a label, a value and a position; the label falls back to the value when
 * it is missing or null, and toString gives the label for the wheel to draw.
 */
package com.ralrorix.picker.view;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

/** One row of the wheel, from a JS item {label, value}; the wheel draws its label. */
public class WheelItem {

  private final String label;
  private final String value;
  private final int index;

  public WheelItem(ReadableMap item, int index) {
    this.value = text(item, "value");
    String label = text(item, "label");
    this.label = label != null ? label : value;
    this.index = index;
  }

  private static String text(ReadableMap item, String key) {
    if (!item.hasKey(key) || item.isNull(key)) {
      return null;
    }
    // Numbers come as doubles: whole ones print with no decimal part, so 3.0 becomes "3" while 2.5
    // stays "2.5".
    if (item.getType(key) == ReadableType.Number) {
      double number = item.getDouble(key);
      return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
    }
    return item.getString(key);
  }

  public String getValue() {
    return value;
  }

  public int getIndex() {
    return index;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label;
  }
}
