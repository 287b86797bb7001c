/*
 * Starts the lock-pattern screen either to create a pattern or to check the saved one, depending
 * on whether this user already has a pattern and whether a reset was asked for. onCreate picks the
 * mode and launches LockPatternActivity for a result. onActivityResult stores or clears the user's
 * pattern and sets the shared lock state in AppStates. It then finishes with RESULT_OK, leaving
 * the caller to read the outcome from the "pattern", "cancelled" and "reason" extras.
 */
package com.dornezo.common.util;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dornezo.common.AppStates;
import com.calvaro.hzyc.appstore.emember.BaseActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.Date;

/**
 * UFTAppLockerActivity.java - A controller activity shows UI for user to set up
 * lock pattern, or verify it. See {@link LockPatternActivity} for more info
 */
public class UFTAppLockerActivity extends BaseActivity {
	/**
	 * These three values select the mode in onCreate; the REQ_ codes below are separate request
	 * codes and only share numbers with them.
	 */
	private static final int SHOW_LOCKER_ACTIVITY = 0;
	private static final int SETTING_LOCKER_ACTIVITY = 1;
	private static final int FIRST_SETTING_LOCKER_ACTIVITY = 2;
	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;

	/**
	 * Key under which AppStates stores and clears this user's pattern.
	 */
	private String userCode;
	/**
	 * Passed on to LockPatternActivity as the "userName" extra.
	 */
	private String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean isReset = getIntent().getBooleanExtra("reset", false);
		userCode = getIntent().getStringExtra("userCode");
		userName = getIntent().getStringExtra("userName");

		final String savedPattern = AppStates.getLockPatternString(this,
				userCode);

		Intent intent;
		int num = 0;
		// 没有保存的解锁图案或需要重置时设置新图案，否则验证已保存的图案
		if (YCPubUtils.isEmpty(savedPattern)) {
			// No saved pattern means first setup even when reset is asked for; a saved pattern is
			// replaced only when reset is true and checked otherwise.
			num = 2;
		} else {
			if (isReset) {
				num = 1;
			} else {
				num = 0;
			}
		}

		switch (num) {
		case FIRST_SETTING_LOCKER_ACTIVITY:
			// Show UI to compose a new UI
			intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
					null, this, LockPatternActivity.class);
			intent.putExtra("userName", userName);
			startActivityForResult(intent, REQ_CREATE_PATTERN);
			break;
		case SHOW_LOCKER_ACTIVITY:
			Logger.getInstance("AppLockerActivity: onCreate: savedPattern:")
					.debug("***");

			intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
					null, this, LockPatternActivity.class);
			intent.putExtra("userName", userName);
			// The saved pattern is handed over as a char array for LockPatternActivity to compare
			// against the user's input.
			intent.putExtra(LockPatternActivity.EXTRA_PATTERN,
					savedPattern.toCharArray());
			startActivityForResult(intent, REQ_ENTER_PATTERN);

			break;
		case SETTING_LOCKER_ACTIVITY:
			// Show UI to compose a new UI
			intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
					null, this, LockPatternActivity.class);
			intent.putExtra("userName", userName);
			startActivityForResult(intent, REQ_CREATE_PATTERN);
			break;
		default:
			Toast.makeText(this, "参数错误", Toast.LENGTH_LONG).show();
			super.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent rnt = new Intent();
		// The paused timestamp is refreshed for every result, whatever the outcome.
		AppStates.setPausedTimestamp((new Date()).getTime());

		switch (requestCode) {
		case REQ_CREATE_PATTERN:
			if (resultCode == RESULT_OK) {
				// Only on RESULT_OK does the created pattern replace the stored one and come back
				// in the "pattern" extra.
				char[] pattern = data
						.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				String patternString = String.valueOf(pattern);
				Logger.getInstance("AppLockerActivity: Recorded Pattern:")
						.debug("***");
				rnt.putExtra("pattern", patternString);

				AppStates.setLockPatternString(this, userCode, patternString);

				AppStates.lockPattern_state = AppStates.LockPatternEnum.SETTED;
			} else if (resultCode == LockPatternActivity.RESULT_SKIPPED) {
				// A skipped setup records NEXTTIME in the shared state; a plain cancel only sets
				// "cancelled" and leaves the state unchanged.
				AppStates.lockPattern_state = AppStates.LockPatternEnum.NEXTTIME;
				rnt.putExtra("cancelled", true);
			} else if (resultCode == RESULT_CANCELED) {
				rnt.putExtra("cancelled", true);
			}
			break;
		case REQ_ENTER_PATTERN: 
			switch (resultCode) {
			case RESULT_OK:
				AppStates.lockPattern_state = AppStates.LockPatternEnum.SETTED;
				break;
			// A cancelled or failed check clears the saved pattern and asks for login. A forgotten
			// pattern clears it without a reason.
			case RESULT_CANCELED:
				AppStates.setLockPatternString(this, userCode, null);
				rnt.putExtra("reason", "need_login");
				break;
			case LockPatternActivity.RESULT_FAILED:
				AppStates.setLockPatternString(this, userCode, null);
				rnt.putExtra("reason", "need_login");
				break;
			case LockPatternActivity.RESULT_FORGOT_PATTERN:
				AppStates.setLockPatternString(this, userCode, null);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// The result code is always RESULT_OK, even for a failed check, so callers must check the
		// extras, e.g. "reason" equal to "need_login" after RESULT_FAILED.
		this.setResult(RESULT_OK, rnt);
		this.finish();
	}
}
