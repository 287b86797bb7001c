/*
 * Bridges the Umeng share SDK to React Native under the name UmengShare. JavaScript configures the
 * SDK through init and the per-platform key setters, and can ask whether a target app is
 * installed. Each share method stores its promise in mPromise, builds a media object on the UI
 * thread, and passes it to a ShareAction that reports to the shared listener mListener. That
 * listener settles whichever promise was stored last, resolving with a platform's string constant
 * or rejecting with code "-1". Platforms cross the bridge as the four string constants, which
 * checkShareMedia maps to SHARE_MEDIA values.
 */
package com.ralrorix.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMEmoji;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.media.UMusic;

import java.util.List;

// 接收js调用可以继承 ReactContextBaseJavaModule
public class UmengShareModule extends ReactContextBaseJavaModule {

    /**
     * Bridge names for the four platforms; JavaScript passes these in, and a successful share
     * resolves with one of them.
     */
    public static final String WEIXIN = "WEIXIN";
    public static final String WEIXIN_CIRCLE = "WEIXIN_CIRCLE";
    public static final String ALIPAY = "ALIPAY";
    /**
     * Its value is "DINGTALK", not the field name, so callers must send that string.
     */
    public static final String DD = "DINGTALK";
    private ReactApplicationContext mReactContext;
    /**
     * Promise of the latest share call; every share method overwrites it and mListener reads it.
     */
    private Promise mPromise;
    /**
     * One callback serves every ShareAction built here, so outcomes are matched to mPromise rather
     * than to the call that started them.
     */
    UMShareListener mListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            if (mPromise != null) {
                // Success resolves with the constant for the platform, for example
                // SHARE_MEDIA.WEIXIN_CIRCLE resolves "WEIXIN_CIRCLE".
                if (platform.equals(SHARE_MEDIA.WEIXIN)) {
                    mPromise.resolve(WEIXIN);
                } else if (platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {
                    mPromise.resolve(WEIXIN_CIRCLE);
                } else if (platform.equals(SHARE_MEDIA.ALIPAY)) {
                    mPromise.resolve(ALIPAY);
                } else if (platform.equals(SHARE_MEDIA.DINGTALK)) {
                    mPromise.resolve(DD);
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if (mPromise != null) {

                // Errors and cancels both reject with code "-1", so only the message tells them
                // apart.
                mPromise.reject("-1", "分享失败");
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            if (mPromise != null) {

                mPromise.reject("-1", "分享取消");
            }
        }
    };

    public UmengShareModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext =  reactContext;



    }

    /**
     * ALIPAY is detected by resolving a VIEW intent for a URL scheme instead of scanning packages;
     * a non-null component means an installed activity handles it.
     */
    private boolean isInstallAlipay() {
        String alipay = "alipays://platformapi/startApp";
        Uri uri = Uri.parse(alipay);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(this.mReactContext.getPackageManager());
        return componentName != null;
    }

    private boolean isInstallDingDing() {
        String packageName = "com.alibaba.android.rimet";
        return this.isPackageAvailable(packageName);
    }

    private boolean isInstallWechat() {
        String packageName = "com.tencent.mm";
        return this.isPackageAvailable(packageName);
    }

    /**
     * Walks every installed package returned with no flags, returning true on the first exact name
     * match and false when the list is null or has no match.
     */
    private boolean isPackageAvailable(final String packageName) {
        PackageManager pm = this.mReactContext.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String installedName = packageInfos.get(i).packageName;
                // TextUtils.equals treats two nulls as equal and a single null as unequal, without
                // throwing.
                if (TextUtils.equals(installedName, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a bridge name to SHARE_MEDIA, for example "DINGTALK" to SHARE_MEDIA.DINGTALK; any other
     * string yields null, which callers pass on to setPlatform.
     */
    public SHARE_MEDIA checkShareMedia(String shareMedia) {
        SHARE_MEDIA media = null;
        switch (shareMedia) {
            case WEIXIN:
                media = SHARE_MEDIA.WEIXIN;
                break;
            case WEIXIN_CIRCLE:
                media = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case ALIPAY:
                media = SHARE_MEDIA.ALIPAY;
                break;
            case DD:
                media = SHARE_MEDIA.DINGTALK;
                break;

        }
        return media;
    }

    @ReactMethod
    public void init(String appKey) {
        // Initialises the Umeng SDK with the given app key, the channel label "umeng" and the
        // phone device type.
        UMConfigure.init(mReactContext, appKey, "umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    @ReactMethod
    public void isInstallApp(String shareMedia, Promise promise) {
        // WEIXIN and WEIXIN_CIRCLE share one check because both target the same app package.
        switch (shareMedia) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                promise.resolve(this.isInstallWechat());
                return;
            case ALIPAY:
                promise.resolve(this.isInstallAlipay());
                return;
            case DD:
                promise.resolve(this.isInstallDingDing());
                return;
        }
        // An unrecognised name gets false.
        promise.resolve(false);
    }

    @ReactMethod
    public void setAlipayConfig(String appId) {
        // Stores the app id the SDK uses for ALIPAY shares; no share happens here.
        PlatformConfig.setAlipay(appId);
    }

    @ReactMethod
    public void setDingConfig(String appKey) {
        PlatformConfig.setDing(appKey);
    }

    @ReactMethod
    public void setWechatConfig(String appId, String appSecret) {
        // Both id and secret are handed to the SDK's WEIXIN configuration in one call.
        PlatformConfig.setWeixin(appId, appSecret);
    }

    @ReactMethod
    public void shareGif(final String path, final String thumb, Promise promise) {
        // Stored before posting so the listener can find it; the ShareAction is built inside
        // runOnUiThread because bridge methods are not called on the UI thread.
        mPromise = promise;
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UMEmoji umGif = new UMEmoji(mReactContext, path);
                // A null or empty thumb skips the thumbnail.
                if (!TextUtils.isEmpty(thumb)) {
                    umGif.setThumb(new UMImage(mReactContext, thumb));
                }
                // A GIF goes to WeChat, the one platform of this module that takes an emoji.
                new ShareAction(getCurrentActivity())
                        .withMedia(umGif)
                        .setCallback(mListener)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .share();
            }
        });

    }


    @ReactMethod
    public void shareLink(final String title, final String shareMedia, final String des, final String thumb, final String url, Promise promise) {
        mPromise = promise;
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UMWeb web = new UMWeb(url);
                // Here only null skips the thumbnail; an empty string is still wrapped in a
                // UMImage.
                if (thumb != null) {
                    web.setThumb(new UMImage(getReactApplicationContext(), thumb));
                }
                //链接网页标题
                web.setTitle(title);
                //链接网页描述
                web.setDescription(des);
                // The target comes from checkShareMedia, so shareMedia must be one of the four
                // constant strings.
                new ShareAction(getCurrentActivity())
                        .withMedia(web)
                        .setCallback(mListener).setPlatform(checkShareMedia(shareMedia)).share();
            }
        });


    }

    @ReactMethod
    public void shareMusic(final String music, final String shareMedia, final String albumName, final String albumImageUrl, final String musicDataUrl, final String url, Promise promise) {
        mPromise = promise;
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // musicDataUrl is the media URL given to UMusic, while url is set separately as
                // its target URL.
                UMusic umMusic = new UMusic(musicDataUrl);
                umMusic.setTitle(music);//音乐标题
                umMusic.setDescription(albumName);//音乐描述
                if (!TextUtils.isEmpty(albumImageUrl)) {
                    umMusic.setThumb(new UMImage(mReactContext, albumImageUrl));//音乐缩略图
                }
                umMusic.setmTargetUrl(url);

                new ShareAction(getCurrentActivity())
                        .withMedia(umMusic)
                        .setCallback(mListener).setPlatform(checkShareMedia(shareMedia)).share();
            }
        });

    }


    @ReactMethod
    public void shareText(final String title, final String shareMedia, final String shareImageUrl, Promise promise) {
        mPromise = promise;
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Platform and callback are set first; share() is called only after the optional
                // image has been attached.
                ShareAction shareAction = new ShareAction(getCurrentActivity()).withText(title).setPlatform(checkShareMedia(shareMedia))
                        .setCallback(mListener);

                if (shareImageUrl != null) {
                    shareAction.withMedia(new UMImage(mReactContext, shareImageUrl));
                }
                shareAction.share();
            }
        });

    }


    @ReactMethod
    public void shareVideo(final String video, final String shareMedia, final String videoName, final String videoImageUrl, final String videoUrl, Promise promise) {
        mPromise = promise;
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // video becomes the title and videoName the description, with videoUrl as the
                // media itself.
                UMVideo umVideo = new UMVideo(videoUrl);
                //视频的标题
                umVideo.setTitle(video);
                //视频的简短描述
                umVideo.setDescription(videoName);
                if (!TextUtils.isEmpty(videoImageUrl)) {
                    umVideo.setThumb(new UMImage(mReactContext, videoImageUrl));//视频缩略图
                }

                new ShareAction(getCurrentActivity())
                        .withMedia(umVideo)
                        .setCallback(mListener).setPlatform(checkShareMedia(shareMedia)).share();
            }
        });

    }

    @ReactMethod
    public void shareWechatMin(final String url, final String thumb, final String title, final String des, final String userName,
                               final String path, final String platform, Promise promise) {
        mPromise = promise;
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other share methods, thumb is wrapped without a null or empty check.
                UMMin min = new UMMin(url);
                //缩略图
                min.setThumb(new UMImage(mReactContext, thumb));
                // 小程序消息title
                min.setTitle(title);
                // 小程序消息描述
                min.setDescription(des);
                // 小程序页面路径
                min.setPath(path);
                min.setUserName(userName);

                // The target comes from the platform argument, mapped through checkShareMedia like
                // shareMedia elsewhere.
                new ShareAction(getCurrentActivity())
                        .withMedia(min)
                        .setCallback(mListener).setPlatform(checkShareMedia(platform)).share();
            }
        });

    }


    @NonNull
    @Override
    public String getName() {
        //Js调用的类名称
        return "UmengShare";
    }

}
