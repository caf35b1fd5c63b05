package com.dalledor.apps.iform.core.util;

import android.util.Log;

public class ZLog {
    // ZLog.setDeveloper(true) to turn on logging to LogCat
    // LOGLEVEL is set to DEBUG by default
    // Call ZLog.setDeveloper(false) to turn off

    private static int LOGLEVEL = Log.DEBUG; // Set log level - default = DEBUG (3)
    private static boolean developer = false; // Set to true to write to LogCat

    /**
     * Computed once at class load. With LOGLEVEL at DEBUG, only v() is filtered out, and every
     * method also requires developer.
     */
    private static boolean LOG_VERBOSE = LOGLEVEL <= Log.VERBOSE;
    private static boolean LOG_DEBUG = LOGLEVEL <= Log.DEBUG;
    private static boolean LOG_INFO = LOGLEVEL <= Log.INFO;
    private static boolean LOG_WARN = LOGLEVEL <= Log.WARN;
    private static boolean LOG_ERROR = LOGLEVEL <= Log.ERROR;

    public static void setDeveloper(boolean dev) {
        developer = dev;
    }

    public static void v(String tag, String msg) {
        if (LOG_VERBOSE && developer)
            Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (LOG_DEBUG && developer)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (LOG_INFO && developer)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (LOG_WARN && developer)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOG_ERROR && developer)
            Log.e(tag, msg);
    }
}
