package com.ralrorix.share.ddshare;

import com.umeng.socialize.media.DingCallBack;

//钉钉回调
public class DDShareActivity extends DingCallBack {

}
