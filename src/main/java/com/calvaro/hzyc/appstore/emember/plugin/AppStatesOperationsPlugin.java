/*
 * Handles lifecycle and lock-pattern calls from the web layer by reading and writing shared static
 * state in AppStates. ONPAUSE records a timestamp and may set a launcher badge. ONRESUME weighs
 * the time since that timestamp and the lock-pattern state to answer "true" or "false".
 * UPDATEPATTERN stores a pattern for a user. UPDATEUSERANDPATHINFO replaces the user and path
 * settings, then deletes the stored attachment files and their downloadinfo rows in master.sqlite.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.database.sqlite.SQLiteDatabase;

import com.dornezo.common.AppStates;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.YCPubUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStatesOperationsPlugin extends CordovaPlugin {
	public static final String TAG = "AppStatesOperationsPlugin";
	
	private static final String IS_APP_ON_BACKGROUND = "ISAPPONBACKGROUND";
	private static final String ON_PAUSE_METHOD = "ONPAUSE";
	private static final String ON_RESUME_METHOD = "ONRESUME";
	private static final String UPDATE_USER_PATH_INFO = "UPDATEUSERANDPATHINFO";
	private static final String UPDATE_PATTERN = "UPDATEPATTERN";
	
	@Override
	public boolean execute(String action, JSONArray arguments, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		
		// Upper-casing with Locale.ENGLISH keeps matching independent of the device locale; under
		// a Turkish locale, for example, "i" would not become "I".
		String actionName = action.toUpperCase(Locale.ENGLISH);
		if(IS_APP_ON_BACKGROUND.equals(actionName)){
			// Reports the flag as it was before the call: the first call after isActive is false
			// answers "false" and sets it true, and later calls answer "true".
			if(AppStates.isActive) {
				callbackContext.success("true");
			} else {
				AppStates.isActive = true;
				callbackContext.success("false");
			}
		} else if(ON_PAUSE_METHOD.equals(actionName)){
			// The badge is set only while the app is not active and an argument is given. The
			// count arrives as a string, so a non-numeric value throws NumberFormatException
			// before the timestamp is recorded.
			if(!AppStates.isActive && arguments.length() > 0){
				String count = arguments.getJSONObject(0).getString("count");
				
				ShortcutBadger.applyCount(cordova.getActivity(), Integer.parseInt(count));
			}
			// Every ONPAUSE, with or without a count, records the time that ONRESUME measures from.
			AppStates.setPausedTimestamp(new Date().getTime());
			
			callbackContext.success();
		} else if(ON_RESUME_METHOD.equals(actionName)){
			String userCode = null;
			if(arguments.length() > 0){
				JSONObject json = arguments.getJSONObject(0);
				// userCode is required whenever an argument object is passed, even if only reset
				// is wanted; without it getString throws JSONException.
				userCode = json.getString("userCode");
				if (json.has("reset")) {
					boolean isReset = arguments.getJSONObject(0).getBoolean("reset");
					// 是否清除手势密码
					if (isReset) {
						// A null pattern clears the stored pattern for this user.
						AppStates.setLockPatternString(cordova.getActivity(), userCode, null);
					}
				}
			}
			// With no arguments userCode stays null, which onResume treats as no user given.
			onResume(userCode, callbackContext);
		} else if (UPDATE_PATTERN.equals(actionName)){
			// Positional arguments: user code first, then the pattern string.
			String userCode = arguments.getString(0);
			String pattern = arguments.getString(1);
			AppStates.setLockPatternString(cordova.getActivity(), userCode, pattern);
			callbackContext.success();
		} else if(UPDATE_USER_PATH_INFO.equals(actionName)){
			String username = arguments.getString(0);
			String persistentPath = arguments.getString(1);
			String tempPath = arguments.getString(2);
			String resourcePath = arguments.getString(3);
			
			updateUserAndPathInfo(username, persistentPath, tempPath, resourcePath);
			
			callbackContext.success();
		} else {
			// Returning false tells Cordova the action was not handled.
			result = false;
		}
		
		return result;
	}
	
	/**
	 * 更新用户信息，并清除附件目录及其下载记录
	 */
	private void updateUserAndPathInfo(String username, String persistentPath, String tempPath, String resourcePath){
		
		AppStates.setUserName(username);
		AppStates.setPersistentPath(persistentPath);
		AppStates.setTempPath(tempPath);
		
		AppStates.setResourceDirectory(resourcePath);
		
		String attachmentsPath = AppStates.getPersistentPath() + "/attachments";
		attachmentsPath = attachmentsPath.replace("file://", "");
		File f = new File(attachmentsPath);
		String[] fList = f.list();
		
		SQLiteDatabase db = openDatabase();
		if (fList != null) {
			for (String fname : fList) {
				File file = new File(attachmentsPath + "/"+ fname);
				// Only direct entries are removed; File.delete on a non-empty subdirectory returns
				// false, and the result is not checked.
				file.delete();
				
				String[] paraValues = new String[]{fname};
				// Rows are matched by bare file name, so every downloadinfo row with that name is
				// removed, whatever its dirpath or username.
				db.delete("downloadinfo", "filename = ?", paraValues);
			}
		}
		
		// Removes the attachments directory itself, which succeeds only once it is empty.
		f.delete();
		
		closeDatabase(db);
	}
	/**
	 * 打开数据库
	 */
	private SQLiteDatabase openDatabase(){
		SQLiteDatabase db = cordova.getActivity().getBaseContext()
				.openOrCreateDatabase("master.sqlite", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		String createTableSQL = "create table if not exists downloadinfo (filepk char, filename char, fileurl char, filesize INT, mtime char, md5 char, zonename char, dirpath char, username char);" +
				"create index idx_meta_downloadinfoid on downloadinfo (filepk)；";
		// Creating downloadinfo if it is absent gives the later delete a table to act on.
		db.execSQL(createTableSQL);
		return db;
	}
	/**
	 * 关闭数据库
	 */
	private void closeDatabase(SQLiteDatabase db){
		if (db != null) {
			db.close();
		}
	}
	
	private void onResume(String userCode, CallbackContext callbackContext) {
		long currentTimestamp = new Date().getTime();
		// Milliseconds since the last ONPAUSE stored its timestamp.
		long delta = currentTimestamp - AppStates.getPausedTimestamp();
		
		Logger.getInstance(TAG).debug("MobilePortal:onEvent:onResume():pausedTimestamp:"+AppStates.getPausedTimestamp());
		Logger.getInstance(TAG).debug("MobilePortal:onEvent:onResume():currentTimestamp:"+currentTimestamp);
		Logger.getInstance(TAG).debug("MobilePortal:onEvent:onResume():delta:"+delta);
		Logger.getInstance(TAG).debug("MobilePortal:onEvent:onResume():isShowLockPattern:" + AppStates.lockPattern_state);
		
		// 大于30秒
		if (delta > 30 * 1000) {
			callbackContext.success("true");
		// 未设置手势密码
		} else if(AppStates.lockPattern_state == AppStates.LockPatternEnum.NOSET){
			callbackContext.success("true");
		// 设置手势密码
		} else if(AppStates.lockPattern_state == AppStates.LockPatternEnum.SETTED){
			// 未传入用户
			if (YCPubUtils.isEmpty(userCode)) {
				callbackContext.success("false");
			} else {
				String lockPattern = AppStates.getLockPatternString(cordova.getActivity(), userCode);
				// 该账号未设置手势密码
				if (YCPubUtils.isEmpty(lockPattern)) {
					callbackContext.success("true");
				} else {
					callbackContext.success("false");
				}
			}
		} else {
			// Any lock-pattern state other than NOSET or SETTED answers "false".
			callbackContext.success("false");
		}
	}
}
