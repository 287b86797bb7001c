package com.dornezo.common.scancode.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

/**
 * 扫描结果回调
 */
public interface ScanListener {
    /**
     * 扫描成功
     * @param rawResult
     * @param scanResultBundle
     */
    void scanResult(Result rawResult, Bundle scanResultBundle);

    /**
     * 扫描失败
     * @param e
     */
    void scanError(Exception e);
}
