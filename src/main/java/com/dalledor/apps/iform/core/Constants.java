/*
 * Derives app-wide names from the package name during class initialization, which calls
 * EMApplication.getInstance(). The class must not be touched before onCreate sets that instance,
 * or initialization fails. For example, package "a.b" gives the authority "a.b.fileprovider".
 */
package com.dalledor.apps.iform.core;

/**
 * Constants shared across the application.
 */
public class Constants {
    public static final String PACKAGE_NAME = EMApplication.getInstance().getApplicationContext().getPackageName();

    public static final String PROVIDER_AUTHORITY = PACKAGE_NAME + ".fileprovider";

    //SharedPreferences files
    public static final String PREFERENCE_FILE_TIMERS = PACKAGE_NAME + ".preference_file_timers";
    public static final String PREFERENCE_FILE_NEXT_SEQUENCE = PACKAGE_NAME + ".preference_next_sequence";
}
