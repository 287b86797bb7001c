package com.dornezo.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;

/**
 * 保存全局变量的类，即多个页面会用到的变量。
 * This class is used for keeping some global variables.
 *
 */
public class AppStates {
	
	/**
	 * States recorded for the screen lock pattern; the field below starts at NOSET.
	 */
	public enum LockPatternEnum {
		NOSET,SETTED, NEXTTIME,
	}
	
	/**
	 * the directory where stored the resources downloaded from remote.
	 */
	private static String persistentPath;
	
	/**
	 * the directory where stored the temp.
	 */
	private static String tempPath;
	
	/**
	 * the directory of the current user under the persistent path.
	 */
	private static String userDirectory;
	
	/**
	 * the directory where stored the reports of the current user.
	 */
	private static String userReportDirectory;
	
	/**
	 * user name used to login UFT.
	 */
	private static String userName;
	
	/**
	 * the directory where stored the resources.
	 */
	private static String resourceDirectory;
	
	public static final String DATABASE_NAME = "master.sqlite";
	
	/**
	 * keep the visibility status of the application. 
	 */
	public static boolean isActive = true;
	
	/**
	 * keep the whether is the first open the application status for resume.
	 */
	public static boolean firstOnResume;
	
	/**
	 * keep the status for screen lock state in sharedpreferences
	 */
	public static final String LOCK_PATTERN = "LockPattern_";
	
	/**
	 * rember third party app time
	 */
	public static long openThirdPartyAppTime;
	
	public static LockPatternEnum lockPattern_state = LockPatternEnum.NOSET;
	
	private static long pausedTimestamp;

	public static String getTempPath() {
		// Returns an empty string rather than null when no temp path has been set.
		return tempPath == null ? "" : tempPath;
	}

	public static void setTempPath(String _tempPath) {
		tempPath = _tempPath;
	}

	public static String getPersistentPath() {
		return persistentPath == null ? "" : persistentPath;
	}

	public static void setPersistentPath(String _persistentPath) {
		// Call setUserName first: the user directory is built from userName, so a null name yields
		// a directory literally named "null".
		persistentPath = _persistentPath;
		
		// 确保根目录是已经存在的。
		File dir = new File(persistentPath.replace("file://", ""));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// 确保用户目录是已经存在的。
		userDirectory = persistentPath + "/" + userName;
		dir = new File(userDirectory.replace("file://", ""));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// 确保报表存储目录是已经存在的。
		userReportDirectory = userDirectory + "/Reports";
		dir = new File(userReportDirectory.replace("file://", ""));
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		AppStates.userName = userName;
	}
	
	public static String getUserDirectory() {
		return userDirectory;
	}
	
	public static String getUserReportDirectory() {
		return userReportDirectory;
	}
	
	public static String getUserReportDirectory(String version) {
		String dirPath = null;

		dirPath = userReportDirectory + "/" + version;

		File dir = new File(dirPath.replace("file://", ""));
		
		if (!dir.exists()) {
			dir.mkdirs();
		}			
		
		return dirPath;
	}

	public static String getResourceDirectory() {
		return resourceDirectory;
	}

	public static void setResourceDirectory(String _resourceDirectory) {
		resourceDirectory = _resourceDirectory;
	}
	
	public static void openThirdPartyApp() {
		openThirdPartyAppTime = new Date().getTime();
	}

	/**
	 * Reads the field directly, not the getter, so before setPersistentPath this yields
	 * "null/master.sqlite".
	 */
	public static String getPublicDatabasePath() {
		return persistentPath + "/" + DATABASE_NAME;
	}
	
	public static long getPausedTimestamp() {
		return pausedTimestamp;
	}

	public static void setPausedTimestamp(long _pausedTimestamp) {
		pausedTimestamp = _pausedTimestamp;
	}

	/**
	 * Each user has its own key, LOCK_PATTERN plus the user name. Returns null when nothing was
	 * stored. Mode 0 equals MODE_PRIVATE.
	 */
	public static String getLockPatternString(ContextWrapper context,String userName) {

		SharedPreferences settings = context.getSharedPreferences(
				"setting", 0);

		String lockPatternString = settings.getString(
				LOCK_PATTERN+userName, null);
		
		return lockPatternString;
	}
	
	public static void setLockPatternString(ContextWrapper context,String userName,String lockPatternString) {
		SharedPreferences preferences = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LOCK_PATTERN+userName, lockPatternString);
		// commit writes synchronously, so a following read sees the new value.
		editor.commit();
	}
}
