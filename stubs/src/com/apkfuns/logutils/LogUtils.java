/*
 * Stand-in for the LogUtils logging library (com.apkfuns.logutils), which no registry here serves.
 * A small working logger with only the members the app calls: d, i, v, w and e with printf-style
 * arguments, and getLogConfig() with its chained settings, writing through android.util.Log.
 */
package com.apkfuns.logutils;

import android.util.Log;

import java.util.IllegalFormatException;

public final class LogUtils {

    /** Levels for configLevel: messages below the configured level are dropped. */
    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;

    private static final LogConfig CONFIG = new LogConfig();

    private LogUtils() {
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static void v(String msg, Object... args) {
        log(LEVEL_VERBOSE, msg, args);
    }

    public static void d(String msg, Object... args) {
        log(LEVEL_DEBUG, msg, args);
    }

    public static void i(String msg, Object... args) {
        log(LEVEL_INFO, msg, args);
    }

    public static void w(String msg, Object... args) {
        log(LEVEL_WARN, msg, args);
    }

    public static void e(String msg, Object... args) {
        log(LEVEL_ERROR, msg, args);
    }

    private static void log(int level, String msg, Object... args) {
        if (!CONFIG.allowLog || level < CONFIG.level) {
            return;
        }
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                // Shown as written when the text is not a valid format.
            }
        }
        if (CONFIG.showBorders) {
            text = "╔══\n║ " + text.replace("\n", "\n║ ") + "\n╚══";
        }
        String tag = CONFIG.tagPrefix + callerClass();
        switch (level) {
            case LEVEL_VERBOSE: Log.v(tag, text); break;
            case LEVEL_DEBUG: Log.d(tag, text); break;
            case LEVEL_INFO: Log.i(tag, text); break;
            case LEVEL_WARN: Log.w(tag, text); break;
            default: Log.e(tag, text); break;
        }
    }

    /** The simple name of the class that called LogUtils, as the tag after the prefix. */
    private static String callerClass() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            if (!name.equals(LogUtils.class.getName())) {
                return name.substring(name.lastIndexOf('.') + 1);
            }
        }
        return "";
    }

    public static final class LogConfig {
        private boolean allowLog = true;
        private String tagPrefix = "";
        private boolean showBorders = false;
        private int level = LEVEL_VERBOSE;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix == null ? "" : tagPrefix;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            this.showBorders = showBorders;
            return this;
        }

        public LogConfig configLevel(int level) {
            this.level = level;
            return this;
        }
    }
}
