/*
 * Reports whether any installed activity can view files with the extension given in the
 * "extension" extra. It builds a URI under the app's temp path, resolves the MIME type and asks
 * PackageManager for ACTION_VIEW handlers. The answer goes back as a "success" boolean with
 * RESULT_OK, and the activity finishes immediately without showing any UI.
 */
package com.dornezo.common.util;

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
        
        Intent intent = this.getIntent();
        
        String extension = intent.getStringExtra("extension");
        
        // The URI is used only to match intent filters.
        Uri uri =  Uri.parse(AppStates.getTempPath()+ "/extension/file." + extension);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        
        PackageManager pm = this.getPackageManager();
        Intent vIt = new Intent();
        vIt.setAction(Intent.ACTION_VIEW);
        vIt.setDataAndType(uri, type);
        
        List<ResolveInfo> list = pm.queryIntentActivities(vIt, 0);
        
        
        
        Intent returnIntent = new Intent();
        
        // A null or empty handler list reports false.
        if (list == null || list.size() == 0) {
            returnIntent.putExtra("success", false);
        }
        else {
            returnIntent.putExtra("success", true);
        }
        
        this.setResult(Activity.RESULT_OK, returnIntent);
        this.finish();
        
        
    }
    
    
}
