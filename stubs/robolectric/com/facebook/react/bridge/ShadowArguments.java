/*
 * Host stand-in (Robolectric shadow) for React Native's JNI-backed maps and arrays: the JVM has no
 * native bridge, so Arguments hands out React Native's own Java-only map and array.
 */
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
