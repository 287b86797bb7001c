/*
 * Builds the viewer's file list from the JSON array in the "list" intent extra, placing each entry
 * at a path in the user's Inbox folder, which is prepared before the base viewer starts; a file is
 * downloaded only if nothing exists at its path.
 */
package com.dornezo.common.webapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.BaseFiles;
import com.dornezo.common.pdf.AbsPDFViewerActivity;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.YCPubUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenFileActivity extends AbsPDFViewerActivity {
	
	private static final String TAG = "OpenFileActivity";
	
	
	private static final String InboxFile =AppStates.getUserDirectory().replace("file://", "")+"/Inbox/";

	@Override
	public BaseFiles getPDFFiles() {
		BaseFiles files = new BaseFiles();
		try {
			JSONArray list = new JSONArray(getIntent().getStringExtra("list"));
			
			for (int i = 0; i < list.length(); i++) {
				JSONObject file = list.getJSONObject(i);
				String url = file.getString("url");
				String filename = file.getString("title");
				
				// Entries with the same title share one path.
				String filePath = InboxFile+filename;
				
				BaseFile pdfFile =new BaseFile(url, filename, filePath);
				
				String mimeType = file.optString("mimeType");
				if (!YCPubUtils.isEmpty(mimeType)) {
					pdfFile.setMimeType(mimeType);
				}
				files.add(pdfFile);
			}
		} catch (Exception e) {
			Logger.getInstance(TAG).error("failed", e);
			files.clear();
		}
		return files;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if ("LANDSCAPE".equals(getIntent().getStringExtra("orientation"))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		File file = new File(InboxFile);
		YCPubUtils.deleteSubFile(file);
		// Every path from getPDFFiles points into this folder, so it is created if missing.
		if (!file.exists()) {
			file.mkdirs();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected boolean shouldDownloadPDF(BaseFile file) {
		File localFile = new File(file.getFilePath());
		return !localFile.exists();
	}

}
