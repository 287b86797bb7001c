/*
 * Runs the gesture-lock flow for one user: onCreate chooses between creating a pattern and
 * checking the saved one, then launches LockPatternActivity for a result. onActivityResult turns
 * that result into stored state and extras for the caller, then finishes. The saved pattern is
 * kept per userCode through AppStates, and the shared AppStates.lockPattern_state is updated on
 * some outcomes. The caller must read the extras to learn what happened.
 */
package com.calvaro.hzyc.appstore.emember.util;

import com.dornezo.common.util.YCPubUtils;
import com.dornezo.common.util.Logger;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.Date;

/**
 * 手势锁控制类，手势的设置与校验由LockPattern类库完成
 *
 */
public class UFTAppLockerActivity extends BaseActivity {

	/* applock 相关 start*/
	private static final int REQ_CREATE_PATTERN    = 1;
	/**
	 * Request codes let onActivityResult tell the creation round trip from the comparison round
	 * trip.
	 */
	private static final int REQ_ENTER_PATTERN     = 2;
	
	/**
	 * Dispatch targets for the switch in onCreate; the value is chosen only from the reset flag
	 * and whether a pattern is stored.
	 */
	private static final int SHOW_LOCKER_ACTIVITY = 0;
	private static final int SETTING_LOCKER_ACTIVITY = 1;
	private static final int FIRST_SETTING_LOCKER_ACTIVITY = 2;
	
	/**
	 * Key under which AppStates stores and clears this user's pattern, so each user has a separate
	 * pattern.
	 */
	private String userCode;
	private String userName;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// A caller can force the creation flow with reset=true even when a pattern already exists.
		boolean boolSettingDispatch=getIntent().getBooleanExtra("reset", false);
		userCode = getIntent().getStringExtra("userCode");
		userName = getIntent().getStringExtra("userName");
		String savedPattern = AppStates.getLockPatternString(this, userCode);
		// 未保存过手势时进入设置流程
		if(YCPubUtils.isEmpty(savedPattern))
			boolSettingDispatch=true;
		int dispatch;
		if(boolSettingDispatch)
			dispatch=SETTING_LOCKER_ACTIVITY;
		else
			dispatch=SHOW_LOCKER_ACTIVITY;
		
		switch (dispatch){
		case SHOW_LOCKER_ACTIVITY:
			{
		        Logger.getInstance("AppLockerActivity: onCreate: savedPattern:").debug("saved pattern loaded");
				Intent intent2 = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
	            intent2.putExtra("userName", userName);
	            // The stored string is handed over as a char array, and LockPatternActivity
	            // compares the drawn pattern against it.
	            intent2.putExtra(LockPatternActivity.EXTRA_PATTERN, savedPattern.toCharArray());
	            startActivityForResult(intent2, REQ_ENTER_PATTERN);		
	            break;
			}
		case SETTING_LOCKER_ACTIVITY:
			{
				Intent intent4 = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
				intent4.putExtra("userName", userName);
				startActivityForResult(intent4, REQ_CREATE_PATTERN);				
				break;
			}
		case FIRST_SETTING_LOCKER_ACTIVITY:
			{
				Intent intent3 = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
				intent3.putExtra("userName", userName);
				startActivityForResult(intent3, REQ_CREATE_PATTERN);

				break;
			}		
		default:			 
			Toast.makeText(UFTAppLockerActivity.this, "参数错误", Toast.LENGTH_LONG).show();
			super.finish();
			break;
		}
		
		
		
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent resultData = new Intent();
		// The timestamp is recorded for every result, whatever its outcome.
		AppStates.setPausedTimestamp(new Date().getTime());
		switch (requestCode) {
		case REQ_CREATE_PATTERN:
			if (resultCode == RESULT_OK) {
				// The drawn pattern comes back as a char array and is stored as a String, the same
				// form onCreate later reads back.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				String patternString = String.valueOf(pattern);
				Logger.getInstance("AppLockerActivity: Recorded Pattern:").debug("pattern recorded");
				resultData.putExtra("pattern", patternString);
				AppStates.setLockPatternString(this, userCode, patternString);
				
				AppStates.lockPattern_state = AppStates.LockPatternEnum.SETTED;
			
			} else if (resultCode == LockPatternActivity.RESULT_SKIPPED) {
				// 跳过设置，下次再提示
				AppStates.lockPattern_state = AppStates.LockPatternEnum.NEXTTIME;

				resultData.putExtra("cancelled", true);
			} else if(resultCode == RESULT_CANCELED){
				// A plain cancel reports cancelled but leaves lockPattern_state unchanged, unlike
				// a skip, which sets NEXTTIME.
				resultData.putExtra("cancelled", true);
			}
			break;
		case REQ_ENTER_PATTERN: {
			switch (resultCode) {
			case RESULT_OK:
					// A successful check only updates the shared state and adds no extras.
					AppStates.lockPattern_state = AppStates.LockPatternEnum.SETTED;
				break;
			case RESULT_CANCELED:
			// A failed pattern is treated like a cancel: the stored pattern is cleared and the
			// caller is told to log in again.
			case LockPatternActivity.RESULT_FAILED:
				// 清除手势并要求重新登录
				AppStates.setLockPatternString(this, userCode, null);
				resultData.putExtra("reason", "need_login");
				break;
			// A forgotten pattern clears the stored pattern but adds no reason extra.
			case LockPatternActivity.RESULT_FORGOT_PATTERN:
				AppStates.setLockPatternString(this, userCode, null);

				break;
			} // switch pattern-checking result
			break;
		}
		} // switch request code

		// The result code is always RESULT_OK, so the caller tells the outcome from the extras:
		// pattern, cancelled or reason=need_login.
		setResult(RESULT_OK, resultData);
		finish();
	}
	
	/* applock 相关 end*/
	
}
