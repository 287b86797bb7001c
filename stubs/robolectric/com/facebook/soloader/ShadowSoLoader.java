/*
 * Host stand-in (Robolectric shadow) for React Native's native loader: the JVM has no Android .so
 * files to load, so SoLoader.init puts SoLoader in its own test mode, where it loads nothing.
 */
package com.facebook.soloader;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
    SoLoader.setInTestMode();
  }
}
