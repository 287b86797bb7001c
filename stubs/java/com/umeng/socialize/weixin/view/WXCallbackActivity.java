/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: WeChat's answer screen. */
package com.umeng.socialize.weixin.view;

import com.umeng.socialize.media.ShareCallbackActivity;

public class WXCallbackActivity extends ShareCallbackActivity {
}
