package com.ralrorix.common.push;

import android.content.Context;

/** A vendor push service that the app registers with PushManager. */
public interface PushProvider {

  /** Starts the vendor's push service for this app. */
  void init(Context context);
}
