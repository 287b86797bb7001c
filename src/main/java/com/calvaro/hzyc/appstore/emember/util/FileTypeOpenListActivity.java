/*
 * Checks whether any installed activity can view files with the extension given in the "extension"
 * extra, then finishes at once. It builds a sample path under the app's temp directory, looks up
 * the MIME type for the extension, and asks PackageManager for ACTION_VIEW handlers.
 */
package com.calvaro.hzyc.appstore.emember.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.dornezo.common.AppStates;

import java.util.List;

public class FileTypeOpenListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String extension = getIntent().getStringExtra("extension");
        String filePath = AppStates.getTempPath() + "/extension/" + "file." + extension;
        Uri mUri = Uri.parse(filePath);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mFileType = mime.getMimeTypeFromExtension(extension);
        PackageManager manager = getPackageManager();

        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(mUri, mFileType);

        List<ResolveInfo> list = manager.queryIntentActivities(i, 0);

        Intent intent = new Intent();
        // The result code is RESULT_OK either way, so callers read the outcome from the boolean
        // "success" extra, which is true when at least one activity matched.
        if (list != null && list.size() != 0) {
            intent.putExtra("success", true);
        } else {
            intent.putExtra("success", false);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
