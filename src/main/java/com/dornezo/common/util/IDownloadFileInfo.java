/*
 * Describes a download: title, source URL, local path, progress flag, and completion or failure
 * callbacks.
 */
package com.dornezo.common.util;

public interface IDownloadFileInfo {
	public String getTitle();
	public String getUrl();
	
	/**
	 * 是否显示下载进度
	 */
	public boolean isShowProgress();
	public String getFilePath();
	
	public void downloadComplete(String localPath);
	/**
	 * 下载失败，更新异常信息
	 */
	public void downloadFailed(String error);
}
