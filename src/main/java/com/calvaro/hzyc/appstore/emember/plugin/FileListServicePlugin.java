/*
 * Lists files on external storage by type for the web layer, streaming status objects ("started",
 * "reversing", "blank", "finished") over one callback kept open with keepCallback. Image, audio
 * and video lists come from MediaStore queries: LIST queries at once, while REFRESH first starts a
 * media scan and queries when a ScanSDReceiver sees it finish. Documents are found by walking
 * external storage on a thread-pool thread and filtering by extension. A REFRESH saves the walk's
 * result as JSON in the fileListCache table of master.sqlite, and a document LIST reads it back
 * with its save time. The callback that execute stores is handed to the receiver and runnable when
 * they are created.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListServicePlugin extends CordovaPlugin {
		
	private static final String ACTION_LIST = "LIST";
	private static final String ACTION_REFRESH = "REFRESH";
	
	private static final String FILE_LIST_TYPE_ALL = "ALL";
	private static final String FILE_LIST_TYPE_IMAGE = "IMAGE";
	private static final String FILE_LIST_TYPE_AUDIO = "AUDIO";
	private static final String FILE_LIST_TYPE_VIDEO = "VIDEO";
	private static final String FILE_LIST_TYPE_DOCUMENT = "DOCUMENT";
	
	private CallbackContext callbackContext = null;
	
	private static final String FILE_CACHE_TABLE_NAME = "fileListCache";

	/**
	 * 根据文件类型获取设备中文件列表 type取值为{@code FILE_LIST_TYPE_IMAGE FILE_LIST_TYPE_AUDIO FILE_LIST_TYPE_VIDEO}，
	 * {@code FILE_LIST_TYPE_ALL FILE_LIST_TYPE_DOCUMENT} 返回null
	 */
	public static JSONArray getList(Context context, String type) {
		// ALL and DOCUMENT yield null, which the callers turn into an error.
		JSONArray arrayList = null;
		String colSize = MediaStore.MediaColumns.SIZE;
		String colPath = MediaStore.MediaColumns.DATA;

		if (type.equals(FILE_LIST_TYPE_ALL)) {
			arrayList = null;
		} else if (type.equals(FILE_LIST_TYPE_DOCUMENT)) {
			arrayList = null;
		} else {
			Uri uri = null;
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;
			String[] projection = new String[]{ colSize, colPath };

			if (type.equals(FILE_LIST_TYPE_IMAGE)) {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (type.equals(FILE_LIST_TYPE_AUDIO)) {
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else if (type.equals(FILE_LIST_TYPE_VIDEO)) {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}

			CursorLoader cursorLoader = new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
			// loadInBackground runs the query synchronously on the calling thread.
			Cursor cursor = cursorLoader.loadInBackground();

			arrayList = new JSONArray();
			
			if (cursor.moveToFirst()) {
				do {
					// Size is read as a string, so media entries carry it as a JSON string,
					// whereas document entries from putFile carry a number.
					String size = cursor.getString(cursor.getColumnIndex(colSize));
					String path = cursor.getString(cursor.getColumnIndex(colPath));
					// The text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg". A path
					// with no slash gives -1 + 1 = 0, so the whole path is kept.
					String filename = path.substring(path.lastIndexOf('/') + 1);

					JSONObject jo = new JSONObject();
					try {
						jo.put("path", path);
						jo.put("filename", filename);
						jo.put("size", size);
					} catch (Exception e) {
						// An entry whose fields cannot be put is skipped, not reported.
						continue;
					}
					arrayList.put(jo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return arrayList;
	}
	
	/**
	 * 
	 * @param action ACTION_LIST, ACTION_REFRESH
	 * @param args type 
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		
		String actionStr = action.toUpperCase(Locale.ENGLISH);
		boolean isInvalidPara = true;
		String fileType;
		try{
			// A missing args[0], a missing "type", or a non-object element returns false without
			// using the callback.
			fileType = args.getJSONObject(0).getString("type").toUpperCase(Locale.ENGLISH);
		}catch(Exception e){
			return result;
		}
		
		// Only IMAGE, AUDIO, VIDEO and DOCUMENT clear the flag. ALL or any other type leaves it
		// true, so execute returns false without touching the callback.
		if (fileType.equals(FILE_LIST_TYPE_ALL)) isInvalidPara = true; 
		if (fileType.equals(FILE_LIST_TYPE_IMAGE)) isInvalidPara = false; 
		if (fileType.equals(FILE_LIST_TYPE_AUDIO)) isInvalidPara = false;
		if (fileType.equals(FILE_LIST_TYPE_VIDEO)) isInvalidPara = false;
		if (fileType.equals(FILE_LIST_TYPE_DOCUMENT)) isInvalidPara = false;
		
		if(!isInvalidPara){

			// Stored before dispatch, so every later result, including those from the receiver and
			// runnable, goes to the most recent call's callback.
			this.callbackContext = callbackContext;

			if(ACTION_LIST.equals(actionStr)){
				
				list(fileType, args);
				
			} else if(ACTION_REFRESH.equals(actionStr)) {
				
				refresh(fileType,args);
				
			} else {
				// An unknown action with a valid type returns false, yet the field already holds
				// this call's callback.
				return result;
			}
		}
		
		result = isInvalidPara ? false : true;
		return result;
	}
	
	private void listDocument(String type, JSONArray args){
		SQLiteDatabase db;
    	Cursor cur;
    	String data = null;
    	long timeStamp = 0;
    	
    	JSONObject jo = new JSONObject();
		try{
			jo.put("status", "started");
		}catch(Exception e){}
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
		pluginResult.setKeepCallback(true);
		// "started" is sent with keepCallback so the same callback can still receive the final
		// result.
		this.callbackContext.sendPluginResult(pluginResult);
		
    	db = cordova.getActivity().openOrCreateDatabase("master.sqlite", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		String createTableSQL = "create table if not exists " + FILE_CACHE_TABLE_NAME + " (filetype char, data text, stime long);";
		db.execSQL(createTableSQL);
		
		String[] paraValues = new String[]{type};
		// Here filetype is always "DOCUMENT", since list sends only that type to this method. Only
		// the first matching row is read; save keeps one row per type by deleting before it
		// inserts.
		cur = db.query(FILE_CACHE_TABLE_NAME, null, "filetype=?", paraValues, null, null, null);
		if(cur.moveToFirst()){
			data = cur.getString(cur.getColumnIndex("data"));
			timeStamp = cur.getLong(cur.getColumnIndex("stime"));
		}
		cur.close();
		if(db!=null)db.close();
		
		if(data == null){
			try{
				// With no cache yet, "blank" is sent with keepCallback, leaving the callback open
				// until a later result arrives.
				jo.put("status", "blank");
			}catch(Exception e){}
			pluginResult = new PluginResult(PluginResult.Status.OK, jo);
			pluginResult.setKeepCallback(true);
			this.callbackContext.sendPluginResult(pluginResult);
		}else{
			JSONArray list = null;
			// Cached text that does not parse as a JSON array leaves list null and ends the call
			// with an error.
			try{list = new JSONArray(data);}catch(Exception e){}
			if(list == null){
				this.callbackContext.error("缓存错误，请刷新");
			}else{
				try{
					jo.put("status", "finished");
					// time is the stime in epoch milliseconds, written by save when the cache was
					// stored.
					jo.put("time", timeStamp);
					jo.put("data", list);
				}catch(Exception e){}
				this.callbackContext.success(jo);
			}
		}
	};
	
	private void list(String type, JSONArray args) {
		if(FILE_LIST_TYPE_DOCUMENT.equals(type)){
			listDocument(type,args);
		}else{
			JSONObject jo = new JSONObject();
			try{
				jo.put("status", "started");
			}catch(Exception e){}
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
			pluginResult.setKeepCallback(true);
			this.callbackContext.sendPluginResult(pluginResult);
			
			JSONObject jo1 = new JSONObject();
			// The MediaStore query runs synchronously on the thread that called execute.
			JSONArray list = getList(this.cordova.getActivity(), type);
			try{
				if(list == null){
					this.callbackContext.error("获取列表失败");
					return;
				}else{
					jo1.put("status", "finished");
					jo1.put("data", list);
				}
			}catch(Exception e){}
			this.callbackContext.success(jo1);
		}
	}
	
	private void refresh(String type, JSONArray args){
		JSONObject object = new JSONObject();
		try{
			object.put("status", "starting");
		}catch(Exception e){}
		// NO_RESULT with keepCallback sends nothing to the page but keeps the callback open for
		// the scan or walk results.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(true);
		this.callbackContext.sendPluginResult(pluginResult);
		
		if ("DOCUMENT".equalsIgnoreCase(type)){
			refreshDocument(type,args);
		}else{
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// Scanner broadcasts for a volume carry a file: URI, and an IntentFilter with no data
			// scheme matches only intents without data, so the scheme is needed for these to
			// arrive.
			intentFilter.addDataScheme("file");
			// Each refresh registers its own receiver, which unregisters itself when it answers.
			final BroadcastReceiver receiver = new ScanSDReceiver(this.callbackContext,type);
			final Context activity = this.cordova.getActivity();
			activity.registerReceiver(receiver, intentFilter);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Below KitKat, broadcasting MEDIA_MOUNTED for the storage root starts a full
				// media scan, whose STARTED and FINISHED broadcasts reach the receiver.
				activity.sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
			} else {
				// From Android 4.4 only the system may send MEDIA_MOUNTED; the scanner's connection
				// scans the root, and its end is the scan's end.
				MediaScannerConnection.scanFile(activity,
						new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								// This synthetic intent carries no data and goes straight to
								// onReceive, not through the intent filter.
								receiver.onReceive(activity, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
							}
						});
			}
		}
	}
	
	private void refreshDocument(String type, JSONArray args){
		JSONObject jo = new JSONObject();
		
		// execute has already read a "type" from args[0] as an object, so optJSONObject(0) is not
		// null here. "filter" is optional.
		JSONArray jaExts = args.optJSONObject(0).optJSONArray("filter");

		try{
			jo.put("status", "started");
		}catch(Exception e){}
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
		pluginResult.setKeepCallback(true);
		this.callbackContext.sendPluginResult(pluginResult);
		
		Set<String> extensions = new HashSet<String>();

		if (jaExts == null) {
			jaExts = new JSONArray();
		}
		
		for (int i = 0; i < jaExts.length(); i++) {
			// Extensions are compared lower-cased and without a dot, e.g. "PDF" becomes "pdf", to
			// match what putFile derives.
			extensions.add(jaExts.optString(i).toLowerCase());
		}

		// An absent or empty filter falls back to pdf, txt, doc and docx.
		if (extensions.isEmpty()) {
			extensions.add("pdf");
			extensions.add("txt");
			extensions.add("doc");
			extensions.add("docx");
		}
		
		// The walk runs on Cordova's thread pool, so refresh returns at once. Passing shouldSave
		// as true makes the runnable write the cache when done.
		this.cordova.getThreadPool().execute(
				new GetDocumentRunnable(this.cordova.getActivity(), this.callbackContext, extensions, true));
	}
    
	private class GetDocumentRunnable implements Runnable {
		Context context = null;
		CallbackContext callbackContext = null;
		Set<String> extensions = null;
		boolean shouldSave = false;

		public GetDocumentRunnable(){
		}
		
		public GetDocumentRunnable(Context context, CallbackContext callbackContext, Set<String> extensions) {
			this();
			this.context = context;
			this.callbackContext = callbackContext;
			this.extensions = extensions;
		}
		
		public GetDocumentRunnable(Context context, CallbackContext callbackContext, Set<String> extensions, boolean shouldSave) {
			this(context, callbackContext, extensions);
			this.shouldSave = shouldSave;
		}
		
		@Override
		public void run() {
			JSONObject jo=new JSONObject();
			JSONArray list = new JSONArray();
			try{
				jo.put("status", "started");
			}catch(Exception e){}
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
			pluginResult.setKeepCallback(true);
			this.callbackContext.sendPluginResult(pluginResult);
			
			File[] rootFiles;
			File   currentFile;
			ArrayList<File> dirs;
			JSONArray jaList;

			// listFiles returns null when the root cannot be listed; then only "finished" is sent
			// and nothing is saved.
			rootFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).listFiles();
			if(rootFiles == null) {
				jo = new JSONObject();
				try{
					jo.put("status", "finished");
				}catch(Exception e){}
				this.callbackContext.success(jo);
			}else{
				// Each top-level entry forms its own batch. A top-level file gives a batch of at
				// most one, and a directory gives everything found beneath it.
				for(int i = 0; i < rootFiles.length; i++) {	
					jaList = new JSONArray();
					dirs = new ArrayList<File>();
					currentFile = rootFiles[i];

					if (currentFile.isFile()) {
						putFile(currentFile, jaList);
					} else {
						File[] currentFiles = currentFile.listFiles();
						if(currentFiles == null) continue;
						for(int j = 0; j < currentFiles.length; j++) {
							File f = currentFiles[j];
							if (f.isFile()) {
								putFile(f, jaList);
							} else if(f.isDirectory() && f.getPath().indexOf("/.") == -1) {
								dirs.add(f);
							}
						}

						// 遍历子目录，跳过隐藏目录
						while(!dirs.isEmpty()) {
							// dirs is used as a stack: taking the last element makes the walk
							// depth-first.
							currentFiles = dirs.remove(dirs.size() - 1).listFiles();
							if(currentFiles == null) continue;
							for(int j = 0; j < currentFiles.length; j++) {
								File f = currentFiles[j];
								if (f.isFile()) {
									putFile(f, jaList);
								} else if(f.isDirectory() &&
										f.getPath().indexOf("/.") == -1) {
									dirs.add(f);
								}
							}
						}
					}
					
					// Each non-empty batch goes out at once as "reversing" with keepCallback and
					// is also appended to list for the cache.
					if(jaList.length() != 0){
						JSONObject joResult = new JSONObject();
						try{
							joResult.put("status", "reversing");
							joResult.put("data", jaList);
						}catch(Exception e){}
						
						for(int k=0;k<jaList.length();k++){
							try{list.put(jaList.get(k));}catch(Exception e){}
						}
						
						pluginResult = new PluginResult(PluginResult.Status.OK, joResult);
						pluginResult.setKeepCallback(true);
						this.callbackContext.sendPluginResult(pluginResult);
					}
				}
				
				jo = new JSONObject();
				try{
					jo.put("status", "finished");
				}catch(Exception e){}
				// success closes the callback before the cache is written, so a LIST arriving in
				// between still reads the older cache.
				this.callbackContext.success(jo);
				
				if (shouldSave) {
					save(list, FILE_LIST_TYPE_DOCUMENT);
				}
			}
		}

		private void save(JSONArray list, String type){
			String data = list.toString();
			SQLiteDatabase db;
		    	
			db = this.context.openOrCreateDatabase("master.sqlite", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			String createTableSQL = "create table if not exists " + FILE_CACHE_TABLE_NAME + " (filetype char, data text, stime long);";
			db.execSQL(createTableSQL);
			
			String[] paraValues = new String[]{type};
			// Deleting before inserting keeps at most one cached row per file type.
			db.delete(FILE_CACHE_TABLE_NAME, "filetype=?", paraValues);
			
			Date date = new Date();
			// Epoch milliseconds, later returned as "time" by listDocument.
			long timeStamp = date.getTime();

            ContentValues cv = new ContentValues();
			cv.put("filetype", type);
			cv.put("data", data);
			cv.put("stime", timeStamp);
			db.insert(FILE_CACHE_TABLE_NAME,null,cv);
			
			if(db!=null)db.close();
		}
		
		private void putFile(File f, JSONArray arr) {
			if (!f.isFile() || arr == null) return;

			JSONObject item = new JSONObject();
			String path = f.getAbsolutePath();
			String extension;
			
			try{
				// The lower-cased text after the last '.', e.g. "/sdcard/Docs/Report.PDF" gives
				// "pdf". With no dot, -1 + 1 = 0 keeps the whole path, which matches only if the
				// filter holds that exact string.
				extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
			}catch(Exception e){
				return;
			}
			
			if(extension == null || extension.length() == 0 || !extensions.contains(extension)) return;
			
			try{
			    item.put("path", path);
			    // Length in bytes, as a JSON number.
			    item.put("size", f.length());
			    item.put("filename", path.substring(path.lastIndexOf("/") + 1));
			}catch(Exception e){
				return;
			}

			arr.put(item);
		}
		
	}
	
	public class ScanSDReceiver  extends BroadcastReceiver {
		
		CallbackContext callbackContext = null;
		String type = null;
		
		public ScanSDReceiver() {
        }

        /**
         * 构造方法，传入接收到扫描SD卡完毕事件时回调的对象。
         * @param callbackContext cordova回调对象
		 * @param type 文件类型参考{@code FILE_LIST_TYPE_IMAGE FILE_LIST_TYPE_AUDIO FILE_LIST_TYPE_VIDEO}.
         */
        public ScanSDReceiver(CallbackContext callbackContext, String type){
        	this();
        	this.callbackContext = callbackContext;
        	this.type = type;
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A STARTED broadcast reports "started" and keeps the callback open. A FINISHED
			// broadcast is acted on only while the callback is unfinished, so one arriving after
			// the answer is ignored.
			if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				JSONObject jo = new JSONObject();
				try{
					jo.put("status", "started");
				}catch(Exception e){
					
				}

				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jo);
				pluginResult.setKeepCallback(true);
				this.callbackContext.sendPluginResult(pluginResult);
				
			} else if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) && !this.callbackContext.isFinished()){
				// One scan, one answer: the receiver goes with it.
				cordova.getActivity().unregisterReceiver(this);
				JSONObject jo = new JSONObject();
				// onReceive runs on the main thread, or on the scanner's callback thread, and the
				// MediaStore query below runs there synchronously.
				JSONArray list = getList(context, this.type);

				try{
					if(list == null){
						// The receiver is already unregistered, so an error here also ends the
						// refresh.
						this.callbackContext.error("获取列表失败");
						return;
					}else{
						jo.put("status", "finished");
						jo.put("data", list);
					}
				}catch(Exception e){
				}
				
				this.callbackContext.success(jo);
			}
		}

	}
	
}
