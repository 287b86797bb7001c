/*
 * Opens a file described by JSON in the "data" extra after decrypting it, then hands it to a
 * viewer and re-encrypts once the user returns. onCreate parses the list and checks that the first
 * file exists on mounted storage. It decrypts that file through DecryptedFileManager, hides its
 * own window and picks one route: mail share, in-app browser for the listed extensions, MuPDF for
 * pdf, or an external app, with a picker list when there are several files. Errors go through
 * returnMessage, which sets a result message, encrypts all recorded files and finishes. onResume
 * uses leaveCount to tell the launch apart from a return from the viewer.
 */
package com.dornezo.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.BaseFiles;
import com.dornezo.common.UFTFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileServiceActivity extends Activity {
	private static final String TAG = "FileServiceActivity";
	public static final String saveDirectory = "/uf-tobacco/ufpdf/";

	public static final Set browserSupport = new HashSet(); // 可以用浏览器打开的文件后缀
	static {
		FileServiceActivity.browserSupport.add("txt");
		FileServiceActivity.browserSupport.add("jpg");
		FileServiceActivity.browserSupport.add("jpeg");
		FileServiceActivity.browserSupport.add("gif");
		FileServiceActivity.browserSupport.add("png");
		FileServiceActivity.browserSupport.add("bmp");
		FileServiceActivity.browserSupport.add("html");
		FileServiceActivity.browserSupport.add("htm");
	}

	/**
	 * Counts onResume calls; the first one belongs to the launch itself.
	 */
	private int leaveCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();

		BaseFiles fileList = null;
		do {
			// intent要传入的参数,data为文件信息的JSON
			String message = intent.getStringExtra("data");
			fileList = BaseFiles.parseUFTFileJson(message);
			// An empty parse result ends the activity with a parameter error. After this point
			// only the first file drives the checks and the routing.
			if (fileList.isEmpty()) {
				this.returnMessage(FileServiceActivity.PARAGRAMS_ERROR);
				return;
			}
		} while (false);

		UFTFile file0 = (UFTFile) fileList.getFirstFile();

		Logger.getInstance(FileServiceActivity.TAG).info(file0.toString());

		this.setTitle(file0.getFileName());

		// The do/while(false) acts as a breakable block: break skips ahead to decryption when the
		// file exists, and every other path reports an error and returns.
		do {
			String status = Environment.getExternalStorageState();
			// Both mounted and mounted read-only storage pass this check.
			if (!(Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))) {
				this.returnMessage(FileServiceActivity.INVALID_STORAGE_ERROR);
				return;
			}

			// 本地已经存在
			if (this.checkFileExists(file0.getFilePath())) {
				break;
			}

			this.returnMessage(FileServiceActivity.PARAGRAMS_ERROR);
			return;
		} while (false);

		Logger.getInstance(FileServiceActivity.TAG).info("打开文件时，解密文件。");
		// Decryption is recorded in the "DECRYPTED_FILES" preferences so that encryptAll can later
		// re-encrypt this file from the same record.
		DecryptedFileManager.getDecryptedFileManager(this.getSharedPreferences("DECRYPTED_FILES",
				Context.MODE_PRIVATE)).decryptAndRecord(file0.getFilePath());

		// 窗口设为全透明
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// An alpha of 0 makes this activity invisible while the viewer it launches is in front.
		lp.alpha = 0.0f;
		this.getWindow().setAttributes(lp);

		String shareMode = file0.getShareType();

		// Only the share type "mail" diverts to sendMail, and that path attaches only the first
		// file.
		if (!shareMode.isEmpty() && shareMode.equals("mail")) {
			this.sendMail(fileList);
			return;
		}

		String extension = file0.getExtension().toLowerCase();

		if (FileServiceActivity.browserSupport.contains(extension)) {
			this.openURL(file0.getFileName(), "file://" + file0.getFilePath().replace("file://", ""));
			return;
		}

		try {
			// A pdf opens only the first file in MuPDF; any other extension passes the whole list
			// on.
			if ("pdf".equals(extension)) {
				this.openPDFFiles(fileList);
			} else {
				this.openOtherFiles(fileList);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {

		Logger.getInstance(FileServiceActivity.TAG).info("onDestroy");
		super.onDestroy();
	}

	private void sendMail(BaseFiles fileList) {
		BaseFile file = fileList.getFirstFile();
		Intent localIntent = new Intent("android.intent.action.SEND");

		localIntent.putExtra("android.intent.extra.SUBJECT", "文件共享");
		localIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(file.getFilePath())));
		String fileType = file.getExtension();
		// The extension is looked up exactly as stored, without the lowercasing that onCreate
		// applies.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);

		if (mimeType == null) {
			if (fileType.equals("sql"))
				localIntent.setType("text/plain");
			mimeType = "application/octet-stream";
		}
		// An unknown extension ends up with "application/octet-stream" here.
		localIntent.setType(mimeType);

		Intent.createChooser(localIntent, "Choose Email Client");
		try {
			// If no app handles the send intent, the activity reports a mail error and finishes.
			this.startActivity(localIntent);
		} catch (ActivityNotFoundException ex) {
			this.returnMessage(FileServiceActivity.UNSPORTTED_MAIL);
		}
	}

	/**
	 * Logs the paths of the platform storage roots, the public external directories and the parent
	 * of the app's files directory; it returns nothing.
	 */
	public void getDirectories() {
		File rootData = Environment.getDataDirectory();
		File rootDownload = Environment.getDownloadCacheDirectory();
		File externalStorage = Environment.getExternalStorageDirectory();
		File rootFile = Environment.getRootDirectory();

		List<File> rootDirectories = new ArrayList<File>();
		rootDirectories.add(rootData);
		rootDirectories.add(rootDownload);
		rootDirectories.add(externalStorage);
		rootDirectories.add(rootFile);

		String[] options = new String[] { Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_DCIM,
				Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC,
				Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_PODCASTS,
				Environment.DIRECTORY_RINGTONES };

		for (File rootSaver : rootDirectories) {
			Logger.getInstance(FileServiceActivity.TAG).info(rootSaver.getPath());
		}

		for (String option : options) {
			File rootSaver = Environment.getExternalStoragePublicDirectory(option);
			Logger.getInstance(FileServiceActivity.TAG).info(rootSaver.getPath());
		}

		// 内部存储到应用创建目录
		Logger.getInstance(FileServiceActivity.TAG).info(this.getFilesDir().getParent());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.pdfviewer, menu);
		return true;
	}

	private void openPDFFiles(BaseFiles fileList) {
		MobileUtil.openMuPDF(this, fileList.getFirstFile().getFilePath());
	}

	/**
	 * Result codes that returnMessage maps to user-facing message text.
	 */
	private static final int PARAGRAMS_ERROR = 1;
	private static final int DOWNLOAD_ERROR = 2;
	private static final int INVALID_STORAGE_ERROR = 3;
	private static final int UNSPORTTED_FILE_TYPE_ERROR = 4;
	private static final int INVALID_FILE = 5;
	private static final int UNSPORTTED_MAIL = 6;

	private static final String RETURN_INFO_TAG = "message";

	/**
	 * An unknown code leaves message null, so no "message" extra is added. The result is always
	 * RESULT_OK, so callers must check the "message" extra to detect an error. Files are encrypted
	 * before finish.
	 */
	private void returnMessage(int type) {
		Intent returnMessage = new Intent();
		String message = null;
		switch (type) {
		case FileServiceActivity.PARAGRAMS_ERROR:
			message = "参数错误";
			break;
		case FileServiceActivity.DOWNLOAD_ERROR:
			message = "下载错误";
			break;
		case FileServiceActivity.INVALID_STORAGE_ERROR:
			message = "没有可用的存储设备";
			break;
		case FileServiceActivity.UNSPORTTED_FILE_TYPE_ERROR:
			message = "无法打开此文件";
			break;
		case FileServiceActivity.UNSPORTTED_MAIL:
			message = "您没有设置邮件账户,请进行设置";
			break;
		case FileServiceActivity.INVALID_FILE:
			message = "无法打开文件，解密失败或者文件损坏。";
			break;
		}
		if (message != null) {
			returnMessage.putExtra(FileServiceActivity.RETURN_INFO_TAG, message);
		}
		this.setResult(Activity.RESULT_OK, returnMessage);
		this.encryptAll();
		this.finish();
	}

	/**
	 * 检查文件是否存在
	 * 
	 * @param filePath
	 * @return
	 */
	private boolean checkFileExists(String filePath) {
		// The path is logged on both branches; the result is simply File.exists.
		File temp = new File(filePath);
		if (temp.exists()) {
			Logger.getInstance(FileServiceActivity.TAG).info(filePath);
			return true;
		}
		Logger.getInstance(FileServiceActivity.TAG).info(filePath);

		return false;
	}

	/**
	 * 判断是否有目录，若没有，递归新建目录及父目录
	 * 
	 * @param directory
	 */
	public void checkAndCreateDirectory(String directory) {
		// mkdirs also creates any missing parent directories; a directory that already exists is
		// left untouched.
		File file = new File(directory);
		if (!file.exists()) {
			Logger.getInstance(FileServiceActivity.TAG).info(directory);
			file.mkdirs();
		}
	}

	private boolean openOtherFiles(final BaseFiles fileList) {

		// A single file is opened directly, and a failure ends the activity with an
		// unsupported-type error. With several files the method shows a list, returns false and
		// sets no result.
		if (fileList.size() == 1) {
			if (this.openExternalApp(fileList.getFirstFile().getFilePath())) {
				return true;
			} else {
				this.returnMessage(FileServiceActivity.UNSPORTTED_FILE_TYPE_ERROR);
				return false;
			}
		}

		// 有多个文件
		LinearLayout layout = new LinearLayout(this);
		this.setTitle("选择文件");

		final ListView lv = new ListView(this);

		String[] names = fileList.getFileNames();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,
				names);
		lv.setAdapter(adapter);
		layout.addView(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The displayed name is mapped back to its list index through
				// getPositionWithFileName to find the file's path.
				String selectedFileName = (String) lv.getItemAtPosition(position);
				Logger.getInstance(FileServiceActivity.TAG).info(selectedFileName);
				int selectedFileIndex = fileList.getPositionWithFileName(selectedFileName);

				String selectedFilePath = fileList.get(selectedFileIndex).getFilePath();
				FileServiceActivity.this.onTouchListView(selectedFilePath);
			}
		});

		this.setContentView(layout);
		return false;
	}

	private void onTouchListView(String selectedFilePath) {
		// On failure in the picker a toast is shown and the activity stays open, unlike the
		// single-file path.
		if (!this.openExternalApp(selectedFilePath)) {
			Toast.makeText(this.getApplicationContext(), "无外部应用可以打开此文件", Toast.LENGTH_SHORT).show();
		}
	}

	private boolean openExternalApp(final String filePath) {
		Logger.getInstance(FileServiceActivity.TAG).info("openExternalApp");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		boolean result = true;

		try {
			File file = new File(filePath);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is the text after the last dot: "report.docx" gives "docx". A name
			// with no dot gives lastIndexOf -1, plus 1 is 0, so the whole name is used. The type
			// may be null.
			String type = mime.getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1));
			intent.setDataAndType(Uri.fromFile(file), type);
			// Any exception, including no matching app, returns false before the third-party state
			// is set.
			this.startActivity(intent);
		} catch (Exception e) {
			return false;
		}
		try {
			// Pauses briefly after launching. The finally block marks that a third-party app is
			// open even if the sleep is interrupted.
			Thread.sleep(500);
		} catch (Exception e) {

		} finally {
			// 打开外部应用后设置App状态
			AppStates.openThirdPartyApp();
		}
		return result;
	}

	private void openURL(String fileName, String url) {

		Logger.getInstance(FileServiceActivity.TAG).info("openURL(" + fileName + " | " + url + ")");
		Intent intent = new Intent(this, OpenURLActivity.class);

		intent.putExtra("title", fileName);
		intent.putExtra("url", url);

		this.startActivity(intent);
	}

	@Override
	public void onResume() {
		Logger.getInstance(FileServiceActivity.TAG).info("onResume");

		// 第一次onResume不处理，之后再回到此页面时加密文件并关闭。
		if (this.leaveCount++ > 0) {
			Logger.getInstance(FileServiceActivity.TAG).info("onResume: shouldLeave");
			this.encryptAll();
			this.finish();
		} else {
			Logger.getInstance(FileServiceActivity.TAG).info("onResume: shouldNotLeave");
		}
		super.onResume();
	}

	/**
	 * Uses the same "DECRYPTED_FILES" preferences that onCreate records into, so every file
	 * decrypted there gets re-encrypted.
	 */
	private void encryptAll() {
		DecryptedFileManager.getDecryptedFileManager(this.getSharedPreferences("DECRYPTED_FILES",
				Context.MODE_PRIVATE)).encryptAll();
	}
}
