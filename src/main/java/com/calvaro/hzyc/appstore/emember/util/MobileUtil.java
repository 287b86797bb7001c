/*
 * Static helpers shared by the app's screens. getVersionURLs reads its settings through
 * getCordovaPreferences, which parses config.xml again on every call. The other helpers each
 * handle one job: handing a file to an external viewer with an install prompt as fallback, setting
 * a web-view cookie, posting a push notification with a launcher badge, checking connectivity,
 * running a DownloadManager download polled by a worker thread, and showing a yes/no dialog that
 * blocks by spinning a nested message loop. The class keeps two static fields: a counter that
 * gives each notification its own ID, and the result slot the blocking dialog fills before its
 * loop is broken.
 */
package com.calvaro.hzyc.appstore.emember.util;

import com.dornezo.common.util.YCPubUtils;
import com.dornezo.common.util.Logger;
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dornezo.common.plugin.gcm.PushHandlerActivity;
import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.calvaro.hzyc.appstore.emember.R;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileUtil {
		
	private static final String TAG = "MobileUtil";
	/**
	 * Starts at 100 and is incremented after every notify. Successive notifications therefore
	 * don't replace one another, and each PendingIntent gets its own request code.
	 */
	private static int notificationID = 100;
	/**
	 * Written by dialogConfirm's button listeners just before they post the message that ends the
	 * nested loop; dialogConfirm then returns it.
	 */
	static boolean mResult;
	
	/**
	 * Returns {versionCheckURL, updateURL}, in that order. A relative base is prefixed with
	 * ycmobileserver-url. For example, a base of "/app" with server value S becomes S + "/app",
	 * and then the two fixed release paths are appended to it.
	 */
	public static final String[] getVersionURLs(Activity activity){
		String ycversionupdate_url = getCordovaPreferences(activity, "ycnativeversion-url", "");		
		if (!"".equals(ycversionupdate_url) && 
				(!ycversionupdate_url.startsWith("http://") && !ycversionupdate_url.startsWith("https://")))
		{
			String ycmobileserver_url = getCordovaPreferences(activity, "ycmobileserver-url", "");
			ycversionupdate_url = ycmobileserver_url + ycversionupdate_url;
		}
		String versionCheckURL = ycversionupdate_url + "/release/EMemberVersionsAndroid.json";
		String updateURL = ycversionupdate_url +  "/release/EMember.apk";
		return new String[]{versionCheckURL,updateURL};
	}

	/**
	 * Returns this app's PackageInfo, requested with no extra flags. If the package manager can't
	 * find the app's own name, it logs the error and returns null, so callers must handle null.
	 */
	public static PackageInfo getPackageInfo(Activity activity) {
		PackageManager manager = activity.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.getInstance(TAG).error("PackageManager.NameNotFoundException异常。"+e.getMessage());
		}
		return info;
	}
	
	/**
	 * Input that YCPubUtils.isEmpty rejects returns false. Otherwise only the exact string
	 * "text/html;charset=utf-8" or any "image/" type matches, so plain "text/html" returns false.
	 */
	public static boolean isBrowserSupport(String mimeType){
		if (YCPubUtils.isEmpty(mimeType)) return false;
		return (mimeType.equals("text/html;charset=utf-8")) ||
				(mimeType.startsWith("image/"));
	}
	
	public static boolean isPDF(String mimeType){
		// The constant is on the left, so a null mimeType returns false instead of throwing.
		return "application/pdf".equals(mimeType);
	}
	
	
	/**
	 * Sends ACTION_VIEW for the file URI with the file's own MIME type. On success it records a
	 * third-party-app launch in AppStates, optionally finishes the activity, and returns true. If
	 * the start fails, it shows an install prompt and returns false at once; in that case the
	 * activity is finished only later, from whichever button the user presses.
	 */
	public static boolean openExternalApp(final Activity activity, BaseFile pdfFile, final boolean isFinishActivity){
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        try {
        	File file = new File(pdfFile.getFilePath());
            intent.setDataAndType(Uri.fromFile(file), pdfFile.getMimeType());     
            activity.startActivity(intent);
        } catch (Exception e){
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("下载");
			builder.setMessage("无外部应用可以打开此文件,是否下载第三方应用 WPS Office 来打开应用");
			builder.setPositiveButton("是",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	String url = "http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_cn00563.apk";
			        Uri uri = Uri.parse(url);    		
			        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        // Opens the fixed download URL with ACTION_VIEW, so whichever app handles web
			        // links performs the download.
			        activity.startActivity(intent);
        			if (isFinishActivity) activity.finish();
				}
			});
			
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isFinishActivity) activity.finish();
				}
			});
			
			AlertDialog dialog = builder.create();  
	        dialog.show();
	        return false;
        }
        // Reached only when startActivity returned without throwing.
        AppStates.openThirdPartyApp();
        if (isFinishActivity) activity.finish();
        return true;
	}
	/**
	 * Targets one hard-coded package and activity by class name. The bundle asks for read-only
	 * mode and for the file and usage history to be cleared on close. If that package isn't
	 * installed, ActivityNotFoundException sends the user to the same download URL that
	 * openExternalApp uses.
	 */
	public static void openWPS(Activity activity, String filePath){
		  Intent intent = new Intent();
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        intent.setClassName("cn.wps.moffice", "cn.wps.moffice.documentmanager.PreStartActivity");
	        Uri uri = Uri.fromFile(new File(filePath));
	        intent.setData(uri);
	        // WPS 打开模式：只读
	        Bundle bundle = new Bundle();
	        bundle.putString("OpenMode", "ReadOnly");
	        bundle.putBoolean("ClearFile", true); // 关闭后删除打开文件
	        bundle.putBoolean("ClearTrace", true);// 关闭后删除使用痕迹
	        bundle.putBoolean("AutoJump", false);// 自动跳转到上次阅读位置
	        intent.putExtras(bundle);
	        try {
	            activity.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	        	String url = "http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_cn00563.apk";
		        uri = Uri.parse(url);    		
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		        activity.startActivity(browserIntent);
	        }
	}
	
	public static void setCookie(Context context,String webAddress, String cookie){
		// An empty cookie does nothing. Otherwise the cookie gets a fixed leading-dot domain and
		// path=/, so it applies to every subdomain and path under that domain.
		if(!YCPubUtils.isEmpty(cookie)){
			// CookieSyncManager.createInstance must run before getInstance().sync(), because
			// getInstance throws if no instance has been created.
			CookieSyncManager.createInstance(context);
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			cm.setCookie(webAddress, cookie + ";domain=.member-portal.example;path=/");
			CookieSyncManager.getInstance().sync();
		}
	}
	
	/**
	 * Shows a push notification; jsonInfo must contain "alert" and "badge".
	 */
	public static void showNotification(Context activity,String title,JSONObject jsonInfo) throws JSONException{
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(activity);
	
		Logger.getInstance(TAG).error("显示通知消息:" + jsonInfo.toString());
		// Tapping the notification opens PushHandlerActivity, which receives the whole JSON
		// payload as the "notificationInfo" extra.
		Intent intent = new Intent(activity, PushHandlerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notificationInfo", jsonInfo.toString());
		// The request code is the notification's own ID. Combined with FLAG_UPDATE_CURRENT, this
		// keeps each notification's extras separate; with a shared code, the latest payload would
		// overwrite the extras of earlier notifications.
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// getString throws JSONException when "alert" is missing. That exception reaches the
		// caller before anything is posted.
		builder.setContentTitle(title).setTicker(jsonInfo.getString("alert"))
					.setContentText(jsonInfo.getString("alert"))
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.setOngoing(false)
					.setDefaults(Notification.DEFAULT_SOUND)
					.setSmallIcon(R.drawable.icon); 
		Notification notification = builder.build(); 
		// Assigning flags replaces any flags the builder set, leaving only auto-cancel, so a tap
		// dismisses the notification. Vibration is OR-ed onto the builder's sound default.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_VIBRATE; 
		mNotificationManager.notify(notificationID, notification);
		notificationID++;	
		
		// "badge" is read only after the notification is posted. If it is missing, the exception
		// is thrown with the notification already showing and no badge change.
		int badge = jsonInfo.getInt("badge");	
		ShortcutBadger.applyCount(activity, badge);
	}
	/**
	 * Returns true only when the context is non-null, an active network exists, and that network
	 * reports itself available. Having no active network returns false.
	 */
	public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
	
	/**
	 * Returns as soon as the download is enqueued. The destination is getFilePath, and the
	 * launching intent's "cookie" extra, if present, is sent as a Cookie header. A background
	 * thread then polls until the download succeeds, fails or is cancelled, and every callback
	 * runs on the UI thread.
	 */
	public static void downloadFile(final Activity activity, final IDownloadFileInfo downloadFileInfo){
		  final ProgressDialog downloadDialog = new ProgressDialog(activity);
		  downloadDialog.setTitle("下载中");
		  // Back can close the dialog but touching outside it can't. Closing the dialog is how the
		  // user cancels: the polling thread sees that it is no longer showing and removes the
		  // download.
		  downloadDialog.setCancelable(true);
		  downloadDialog.setCanceledOnTouchOutside(false);  
		  downloadDialog.setIndeterminate(false);  
		  downloadDialog.setMax(100);
          final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
          Uri uri = Uri.parse(downloadFileInfo.getUrl());
          DownloadManager.Request request = new DownloadManager.Request(uri); 
          String cookie = activity.getIntent().getStringExtra("cookie");
          if(!YCPubUtils.isEmpty(cookie)){
        	    request.addRequestHeader("Cookie", cookie);
          }
          String title = downloadFileInfo.getTitle();
          if (title == null) title = "下载";
          request.setTitle(title);
		  request.setDescription(title);
		  Uri fileUri = Uri.parse("file://" + downloadFileInfo.getFilePath());
		  request.setDestinationUri(fileUri);
	      final long reference = downloadManager.enqueue(request);
	      downloadDialog.setTitle(title);
	      // If progress is requested, the bar is horizontal from the start. Otherwise the dialog
	      // stays a spinner until a total size is known.
	      if (downloadFileInfo.isShowProgress()){
	    	  downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	      }
	      // If the dialog isn't shown here, the first poll finds it not showing and cancels the
	      // download.
	      if (activity != null && !activity.isFinishing()){
	    	  downloadDialog.show();
	      }
	      // Poll the download status until it succeeds, fails or the dialog is closed
	      new Thread(new Runnable() {
	          public void run() {
	              boolean downloading = true;
	              // Stays -1 until DownloadManager reports a positive total. The total can be
	              // unknown early in a transfer.
	              long headerSize = -1;
	              boolean isGotHeaderSize = false;
	              while (downloading) {

	                  DownloadManager.Query q = new DownloadManager.Query();
	                  q.setFilterById(reference);

	                  Cursor cursor = downloadManager.query(q);
	                  cursor.moveToFirst();
	                  boolean gotCursor = cursor.moveToFirst();
	                  if (gotCursor) {
	                	  long downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		                  if (!isGotHeaderSize){
		                	  headerSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		                	  // The style switches to a horizontal bar once, on the first positive
		                	  // total.
		                	  if (headerSize > 0){
		                		  isGotHeaderSize = true;
		                		  downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		                	  }
		                  }
		                  if (headerSize > 0){
		                	  // For example, 512000 of 2048000 bytes gives 512000*100/2048000 =
		                	  // 25. The multiplication happens in long before the division, so the
		                	  // percentage isn't truncated to 0.
		                	  downloadDialog.setProgress((int)(downloadedBytes * 100 / headerSize));
		                  }
		                  int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		
		                  // On success, the callback receives the MIME type that DownloadManager
		                  // recorded for the file.
		                  if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
		                	  downloading = false;
		                	  activity.runOnUiThread(new Runnable() {
		                          @Override
		                          public void run() {
		                        	  downloadDialog.dismiss();
		                              downloadFileInfo.downloadComplete(downloadManager.getMimeTypeForDownloadedFile(reference));
		                          }
		                      });
		                  }else if (downloadStatus == DownloadManager.STATUS_FAILED){
		                	  downloading = false;
		                	  activity.runOnUiThread(new Runnable() {
		                          @Override
		                          public void run() {
		                        	downloadDialog.dismiss();
		                            downloadFileInfo.downloadFailed("下载失败");
		                          }
		                      });
		                  }else if (downloading && !downloadDialog.isShowing()){
		                	  downloading = false;
		                	  downloadManager.remove(reference);
		                      activity.runOnUiThread(new Runnable() {
		                          @Override
		                          public void run() {
		                            downloadFileInfo.downloadFailed("下载取消");
		                          }
		                      });
		                  }
		                  // Each pass runs a new query, so each cursor is closed before the next
		                  // loop iteration.
		                  cursor.close();
	                  } else {
	                	  // No row means the entry no longer exists in DownloadManager. The thread
	                	  // reports a cancellation and leaves the loop.
	                	  downloadManager.remove(reference);
	                      activity.runOnUiThread(new Runnable() {
	                          @Override
	                          public void run() {
	                        	  downloadDialog.dismiss();
	                              downloadFileInfo.downloadFailed("下载被取消");
	                          }
	                      });
	                      cursor.close();
	                      break;
	                  }
	              }
	          }
	        }).start();
	}
	
	/**
	 * Shows a dialog and blocks the calling thread by running Looper.loop() until a button posts a
	 * message. The handler throws, the exception unwinds out of loop(), and mResult is returned.
	 * It needs a thread with a Looper, since new Handler() binds to the current thread's looper.
	 * The positive button yields false and the negative button yields true.
	 */
	public static boolean dialogConfirm(Context context,String title,String message){
		// Throwing from the handler breaks out of the nested Looper.loop() below
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!YCPubUtils.isEmpty(title)){
			builder.setTitle(title);
		}
		// Not cancelable, so a button is the only way out. A back-press dismissal would post no
		// message and leave the nested loop running.
		builder.setCancelable(false);
		builder.setMessage(message);
		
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
		
		builder.show();
		try {
		    Looper.loop();
		} catch(RuntimeException e) {}
		return mResult;
	}
	
	/**
	 * Builds a new parser and reads config.xml on every call, then returns the preference or
	 * defaultValue.
	 */
	public static String getCordovaPreferences(Context activity, String key,String defaultValue)
	{
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity); 
		CordovaPreferences preferences = parser.getPreferences();
		return preferences.getString(key, defaultValue);
	}
}
