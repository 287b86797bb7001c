/*
 * Decides whether a web resource update should be fetched by comparing version strings in the
 * server's and the local chcp.json. The result carries needUpdate and msg. needUpdate starts false
 * and becomes true only after every check passes. The checks run in order: a missing remote
 * manifest, then a native version mismatch, then equal versions each stop with false. The version
 * compared is the module's key, with the common module mapped to commonVersion, or generalVersion
 * when no module is given.
 */
package com.calvaro.hzyc.appstore.emember.resources.plugin;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.dornezo.common.util.Logger;
import com.calvaro.hzyc.appstore.emember.util.MobileUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * web资源加载器增强工具类，比较服务器与本地的chcp.json，判断是否需要获取更新包
 * 
 *
 */
class FetchUpdateWorker {
	private static final String TAG = "UpdateLoaderWorker";

	/**
	 * 检查web资源是否需要更新。<br>
	 * <pre>
	 * 当前资源的版本跟云端资源版本一致，不需要更新。
	 * </pre>
	 * 
	 * @param activity
	 *            当前UI操作
	 * @param remoteManifestJSON
	 *            服务器上的chcp.json文件
	 * @param localManifestJSON
	 *            本地的chcp.json文件
	 * @param moduleName
	 *            传过来的模块名
	 * @return
	 */
	public JSONObject CheckIsNeedUpdateWebResources(final Activity activity, JSONObject remoteManifestJSON,
			JSONObject localManifestJSON, String moduleName) throws JSONException {
		Logger.getInstance(TAG).info("Starting loader worker ");
		long currentTimeMillis = new Date().getTime();
		JSONObject result = new JSONObject();
		// Starting at false means every early exit reports that no update is needed.
		result.put("needUpdate", false);
		if (remoteManifestJSON == null) {
			Logger.getInstance(TAG).error("检查资源更新时，下载服务器上的chcp.json文件失败。");
			result.put("msg", "检查资源更新时，下载服务器上的chcp.json文件失败。");
		} else {
			PackageInfo pi = MobileUtil.getPackageInfo(activity);
			// This is an exact string match, not a minimum. A remote value of "12" blocks the
			// update for versionCode 13 as well as for 11.
			if (remoteManifestJSON.has("ANDROIDMinimunNativeVersion")
					&& !remoteManifestJSON.getString("ANDROIDMinimunNativeVersion").equals(String.valueOf(pi.versionCode))) {
				result.put("msg", "资源所需要的Native版本不一致，不需要更新资源。");
			} else {
				// 有模块名时比较该模块的版本，否则比较通用版本
				if (moduleName != null && !"".equals(moduleName)) {
					// Other module names are used directly as the key, so module "shop" compares
					// the local and remote "shop" values.
					if (moduleName.equals(WebResourcesConstant.COMMON_MODULE_NAME)) {
						// 将名字改为commonVersion
						moduleName = "commonVersion";
					}
					// getString throws JSONException when either manifest lacks the key, and the
					// method passes it to its caller.
					if (localManifestJSON.getString(moduleName).equals(remoteManifestJSON.getString(moduleName))) {
						Logger.getInstance(TAG).error("检查资源更新时，没有新的版本需要下载。");
						result.put("msg", "检查资源更新时，没有新的版本需要下载。");
						return result;
					}
				} else {
					if (localManifestJSON.getString("generalVersion")
							.equals(remoteManifestJSON.getString("generalVersion"))) {
						Logger.getInstance(TAG).error("检查资源更新时，没有新的版本需要下载。");
						result.put("msg", "检查资源更新时，没有新的版本需要下载。");
						return result;
					}

				}
				Logger.getInstance(TAG).info("Loader worker has finished");
				// An empty msg together with needUpdate true marks the case where an update is
				// needed.
				result.put("msg", "");
				result.put("needUpdate", true);
				// Logs the elapsed time in milliseconds since the start of the check.
				Logger.getInstance(TAG).info("检查更新耗时：" + (new Date().getTime() - currentTimeMillis));
			}
		}
		return result;
	}

}
