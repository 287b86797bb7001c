/*
 * Checked, message-only exception that Badger.executeBadge declares when setting a badge fails.
 */
package com.calvaro.hzyc.appstore.emember.shortcutbadger;

/**
 * 角标设置异常类
 */

public class ShortcutBadgeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShortcutBadgeException(String message) {
        super(message);
    }
}
