/*
 * Builds the document list for the PDF viewer base class from a JSON "list" extra. Each remote url
 * is paired with a local path in a per-user tmp folder, named by the entry's title. onCreate
 * empties and recreates that folder before the base class starts. shouldDownloadPDF fetches a file
 * only when its local copy is absent, and onDestroy empties the folder again unless
 * AppStates.openThirdPartyAppTime is nonzero.
 */
package com.dornezo.common.util.zy;

import android.os.Bundle;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.BaseFiles;
import com.dornezo.common.pdf.AbsPDFViewerActivity;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.YCPubUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenURLListActivity extends AbsPDFViewerActivity {
	private static final String TAG = "OpenURLListActivity";
	private static final String TEMPFILE = AppStates.getUserDirectory().replace("file://", "") + "/tmp/";

	@Override
	public BaseFiles getPDFFiles() {
		BaseFiles pdfFiles = new BaseFiles();
		try {
			JSONArray files;
			files = new JSONArray(getIntent().getStringExtra("list"));

			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				String url = file.getString("url");
				String title = file.getString("title");
				String _file = TEMPFILE + title;
				if (!isInTempFolder(_file))
					continue;
				pdfFiles.add(new BaseFile(url, title, _file));
			}
		} catch (Exception e) {
			Logger.getInstance(TAG).info("failed");
			pdfFiles.clear();
		}
		return pdfFiles;
	}

	private static boolean isInTempFolder(String path) throws IOException {
		// Both paths are canonicalized and the base gets a trailing separator. A title of
		// "../x.pdf" resolves into the user directory and fails the check, and a sibling folder
		// named "tmp2" cannot match the base.
		String base = new File(TEMPFILE).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		File tmp = new File(TEMPFILE);
		YCPubUtils.deleteSubFile(tmp);
		if (!tmp.exists())
			tmp.mkdirs();
		super.onCreate(savedInstanceState);

	}

	@Override
	protected boolean shouldDownloadPDF(BaseFile f) {
		File file = new File(f.getFilePath());
		return !file.exists();
	}

	@Override
	protected void onDestroy() {
		if (AppStates.openThirdPartyAppTime == 0) {
			YCPubUtils.deleteSubFile(new File(TEMPFILE));
		}
		super.onDestroy();
	}

}
