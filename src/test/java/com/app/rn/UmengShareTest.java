/*
 * Runs the share module under Robolectric. App presence is faked by installing a PackageInfo, or
 * by registering an activity for Alipay's URI scheme, and isInstallApp must answer at once. A
 * share to an installed, configured platform starts a callback activity; the test reads that
 * activity's extras, then builds it with an errCode extra to settle the promise. A share the
 * module cannot carry out is rejected without starting anything.
 */
package com.app.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.app.RecordingPromise;
import com.app.TestReactContext;
import com.ralrorix.share.UmengShareModule;
import com.ralrorix.share.ddshare.DDShareActivity;
import com.ralrorix.share.wxapi.WXEntryActivity;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UmengShareTest {

  private AppCompatActivity host;
  private UmengShareModule share;

  @Before
  public void setUp() {
    host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    share = new TestReactContext(host.getApplication(), host).module("UmengShare");
    // The module is initialised with an app key before each test; the first test checks that this
    // init took effect.
    share.init("5f0000000000000000000000");
  }

  @Test
  public void linkSharedToWechatResolvesWithThePlatform() {
    assertTrue(UMConfigure.getInitStatus());
    assertEquals(false, installed("WEIXIN"));
    install("com.tencent.mm");
    // Installing the one package turns on both WEIXIN and WEIXIN_CIRCLE.
    assertEquals(true, installed("WEIXIN"));
    assertEquals(true, installed("WEIXIN_CIRCLE"));
    assertEquals(false, installed("DINGTALK"));
    assertEquals(false, installed("ALIPAY"));
    ResolveInfo alipay = new ResolveInfo();
    alipay.activityInfo = new ActivityInfo();
    alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
    alipay.activityInfo.name = "AlipayEntry";
    shadowOf(host.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    assertEquals(true, installed("ALIPAY"));
    assertEquals(false, installed("QQ"));

    share.setWechatConfig("wx123", "secret");
    RecordingPromise promise = new RecordingPromise();
    share.shareLink("标题", "WEIXIN", "描述", "https://example.org/t.png", "https://example.org/a", promise);
    // The share starts the callback activity at once; its class and extras describe what was
    // shared.
    Intent request = shadowOf(host).getNextStartedActivity();
    assertEquals("com.calvaro.hzyc.appstore.emember.wxapi.WXEntryActivity", request.getComponent().getClassName());
    assertEquals("UMWeb", request.getStringExtra("mediaType"));
    assertEquals("https://example.org/a", request.getStringExtra("mediaUrl"));
    assertEquals("标题", request.getStringExtra("mediaTitle"));
    // The promise stays open until the callback activity reports back.
    assertNull(promise.resolved);

    // WeChat answers its callback screen: shared.
    Robolectric.buildActivity(WXEntryActivity.class, request.putExtra("errCode", 0)).create();
    assertEquals("WEIXIN", promise.resolved);

    // A GIF goes to WeChat too.
    RecordingPromise gif = new RecordingPromise();
    // shareGif is not given a platform, yet the result shows it went to WEIXIN.
    share.shareGif("/sdcard/笑.gif", null, gif);
    request = shadowOf(host).getNextStartedActivity();
    assertEquals("UMEmoji", request.getStringExtra("mediaType"));
    Robolectric.buildActivity(WXEntryActivity.class, request.putExtra("errCode", 0)).create();
    assertEquals("WEIXIN", gif.resolved);
  }

  @Test
  public void cancelledAndImpossibleSharesReject() {
    install("com.alibaba.android.rimet");
    share.setDingConfig("ding-key");
    RecordingPromise cancelled = new RecordingPromise();
    share.shareText("你好", "DINGTALK", null, cancelled);
    Intent request = shadowOf(host).getNextStartedActivity();
    // errCode -2 rejects the promise with code "-1" and the cancel message.
    Robolectric.buildActivity(DDShareActivity.class, request.putExtra("errCode", -2)).create();
    assertEquals("-1", cancelled.rejectCode);
    assertEquals("分享取消", cancelled.rejectMessage);

    RecordingPromise unknown = new RecordingPromise();
    share.shareVideo("视频", "QQ", "简介", null, "https://example.org/v.mp4", unknown);
    // QQ is not installed, so the promise is rejected straight away.
    assertEquals("分享失败", unknown.rejectMessage);

    // Alipay was never configured.
    install("com.eg.android.AlipayGphone");
    RecordingPromise unconfigured = new RecordingPromise();
    share.shareMusic("歌", "ALIPAY", "专辑", null, "https://example.org/m.mp3", "https://example.org", unconfigured);
    // Alipay is installed but no Alipay config was ever set, so the share fails and no activity is
    // started.
    assertEquals("分享失败", unconfigured.rejectMessage);
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  /**
   * The answer must come synchronously and exactly once; the resolved value is the installed flag.
   */
  private Object installed(String platform) {
    RecordingPromise promise = new RecordingPromise();
    share.isInstallApp(platform, promise);
    assertEquals(1, promise.settled);
    return promise.resolved;
  }

  private void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(host.getPackageManager()).installPackage(info);
  }
}
