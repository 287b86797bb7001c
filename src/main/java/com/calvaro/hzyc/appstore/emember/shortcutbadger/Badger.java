package com.calvaro.hzyc.appstore.emember.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * 角标执行类
 */
public interface Badger {
    /**
     * 执行设置角标
     * @param context
     * @param componentName
     * @param badgeCount
     * @throws ShortcutBadgeException
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;
    // 获取支持设置角标的桌面应用
    List<String> getSupportLaunchers();
}
