package com.dornezo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dornezo.common.util.Logger;
import com.dornezo.common.util.MobileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the server's version file ({"version_code": n, "content": "what is new"}) and, when it
 * names a newer version than the installed one, offers to update now, later (after the reminder
 * time) or never for that version.
 */
public class VersionManager {

	private static final String TAG = "VersionManager";
	private static final String PREFS = "VersionManager";
	private static final String REMIND_AT = "remindAt";
	private static final String IGNORED = "ignoredVersionCode";
	private static VersionManager instance;

	private Activity activity;
	private String versionContentUrl;
	private String updateUrl;
	private String title;
	private String updateNowLabel;
	private String remindMeLaterLabel;
	private String ignoreThisVersionLabel;
	private int reminderTimer;

	private VersionManager(Activity activity) {
		this.activity = activity;
	}

	public static VersionManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new VersionManager(activity);
		}
		instance.activity = activity;
		return instance;
	}

	public void setVersionContentUrl(String versionContentUrl) {
		this.versionContentUrl = versionContentUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdateNowLabel(String updateNowLabel) {
		this.updateNowLabel = updateNowLabel;
	}

	public void setRemindMeLaterLabel(String remindMeLaterLabel) {
		this.remindMeLaterLabel = remindMeLaterLabel;
	}

	public void setIgnoreThisVersionLabel(String ignoreThisVersionLabel) {
		this.ignoreThisVersionLabel = ignoreThisVersionLabel;
	}

	/** Minutes until a "remind me later" asks again. */
	public void setReminderTimer(int minutes) {
		this.reminderTimer = minutes;
	}

	/** Fetches the version file in the background; requestCode tags the update screen it opens. */
	public void checkVersion(final int requestCode) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (System.currentTimeMillis() < prefs.getLong(REMIND_AT, 0)) {
			return;
		}
		final String url = versionContentUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject version = new JSONObject(fetch(url));
					final int versionCode = version.optInt("version_code");
					if (versionCode <= MobileUtil.getPackageInfo(activity).versionCode
							|| versionCode == prefs.getInt(IGNORED, -1)) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show(versionCode, version.optString("content"), requestCode, prefs);
						}
					});
				} catch (Exception e) {
					Logger.getInstance(TAG).error("版本检查失败:" + url + " " + e);
				}
			}
		}, TAG).start();
	}

	private void show(final int versionCode, String content, final int requestCode, final SharedPreferences prefs) {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton(updateNowLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)), requestCode);
					}
				})
				.setNeutralButton(remindMeLaterLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(REMIND_AT, System.currentTimeMillis() + reminderTimer * 60_000L).commit();
					}
				})
				.setNegativeButton(ignoreThisVersionLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(IGNORED, versionCode).commit();
					}
				})
				.show();
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
