/*
 * Bridges a JavaScript "auth" call to the Alipay SDK's authorization. execute stores the callback
 * and calls authV2, which runs the SDK call on a new thread. The resulting map comes back through
 * a Handler, which answers with either a success carrying the auth_code or an error carrying the
 * result status. The callback lives in one field, so a second auth call made before the first
 * returns replaces the context that the first result will answer.
 */
package com.calvaro.hzyc.appstore.emember.plugin;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alipay.sdk.app.AuthTask;
import com.calvaro.hzyc.appstore.emember.alipay.AuthResult;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPlugin extends CordovaPlugin {

	private static final String ACTION_AUTH = "auth";
	private static final int SDK_AUTH_FLAG = 1;
	private CallbackContext callbackContext = null;
	
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		setCallbackContext(callbackContext);
		
		if (ACTION_AUTH.equals(action)) {
			String authInfo = args.getString(0);
			authV2(null, authInfo);
		}
			
		return true;
	}
	
	/**
	 * A Handler built with no Looper binds to the looper of the thread that constructs the plugin,
	 * so handleMessage runs there rather than on the auth thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_AUTH_FLAG: {
				@SuppressWarnings("unchecked")
				AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
				String resultStatus = authResult.getResultStatus();

				// 判断resultStatus 为“9000”且result_code
				// 为“200”则代表授权成功
				if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
					JSONObject resultJSON = new JSONObject();
					try {
						resultJSON.put("auth_code", authResult.getAuthCode());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// If the put fails, the empty object is still sent as the success value.
					getCallbackContext().success(resultJSON);
				} else {
					getCallbackContext().error(resultStatus);
				}
				break;
			}
			default:
				break;
			}
		};
	};

	public void authV2(View v, final String authInfo) {
		Runnable authRunnable = new Runnable() {

				@Override
				public void run() {
						// 构造AuthTask 对象
						AuthTask authTask = new AuthTask(cordova.getActivity());
						// 调用授权接口，获取授权结果
						Map<String, String> result = authTask.authV2(authInfo, true);

						// what selects the case in handleMessage, and obj carries the SDK's result
						// map unchanged.
						Message msg = new Message();
						msg.what = SDK_AUTH_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
				}
		};

		// 必须异步调用
		Thread authThread = new Thread(authRunnable);
		authThread.start();
	}
	
	private CallbackContext getCallbackContext() {
		return callbackContext;
	}
	
	private void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
}
