/*
 * Process-wide static state for the app: activity flags, a lock-pattern status, storage paths for
 * the current user, and a per-user lock pattern kept in the "setting" shared preferences. Every
 * field is static, so all callers in the process read and overwrite the same values. setUserName
 * must run before setPersistentPath, because the latter reads the user name to build and create
 * the user and report directories. getUserDirectory and getUserReportDirectory stay null until
 * setPersistentPath has run.
 */
package com.calvaro.hzyc.appstore.emember;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;

public class AppStates {
	public static boolean isActive = true;
	public static boolean firstOnResume;
	public static long openThirdPartyAppTime;
	public enum LockPatternEnum{
		NOSET,SETTED,NEXTTIME
	}
	public static LockPatternEnum lockPattern_state = LockPatternEnum.NOSET;
	private static long pausedTimestamp = 0;
	
	private static String tempPath;
	private static String persistentPath;
	private static String userName;
	private static String userDirectory;
	private static String userReportDirectory;
	private static String resourceDirectory;
	
	public static final String LOCK_PATTERN = "LockPattern_";
	public static final String DATABASE_NAME = "master.sqlite";
	
	public static String getTempPath() {
		return tempPath == null ? "" : tempPath;
	}
	
	public static void setTempPath(String tempPath) {
		AppStates.tempPath = tempPath;
	}
	
	public static String getPersistentPath() {
		return persistentPath == null ? "" : persistentPath;
	}
	
	public static void setPersistentPath(String persistentPath) {
		AppStates.persistentPath = persistentPath;
		File tmp = new File(persistentPath.replace("file://", ""));
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		
		userDirectory = AppStates.persistentPath + "/" + userName;
		tmp = new File(userDirectory.replace("file://", ""));
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		
		userReportDirectory = userDirectory + "/Reports";
		tmp = new File(userReportDirectory.replace("file://", ""));
		if (!tmp.exists()) {
			tmp.mkdirs();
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
	
	public static String getUserReportDirectory(String subject) {
		String path = userReportDirectory + "/" + subject;
		File tmp = new File(path.replace("file://", ""));
		if (!tmp.exists()) {
			tmp.mkdirs();
		}
		return path;
	}

	public static String getResourceDirectory() {
		return resourceDirectory;
	}

	public static void setResourceDirectory(String resourceDirectory) {
		AppStates.resourceDirectory = resourceDirectory;
	}


    /**
     * Records the current wall-clock time in milliseconds since the epoch.
     */
    public static void openThirdPartyApp() {
    	Date date = new Date();
    	openThirdPartyAppTime = date.getTime();
    }

	public static String getPublicDatabasePath() {
		return persistentPath + "/" + DATABASE_NAME;
	}

	public static long getPausedTimestamp() {
		return pausedTimestamp;
	}

	public static void setPausedTimestamp(long pausedTimestamp) {
		AppStates.pausedTimestamp = pausedTimestamp;
	}


	/**
	 * Reads the value stored under "LockPattern_" plus the given user name, so each user has a
	 * separate entry; returns null when none was saved for that user.
	 */
	public static String getLockPatternString(ContextWrapper activity, String userName) {
		SharedPreferences settings = activity.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		String lockPattern = settings.getString(LOCK_PATTERN + userName,
				 null);
		return lockPattern;
	}

	public static void setLockPatternString(ContextWrapper activity, String userName, String lockPattern) {
		SharedPreferences settings = activity.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LOCK_PATTERN + userName, lockPattern);
		// commit writes synchronously, so a following getLockPatternString sees the new value.
		editor.commit();
	}

}
