/*
 * Exposes file actions to the Cordova web layer: opening local files in other apps, downloading
 * into the app's persistent storage, listing and deleting those downloads, and uploading a file as
 * a multipart POST. execute sends each action name to a private method that answers through the
 * given CallbackContext. Downloads and uploads share the downloadinfo table in master.sqlite,
 * opened and closed per operation; shouldDownloadFile reads it before a download, and
 * updateDownloadInfo writes it after a finished download or a successful upload. Long transfers
 * run off the calling thread: a polling thread watches DownloadManager and an AsyncTask streams
 * uploads, each with its own progress dialog.
 */
package com.dornezo.common.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.dornezo.common.UFTDownloadFile;
import com.dornezo.common.interfaces.CallbackBundle;
import com.dornezo.common.util.DecryptedFileManager;
import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.MobileUtil;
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
    public static final String TAG = "FileServicePlugin";

    /**
     * Folder under AppStates.getPersistentPath() used when downloadFile gets no second argument,
     * and always used by getDownloadFileList, deleteFiles and the local copy made after an upload.
     */
    private final String defaultSavePath = "DownloadFile";

    /**
     * Replaced by every execute call; the action methods use the callback passed to them as a
     * parameter.
     */
    CallbackContext callbackContext;

    /**
     * Static, so one download dialog reference is shared by all instances and downloads; the
     * polling thread, the Handler and downloadComplete all dismiss or replace this same reference.
     */
    private static ProgressDialog downloadDialog = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if ("openDocument".equals(action)) {
            String path = args.getString(0);
            openDocument(path, callbackContext);
            return true;
        } else if ("downloadFile".toLowerCase().equals(action.toLowerCase())) {
            downloadFile(args, callbackContext);
            return true;
        } else if ("getDownloadFileList".toLowerCase().equals(action.toLowerCase())) {
            getDownloadFileList(args, callbackContext);
            return true;
        } else if ("deleteFiles".toLowerCase().equals(action.toLowerCase())){
            deleteFiles(args, callbackContext);
            return true;
        } else if ("uploadFile".toLowerCase().equals(action.toLowerCase())) {
            uploadFile(args, callbackContext);
            return true;
        } else if ("isFileTypeSupported".toLowerCase().equals(action.toLowerCase())) {
            String fileType = args.getString(0);
            // The URI names a file under the temp path that is not written here:
            // queryIntentActivities matches only the intent's scheme and MIME type against
            // installed apps' filters, so a name such as file.pdf is enough to ask whether any
            // viewer exists.
            Uri tmpuri = Uri.parse(AppStates.getTempPath() + "/extension/file." + fileType);
            // An unknown extension yields a null type, and the query then runs with no MIME type.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
            PackageManager pm = cordova.getActivity().getPackageManager();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(tmpuri, type);

            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            // An empty result means no installed activity handles ACTION_VIEW for this type, which
            // is reported to JavaScript as an error callback.
            if (infos == null || infos.size() == 0) {
                callbackContext.error("不支持的格式");
            } else {
                callbackContext.success();
            }

            return true;
        } else if ("selectAppToOpenLocalFile".toLowerCase().equals(action.toLowerCase())) {
            Logger.getInstance(TAG).info("selectAppToOpenLocalFile");

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);

            try {
                File file = new File(args.getString(0));
                //解密
                DecryptedFileManager dfm =  DecryptedFileManager.getDecryptedFileManager(cordova.getActivity().getSharedPreferences("DECRYPTED_FILES", Context.MODE_PRIVATE));
                // Runs before the chooser starts, so the viewer gets the file after
                // decryptAndRecord has processed it; the manager is backed by the private
                // DECRYPTED_FILES preferences.
                dfm.decryptAndRecord(args.getString(0));

                // The extension is the text after the last dot; with no dot lastIndexOf gives -1,
                // so the whole name, e.g. "readme", is looked up, and a name with no match gives a
                // null type.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1));
                intent.setDataAndType(Uri.fromFile(file), type);
                cordova.getActivity().startActivity(Intent.createChooser(intent, "请选择打开方式"));

            } catch (Exception e) {
                // Any failure here, including a missing argument, makes execute return false
                // instead of sending an error to the callback.
                e.printStackTrace();
                return false;
            }

            try {
                // Waits half a second after the chooser is launched; the finally block makes
                // AppStates.openThirdPartyApp run even if the sleep is interrupted.
                Thread.sleep(500);
            } catch (Exception e) {
            } finally {
                AppStates.openThirdPartyApp();
            }
            return true;
    } else return false;
    }

    private void openDocument(String path, CallbackContext callbackContext) {
        // Null and empty paths are rejected up front; otherwise the intent carries only the file
        // URI with no MIME type, so which apps match depends on how they filter bare file URIs.
        if (path == null || path.length() == 0) {
            callbackContext.error("Path error.");
        } else {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            File file = new File(path);
            intent.setData(Uri.fromFile(file));
            try {
                cordova.getActivity().startActivity(intent);
                callbackContext.success();
            } catch (ActivityNotFoundException e) {
                callbackContext.error("没有可以打开此文件的应用");
            }
        }
    }

    /**
     * Decides whether downloadFile must fetch the file, using the downloadinfo row with the same
     * filepk and zonename. No row, or a stored size of 0, means download. A different timestamp
     * asks the user through MobileUtil.dialogConfirm and returns the answer; an equal timestamp
     * returns false, so the caller may reuse the local copy. It may also rewrite needDownloadObj's
     * path and name, which downloadFile then relies on.
     */
    private boolean shouldDownloadFile(UFTDownloadFile needDownloadObj){
        SQLiteDatabase db = this.openDatabase();
        Cursor cursor = db.query("downloadinfo", null, "filepk=? and zonename=?", new String[]{needDownloadObj.getFilepk(), needDownloadObj.getZoneName()}, null, null, null);

        // No matching row: the file was never recorded, so it must be fetched.
        if (!cursor.moveToFirst()) {
            return true;
        } else {
            String mTime = cursor.getString(cursor.getColumnIndex("mtime"));
            Integer fileSize = cursor.getInt(cursor.getColumnIndex("filesize"));
            String filePath = cursor.getString(cursor.getColumnIndex("dirpath"));
            String fileName = cursor.getString(cursor.getColumnIndex("filename"));
            boolean buttonClick = false;

            cursor.close();
            this.closeDatabase(db);

            // A recorded size of 0 forces a fresh download whatever the timestamps say.
            if (fileSize == 0){
                return true;
            } else if (!needDownloadObj.getTimestamp().equals(mTime)){
                String message;
                // The prompt text depends on whether the zone name equals "已下载"; both versions ask
                // whether to overwrite.
                if ("已下载".equals(needDownloadObj.getZoneName())) {
                    message = "该文件服务器有新版本,是否覆盖更新?";
                } else {
                    message = "该文件本地有旧版本,是否覆盖更新?";
                }
                buttonClick = MobileUtil.dialogConfirm(cordova.getActivity(), null, message);

                // When the recorded file lives at a different path from the new target, accepting
                // deletes the old copy so only the new download remains, while declining points
                // needDownloadObj at the old path and name so downloadFile's existence check finds
                // the old copy.
                if (!needDownloadObj.getFilePath().equals(filePath)) {
                    if (buttonClick) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } else {
                        needDownloadObj.setFilePath(filePath);
                        needDownloadObj.setFileName(fileName);
                    }
                }

                return buttonClick;
            }
        }
        // Reached only when the row exists, its size is non-zero and the timestamp matches.
        return false;
    }

    /**
     * Downloads one file through the system DownloadManager into the persistent folder, then
     * encrypts it, records it in downloadinfo and returns its JSON. args[0] holds the file
     * description and the optional args[1] names the folder. Apart from parameter errors and reuse
     * of an existing copy, the callback is answered from the polling thread, not from this method.
     */
    private void downloadFile(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // 0. 解析参数
        JSONObject params = args.getJSONObject(0);
        String filePk = params.optString("filePk", "");
        String fileName = params.optString("fileName", "");
        String fileURL = params.optString("fileURL", "");
        Integer fileSize = params.optInt("fileSize", 0);
        String mTime = params.optString("mTime", "");
        String hash = params.optString("hash", "");
        String zoneName = params.optString("zoneName", "");
        String dir = params.optString("dir", "");

        String savePath = defaultSavePath;//保存路径可不传，采用默认目录
        try {
            // getString throws when args has no second element, which leaves the default; a
            // present value replaces it, e.g. "Docs" gives the persistent path plus /Docs.
            savePath = args.getString(1);//路径与传入相关
        } catch (JSONException e) {
        }
        String uri = AppStates.getPersistentPath() + "/" + savePath;

        // fileName, fileURL, mTime and hash are required; filePk and fileSize may be missing, and
        // fileSize then defaults to 0, which later code treats as an unknown size.
        if (fileName.length() == 0 || fileURL.length() == 0 || mTime.length() == 0 || hash.length() == 0) {
            callbackContext.error("参数错误");
            return;
        }
        // Without a pk the MD5 of the URL becomes the key, so repeated downloads of one URL share
        // a downloadinfo key.
        if (filePk.length() == 0)
            filePk = YCPubUtils.md5(fileURL);

        // The constructor receives uri as the target folder; getFilePath() on this object is the
        // destination used by every later step.
        final UFTDownloadFile needDownloadObj = new UFTDownloadFile(filePk, fileName, fileURL, fileSize, mTime, hash, zoneName, dir, uri);

        // 1. 查询数据库
        if (!shouldDownloadFile(needDownloadObj)) {
            // The downloaded file itself, not its folder, decides whether it is already here.
            if (new File(needDownloadObj.getFilePath()).exists()) {
                // A reused copy does not update the database, and its JSON reflects any path that
                // shouldDownloadFile switched to. If that copy is missing, execution falls through
                // and downloads the file again.
                this.downloadComplete(needDownloadObj, false, callbackContext);
                return;
            }
        }

        // 2. 判断下载路径
        // 如果不存在，则创建。如果不是文件夹，则删除且创建
        File path = new File(uri.replace("file://", ""));
        // A plain file occupying the folder's path is deleted and replaced by a directory; mkdirs
        // also creates any missing parent folders.
        if (path.exists()) {
            if (!path.isDirectory()) {
                path.delete();
                new File(uri.replace("file://", "")).mkdirs();
            }
        } else {
            path.mkdirs();
        }

        // 2.1 判断是否存在同名文件，如果存在则删除
        File destFile = new File(needDownloadObj.getFilePath());
        // Any existing file at the destination is removed before enqueueing, because
        // DownloadManager is given this exact path.
        if (destFile.exists()) {
            destFile.delete();
        }

        // 3. 下载文件
        // 3.1 显示下载框，手动显示进度条
        downloadDialog = new ProgressDialog(webView.getContext());
        downloadDialog.setTitle("下载中");
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(100);

        DownloadManager downloadManager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(needDownloadObj.getUrl());
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(needDownloadObj.getFileName());
        request.setDescription(needDownloadObj.getSubject());
        request.setDestinationUri(Uri.parse("file://" + needDownloadObj.getFilePath()));
        request.setVisibleInDownloadsUi(false);
        // reference identifies this download in every later query, remove and cancel call.
        final long reference = downloadManager.enqueue(request);

        downloadDialog.setTitle(needDownloadObj.getFileName());
        // The button only cancels the dialog; the actual removal happens in the cancel listener
        // below, and the polling thread notices it when the row vanishes.
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        if (needDownloadObj.getFileSize() > 0)
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        downloadDialog.show();
        // Removing the download deletes its DownloadManager row, so the polling thread's next
        // query finds nothing and reports a cancellation.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadManager.remove(reference);
                dialog.cancel();
            }
        });


        //3.2 启动线程获取下载后的信息，更新到下载框中, 同时获取相应的正确大小，更新到对应的下载对象中
        final long totalBytes = needDownloadObj.getFileSize();
        // Rebuilds the download dialog with a horizontal bar once a positive size arrives in arg1,
        // for the case where the size became known only after the spinner dialog was shown. The
        // new dialog replaces the static reference and gets the same cancel wiring, so later
        // setProgress calls from the thread reach it.
        final Handler downloadDialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (downloadDialog == null) {
                    return;
                }

                if (msg.arg1 > 0) {
                    downloadDialog.dismiss();
                    downloadDialog = new ProgressDialog(webView.getContext());
                    downloadDialog.setTitle("下载中");
                    downloadDialog.setCancelable(false);
                    downloadDialog.setCanceledOnTouchOutside(false);
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setMax(100);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setTitle("test");
                    downloadDialog.setTitle(needDownloadObj.getFileName());
                    downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            downloadManager.remove(reference);
                            dialog.cancel();
                        }
                    });
                    downloadDialog.show();
                }
            }
        };

        // Polls DownloadManager for this reference, with no pause between queries, until the
        // download succeeds, fails or its row disappears, updating progress on each pass.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // totalSize stays -1 until DownloadManager reports a size and is refreshed each
                // pass until hasSetProgressStyle is set, which happens once, when the first
                // positive size triggers the dialog switch.
                long totalSize = -1;
                boolean hasSetProgressStyle = false;
                while (downloading) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference);
                    Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        long curSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        if (!hasSetProgressStyle) {
                            totalSize = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        }

                        // A caller-supplied size wins: 512000 bytes done of 2048000 gives
                        // 512000*100/2048000 = 25 percent. Only when it is 0 does the reported
                        // totalSize drive progress.
                        if (totalBytes > 0) {
                            downloadDialog.setProgress((int)(curSize * 100 / totalBytes));
                        } else if (totalSize > 0 && !hasSetProgressStyle) {
                            //下载中获得的大小不为0，需要重新设置对应的dialog的进度，同时需更新下载对象
                            //此开关保证只在第一次修改进度样式
                            downloadDialog.dismiss();
                            // The first positive reported size is written into needDownloadObj so
                            // downloadComplete stores the real size, and it is handed to the
                            // Handler, whose arg1 > 0 check triggers the rebuilt dialog.
                            long deliverSize = totalSize;
                            needDownloadObj.setFileSize(deliverSize);
                            Message msg = new Message();
                            msg.arg1 = (int) deliverSize;
                            downloadDialogHandler.sendMessage(msg);
                            hasSetProgressStyle = true;
                            Logger.getInstance(TAG).debug("setProgressStyle:" + "STYLE_HORIZONTAL");
                        } else if (totalSize > 0) {
                            // Later passes use the reported size, e.g. 300 of 1200 bytes gives 25
                            // percent.
                            downloadDialog.setProgress((int)(curSize * 100 / totalSize));
                        }

                        // On success the size is settled: if DownloadManager never reported one, a
                        // positive caller size is kept, otherwise the file's length on disk is
                        // stored in needDownloadObj.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            downloadDialog.dismiss();
                            long truthSize = -1;
                            if (totalSize <= 0) {
                                if (needDownloadObj.getFileSize() > 0) {
                                    truthSize = needDownloadObj.getFileSize();
                                } else {
                                    File file = new File(needDownloadObj.getFilePath());
                                    truthSize = file.length();
                                    needDownloadObj.setFileSize(truthSize);
                                }
                            }
                            //加密
                            FileDecryptor fileDecryptor = FileDecryptor.getFileDecryptor(needDownloadObj.getFilePath());
                            // Encryption happens before downloadComplete, so the recorded and
                            // returned file is the encrypted one; encrypt's return value is stored
                            // as the encrypted flag.
                            needDownloadObj.setEncrypted(fileDecryptor.encrypt());
                            //更新到需要返回的对象中，同时更新到数据库中，需联动更新fileSize值
                            downloadComplete(needDownloadObj, true, callbackContext);
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                            downloadDialog.dismiss();
                            // COLUMN_REASON holds a numeric reason code, read here as a string and
                            // appended to the error message.
                            String errmsg = c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            callbackContext.error("下载失败," + errmsg);
                        }
                    } else {
                        // No row means the download was removed, which is what the dialog's cancel
                        // listener does, so this is reported as a user cancellation.
                        downloading = false;
                        downloadManager.remove(reference);
                        downloadDialog.dismiss();
                        callbackContext.error("下载被取消");
                    }
                    c.close();
                }

                // Runs on every exit from the loop, whichever branch ended it.
                downloadDialog.dismiss();
            }
        }).start();
    }

    /**
     * Opens master.sqlite, lets the file object write its own row, then closes the connection;
     * each call uses a fresh connection.
     */
    private void updateDownloadInfo(UFTDownloadFile file) {
        SQLiteDatabase db = this.openDatabase();
        file.updateToDownloadInfo(db);
        this.closeDatabase(db);
    }

    /**
     * Final step shared by reuse and fresh downloads: answers the callback with the file's JSON,
     * optionally after recording it in downloadinfo. When the file is missing an error is sent and
     * nothing is recorded.
     */
    private void downloadComplete(UFTDownloadFile file, boolean updateDB, CallbackContext callbackContext) {
        File localFile = new File(file.getFilePath());
        if (!localFile.exists()) {
            callbackContext.error("打开出错，文件不存在。");
            localFile.delete();
        } else {
            if (updateDB) {
                this.updateDownloadInfo(file);
            }
            JSONObject fileFromFile = file.toJSONObject();
            callbackContext.success(fileFromFile);
            // Closes whatever dialog the static field currently holds, which on the reuse path can
            // be one left from an earlier download.
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
        }
    }

    /**
     * Every caller opens its own connection; the create-if-missing statement runs on each open,
     * before callers query downloadinfo.
     */
    private SQLiteDatabase openDatabase() {

        SQLiteDatabase db = cordova.getActivity().getBaseContext()
                .openOrCreateDatabase("master.sqlite", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        db.execSQL("create table if not exists downloadinfo (filepk char, filename char, fileurl char, filesize INT, mtime char, md5 char, zonename char, dirpath char, username char);create index idx_meta_downloadinfoid on downloadinfo (filepk)；");
        return db;
    }

    private void closeDatabase(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Lists the current user's recorded downloads outside the "附件" zone and removes rows whose
     * file is gone. Files are looked up by name directly under the default folder, whatever
     * dirpath holds, and each entry's zone is 2 for "个人文件" and 1 for any other zone name.
     */
    private void getDownloadFileList(JSONArray args, CallbackContext callbackContext) {

        String basePath = AppStates.getPersistentPath() + "/" + defaultSavePath;
        String username = AppStates.getUserName();
        SQLiteDatabase db = openDatabase();
        //查询个人及公共文件
        Cursor cursor = db.query("downloadinfo", null, "username=? and zonename<>?", new String[]{username, "附件"}, null, null, null);
        JSONArray jsonArray = new JSONArray();
        while (cursor.moveToNext()) {
            // 遍历，查找对应的文件是否存在
            String uri;
            String filepk = cursor.getString(cursor.getColumnIndex("filepk"));
            String filename = cursor.getString(cursor.getColumnIndex("filename"));
            String fileurl = cursor.getString(cursor.getColumnIndex("fileurl"));
            Integer filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
            String mtime = cursor.getString(cursor.getColumnIndex("mtime"));
            String md5 = cursor.getString(cursor.getColumnIndex("md5"));
            String zonename = cursor.getString(cursor.getColumnIndex("zonename"));
            String dir = cursor.getString(cursor.getColumnIndex("dirpath"));
            // 判断，如果文件存在，则加入列表中，否则删除掉
            uri = basePath + "/" + filename;
            File file = new File(uri.replace("file://", ""));
            // A row whose name resolves to a directory or to nothing is deleted for this user by
            // filepk, so the list and the table stay in step.
            if (file.exists() && !file.isDirectory()) {
                Integer zone = 1;
                if (zonename.equals("个人文件")) {
                    zone = 2;
                }
                Logger.getInstance(TAG).debug(filename);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("filepk", filepk);
                    obj.put("filename", filename);
                    obj.put("url", fileurl);
                    obj.put("size", filesize);
                    obj.put("mtime", mtime);
                    obj.put("hash", md5);
                    obj.put("zone", zone);
                    obj.put("dir", dir);

                } catch (Exception e) {

                    // A row that cannot be turned into JSON is skipped rather than failing the
                    // whole list.
                    continue;
                }

                jsonArray.put(obj);
            } else {
                db.delete("downloadinfo", "filepk = ? and username = ?", new String[]{filepk, username});
            }
        }

        cursor.close();
        this.closeDatabase(db);

        // The callback gets the array, which is empty when nothing survives the check.
        callbackContext.success(jsonArray);
    }

    /**
     * Deletes files under the default folder together with their downloadinfo rows. With no
     * arguments every entry name in the folder is collected; otherwise each argument is either an
     * existing path or a name relative to the folder.
     */
    private void deleteFiles(JSONArray args, CallbackContext callbackContext) {
        String basePath = AppStates.getPersistentPath().replace("file://", "") + "/" + defaultSavePath + "/";

        SQLiteDatabase db = this.openDatabase();

        List<String> paths = new ArrayList<>();
        if (args.length() == 0) {
            try {
                // list() gives null when the folder is missing, and Arrays.asList then throws; the
                // empty catch leaves the list empty in that case.
                paths.addAll(Arrays.asList(new File(basePath).list()));
            } catch (Exception e) {

            }
        }

        for (int i = 0; i < args.length(); i++) {
            String detailPath = args.optString(i, null);
            if (detailPath == null) {
                continue;
            } else {
                paths.add(detailPath.replace("file://", ""));
            }
        }

        for (String detailPath : paths) {
            File file;
            // A string that does not exist as given is treated as a name inside the folder, e.g.
            // "a.pdf" becomes basePath plus a.pdf; delete on a missing file just returns false.
            if (!(new File(detailPath).exists())) {
                file = new File(basePath + detailPath);
            } else {
                file = new File(detailPath);
            }
            file.delete();

            // Rows are matched on filename against the collected string exactly, so a full path
            // removes only a row whose filename column holds that same full path.
            db.delete("downloadinfo", "filename = ?", new String[]{detailPath});
        }

        callbackContext.success();
    }

    /**
     * Validates the upload arguments, builds the upload URL, and either shows a file picker or
     * uploads the given path directly. Both routes send NO_RESULT with keepCallback, so the
     * JavaScript callback stays open until UploadTask or the picker's cancel reports the outcome.
     */
    private void uploadFile(JSONArray args, final CallbackContext callbackContext) {
        String url, uploadUrl;
        String path;
        String dir;
        String userCode;
        final CallbackContext context = callbackContext;
        try {
            JSONObject params = args.getJSONObject(0);
            // url and userCode are required, since getString throws when they are missing; path
            // and dir default to empty.
            url = params.getString("url");
            path = params.optString("path", "");
            dir = params.optString("dir", "");
            userCode = params.getString("userCode");
        } catch (JSONException e) {
            callbackContext.error("参数错误");
            return;
        }

        if (url.length() == 0) {
            callbackContext.error("参数错误");
            return;
        }

        // The parameters are appended with &, so url must already carry a query string: "up?a=1"
        // with userCode u1 and dir 7 gives "up?a=1&U=u1&pdirid=7".
        uploadUrl = url + "&U=" + userCode + "&pdirid=" + dir;

        // An empty path means the user picks the file in a FileSelectView dialog that opens at the
        // persistent folder.
        if (path.length() == 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.webView.getContext());

            FileSelectView fileSelectView = new FileSelectView(this.webView.getContext());
            dialogBuilder.setView(fileSelectView);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setTitle("选择文件");
            final Dialog dialog = dialogBuilder.create();
            final String uploadURL = uploadUrl;
            // The picker's callback closes the dialog and starts the same upload with the chosen
            // path.
            fileSelectView.setCallback(new CallbackBundle() {
                @Override
                public void callback(Bundle bundle) {
                    dialog.dismiss();
                    String selectedPath = bundle.getString("path");
                    uploadFile(uploadURL, selectedPath, callbackContext);
                }
            });

            String defaultPath = AppStates.getPersistentPath().replace("file://", "");

            fileSelectView.setCurrentPath(defaultPath);
            // Cancelling the picker ends the kept callback with an error.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    callbackContext.error("取消上传");
                }
            });
            dialog.show();

            // Sent after the picker is shown, so the callback survives until a file is chosen or
            // the dialog is cancelled.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            context.sendPluginResult(result);
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            callbackContext.error("文件不存在");
            return;
        }

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        context.sendPluginResult(result);

        uploadFile(uploadUrl, path, callbackContext);
    }

    /**
     * The argument order matters: UploadTask reads params[0] as the local path and params[1] as
     * the URL.
     */
    private void uploadFile(String url, String path, final CallbackContext context) {
        Context thisContext = this.webView.getContext();
        final UploadTask task = new UploadTask(context, thisContext);
        task.execute(path, url);

    }

    /**
     * Streams one file as multipart/form-data and turns the outcome into one callback.
     * doInBackground returns 0 on a completed exchange, 1 on cancellation and 100 on any
     * exception; onPostExecute refines 0 into 3, 4 or 5 after parsing the response, copies the
     * file into the default folder on success, and maps the final code to a callback. filePath and
     * response carry data from the background thread to onPostExecute.
     */
    private class UploadTask extends AsyncTask<String, Integer, Integer> {
        CallbackContext callbackContext;
        Context context;
        ProgressDialog uploadDialog;
        String response = "";
        String filePath;

        public UploadTask(CallbackContext callbackContext, Context context) {
            this.callbackContext = callbackContext;
            this.context = context;
        }


        @Override
        protected void onPostExecute(Integer integer) {
            uploadDialog.dismiss();
            Logger.getInstance(TAG).info(response);

            boolean isCompleted = true;
            String errorMessage = null;


            // Only a completed exchange is parsed: unparsable JSON becomes 3, success false
            // becomes 4, or 5 when the server also sent a non-empty msg, which is then forwarded
            // verbatim.
            if (integer == 0) {
                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                } catch (JSONException e) {
                    isCompleted = false;
                }

                if (!isCompleted) {
                    integer = 3;
                } else if (!object.optBoolean("success", false)) {
                    errorMessage = object.optString("msg", "");
                    integer = 4;
                    if (errorMessage != null && errorMessage.length() > 0) {
                        integer = 5;
                    }
                } else {
                    // With success and a data object, the uploaded file is also kept locally:
                    // copied into the default folder under the server's vfdname, encrypted, and
                    // recorded in downloadinfo. Without data the upload still reports success but
                    // nothing is stored.
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        String basePath = AppStates.getPersistentPath().replace("file://", "") + "/" + defaultSavePath;
                        File file = new File(filePath);

                        //获得vfdname
                        String newFileName = data.optString("vfdname", "");
                        //真的以vfdname命名，然后记录在数据库中
                        if (newFileName.length() == 0) {
                            newFileName = file.getName();
                        }
                        File desFile = new File(basePath, newFileName);
                        // The server's name is used only if it resolves inside the folder; a
                        // vfdname such as "../x" resolves outside and falls back to the local file
                        // name.
                        if (!isInsideFolder(new File(basePath), desFile)) {
                            newFileName = file.getName();
                            desFile = new File(basePath, newFileName);
                        }
                        YCPubUtils.copyFile(file, desFile);
                        //加密: the copy is stored as a download is, so it opens through the decryptor.
                        FileDecryptor copy = FileDecryptor.getFileDecryptor(desFile.getPath());
                        if (copy != null) {
                            copy.encrypt();
                        }

                        // Row values come from the response's data fields; ifilelength defaults to
                        // 0, and both mtime and md5 are filled from ts.
                        String filepk = data.optString("pk_file_meta", "");
                        Integer filesize = data.optInt("ifilelength", 0);
                        String mtime = data.optString("ts", "");

                        String md5 = data.optString("ts", "");
                        String zoneName = "";
                        int izone = data.optInt("izone", 2);
                        // izone 1 maps to the public zone; 2 and any other value map to the
                        // personal zone, which getDownloadFileList reports as zone 2.
                        switch (izone) {
                            case 2: {
                                zoneName = "个人文件";
                                break;
                            }
                            case 1: {
                                zoneName = "公共文件";
                                break;
                            }
                            default: {
                                zoneName = "个人文件";
                            }
                        }

                        String dir = data.optString("dir", "/个人文件");

                        UFTDownloadFile updateFile = new UFTDownloadFile(filepk,
                                newFileName, filesize, mtime, md5, zoneName, dir);
                        // The row records the copy's path, not the path that was uploaded.
                        updateFile.setFilePath(desFile.getPath());
                        updateDownloadInfo(updateFile);
                    }
                }
            }

            // Maps the final code to the callback; only 0 reports success.
            switch (integer) {
                case 0: {
                    callbackContext.success();
                    break;
                }
                case 1: {
                    callbackContext.error("上传被取消");
                    break;
                }
                case 2: {
                    callbackContext.error("内存不足");
                    break;
                }
                case 3: {
                    callbackContext.error("返回信息转换失败");
                    break;
                }
                case 4: {
                    callbackContext.error("服务器返回错误");
                    break;
                }
                case 5: {
                    callbackContext.error(errorMessage);
                    break;
                }
                case 100: {
                    callbackContext.error("上传过程中出现错误");
                    break;
                }
                case 101: {
                    callbackContext.error("服务器返回错误状态");
                    break;
                }
                case 102: {
                    callbackContext.error("获取返回信息错误");
                    break;
                }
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
            uploadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消上传", new DialogInterface.OnClickListener() {
                @Override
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
            // values[0] is the percentage computed in doInBackground.
            uploadDialog.setProgress(values[0]);
        }

        @Override
        protected Integer doInBackground(String... params) {

            String localPath = params[0];
            String uploadUrl = params[1];

            // Stored for onPostExecute, which copies this file after a successful upload.
            filePath = localPath;
            // 正式上传内容
            String LINE_END = "\r\n";
            String HYPHENS = "--";
            // The same boundary string is declared in the Content-Type header and written around
            // the part; the closing line adds -- at both ends.
            String BOUNDARY = "exampleboundary654321exampleboundary";

            URL url;
            try {
                url = new URL(uploadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(6000);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.writeBytes(HYPHENS + BOUNDARY + LINE_END);
                String fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
                // Written as UTF-8 bytes because writeBytes keeps only the low byte of each char,
                // which would garble non-ASCII file names.
                dos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END).getBytes("UTF-8"));
                // The blank line ends the part headers; the file bytes follow directly.
                dos.writeBytes(LINE_END);

                FileInputStream fis = new FileInputStream(localPath);
                // available() serves as the total for the percentage: 8092 bytes sent of 32368
                // gives 25. An empty file ends the loop on its first read, so no division by zero
                // happens.
                long available = fis.available();
                long uploadSize = 0;
                byte[] buffer = new byte[8092];
                int count = 0;
                // isCancelled is checked after each read, so cancellation stops the writing before
                // the next chunk.
                while ((count = fis.read(buffer)) != -1 && !this.isCancelled()) {
                    dos.write(buffer, 0, count);
                    uploadSize += count;
                    this.publishProgress((int) (uploadSize / (float) available * 100));
                }

                if (this.isCancelled()) {
                    connection.disconnect();
                    fis.close();
                    dos.close();
                    return 1;
                }
                fis.close();

                // CRLF ends the file data, then the closing boundary follows; flush pushes the
                // body out before the response is requested.
                dos.writeBytes(LINE_END);
                dos.writeBytes(HYPHENS + BOUNDARY + HYPHENS + LINE_END);
                dos.flush();


                // Reading the response completes the request; a \n is appended to each line, so
                // the stored text keeps the response's line breaks.
                InputStream is = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                BufferedReader br = new BufferedReader(isr);
                response = "";
                String line;
                while ((line = br.readLine()) != null) {
                    response += (line + "\n");
                }
                dos.close();
                is.close();
            } catch (Exception e) {
                Logger.getInstance(TAG).error("UploadTask." + e.getMessage());
                return 100;
            }

            return 0;
        }

        @Override
        public void onCancelled(Integer integer) {
            this.callbackContext.error("上传被取消");
        }

        /**
         * Compares canonical paths, which resolve .. and symbolic links. The trailing separator
         * stops a sibling such as DownloadFileX from passing as inside DownloadFile, and any
         * IOException counts as outside.
         */
        private boolean isInsideFolder(File folder, File target) {
            try {
                String base = folder.getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return target.getCanonicalPath().startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }
    }
}
