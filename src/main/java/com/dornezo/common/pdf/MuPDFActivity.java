package com.dornezo.common.pdf;

import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.BaseFiles;

import java.io.File;

/** Views the local file in the intent's data (ACTION_VIEW with a file:// Uri). */
public class MuPDFActivity extends AbsPDFViewerActivity {

	@Override
	protected boolean shouldDownloadPDF(BaseFile pdfFile) {
		return false;
	}

	@Override
	public BaseFiles getPDFFiles() {
		BaseFiles files = new BaseFiles();
		if (getIntent().getData() != null) {
			File file = new File(getIntent().getData().getPath());
			files.add(new BaseFile(getIntent().getDataString(), file.getName(), file.getPath()));
		}
		return files;
	}
}
