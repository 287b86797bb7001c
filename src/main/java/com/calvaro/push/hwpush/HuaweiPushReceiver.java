/*
 * Handles HMS push callbacks. A new token is saved with a huawei_ prefix under "token" in the
 * default preferences. It is also saved without the prefix as the push token, through the shared
 * manager or straight into WLPrefs. Tapping a notification cancels it by its id; other messages
 * and state changes are only logged.
 */
package com.calvaro.push.hwpush;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.calvaro.push.core.YCPushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives HMS callbacks and forwards the token to YCPushManager, or to WLPrefs before it is
 * initialised.
 */
public class HuaweiPushReceiver extends PushReceiver {

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = sp.edit();
		// Two copies are kept: this one with the prefix, and PUSH_TOKEN without it.
		e.putString("token",  "huawei_" + token);
		e.commit();
		if (YCPushManager.getInstance() != null) {
			YCPushManager.getInstance().setToken(token);
		} else {
			// A process the push service started has no manager yet: the token goes to WLPrefs as setToken stores it.
			context.getSharedPreferences("WLPrefs", Context.MODE_PRIVATE).edit().putString("PUSH_TOKEN", token).commit();
		}

		super.onToken(context, token, extras);
		Log.e("huawei", "token is huawei_" + token);
	}

	@SuppressLint("NewApi")
	@Override
	public void onEvent(Context context, Event event, Bundle extras) {
		// Only notification opens and button clicks are handled here; every event still reaches
		// super.onEvent.
		if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
			int notifyId = extras.getInt("pushNotifyId", 0);
			Log.e("huawei","收到通知栏消息点击事件,notifyId:" + notifyId);
			// The default "[{}]" parses to one empty object, so get(0) succeeds when pushMsg is
			// missing.
			String pushMsg = extras.getString("pushMsg", "[{}]");
				//解析消息内容
				JSONArray jsonData = null;
				JSONObject jsonNotificationInfo = null;
				try{
					jsonData = new JSONArray(pushMsg);
					jsonNotificationInfo = (JSONObject) jsonData.get(0);

					Bundle bundle = new Bundle();
	        bundle.putString("notificationInfo", jsonNotificationInfo.toString());

				}catch(JSONException ex){
					Log.e("huawei", "消息json串解析出错:" + pushMsg);
				}

			// A notifyId of 0, which is the default when the extra is missing, skips cancelling.
			if (0 != notifyId) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(notifyId);
			}
		}
		String custommsg = extras.getString("pushMsg");
		super.onEvent(context, event, extras);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		Log.e("huawei", "onPushMsg");
		try {
			//CP可以自己解析消息内容，然后做相应的处理
			String content = new String(msg, "UTF-8");
			Log.e("huawei", "onPushMsg::::"+content);
		} catch (Exception e) {
		  e.printStackTrace();
		}
		// Logs the body decoded as UTF-8 and always returns false.
		return false;
	}

	@Override
	public void onPushState(Context context, boolean pushState) {
		super.onPushState(context, pushState);
		Log.e("huawei", "onPushState");
	}
}
