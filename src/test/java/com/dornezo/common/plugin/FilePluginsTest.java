package com.dornezo.common.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;
import com.dornezo.common.CordovaPage;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePluginsTest {

  @Test
  public void fileServiceAnswersTypesDeletesAndHandsDecryptedFilesOn() throws Exception {
    CordovaPage page = new CordovaPage();
    File persistent = new File(page.activity.getFilesDir(), "u1");
    File temp = new File(page.activity.getCacheDir(), "tmp");
    page.exec("AppStatesOperationsPlugin", "UPDATEUSERANDPATHINFO", "u1", "file://" + persistent, temp.getPath(), persistent.getPath());

    // A type some app opens, and one nothing opens.
    shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new ActivityInfo();
    viewer.activityInfo.packageName = "com.example.reader";
    viewer.activityInfo.name = "Viewer";
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(temp.getPath() + "/extension/file.pdf"), "application/pdf"), viewer);
    assertEquals(PluginResult.Status.OK.ordinal(), page.exec("FileServicePlugin", "isFileTypeSupported", "pdf").last().getStatus());
    assertEquals("\"不支持的格式\"", page.exec("FileServicePlugin", "isFileTypeSupported", "xyz").last().getMessage());

    // A downloaded file is kept encrypted; opening it in another app decrypts it first.
    File download = new File(persistent, "DownloadFile/合同.pdf");
    download.getParentFile().mkdirs();
    byte[] content = "%PDF-1.4 contract".getBytes("UTF-8");
    Files.write(download.toPath(), content);
    assertTrue(FileDecryptor.getFileDecryptor(download.getPath()).encrypt());
    assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(download.toPath())));
    assertTrue(page.exec("FileServicePlugin", "selectAppToOpenLocalFile", download.getPath()).handled);
    assertArrayEquals(content, Files.readAllBytes(download.toPath()));
    Intent chooser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Uri.fromFile(download), view.getData());

    // Deleting a file that is gone still answers; deleting the download removes it.
    assertEquals(PluginResult.Status.OK.ordinal(), page.exec("FileServicePlugin", "deleteFiles", "missing.pdf").last().getStatus());
    page.exec("FileServicePlugin", "deleteFiles", "合同.pdf");
    assertFalse(download.exists());
  }
}
