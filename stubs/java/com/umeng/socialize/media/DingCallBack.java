/* Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: DingTalk's answer screen. */
package com.umeng.socialize.media;

public class DingCallBack extends ShareCallbackActivity {
}
