/*
 * Receives Umeng share callbacks by inheriting ShareCallbackActivity unchanged.
 */
package com.ralrorix.share.apshare;

import com.umeng.socialize.media.ShareCallbackActivity;

public class ShareEntryActivity extends ShareCallbackActivity {

}
