/*
 * Application subclass that Android creates once per process and that other code reaches through
 * the static getInstance. onCreate initializes the date/time, SQLCipher and map libraries, records
 * the sIsEs resource flag, stores the instance and copies the bundled company-info database on
 * first run. The per-user database has its own lifecycle: openDatabase creates the helper and
 * folders, the three getters lazily open and cache static handles, and closeDatabase closes and
 * clears them. The background-detection timer pair and the shared date formatters are also held
 * here.
 */
package com.dalledor.apps.iform.core;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.mapbox.mapboxsdk.Mapbox;
import com.dalledor.apps.iform.core.database.CompanyInfoDatabaseHelper;
import com.dalledor.apps.iform.core.database.DatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.threeten.bp.format.DateTimeFormatter;

public class EMApplication extends Application {

    /**
     * Set in onCreate and null before it, so static helpers and Constants that call getInstance
     * depend on onCreate having run.
     */
    public static EMApplication sInstance; //Singleton instance of EMApplication
    private static boolean sIsEs;
    protected static DatabaseHelper sDatabaseHelper;
    protected static SQLiteDatabase sReadOnlyDatabase;
    protected static SQLiteDatabase sWritableDatabase;
    protected static String mUsername;
    private String mLastGoodPassword;
    /**
     * These two flags are always set together by openDatabase, closeDatabase and onTerminate, and
     * are read back only through isResetAdapter and isCloseAdapter.
     */
    private boolean mResetAdapter;
    private boolean mCloseAdapter;
    protected static File sMediaFolder;
    protected static File sAttachmentFolder;

    protected static CompanyInfoDatabaseHelper companyInfoDatabaseHelper;
    protected static SQLiteDatabase companyInfoReadOnlyDatabase;
    protected static SQLiteDatabase companyInfoWritableDatabase;

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    public boolean mWasInBackground;
    
    public static DateFormat DefaultDateTimeFormat;
    public static DateFormat DefaultDateFormat;
    public static DateFormat DefaultTimeFormat;

    public static DateTimeFormatter sTimeFormat24Hour;
    public static DateTimeFormatter sTimeFormat12Hour;
    public static DateTimeFormatter sDateTimeFormat24Hour;
    public static DateTimeFormatter sDateTimeFormat12Hour;
    public static DateTimeFormatter sDateFormat;

    @Override
    public void onCreate() {
        super.onCreate();

        //Initialize ThreeTen Android library to make date/time functionality easier to work with
        AndroidThreeTen.init(this);
        // SQLCipher's native libraries must be loaded before any SQLiteDatabase in this class is
        // opened.
        SQLiteDatabase.loadLibs(this);
        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");

        // Read once from resources, this flag decides whether the per-user database is opened with
        // the user's password or with a fixed constant one.
        sIsEs = getResources().getBoolean(R.bool.prefs_is_es);

        //Initialize the application instance variable for use later
        sInstance = this;

        createCompanyInfoDatabase();

        //Set up date and time formats
        refreshDateTimeFormat();

    }

    public static boolean isAppEs() {
        return sIsEs;
    }

