package com.ralrorix.common.push;

import android.content.Context;

/** Holds the push provider that the app runs on. */
public final class PushManager {

  private static PushProvider provider;

  private PushManager() {
  }

  public static void register(Context context, PushProvider pushProvider) {
    provider = pushProvider;
  }
}
