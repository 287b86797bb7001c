package com.dornezo.common.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 *  Any launcher specific {@link Badger} must have an implementation of this interface
 */
public interface Badger {

    /**
     * Execute the badge count change for this specific launcher
     *
     * @param context       - current context
     * @param componentName - this component
     * @param badgeCount    - the current badge count
     * @throws ShortcutBadgeException - only propagate Shortcut badge exceptions
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    /**
     * Used to define what launchers this Badger support
     *
     * @return - list of support launchers
     */
    List<String> getSupportLaunchers();
}
