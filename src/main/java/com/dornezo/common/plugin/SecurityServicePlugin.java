/*
 * Cordova plugin that dispatches four JavaScript actions by name: encrypting and decrypting a
 * string with a caller-supplied key through Des3Util, reporting whether AppStates holds a lock
 * pattern string for a device, and wiping the app's persistent and temporary directories along
 * with the "setting" shared preferences. Each handler reads its arguments by position from the
 * JSONArray and answers through the CallbackContext; unknown actions make execute return false so
 * Cordova treats them as not handled.
 */
package com.dornezo.common.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.dornezo.common.AppStates;
import com.dornezo.common.util.Des3Util;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.YCPubUtils;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Description: cordova安全插件，用于一些加密等安全操作
 */
public class SecurityServicePlugin extends CordovaPlugin {
	
	public static final String TAG = "SecurityServicePlugin";
	
	/**
	 * Returns true once an action is routed, even when the handler then reports an error through
	 * the callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if("encryptPlainText".equals(action)) {
			encryptPlainText(args, callbackContext);
		} else if ("decryptEncryptText".equals(action)) {
			decryptEncryptText(args, callbackContext);
		} else if ("isLockPatternSet".equals(action)) {
			isLockPatternSet(args, callbackContext);
		} else if ("eraseApplicationData".equals(action)) {
			eraseApplicationData(callbackContext);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * 加密
	 * @param args
	 * @param callbackContext
	 */
	public void encryptPlainText(JSONArray args, CallbackContext callbackContext) {
		try {
			String plainText = args.getString(0); //要加密的字符串
			String key = args.getString(1);	//密钥
			// Both inputs are checked before encoding; the error text gets one phrase, followed by
			// a space, for each empty input, so with both empty the caller receives both phrases.
			if (YCPubUtils.isEmpty(plainText) || YCPubUtils.isEmpty(key)) {
				String errorText = "";
				if (YCPubUtils.isEmpty(plainText)) errorText += "明文为空 ";
				if (YCPubUtils.isEmpty(key)) errorText += "密钥为空 ";
				callbackContext.error(errorText);
				return;
			}
			// The inner catch covers failures inside Des3Util.encode, while the outer catch covers
			// args.getString failing, for example when fewer than two arguments are sent; either
			// way the exception message goes back through callbackContext.error.
			try {
				callbackContext.success(Des3Util.encode(plainText, key));
			} catch (Exception e) {
				Logger.getInstance(TAG).error("加密出现异常。"+e.getMessage());
				callbackContext.error(e.getMessage());
			}
		} catch (Exception e) {
			Logger.getInstance(TAG).error("encryptPlainText时出现异常"+e.getMessage(), e);
			callbackContext.error(e.getMessage());
		}
	}
	
	/**
	 * 解密
	 * @param args
	 * @param callbackContext
	 */
	public void decryptEncryptText(JSONArray args, CallbackContext callbackContext) {
		try {
			String encryptText = args.getString(0); //要解密的密文
			String key = args.getString(1);	//密钥
			// Same validation and two-level error handling as encryptPlainText, with
			// Des3Util.decode doing the work.
			if (YCPubUtils.isEmpty(encryptText) || YCPubUtils.isEmpty(key)) {
				String errorText = "";
				if (YCPubUtils.isEmpty(encryptText)) errorText += "密文为空 ";
				if (YCPubUtils.isEmpty(key)) errorText += "密钥为空 ";
				callbackContext.error(errorText);
				return;
			}
			try {
				callbackContext.success(Des3Util.decode(encryptText, key));
			} catch (Exception e) {
				Logger.getInstance(TAG).error("解密出现异常。"+e.getMessage());
				callbackContext.error(e.getMessage());
			}
		} catch (Exception e) {
			Logger.getInstance(TAG).error("decryptEncryptText时出现异常"+e.getMessage(), e);
			callbackContext.error(e.getMessage());
		}
	}
	
	/**
	 * 是否设置了手势密码
	 * @param args
	 * @param callbackContext
	 */
	public void isLockPatternSet(JSONArray args, CallbackContext callbackContext) {
		try {
			String device = args.getString(0);
			// Sends 1 when AppStates returns a lock pattern string for this device and 0 when it
			// returns null.
			callbackContext.success(AppStates.getLockPatternString(cordova.getActivity(), device)==null?0:1);
		} catch (JSONException e) {
			Logger.getInstance(TAG).error("isLockPatternSet时出现异常。"+e.getMessage(), e);
		}
	}
	
	/**
	 * 清除app缓存
	 * @param callbackContext
	 */
	public void eraseApplicationData(CallbackContext callbackContext) {
		String location = AppStates.getPersistentPath(); // 获得永久保存的路径
		if (location.contains("file://")) { // 校验URI
			location = location.replace("file://", "");
		}
		File f = new File(location);
		deleteDir(f);
		location = AppStates.getTempPath(); // 获得临时文件路径
		if (location.contains("file://")) { // 校验URI
			location = location.replace("file://", "");
		}
		f = new File(location);
		deleteDir(f);
		// After both trees are removed, every key in the private "setting" preferences is cleared;
		// commit writes synchronously, and success is sent whatever deleteDir returned.
		SharedPreferences shared = cordova.getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
		shared.edit().clear().commit();
		callbackContext.success();
	}

	/**
	 * Depth-first delete: children go first because File.delete fails on a non-empty directory.
	 * The first child that can't be removed stops the walk and returns false, leaving the
	 * remaining entries in place; a plain file skips the loop and is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// 递归删除目录中的子目录下
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}

}
