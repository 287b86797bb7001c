/*
 * Utility helpers for an Android/Cordova app: checking a server JSON for a newer version, opening
 * downloaded attachments in an in-app PDF viewer or in external apps, syncing WebView cookies,
 * posting push notifications with a launcher badge, and running DownloadManager downloads behind a
 * polled progress dialog. Settings come from Cordova config.xml preferences through
 * getCordovaPreferences and from WLUtils preferences. getVersionURLs builds the two URLs that
 * checkVersion fetches and returns. downloadFile polls on a background thread and hands its
 * completion, failure and cancel callbacks back through runOnUiThread. Two static mutable values,
 * the notification counter and the confirm-dialog result, are shared by all callers.
 */
package com.dornezo.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.pdf.MuPDFActivity;
import com.dornezo.common.plugin.gcm.PushHandlerActivity;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.cordova.ConfigXmlParser;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class MobileUtil {
    private static final String TAG = "MobileUtil";

    /**
     * Incremented after each post so each notification gets its own id and none replaces an
     * earlier one; the value at post time also serves as the PendingIntent request code.
     */
    private static int notificationID = 100; // 通知消息显示id        

    public static final String[] getVersionURLs(Activity activity) {
        String varname = "ycnativeversion-url";
        String versionURLs = MobileUtil.getCordovaPreferences(activity, varname, "");
        if (!"".equals(versionURLs) && !versionURLs.startsWith("http://") && !versionURLs.startsWith("https://")) {
            String baseURL = WLUtils.readWLPref(activity, "YCServerURL");
            if (baseURL == null)
                baseURL = WLUtils.getServerUrlByPreferenceName(activity, "ycmobileserver-url");
            versionURLs = baseURL + versionURLs;
        }
        String jsonVersionURL = versionURLs + WLUtils.readWLPref(activity, "VERSIONSANDROID_JSON");
        String apkURL = versionURLs + WLUtils.readWLPref(activity, "VERSION_APK");
        return new String[] { jsonVersionURL, apkURL };
    }

    /**
     * 版本检测
     * 
     * @return 有新版本时返回APK下载地址，否则返回null
     */
    public static String checkVersion(Activity activity) {
        ByteArrayOutputStream out = null;
        try {
            String[] versions = getVersionURLs(activity);
            String jsonVersionURL = versions[0];
            String apkURL = versions[1];

            HttpGet get = new HttpGet(jsonVersionURL);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get);
            // Only an HTTP 200 reply is parsed. Any other status, a network error or a parse
            // failure ends in the null return, which callers read as "no update".
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                String json = out.toString();
                
                // Drops one leading character when the body does not start with "{", so a body
                // with a single stray prefix character still tokenizes as an object; anything else
                // ends in the catch below.
                if (!json.startsWith("{"))
                    json = json.substring(1);
                JSONObject rootObj = (JSONObject) new JSONTokener(json).nextValue();

                // optInt yields 0 when version_code is missing, so a missing field never triggers
                // an update. Example: installed versionCode 5 and server 6 returns apkURL; a
                // server value of 5 or lower falls through to null.
                int life = rootObj.optInt("version_code");
                PackageInfo info = MobileUtil.getPackageInfo(activity);
                if (info.versionCode < life)
                    return apkURL;
            }
        } catch (Exception e) {
            Logger.getInstance(TAG).error(e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.getInstance(TAG).error(e.toString());
                }
            }
        }
        return null;
    }

    /**
     * 取得APP版本
     */
    public static PackageInfo getPackageInfo(Activity activity) {
        // Returns null when the package manager cannot find the app's own package; the error is
        // only logged.
        PackageInfo info = null;
        PackageManager pm = activity.getPackageManager();
        try {
            info = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            Logger.getInstance(TAG).error("PackageManager.NameNotFoundException异常。" + e2.getMessage());
        }
        return info;
    }

    public static boolean isBrowserSupport(String mimeType) {
        if (YCPubUtils.isEmpty(mimeType))
            return false;

        if (mimeType.equals("text/html;charset=utf-8"))
            return true;
        if (mimeType.startsWith("image/"))
            return true;

        return false;
    }

    public static boolean isPDF(String mimeType) {
        // Exact, case-sensitive match; a null mimeType gives false because the literal is the
        // receiver.
        if ("application/pdf".equals(mimeType))
            return true;
        return false;
    }

    public static void openMuPDF(Activity activity, String filePath){
        Uri uri = Uri.fromFile(new File(filePath));
        Intent pdf_intent = new Intent(activity, MuPDFActivity.class);
        pdf_intent.setAction(Intent.ACTION_VIEW);
        pdf_intent.setData(uri);
        activity.startActivity(pdf_intent);
    }

    //根据附件类型，打开第三方应用
    public static boolean openExternalApp(final Activity activity, final BaseFile baseFile, final boolean isFinishActivity) {
        Intent intent = new Intent();

        // 打开文件，设置好mimeType就可以了.
        intent.setAction(Intent.ACTION_VIEW);
        try {
            // The mime type from baseFile decides which external app the system picks. If no
            // activity handles it, or startActivity throws for any other reason, the catch shows a
            // dialog and returns false.
            intent.setDataAndType(Uri.fromFile(new File(baseFile.getFilePath())), baseFile.getMimeType());

            activity.startActivity(intent);
        } catch (Exception e1) {
            // The dialog does not block, so false is returned at once. Finishing the activity,
            // when requested, waits for a button tap: both buttons finish it, and "是" first opens
            // an external office app's download link in a browser.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("下载");
            builder.setMessage("无外部应用可以打开此文件,"+"是否下载第三方应用 WPS Office 来打开应用");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //打开 WPS Office 下载地址
                    Uri uri = Uri.parse("http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_cn00563.apk");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                    if (isFinishActivity) {
                        activity.finish();
                    }
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isFinishActivity) {
                        activity.finish();
                    }
                }
            });
            builder.create().show();
            return false;
        }
        // Reached only after startActivity succeeded; AppStates records that a third-party app is
        // open before this activity optionally finishes.
        AppStates.openThirdPartyApp();
        if (isFinishActivity) {
            activity.finish();
        }
        return true;
    }

    /**
     * Launches a hard-coded third-party office viewer by explicit package and class, in its own
     * task, with read-only mode and clear-file and clear-trace extras. If that component is not
     * installed, ActivityNotFoundException sends the user to its download link in a browser
     * instead.
     */
    public static void openWPS(Activity activity, String filePath){
        Intent startIntent = new Intent();
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.setAction(Intent.ACTION_VIEW);
        //cn.wps.moffice 为 WPS 应用程序的包名
        startIntent.setClassName("cn.wps.moffice", "cn.wps.moffice.documentmanager.PreStartActivity");
        //要打开的文档
        startIntent.setData(Uri.fromFile(new File(filePath)));
        Bundle bundle = new Bundle();
        //打开模式
        bundle.putString("OpenMode", "ReadOnly");
        //清除缓存
        bundle.putBoolean("ClearFile", true);
        //清除痕迹
        bundle.putBoolean("ClearTrace", true);
        bundle.putBoolean("AutoJump", false);
        startIntent.putExtras(bundle);
        try {
            activity.startActivity(startIntent);
        } catch (ActivityNotFoundException anf) {
            //如果找不到应用，则打开 WPS 下载地址
            Uri uri = Uri.parse("http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_cn00563.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * 同步Cookie
     */
    public static void setCookie(Context context, String url, String cookie) {
        // An empty cookie leaves the cookie store untouched.
        if (YCPubUtils.isEmpty(cookie))
            return;

        // createInstance must run before CookieSyncManager.getInstance below, which needs the
        // singleton to exist; the final sync flushes the new cookie to storage.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // A fixed domain and root path are appended to the cookie, so it applies to every path
        // under that domain whatever the url's own path is.
        cookieManager.setCookie(url, cookie + ";domain=.portal.example;path=/");
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 显示通知消息
     * 
     * @param context
     * @param title
     *          发送通知消息标题
     * @param jsonAPS
     *          通知消息内容(alert、badge)
     * @throws JSONException 
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, String title, JSONObject jsonAPS) throws JSONException {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = null;
        Notification.Builder builder = null;
        builder = new Notification.Builder(context);
        Logger.getInstance(TAG).error("显示通知消息:" + jsonAPS.toString());
        Intent notificationIntent = new Intent(context, PushHandlerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("notificationInfo", jsonAPS.toString());
        // Because the request code changes with every notification, FLAG_UPDATE_CURRENT never
        // overwrites an earlier tap intent, and each keeps its own JSON in the "notificationInfo"
        // extra for PushHandlerActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // jsonAPS must hold a string "alert"; without it getString throws JSONException out of
        // this method before anything is posted.
        builder.setContentTitle(title)
                .setTicker(jsonAPS.getString("alert"))
                .setContentText(jsonAPS.getString("alert"))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_SOUND);

        notification = builder.build();
        //设置在点击后自动取消......
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Post-increment: the first notification uses id 100, the next 101, and so on.
        manager.notify(notificationID++, notification);
        //添加badge数
        try {
            // A missing or non-integer "badge" is only logged, since the notification has already
            // been shown.
            ShortcutBadger.applyCount(context, jsonAPS.getInt("badge"));
        } catch (Exception e) {
            Log.e( TAG, "设置角标出现异常." + e.getMessage(), e);
        }
    }

    /**
     * 判断是否有网络连接
     * 
     * @param context
     * @return boolean
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or no active network gives false; otherwise the active network's
        // isAvailable decides.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * 进行文件下载
     * 
     * @param activity
     * @param downloadFileInfo
     */
    public static void downloadFile(final Activity activity, final IDownloadFileInfo downloadFileInfo) {
        //创建下载进度框
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("下载中");
        //按返回键是否取消 
        progressDialog.setCancelable(true);
        //设置点击进度对话框外的区域对话框不消失 
        progressDialog.setCanceledOnTouchOutside(false);
        //设置是否显示进度条
        progressDialog.setIndeterminate(false);
        //设置最大进度为100
        progressDialog.setMax(100);
        //创建DownloadManager
        final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        //构造下载对象
        final Uri uri = Uri.parse(downloadFileInfo.getUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The "cookie" extra of the launching intent is sent as a request header, so the download
        // server sees the same session as the app.
        final String cookie = activity.getIntent().getStringExtra("cookie");
        if (!YCPubUtils.isEmpty(cookie)) {
            request.addRequestHeader("Cookie", cookie);
        }
        String title = downloadFileInfo.getTitle();
        // A null title falls back to "下载" for the dialog, the notification title and its
        // description.
        title = title != null ? title : "下载";
        request.setTitle(title);
        request.setDescription(title);
        request.setDestinationUri(Uri.parse("file://" + downloadFileInfo.getFilePath()));
        // enqueue starts the download at once; the returned id is the only handle the polling
        // thread uses to query, remove and get the mime type.
        final long reference = downloadManager.enqueue(request);
        progressDialog.setTitle(title);
        //显示下载进度
        if (downloadFileInfo.isShowProgress()) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // If the activity is finishing the dialog is never shown, and the poll loop then treats
        // the still-running download as canceled on its first pass.
        if (activity != null && !activity.isFinishing())
            progressDialog.show();
        //轮询下载进度与状态
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isRun = true;
                long totalSize = -1;
                boolean isModelInit = false;
                // Queries DownloadManager back to back with no delay until the download succeeds,
                // fails, vanishes or the dialog is dismissed.
                while (isRun) {
                    DownloadManager.Query query = new DownloadManager.Query();

                    query.setFilterById(reference);
                    final Cursor cursor = downloadManager.query(query);
                    cursor.moveToFirst();
                    if (cursor.moveToFirst()) {
                        long downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // Total size is -1 while unknown, so it is re-read each pass until
                        // positive; then the style switches once and isModelInit stops further
                        // reads.
                        if (!isModelInit) {
                            totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            if (totalSize > 0) {
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                isModelInit = true;
                            }
                        }
                        // Example: 3000000 of 12000000 bytes gives 3000000*100/12000000 = 25; the
                        // product is computed in long so it does not overflow int.
                        if (totalSize > 0)
                            progressDialog.setProgress((int) (downloaded * 100 / totalSize));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // On success the dialog closes and DownloadManager's mime type for the
                            // file is passed to downloadComplete on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    String mimeType = downloadManager.getMimeTypeForDownloadedFile(reference);
                                    downloadFileInfo.downloadComplete(mimeType);
                                }
                            });
                            isRun = false;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    downloadFileInfo.downloadFailed("下载失败");
                                }
                            });
                            isRun = false;
                        } else if (isRun && !progressDialog.isShowing()) {
                            downloadManager.remove(reference);
                            //通知到UI线程去处理
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadFileInfo.downloadFailed("下载取消");
                                }
                            });
                            isRun = false;
                        }
                    } else {
                        // No row for the id means the download was removed outside this loop; it
                        // is reported as "下载被取消".
                        downloadManager.remove(reference);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                downloadFileInfo.downloadFailed("下载被取消");
                            }
                        });
                        isRun = false;
                    }
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Written by the button listeners and read after the nested loop, so every dialogConfirm call
     * shares this one static value.
     */
    static boolean mResult;
    //简单点的信息确认框
    public static boolean dialogConfirm(Context ctx, String alertTitle, String message) {
        // The no-argument Handler binds to the calling thread's Looper, so dialogConfirm must run
        // on a Looper thread, normally the UI thread; throwing in handleMessage is what ends the
        // nested loop.
        Handler  handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (!YCPubUtils.isEmpty(alertTitle))
            builder.setTitle(alertTitle);
        builder.setCancelable(false);
        builder.setMessage(message);
        // The positive slot holds "否" (result false) and the negative slot "是" (result true), so
        // on-screen placement follows the platform's positive and negative slots, not the labels.
        builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mResult = false;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mResult = true;
                handler.sendMessage(handler.obtainMessage());
            }
        });
        // setCancelable(false) means only a button tap can end the wait below; the catch also
        // swallows any other RuntimeException raised while the nested loop runs.
        builder.show();
        try {
            // 阻塞等待用户点击，handleMessage 抛出异常以退出循环
            Looper.loop();
        } catch (RuntimeException e) {
        }
        return mResult;
    }

    /**
     * Parses config.xml anew on every call, with no caching; defvalue is returned when the
     * preference is absent.
     */
    public static String getCordovaPreferences(Context context, String varname, String defvalue){
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        return parser.getPreferences().getString(varname, defvalue);
    }
}
