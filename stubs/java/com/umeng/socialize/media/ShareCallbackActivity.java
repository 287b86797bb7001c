/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: the screen a
 * platform app answers a share to. The answer's "errCode" (0 shared, -2 cancelled, else failed)
 * goes to the share's listener.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.ShareAction;

public class ShareCallbackActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ShareAction.onPlatformResponse(getIntent());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    ShareAction.onPlatformResponse(intent);
    finish();
  }
}
