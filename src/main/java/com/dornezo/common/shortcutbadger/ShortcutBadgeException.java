package com.dornezo.common.shortcutbadger;

/**
 * This {@link Exception} is thrown every time a badge can't be executed successfully
 */
public class ShortcutBadgeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShortcutBadgeException(String message) {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception exception) {
        super(message, exception);
    }
}
