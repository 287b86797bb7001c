/*
 * Tests three kinds of screens. The two file-type screens return "success" in their result only
 * when an installed app can view the given extension. FileServiceActivity decrypts an encrypted
 * file in place, then either opens it in OpenURLActivity or sends it by mail with the file as
 * EXTRA_STREAM. It finishes with "参数错误" when the file is missing. The photo pager opens on the
 * static curImgUrl and moves its indicator dots with the page.
 */
package com.dornezo.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;
import com.dornezo.common.AppStates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void typeScreensAnswerWhetherAnAppOpensAnExtension() {
    // The screens build their probe file under the temp path. It is set to the cache directory so
    // that the intent registered below matches theirs.
    AppStates.setTempPath(app.getCacheDir().getPath());
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new ActivityInfo();
    viewer.activityInfo.packageName = "com.example.reader";
    viewer.activityInfo.name = "Viewer";
    // The PackageManager shadow resolves only an intent equal to this one: a VIEW action with the
    // Uri of cacheDir/extension/file.pdf and type application/pdf.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(app.getCacheDir().getPath() + "/extension/file.pdf"), "application/pdf"), viewer);
    for (Class<? extends Activity> screen : Arrays.asList(FileTypeOpenListActivity.class,
        com.calvaro.hzyc.appstore.emember.util.FileTypeOpenListActivity.class)) {
      assertTrue(answer(screen, "pdf"));
      // "xyz" has no MIME mapping, so no viewer matches and the answer is false.
      assertFalse(answer(screen, "xyz"));
    }
  }

  @Test
  public void fileScreenDecryptsThenShowsOrMailsTheFile() throws Exception {
    File page = new File(app.getFilesDir(), "通知.html");
    byte[] content = "<h1>通知</h1>".getBytes("UTF-8");
    Files.write(page.toPath(), content);
    // Encrypts the file in place, so the screen has to decrypt it before it can show or mail it.
    FileDecryptor.getFileDecryptor(page.getPath()).encrypt();
    // The device's shared storage is mounted.
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);

    Activity shown = Robolectric.buildActivity(FileServiceActivity.class, new Intent(app, FileServiceActivity.class)
        .putExtra("data", new JSONObject().put("filename", "通知.html").put("path", page.getPath()).toString())).setup().get();
    // After the screen runs, the file on disk holds the original plain bytes again.
    assertArrayEquals(content, Files.readAllBytes(page.toPath()));
    Intent browser = shadowOf(shown).getNextStartedActivity();
    assertEquals(OpenURLActivity.class.getName(), browser.getComponent().getClassName());
    assertEquals("file://" + page.getPath(), browser.getStringExtra("url"));

    Activity mailed = Robolectric.buildActivity(FileServiceActivity.class, new Intent(app, FileServiceActivity.class)
        .putExtra("data", new JSONObject().put("filename", "通知.html").put("path", page.getPath())
            .put("shareType", "mail").toString())).setup().get();
    Intent mail = shadowOf(mailed).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(Uri.fromFile(page), mail.getParcelableExtra(Intent.EXTRA_STREAM));

    Activity missing = Robolectric.buildActivity(FileServiceActivity.class, new Intent(app, FileServiceActivity.class)
        .putExtra("data", new JSONObject().put("filename", "无.html").put("path", "/nowhere/无.html").toString())).setup().get();
    // A path that does not exist makes the screen finish with the "参数错误" message.
    assertTrue(missing.isFinishing());
    assertEquals("参数错误", shadowOf(missing).getResultIntent().getStringExtra("message"));
  }

  private boolean answer(Class<? extends Activity> screen, String extension) {
    Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("extension", extension)).setup().get();
    // A screen that sets no "success" extra counts as false.
    return shadowOf(activity).getResultIntent().getBooleanExtra("success", false);
  }

  @Test
  public void photoPagerOpensOnTheTappedPhoto() {
    // Both fields are static and must be set before the activity is built, since they are read
    // when it is created.
    com.dornezo.common.custom.ViewPhotoActivity.imgUrls =
        new String[] {"http://127.0.0.1:8080/p/1.jpg", "http://127.0.0.1:8080/p/2.jpg", "http://127.0.0.1:8080/p/3.jpg"};
    com.dornezo.common.custom.ViewPhotoActivity.curImgUrl = "http://127.0.0.1:8080/p/2.jpg";
    Activity photos = Robolectric.buildActivity(com.dornezo.common.custom.ViewPhotoActivity.class).setup().get();
    androidx.viewpager.widget.ViewPager pager = photos.findViewById(com.uftobacco.common.yytcommonlib.R.id.vp_photo);
    android.widget.LinearLayout dots = photos.findViewById(com.uftobacco.common.yytcommonlib.R.id.ll_container);
    // The pager opens on the index of curImgUrl in imgUrls, which is 1. It shows one dot per url,
    // with only the current dot enabled.
    assertEquals(1, pager.getCurrentItem());
    assertEquals(3, dots.getChildCount());
    assertTrue(dots.getChildAt(1).isEnabled());
    assertFalse(dots.getChildAt(0).isEnabled());
    pager.setCurrentItem(2);
    assertTrue(dots.getChildAt(2).isEnabled());
    assertFalse(dots.getChildAt(1).isEnabled());
    // Tapping the shown photo finishes the screen.
    pager.getChildAt(0).performClick();
    assertTrue(photos.isFinishing());
  }
}
