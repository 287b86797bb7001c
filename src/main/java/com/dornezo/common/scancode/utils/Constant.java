/*
 * Holds the scan-mode and scan-type codes with their string names; the all-modes code 0x300 equals
 * 0x100 | 0x200.
 */
package com.dornezo.common.scancode.utils;

public interface Constant {
    int REQUEST_SCAN_MODE_BARCODE_MODE = 0x100;     // 条码模式
    int REQUEST_SCAN_MODE_QRCODE_MODE = 0x200;      // 二维码模式
    int REQUEST_SCAN_MODE_ALL_MODE = 0x300;         // 所有模式

    String REQUEST_SCAN_MODE = "ScanMode";
    String REQUEST_SCAN_TYPE = "type";
    int REQUEST_SCAN_TYPE_COMMON = 0;               // 普通扫码
    int REQUEST_SCAN_TYPE_REGIST = 1;               // 注册扫码
}