    /**
     * Marks the app as backgrounded if stopActivityTransitionTimer is not called within 1400 ms;
     * the flag is set on the Timer's own thread. Each call creates a new Timer, and only the
     * latest one is held, so a stop call cancels only that one.
     */
    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                mWasInBackground = true;
            }
        };
        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,1400);
    }

    /**
     * Cancels the pending task and its timer thread, then clears mWasInBackground. The null checks
     * let it run before any start call.
     */
    public void stopActivityTransitionTimer()
    {
        if(mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if(mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }

        mWasInBackground = false;
    }

    @Override
    public void onTerminate()
    {
        mResetAdapter = false;
        mCloseAdapter = true;

        if(sReadOnlyDatabase != null && sReadOnlyDatabase.isOpen()) {
            sReadOnlyDatabase.close();
        }

        if (sWritableDatabase != null && sWritableDatabase.isOpen()){
            sWritableDatabase.close();
        }

        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so multidex is installed ahead of all other
        // startup code.
        MultiDex.install(this);
    }

    /**
     * Method to access singleton instance variable
     *
     * @return sInstance
     */
    public static EMApplication getInstance() {
        return sInstance;
    }

    /**
     * Requires a prior openDatabase, because sDatabaseHelper is dereferenced without a check. The
     * handles are nulled so the next getDatabase or getWriteableDatabase reopens them with the
     * current password. It always returns true.
     */
    public boolean closeDatabase() {
        mResetAdapter = false;
        mCloseAdapter = true;

        sDatabaseHelper.close();
        if (sReadOnlyDatabase != null) {
            sReadOnlyDatabase.close();
            sReadOnlyDatabase = null;
        }
        if (sWritableDatabase != null) {
            sWritableDatabase.close();
            sWritableDatabase = null;
        }

        return true;
    }

    /**
     * Must run before testDatabasePassword, getDatabase or getWriteableDatabase, which use the
     * helper created here. It does not close or clear any cached handles.
     */
    public void openDatabase(boolean resetAdapter) {
        sDatabaseHelper = new DatabaseHelper(this);
        mResetAdapter = resetAdapter;
        mCloseAdapter = false;

        String dbName = DatabaseHelper.getDbName();
        // The media folder is named after the database file without its extension, so "user.db"
        // gives files/user/media. A name with no dot makes lastIndexOf return -1, and substring
        // then throws.
        String mediaFolderPath = dbName.substring(0, dbName.lastIndexOf(".")) + "/media";
        sMediaFolder = new File(getFilesDir(), mediaFolderPath);
        if (!sMediaFolder.exists()) {
            sMediaFolder.mkdirs();
        }

        sAttachmentFolder = new File(getFilesDir(), "attachments");
        if (!sAttachmentFolder.exists()) {
            sAttachmentFolder.mkdirs();
        }
    }

    /**
     * When sIsEs is set, opens the read-only handle with the given password and caches it. Once a
     * handle is cached, later calls return it without using the password argument, until
     * closeDatabase clears it.
     */
    public static synchronized SQLiteDatabase testDatabasePassword(String password) {
        if (sReadOnlyDatabase == null) {
            if (sIsEs) {
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase(password);
            } else {
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase("");
            }
        }

        return sReadOnlyDatabase;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sReadOnlyDatabase == null) {
            if (sIsEs) {
                // Uses the password stored by setLastGoodPassword, so that value must be set
                // before the first call whenever sIsEs is true.
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase(EMApplication.getInstance().getLastGoodPassword());
            } else {
                sReadOnlyDatabase = sDatabaseHelper.getReadableDatabase("");
            }
        }

        return sReadOnlyDatabase;
    }

    /**
     * Follows the same lazy pattern as getDatabase but caches a separate writable handle; both
     * getters synchronize on the class.
     */
    public static synchronized SQLiteDatabase getWriteableDatabase() {
        if (sWritableDatabase == null) {
            if (sIsEs) {
                sWritableDatabase = sDatabaseHelper.getWritableDatabase(EMApplication.getInstance().getLastGoodPassword());
            } else {
                sWritableDatabase = sDatabaseHelper.getWritableDatabase("");
            }
        }

        return sWritableDatabase;
    }

    public void createCompanyInfoDatabase()
    {
        companyInfoDatabaseHelper = new CompanyInfoDatabaseHelper(this);
        // The copy happens only when the file is absent, so an existing database is never replaced
        // by the bundled one.
        File dbFile = getDatabasePath("companyinfo.db");
        if (!dbFile.exists()) {
            try {
                File databases = new File(dbFile.getParent());
                databases.mkdirs();

                try (InputStream is = this.getResources().openRawResource(R.raw.exzactmobiledb);
                     FileOutputStream fos = new FileOutputStream(dbFile)) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                }

            } catch (FileNotFoundException e) {
                // Deleting a partly written file lets the next launch retry the copy instead of
                // keeping a truncated database.
                dbFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                dbFile.delete();
                e.printStackTrace();
            }
        }
    }

    public static SQLiteDatabase getCompanyInfoReadableDatabase()
    {
        if(companyInfoReadOnlyDatabase == null)
        {
            companyInfoReadOnlyDatabase = companyInfoDatabaseHelper.getReadableDatabase("");
        }
        return companyInfoReadOnlyDatabase;
    }

    public static SQLiteDatabase getCompanyInfoWritableDatabase()
    {
        if(companyInfoWritableDatabase == null)
        {
            companyInfoWritableDatabase = companyInfoDatabaseHelper.getWritableDatabase("");
        }
        return companyInfoWritableDatabase;
    }

    public static File getMediaFolder() {
        return sMediaFolder;
    }

    public static File getAttachmentFolder() {
        return sAttachmentFolder;
    }

    public static void setUserName(String username) {
        mUsername = username;
    }

    public static String getUserName() {
        return mUsername;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return sDatabaseHelper;
    }

    /**
     * Rebuilds all the formatters with fixed US patterns, whatever the device locale. For example,
     * 14:07 prints as "14:07" with sTimeFormat24Hour and as "02:07 PM" with sTimeFormat12Hour.
     */
    public static void refreshDateTimeFormat() {

        DefaultDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        DefaultDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
        DefaultTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);

        sTimeFormat24Hour = DateTimeFormatter.ofPattern("HH:mm");
        sTimeFormat12Hour = DateTimeFormatter.ofPattern("hh:mm a");

        sDateTimeFormat24Hour = DateTimeFormatter.ofPattern("M/d/yy HH:mm");
        sDateTimeFormat12Hour = DateTimeFormatter.ofPattern("M/d/yy hh:mm a");

        sDateFormat = DateTimeFormatter.ofPattern("M/d/yy");
    }

    /**
     * Kept only in memory on this instance; getDatabase and getWriteableDatabase read it when
     * sIsEs is set.
     */
    public void setLastGoodPassword(String lastGoodPassword) {
        mLastGoodPassword = lastGoodPassword;
    }

    public String getLastGoodPassword() {
        return mLastGoodPassword;
    }

    public boolean isResetAdapter() {
        return mResetAdapter;
    }

    public boolean isCloseAdapter() {
        return mCloseAdapter;
    }
}
