package com.calvaro.hzyc.appstore.emember.util;

/**
 * 下载文件的接口
 */

public interface IDownloadFileInfo {
    // 文件下载后存储的文件路径
    String getFilePath();
    // 文件url
    String getUrl();
    // 标题
    String getTitle();
    // 是否需要显示进度
    boolean isShowProgress();
    // 下载完成后的处理方法
    void downloadComplete(final String filePath);
    // 下载失败后的处理方法
    void downloadFailed(String errorMsg);
}
