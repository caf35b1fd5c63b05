/*
 * Process-wide handler for uncaught exceptions. One shared instance collects key/value trace data.
 * On a crash it logs that data with the package and thread name, then passes the exception to the
 * handler it replaced. Nothing is installed until init runs.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs uncaught exceptions with the user/server trace data, then hands them on to the handler
 * that was installed before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static ErrorReporter sInstance;

    /**
     * Insertion order is kept for the report, and a repeated key replaces its value in place.
     */
    private final Map<String, String> mCustomData = new LinkedHashMap<>();
    private Thread.UncaughtExceptionHandler mPreviousHandler;
    private String mPackageName;

    public static synchronized ErrorReporter getInstance() {
        if (sInstance == null) {
            sInstance = new ErrorReporter();
        }
        return sInstance;
    }

    public void init(Context context) {
        mPackageName = context.getPackageName();
        // The self check stops a second init from saving this object as its own previous handler,
        // which would make it call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public synchronized void addCustomTraceData(String key, String value) {
        mCustomData.put(key, value);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String report;
        synchronized (this) {
            // The map is turned into text under the lock, so a concurrent addCustomTraceData
            // cannot change it while it is being read.
            report = mPackageName + " thread " + thread.getName() + " " + mCustomData;
        }
        Log.e("ErrorReporter", report, throwable);
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
