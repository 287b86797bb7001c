/*
 * Exposes a Cordova plugin that lets the web layer check whether a file type can be viewed, open
 * local files, and download, list, delete and upload files. execute dispatches on the action name
 * to private handlers, and those handlers report back through the CallbackContext passed with the
 * call. Downloads go through the system DownloadManager: a polling thread drives a ProgressDialog,
 * then the finished file is encrypted and recorded in a downloadinfo table in master.sqlite.
 * Listing and deleting read and prune that same table. Uploads post a multipart body from an
 * AsyncTask; on a successful JSON reply the file is copied into the download folder and recorded
 * there too.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.UFTDownloadFile;
import com.dornezo.common.interfaces.CallbackBundle;
import com.calvaro.hzyc.appstore.emember.util.DecryptedFileManager;
import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;
import com.dornezo.common.util.Logger;
import com.calvaro.hzyc.appstore.emember.util.MobileUtil;
import com.dornezo.common.util.YCPubUtils;
import com.calvaro.hzyc.appstore.emember.views.FileSelectView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileServicePlugin extends CordovaPlugin {
	/**
	 * Tag passed to Logger.getInstance throughout the plugin and its upload task.
	 */
	final public static String TAG = "FileServicePlugin";
	/**
	 * Subfolder under AppStates.getPersistentPath() that downloadFile (when no second argument is
	 * given), getDownloadFileList, deleteFiles and UploadTask all treat as the download folder.
	 */
	private final String defaultSavePath = "DownloadFile";
	/**
	 * Static, so one dialog reference is shared by downloadFile, its Handler, its polling thread
	 * and downloadComplete. The Handler may swap in a new dialog, so each user reads the current
	 * reference rather than a captured one.
	 */
	private static ProgressDialog downloadDialog;
	
	/**
	 * Overwritten on every execute call; the handlers receive the context as a parameter, so this
	 * field only holds the most recent one.
	 */
	CallbackContext callbackContext; // 全局
	
	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 * @return True if the action was valid, or false if not.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stays false only for unrecognised actions, or when selectAppToOpenLocalFile returns
		// early; Cordova treats false as an invalid action.
		boolean retval = false; // 处理结果
		this.callbackContext = callbackContext;

		// This action is matched case-sensitively, while every other branch lowercases both sides,
		// so "DownloadFile" matches but "OpenDocument" does not.
		if ("openDocument".equals(action)) {
			String filePath = args.getString(0);
			openDocument(filePath, callbackContext);

			retval = true;
		} else if ("downloadFile".toLowerCase().equals(action.toLowerCase())) {
			this.downloadFile(args, callbackContext);
			retval = true;
		} else if ("getDownloadFileList".toLowerCase().equals(
				action.toLowerCase())) {
			this.getDownloadFileList(args, callbackContext); // 此处联动js
			retval = true;
		} else if ("deleteFiles".toLowerCase().equals(action.toLowerCase())) {
			this.deleteFiles(args, callbackContext);
			retval = true;
		} else if ("uploadFile".toLowerCase().equals(action.toLowerCase())) {
			this.uploadFile(args, callbackContext);
			retval = true;
		} else if ("isFileTypeSupported".toLowerCase().equals(
				action.toLowerCase())) {
			// 附件格式是否支持, 参数为文件扩展名
			String fileExt = args.getString(0);
			// The path only gives the intent a URI that carries the extension, and the file need
			// not exist; for example, the extension "pdf" yields <temp path>/extension/file.pdf.
			String fileUrl = AppStates.getTempPath()
					+ "/extension/file."
					+ fileExt;

			Uri fileUri = Uri.parse(fileUrl);
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			// Returns null for an extension MimeTypeMap does not know, in which case the intent
			// carries no type.
			String mimeType = myMime.getMimeTypeFromExtension(fileExt);

			// 列出所以支持这个文件的APP
			PackageManager pm = cordova.getActivity().getPackageManager();
			Intent it = new Intent();
			// 设置intent的Action属性
			it.setAction(Intent.ACTION_VIEW);
			// 设置intent的data和Type属性。
			it.setDataAndType(fileUri, mimeType);

			// The type counts as supported when at least one installed activity resolves
			// ACTION_VIEW for this URI and type; a null or empty list leads to the error callback.
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(it, 0);
			if (resInfoList == null || resInfoList.size() == 0) {
				callbackContext.error("不支持的格式");
			} else {
				callbackContext.success();
			}
			retval = true;
		} else if ("selectAppToOpenLocalFile".toLowerCase().equals(
				action.toLowerCase())) {
			// 选择第三方应用打开本地文件, 参数为文件路径
			Logger logger = Logger.getInstance(TAG);
			logger.info("selectAppToOpenLocalFile");
			
			Intent intent = new Intent();
            // Added because the chooser is launched with startActivity from the plugin's activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
            intent.setAction(Intent.ACTION_VIEW);
            try {
            File f = new File(args.getString(0));

            // 解密
            SharedPreferences prefs = cordova.getActivity().getSharedPreferences("DECRYPTED_FILES", Context.MODE_PRIVATE);
            DecryptedFileManager dfm = DecryptedFileManager.getDecryptedFileManager(prefs);
            dfm.decryptAndRecord(args.getString(0));
            
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            // Takes the text after the last dot. With no dot, lastIndexOf returns -1, so the whole
            // name is used: "report" gives "report", and the MIME lookup then usually yields null.
            String fileType = f.getName().substring(f.getName().lastIndexOf(".") + 1);
            String mimeType = myMime.getMimeTypeFromExtension(fileType);
            

			intent.setDataAndType(Uri.fromFile(f), mimeType);
			// createChooser makes the system show the app picker even when a default viewer
			// exists.
			cordova.getActivity().startActivity(Intent.createChooser(intent, "请选择打开方式"));
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            	// On any failure execute returns false and no callback is sent to JavaScript.
            	return false;
            }

			try {
				// Waits 500 ms on the calling thread after launching the chooser; the finally
				// block runs openThirdPartyApp even if the sleep is interrupted.
				Thread.sleep(500);
			} catch (Exception e) {
			} finally {
				// 做第三方标志处理
				 AppStates.openThirdPartyApp();
			}

			retval = true;
		}

		return retval;
	}

	private void openDocument(String filePath, CallbackContext callbackContext) {
		// A null or empty path is rejected before any intent is built.
		if (filePath == null || filePath.length() == 0) {
			callbackContext.error("Path error.");
			return;
		}

		Intent intent = new Intent();
		// No MIME type is set, so the resolution of the viewer depends on the file URI alone.
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(filePath);

		intent.setData(Uri.fromFile(file));
		try {
			cordova.getActivity().startActivity(intent);
			// Success is reported as soon as startActivity returns. ActivityNotFoundException
			// means no app matched the URI.
			callbackContext.success();
		} catch (ActivityNotFoundException e) {
			callbackContext.error("没有可以打开此文件的应用");
		}
	}

	/* check the db state , if new version or no file then down load */
	/**
	 * @param file
	 * @return bool false-no need download true-need download
	 **/
	private boolean shouldDownloadFile(UFTDownloadFile file) {
		// Decides whether downloadFile must fetch the file, using the row keyed by (filepk,
		// zonename). It returns true when there is no row, when the recorded size is 0, or when
		// the timestamps differ and the user confirms; it returns false when the timestamps match.
		// The database is closed on both branches before any dialog is shown.
		boolean ret = false;
		SQLiteDatabase db = openDatabase();
		Cursor cur = db.query("downloadinfo", null, "filepk=? and zonename=?",
				new String[] { file.getFilepk(), file.getZoneName() }, null,
				null, null);
		if (!cur.moveToFirst()) {
			cur.close();
			closeDatabase(db);
			ret = true; // 没有, 需要下载
		} else {
			// 内部文件与参数比较时间戳, 等于时间戳说明本地文件已经是最新版本 不需要下载更新
			String ts = cur.getString(cur.getColumnIndex("mtime"));
			Integer fileSize = cur.getInt(cur.getColumnIndex("filesize"));

			String localFilePath = cur.getString(cur
					.getColumnIndex("dirpath"));
			String localFileName = cur.getString(cur
					.getColumnIndex("filename"));

			cur.close();

			closeDatabase(db);

			// A stored size of 0 is treated as an incomplete record, so the file is downloaded
			// again without asking.
			if (fileSize == 0) {
				// 记录的文件大小为0, 直接下载
				ret = true;
			} else if (!file.getTimestamp().equals(ts)) {
				String msg = "该文件本地有旧版本,是否覆盖更新?";
				// Only the wording depends on the zone; both messages ask whether to overwrite.
				if ("已下载".equals(file.getZoneName())) {
					msg = "该文件服务器有新版本,是否覆盖更新?";
				}
				// ret takes the user's answer: true means download the new version.
				ret = MobileUtil.dialogConfirm(cordova.getActivity(), null, msg);

				// Matters only when the stored path differs from the new target. On yes, the old
				// copy at the stored path is removed. On no, the file object is pointed at the
				// existing local copy so that downloadFile reports it instead.
				if (!file.getFilePath().equals(localFilePath)) {
					if (ret) {
						// delete local old file
						File localFile = new File(localFilePath);
						// 存在则删除
						if (localFile.exists()) {
							localFile.delete();
						}
					} else {
						file.setFilePath(localFilePath);
						file.setFileName(localFileName);
					}
				}
			}
		}

		return ret;
	}

	// 通过系统下载器下载文件, 并显示下载进度
	private void downloadFile(JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// args[0] holds the file descriptor object; args[1], if present, is a folder name relative
		// to the persistent path.
		JSONObject jo = args.getJSONObject(0);
		String filePk = jo.optString("filePk", "");// 文件唯一标识
		final String fileName = jo.optString("fileName", ""); // 本地保存文件名称
		String fileURL = jo.optString("fileURL", ""); // 下载路径
		Integer fileSize = jo.optInt("fileSize",0); // 文件大小
		final String mTime = jo.optString("mTime", ""); // 文件时间
		final String hash = jo.optString("hash", "");// 文件hash
		final String zoneName = jo.optString("zoneName", "");// ["公共文件","个人文件",“已下载”]
		final String dir =jo.optString("dir", "");
		String savePath = defaultSavePath;
		// A missing second argument throws JSONException, which is swallowed, so the default
		// stays: for a persistent path P the folder becomes P/DownloadFile.
		try {
			savePath = args.getString(1);
		} catch (JSONException e) {
		}
		savePath = AppStates.getPersistentPath() + "/" + savePath; // 保存目录全路径


		// 参数检查
		if (fileName.length() == 0 || fileURL.length() == 0
				|| mTime.length() == 0 || hash.length() == 0) {
			callbackContext.error("参数错误");
			return;
		}
		
	
		// Falling back to the MD5 of the URL gives the same URL the same key on every call, so
		// shouldDownloadFile finds its earlier row.
		if(filePk.length()==0)
		{
			//没有唯一标识的,用Md5做标识
			filePk=YCPubUtils.md5(fileURL);
		}
		// 下载初始化参数
		final UFTDownloadFile file = new UFTDownloadFile(filePk, fileName,
				fileURL, fileSize, mTime, hash, zoneName, dir, savePath);

		// 检测是否要下载文件
		if (!shouldDownloadFile(file)) {
			
			// 如果不需要下载且本地有文件
			if((new File(file.getFilePath())).exists())
			{
				downloadComplete(file, false, callbackContext);
				return;
			}
		
		}
		// 保存文件夹,不存在,则新建
		File rootDir = new File(savePath.replace("file://", ""));
		if (rootDir.exists()) {
			// 是文件
			if (!rootDir.isDirectory()) {
				rootDir.delete();
				(new File(savePath.replace("file://", ""))).mkdirs();
			}
		} else {
			rootDir.mkdirs();
		}

		// Removes any file already at the target path before DownloadManager writes there.
		File oldFile = new File(file.getFilePath());
		// 如果存在则删除
		if (oldFile.exists()) {
			oldFile.delete();
		}

		downloadDialog = new ProgressDialog(webView.getContext());
		downloadDialog.setTitle("下载中");
		downloadDialog.setCancelable(false);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setIndeterminate(false);
		// Progress is shown as a percentage, so the maximum is 100 and the polling thread sends
		// values from 0 to 100.
		downloadDialog.setMax(100);

		// 调用系统下载功能
		final DownloadManager downloadManager = (DownloadManager) cordova
				.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(file.getUrl());
		DownloadManager.Request request = new DownloadManager.Request(uri);
		
		request.setTitle(file.getFileName());
		request.setDescription(file.getSubject());
		Uri fileUri = Uri.parse("file://" + file.getFilePath());
		request.setDestinationUri(fileUri);
		request.setVisibleInDownloadsUi(false);//不在下载列表中显示

		// The download ID returned here is what the cancel listeners remove and what the polling
		// thread filters on.
		final long reference = downloadManager.enqueue(request);
	
		downloadDialog.setTitle(file.getFileName());
		downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消下载",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// The horizontal bar is shown only when the caller supplied a size; otherwise the dialog
		// keeps its default spinner style until the server's size is known.
		if (file.getFileSize() > 0)
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		downloadDialog.show();
		// Cancelling removes the download; the polling thread then finds no row and reports
		// "下载被取消".
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				downloadManager.remove(reference);
				dialog.cancel();
			}
		});

		// Captured once, so a size learned later from the response header does not change which
		// branch the thread uses below.
		final long totalBytes = file.getFileSize();
		// 获取到文件大小后, 重新生成水平进度条的下载dialog
		final Handler downloadDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (downloadDialog != null) {
					if (msg.arg1 > 0) {
						downloadDialog.dismiss();
						
						downloadDialog = new ProgressDialog(webView
								.getContext());
						downloadDialog.setTitle("下载中");
						downloadDialog.setCancelable(false);
						downloadDialog.setCanceledOnTouchOutside(false);
						downloadDialog.setIndeterminate(false);
						downloadDialog.setMax(100);

						downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						downloadDialog.setTitle("test");
						downloadDialog.setTitle(file.getFileName());
						downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
								"取消下载",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								downloadManager.remove(reference);
								dialog.cancel();
							}
						});

						downloadDialog.show();
					}
				}
			}
		};

		// 根据下载进度更新下载进度圈
		new Thread(new Runnable() {
			// Polls the download row in a tight loop with no sleep, updating the dialog and
			// finishing on success, failure or removal.
			public void run() {
				boolean downloading = true;
				// 下载器在一些响应的过程中是获取不到正常的响应大小的,直到下载器

				// 获取到下载的头部响应信息,因此这里使用了一个是否获取到头部信息的标志
				long headerSize = -1;
				// The total size column can be unavailable until the response headers arrive, so
				// it is re-read on every pass until a positive value has been handled once.
				boolean isGotHeaderSize = false;
				while (downloading) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(reference);
				
					Cursor cursor = downloadManager.query(query);
					// No row means the download was removed, which happens when the user cancels.
					boolean gotCursor = cursor.moveToFirst();
					if (gotCursor) {
						int status_index = cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int column_status = cursor.getInt(status_index);
						int currentBytes_index = cursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						long downloadedBytes = cursor
								.getInt(currentBytes_index);

						// 获取头部信息的状态码,只获取一次就够了
						if (!isGotHeaderSize) {
							int totalBytesIndex = cursor
									.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							headerSize = cursor.getInt(totalBytesIndex);
						}

						// 更新进度条
						if (totalBytes > 0) { // 有真实进度条
							
							downloadDialog
									.setProgress((int)(100 * downloadedBytes / totalBytes));
						} else {
							// The first positive header size is stored on the file, and the
							// Handler is told to rebuild the dialog; the flag stops both the
							// re-reading and this branch from running again.
							if (headerSize > 0 && !isGotHeaderSize) {
								// 首次获取到头部信息: 固定文件尺寸, 通知重新生成dialog
								downloadDialog.dismiss();
								
								// 固定下载文件大小
								file.setFileSize(headerSize);
								
								// Handler 跳转线程设置progressbar显示
								Message msg = new Message();
								msg.arg1 = (int) headerSize; // 传入后判断>0来作dialog重新生成判断
								downloadDialogHandler.sendMessage(msg);
								isGotHeaderSize = true;

								Logger logger = Logger.getInstance(TAG);
								logger.debug("setProgressStyle:STYLE_HORIZONTAL");
							} else if (headerSize > 0) {
								// Later passes compute the percentage against the header size
								// instead.
								downloadDialog
										.setProgress((int) (100 * downloadedBytes
												/ headerSize));
							}
						}

						// 如果下载进度完成
						if (column_status == DownloadManager.STATUS_SUCCESSFUL) {
							downloading = false;
							downloadDialog.dismiss();
							
							if (headerSize <= 0) {
								if (file.getFileSize() > 0) {
									file.getFileSize();
								} else {
									File downloadedFile = new File(file.getFilePath());
									long newFileSize = downloadedFile.length();
									file.setFileSize(newFileSize);
								}
							}
							
							// 文件加密
							FileDecryptor fd = FileDecryptor.getFileDecryptor(file.getFilePath());
							// The result of encrypt() is kept on the file object, so the stored
							// record and the JSON sent back carry it.
							file.setEncrypted(fd.encrypt());
							
							downloadComplete(file, true, callbackContext);
						} else if (column_status == DownloadManager.STATUS_FAILED) { // 下载失败
							downloading = false;
							downloadDialog.dismiss();
							// The DownloadManager reason column is appended to the error text.
							callbackContext.error("下载失败,"
									+ cursor.getString(cursor
											.getColumnIndex(DownloadManager.COLUMN_REASON)));
						}

						cursor.close();
					} else {
						// 主动点击了取消下载
						downloadManager.remove(reference);
						
						downloadDialog.dismiss();
						callbackContext.error("下载被取消");
						cursor.close();
						break;
						
					}
				}

				// 下载结束, 关闭dialog
				downloadDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Shared by downloadFile and UploadTask: it opens the database, lets UFTDownloadFile write its
	 * own row, then closes the database.
	 */
	private void updateDownloadInfo(UFTDownloadFile file) {
		// 更新数据库
		SQLiteDatabase db = openDatabase();

		file.updateToDownloadInfo(db);

		closeDatabase(db);
	}

	/**
	 * Sends the file's JSON to JavaScript, provided the file exists. isUpdateDownloadInfo is false
	 * when an existing local copy is reused, so no database write happens in that case.
	 */
	private void downloadComplete(UFTDownloadFile file, boolean isUpdateDownloadInfo, CallbackContext callbackContext) {

		File f = new File(file.getFilePath());
		if (!f.exists()) {
			callbackContext.error("打开出错，文件不存在。");
			f.delete();
		} else {
			if (isUpdateDownloadInfo) {
				updateDownloadInfo(file);
			}

			JSONObject jo = file.toJSONObject();
			callbackContext.success(jo);
		    
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
		}
	}

	// 打开用户私有数据库
	private SQLiteDatabase openDatabase() {
		// The database lives in the app's private storage. It is created on first use, and the
		// table is created if missing on every open, so queries never hit an absent table. Each
		// caller must pass the handle to closeDatabase.
		SQLiteDatabase db = cordova
				.getActivity()
				.getBaseContext()
				.openOrCreateDatabase("master.sqlite", SQLiteDatabase.CREATE_IF_NECESSARY,
						null);

		/**
		 * 下载表 字段列表: 文件标识, 文件名称, 外链地址, 文件尺寸, 文件时间, 文件hash, 文件区, 本地路径, 用户名
		 * */
		String createTableSQL = "create table if not exists downloadinfo (filepk char, filename char, fileurl char, filesize INT, mtime char, md5 char, zonename char, dirpath char, username char);"
				+ "create index idx_meta_downloadinfoid on downloadinfo (filepk)；";
		db.execSQL(createTableSQL);

		return db;
	}

	// 关闭用户私有数据库
	private void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	// 判断文件是否位于指定目录之内
	private static boolean isInsideFolder(File file, File folder) {
		// Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
		// separator means neither the folder itself nor a sibling such as DownloadFile2 counts as
		// inside. An IOException yields false.
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 1 搜寻文件本地存储，查询并反馈给前端
	/**
	 * @param : JSONArray
	 *            无效
	 */
	private void getDownloadFileList(JSONArray args,
			CallbackContext callbackContext) {
		// Arguments are ignored. Returns the current user's rows from every zone except "附件", and
		// deletes rows whose file has gone.
		String userpath = AppStates.getPersistentPath();
		String fpath = userpath + "/" + this.defaultSavePath;
		String uname = AppStates.getUserName();

		SQLiteDatabase db = openDatabase();

		// 下载及已下载 [zonename<>]
		String[] paraValues = { uname, "附件" };
		Cursor cur = db.query("downloadinfo", null,
				"username=? and zonename<>?", paraValues, null, null, null);

		JSONArray ja = new JSONArray();
		while (cur.moveToNext()) {
			String filepk = cur.getString(cur.getColumnIndex("filepk"));
			String filename = cur.getString(cur.getColumnIndex("filename"));
			String fileurl = cur.getString(cur.getColumnIndex("fileurl"));
			Integer filesize = cur.getInt(cur.getColumnIndex("filesize"));
			String mtime = cur.getString(cur.getColumnIndex("mtime"));
			String hash = cur.getString(cur.getColumnIndex("md5"));
			String zonename = cur.getString(cur.getColumnIndex("zonename"));
			String dirpath = cur.getString(cur.getColumnIndex("dirpath"));

			// 如果文件不存在, 清除记录并继续清理下个记录
			File tempf = new File((fpath + "/" + filename).replace("file://",
					""));
			if (!tempf.exists() || tempf.isDirectory()) {
				db.delete("downloadinfo",
						"filepk = ? and username = ?", new String[] { filepk,
								uname });
				continue;
			}

			// The zone code is 2 for "个人文件" and 1 for every other zone name.
			Integer zone = 1;
			if (zonename.equals("个人文件"))
				zone = 2;

			Logger logger = Logger.getInstance(TAG);
			logger.debug(filename);

			JSONObject jo = new JSONObject();
			try {
				jo.put("filepk", filepk);
				jo.put("filename", filename);
				jo.put("url", fileurl);
				jo.put("size", filesize);
				jo.put("mtime", mtime);
				jo.put("hash", hash);
				jo.put("zone", zone);
				jo.put("dir", dirpath);
			} catch (Exception e) {
				// A row whose JSON cannot be built is left out of the result rather than failing
				// the whole list.
				continue;
			}

			ja.put(jo);
		}

		cur.close();
		closeDatabase(db);

		callbackContext.success(ja);
	}

	// 2 删除本地存储文件
	/**
	 * @param : file
	 *            [fileWebPath]
	 */
	private void deleteFiles(JSONArray args, CallbackContext callbackContext) {
		// Trailing slash included so that bare file names can be appended directly.
		String dir = AppStates.getPersistentPath().replace("file://", "") + "/" + this.defaultSavePath + "/";

		SQLiteDatabase db = openDatabase();
		List<String> filenames = new ArrayList<String>();
		// 没有参数时删除下载目录下的全部文件
		if (args.length() == 0) {
			try {
				filenames.addAll(Arrays.asList((new File(dir)).list()));
			} catch (Exception e) {
				
			}
		}
		for(int i=0; i<args.length(); i++){
			String filename = args.optString(i, null);
			if (filename != null) {
				filename = filename.replace("file://", "");
				filenames.add(filename);
			}
		}
		for (String filename : filenames) {
			String filepath = filename;
			
			// The string is tried first as a path as given, and otherwise as a name inside the
			// download folder: "a.pdf" becomes <persistent path>/DownloadFile/a.pdf.
			if (!new File(filepath).exists()) {
				filepath = dir + filename;
			}
			File file = new File(filepath);
			file.delete();
			
			String[] paraValues = { filename };
			// The row is matched on the filename column using the same string that was deleted.
			db.delete("downloadinfo", "filename = ?", paraValues); // 不作判断, 文件不存在也清理记录
		}

		//关闭数据库，不然一直有这个 Leak found 错误
		closeDatabase(db);
		callbackContext.success();
			
	}

	// 3 上传文件
	/**
	 * @params: args[0] {url, path, dir(id), userCode}
	 * @params: cbc cbcontext
	 **/
	private void uploadFile(JSONArray args, CallbackContext callbackContext) {

		String serverURL = "";
		String path = "";
		String dir = "";
		String userCode = "";
		try {
			// url and userCode are required, and missing either is a parameter error; path and dir
			// default to empty.
			JSONObject payload = args.getJSONObject(0);

			serverURL = payload.getString("url"); // 上传地址
			path = payload.optString("path", ""); // 文件地址
			dir = payload.optString("dir", ""); // 服务器目录, 临时
			userCode = payload.getString("userCode");
		} catch (JSONException e) {
			callbackContext.error("参数错误");
			return;
		}

		if (serverURL.length() == 0) {
			callbackContext.error("参数错误");
		} else {
			// Parameters are appended with "&", so the given URL must already carry a query
			// string: "base?x=1" with userCode u and dir 7 becomes "base?x=1&U=u&pdirid=7".
			serverURL = serverURL + "&U=" + userCode + "&pdirid=" + dir;

			final String sURL = serverURL;
			final CallbackContext cbContext = callbackContext;
			// With no path, the user picks a file in a FileSelectView dialog that starts at the
			// persistent folder.
			if (path.length() == 0) {
				// 未指定文件时, 弹出文件选择框
				AlertDialog.Builder builder = new AlertDialog.Builder(
						webView.getContext());

				final FileSelectView fileSelectView = new FileSelectView(
						webView.getContext());
				
				builder.setView(fileSelectView);
				
				builder.setCancelable(true);
				builder.setTitle("选择文件");

				final Dialog dialog = builder.create();
				// The chosen path starts the same upload that an explicit path would; the dialog
				// is dismissed first.
				CallbackBundle callbackBundle = new CallbackBundle() {
					public void callback(Bundle bundle) {
						dialog.dismiss();

						String path = bundle.getString("path");
						FileServicePlugin.this.uploadFile(sURL, path, cbContext);
					}
				};
				fileSelectView.setCallback(callbackBundle);
				
				// 文件选择初始路径
				String currentPath = AppStates.getPersistentPath().replace("file://", "");
				fileSelectView.setCurrentPath(currentPath);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the picker ends the pending JavaScript callback with an
						// error.
						cbContext.error("取消上传");
					}
				});

				dialog.show();

				// NO_RESULT with keepCallback leaves the JavaScript callback open until the picker
				// is cancelled or the upload task reports.
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} else {
				// 文件不存在
				File file = new File(path);
				if (!file.exists()) {
					callbackContext.error("文件不存在");
				} else {
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);

					// The callback is kept open here as well, because the result arrives later
					// from UploadTask.
					this.uploadFile(serverURL, path, callbackContext);
				}
			}
		}
	}

	private void uploadFile(String serverURL, String path,
			CallbackContext callbackContext) {

		UploadTask uploadTask = new UploadTask(callbackContext, webView.getContext());
		// The argument order (path, then URL) matches what doInBackground reads from params.
		uploadTask.execute(path, serverURL);
	}

	/**
	 * doInBackground returns a status code: 0 for normal, 1 for cancelled, 100 for an exception.
	 * onPostExecute refines code 0 using the server's JSON and maps every code to a callback.
	 */
	private class UploadTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog uploadDialog;
		String response = "";
		CallbackContext callbackContext;
		Context context;
		/**
		 * Written in doInBackground and read in onPostExecute to locate the uploaded file for
		 * copying.
		 */
		String filePath; // 保存开始链接的本地文件路径, upload结束后dialog作处理是根据地址文件操作

		public UploadTask(CallbackContext callbackContext, Context context) {
			super();
			this.callbackContext = callbackContext;
			this.context = context;
		}

		@Override
		protected void onPostExecute(Integer result) {
			JSONObject jo = null;
			uploadDialog.dismiss();

			Logger logger = Logger.getInstance(TAG);
			logger.info(response);

			String msg = null;
			// Code 0 is refined: a body that is not JSON gives 3, success false gives 4 (or 5 when
			// a msg is present), and success with a data object copies and records the file.
			if (result == 0) {
				boolean parseSuccess = true;
				try {
					jo = new JSONObject(response);
				} catch (JSONException e) {
					parseSuccess = false;
				}
				if (!parseSuccess) {
					result = 3;
				} else if (!jo.optBoolean("success", false)) {
					msg = jo.optString("msg", "");
					result = 4;
					if (msg != null && msg.length() > 0) {
						result = 5;
					}
				} else { // success
					JSONObject item = jo.optJSONObject("data");
					if (item != null) {
						String downloadPath = AppStates.getPersistentPath()
								.replace("file://", "")
								+ "/"
								+ defaultSavePath;
						File file = new File(filePath);
						String filename = item.optString("vfdname", "");
						
						//重命名文件
						if (filename.length() == 0) {
							filename = file.getName();
						}
						File destFile = new File(downloadPath, filename);
						if (!isInsideFolder(destFile, new File(downloadPath))) {
							filename = file.getName();
							destFile = new File(downloadPath, filename);
						}
						YCPubUtils.copyFile(file, destFile);

						String filePk = item.optString("pk_file_meta", "");// 文件唯一标识

						// 文件尺寸
						Integer fileSize = item.optInt("ifilelength", 0);
						// 文件时间
						String mTime = item.optString("ts", "");
						// The ts value is stored in both the time and the hash fields.
						final String hash = item.optString("ts", "");// 文件hash, 使用ts
						// 文件区 ["公共文件","个人文件"]
						int zoneId = item.optInt("izone", 2); // 文件保存区
						String zoneName = "个人文件";
						switch (zoneId) {
							case 1 : 
								zoneName = "公共文件";
								break;
							case 2 :
								zoneName = "个人文件";
						}
						String dir = item.optString("dir", "/个人文件");

						// 将新上传文件加入保存
						UFTDownloadFile fileInfo = new UFTDownloadFile(filePk,
								filename, fileSize, mTime, hash, zoneName, dir);
						// The record points at the copy in the download folder, not at the source
						// file.
						fileInfo.setFilePath(destFile.getPath());
						updateDownloadInfo(fileInfo);
					}
				}
			}

			// 返回结果
			switch (result) {
			case 0: // 正常
				callbackContext.success();
				break;
			case 1: // 用户取消
				callbackContext.error("上传被取消");
				break;
			case 2: // 内存不足
				callbackContext.error("内存不足");
				break;
			case 3: // 返回信息转换失败
				callbackContext.error("返回信息转换失败");
				break;
			case 4: // 服务端返回错误
				callbackContext.error("服务器返回错误");
				break;
			case 5: // 服务端返回错误msg
				callbackContext.error(msg);
				break;
			case 100: // 上传异常
				callbackContext.error("上传过程中出现错误");
				break;
			case 101:
				callbackContext.error("服务器返回错误状态");
				break;
			case 102:
				callbackContext.error("获取返回信息错误");
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			uploadDialog = new ProgressDialog(context);
			uploadDialog.setTitle("正在上传");
			uploadDialog.setCancelable(false);
			uploadDialog.setCanceledOnTouchOutside(false);
			uploadDialog.setIndeterminate(false);
			uploadDialog.setMax(100);
			uploadDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消上传",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UploadTask.this.cancel(true);
							dialog.cancel();
						}
					});
			uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			uploadDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			uploadDialog.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(String... params) {
			String fileName = params[0]; // 文件路径
			String serverUrl = params[1]; // 服务器路径

			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "uftobacco654321uftobacco";

			Integer backStatus = 0; // 默认正常
			
			filePath = fileName; // 保存地址
			try {
				URL url = new URL(serverUrl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setConnectTimeout(6 * 1000);
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(httpURLConnection
						.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + end);

				String header = "Content-Disposition: form-data; name=\"file\"; filename=\""
						+ fileName.substring(fileName.lastIndexOf("/") + 1)
						+ "\"" + end;
				dos.write(header.getBytes("UTF-8"));

				// 文件发送
				dos.writeBytes(end);

				FileInputStream fis = new FileInputStream(fileName);
				// available() serves as the total size. After 4046 of 8092 bytes, progress is
				// (4046 / 8092) * 100 = 50. An empty file never enters the loop, so there is no
				// division by zero.
				long total = fis.available();
				byte[] buffer = new byte[8092]; // 8k
				int count = 0;
				int length = 0;
				// read file
				while ((count = fis.read(buffer)) != -1 && !this.isCancelled()) {
					dos.write(buffer, 0, count);
					length += count;
					// 百分比计算
					int progressVal = (int) (((float) length / total) * 100);
					this.publishProgress(progressVal);
				}

				if (this.isCancelled()) { // 用户取消
					httpURLConnection.disconnect();
					fis.close();
					dos.close();

					return 1;
				}

				// close streams
				fis.close();
				dos.writeBytes(end);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();

				// 读取返回信息
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);

				response = "";
				String line = null;
				while ((line = br.readLine()) != null) {
					response = response + line + '\n';
				}

				dos.close();
				is.close();
			} catch (Exception e) {
				Logger logger = Logger.getInstance(TAG);
				logger.error("UploadTask." + e.getMessage());

				// 有后续动作,不能在这输出
				backStatus = 100;
			}

			return backStatus;
		}

		@Override
		public void onCancelled(Integer result) {
			this.callbackContext.error("上传被取消");
		}
	}
}
