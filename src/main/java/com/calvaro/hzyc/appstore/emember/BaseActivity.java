/*
 * Marks the app inactive when this activity stops and none of the app's processes is in the
 * foreground, by clearing the shared isActive flag; subclasses get this check through onStop.
 */
package com.calvaro.hzyc.appstore.emember;

import com.dornezo.common.AppStates;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class BaseActivity extends Activity{

	@Override
	protected void onStop() {
		super.onStop();
		//Determine whether the app is on foreground.
		//If isn't on foreground, means the app came to the background.
		if(!isAppOnForeground()){
			AppStates.isActive = false;
		}
	}
	
	/**
	 * 判断当前的app处于前台还是后台
	 * @return true:前台，false:后台
	 */
	private boolean isAppOnForeground(){
		boolean isOnForeground = false;
		ActivityManager activityManager = (ActivityManager)(getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE));
		String packageNameString = getApplicationContext().getPackageName();
		
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if(appProcesses == null){
			return isOnForeground;
		}
		
		// A process counts only if its name equals the package name exactly and its importance is
		// IMPORTANCE_FOREGROUND; a null process list is treated as background.
		for(RunningAppProcessInfo appProcess:appProcesses) {
			if(appProcess.processName.equals(packageNameString)&&
					appProcess.importance == 
					RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;
				break;
			}
		}
		return isOnForeground;
	}
}
