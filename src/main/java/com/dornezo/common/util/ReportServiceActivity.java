/*
 * Opens PDF reports and decides from a per-subject configuration file whether each report must be
 * downloaded again. The file holds a serialized BaseFiles collection that readConfigFile loads and
 * updateReportConfig rewrites after each finished download. Decrypted files are tracked in the
 * "DECRYPTED_FILES" preferences and encrypted again both when a download completes and when the
 * activity is destroyed. On resume the activity closes itself if a third-party app was opened more
 * than two minutes earlier.
 */
package com.dornezo.common.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.BaseFiles;
import com.dornezo.common.UFTReport;
import com.dornezo.common.pdf.AbsPDFViewerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServiceActivity extends AbsPDFViewerActivity {
	public static final String TAG = "ReportServiceActivity";
	private static String CONFIG_FILE = "config.conf";
	
	private boolean isFirstResume = true;	//判断是否第一次进入

	@Override
	protected void onDestroy() {
		Logger.getInstance(TAG).debug("onDestroy: EncryptALL()");
		DecryptedFileManager dfm = DecryptedFileManager
				.getDecryptedFileManager(this.getSharedPreferences(
						"DECRYPTED_FILES", Context.MODE_PRIVATE));
		dfm.encryptAll();

		super.onDestroy();
	}

	@Override
	protected boolean shouldDownloadPDF(BaseFile pdfFile) {
		final UFTReport report = (UFTReport) pdfFile;
		BaseFiles configFiles = ReportServiceActivity.readConfigFile(report);

		if (null == configFiles || configFiles.size() == 0) {
			return true;
		}

		if (!new File(report.getFilePath()).exists()) {
			return true;
		}

		int pos = configFiles.getPositionWithFileName(report.getFileName());
		if (pos < 0) {
			return true;
		} else {
			final UFTReport config = (UFTReport) configFiles
					.getFileWithPosition(pos);
			if (!config.getFileSize().equals(report.getFileSize())) {
				return true;
			}

			if (!config.getFileHash().equals(report.getFileHash())) {
				return true;
			}

			return false;
		}
	}

	@Override
	protected void downloadComplete(BaseFile pdfFile) {
		// The config is updated first so the next shouldDownloadPDF call sees the new size and
		// hash. Every file is then encrypted again, so only the report just downloaded stays
		// decrypted and recorded.
		final UFTReport report = (UFTReport) pdfFile;
		updateReportConfig(report);

		// clear all decrypted file.
		DecryptedFileManager dfm = DecryptedFileManager
				.getDecryptedFileManager(this.getSharedPreferences(
						"DECRYPTED_FILES", Context.MODE_PRIVATE));
		dfm.encryptAll();
		dfm.decryptAndRecord(pdfFile.getFilePath());
		dfm.put(pdfFile.getFilePath());

		super.downloadComplete(pdfFile);
	}

	@Override
	public BaseFiles getPDFFiles() {
		String data = getIntent().getStringExtra("data");
		BaseFiles pdfFiles = new BaseFiles();
		try {
			final JSONObject reportData = new JSONObject(data);
			pdfFiles = BaseFiles.parseUFTReportJson(reportData);
			// Without showOnOpen the last report is chosen, e.g. index 2 of 3 reports.
			UFTReport pdfFile = (UFTReport) pdfFiles
					.getFileWithPosition(reportData.optInt("showOnOpen",
							pdfFiles.size() - 1));

			// An empty list has no report to show; it returns message 1 below.
			if (pdfFile != null) {
				this.setCurrentFile(pdfFile);
				this.setTitle(pdfFile.getFileName());
			}
		} catch (JSONException e) {
			Logger.getInstance(TAG).error("JSON转换异常。" + e.getMessage());
		}
		// This also covers JSON that fails to parse, since pdfFiles is then still the empty
		// collection.
		if (pdfFiles.isEmpty()) {
			this.returnMessage(1);
		}
		return pdfFiles;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 首次进入不做处理
		if(isFirstResume){
			isFirstResume = false;
			return;
		}
		
		if (AppStates.openThirdPartyAppTime <= 0) {
			return;
		}

		final long nowtime = (new Date()).getTime();
		// A gap of more than 120000 ms since the third-party app was opened closes the viewer,
		// e.g. a return after 150 seconds. The timestamp is then reset so the check runs only once
		// per launch.
		if (nowtime - AppStates.openThirdPartyAppTime > 2 * 60 * 1000) {
			this.finish();
		}

		AppStates.openThirdPartyAppTime = 0;
	}

	@SuppressLint("NewApi")
	static public BaseFiles readConfigFile(UFTReport report) {
		String confDirPath = AppStates.getUserReportDirectory(
				report.getSubject()).replace("file://", "");
		final File confFile = new File(confDirPath, CONFIG_FILE);

		FileInputStream fis = null;
		ObjectInputStream in = null;

		BaseFiles configContent = null;
		try {
			fis = new FileInputStream(confFile);
			in = new ObjectInputStream(fis);
			configContent = (BaseFiles) in.readObject();
			in.close();
			fis.close();
		} catch (Exception e) {

		}

		return configContent;
	}

	// 如果更新配置文件成功，返回true，否则false。
	static public boolean updateReportConfig(UFTReport report) {
		// An existing entry with the same file name is updated in place and marked not encrypted;
		// otherwise the report is appended. The whole collection is then written back, and false
		// means the write failed.
		BaseFiles configContent = readConfigFile(report);
		String confDirPath = AppStates.getUserReportDirectory(
				report.getSubject()).replace("file://", "");
		final File confFile = new File(confDirPath, CONFIG_FILE);

		if (null == configContent) {
			configContent = new BaseFiles();
		}

		int pos = configContent.getPositionWithFileName(report.getFileName());
		final UFTReport orgReport;
		if (pos < 0) {
			configContent.add(report);
		} else {
			orgReport = (UFTReport) configContent.getFileWithPosition(pos);
			orgReport.setEncrypted(false);
			orgReport.setFileHash(report.getFileHash());
			orgReport.setFileSize(report.getFileSize());
			orgReport.setReleasetime(report.getReleasetime());
			orgReport.setUrl(report.getUrl());
			orgReport.setSubject(report.getSubject());
			orgReport.setFilePath(report.getFilePath());
			orgReport.setFileName(report.getFileName());
		}

		FileOutputStream os;
		ObjectOutputStream out;
		try {
			os = new FileOutputStream(confFile);
			out = new ObjectOutputStream(os);
			out.writeObject(configContent);
			out.close();
			os.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
