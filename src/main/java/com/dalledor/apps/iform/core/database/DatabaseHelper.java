/*
 * Manages the per-user SQLCipher database: it picks the file name from the saved username, builds
 * and migrates the schema, and keeps index and type version markers in ZCVersion. The constructor
 * calls dataDbName(), which sets the static name that getDbName(), deleteDatabase() and
 * databaseFileExists() read later, so at least one helper must be built first. onCreate builds the
 * base tables and then runs every upgrade step, so new and old installs share one migration path.
 * The other methods wipe user data and files, reopen or rekey the encrypted database through
 * EMApplication, and repair parent server ids on child records.
 */
package com.dalledor.apps.iform.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept so that initializeDatabase and rekeyDatabase can read the default shared preferences
	 * for the saved password.
	 */
	private final Context mContext;

	// This is the name of the SQLite database
	private static String sDbName = null;

	/**
	 * Returns null until dataDbName() has run once, which the constructor does.
	 */
	public static String getDbName() {
		return sDbName;
	}

	/**
	 * Derives the database file name from the "username" preference and caches it in sDbName as a
	 * side effect.
	 */
	public static String dataDbName() {
		EMApplication emapplication = EMApplication.getInstance();
		Context context = emapplication.getApplicationContext();
		context.getSharedPreferences("AppPreferences",
				Context.MODE_PRIVATE);

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String name = mPrefs.getString("username", "");
		if (name != null && name.length() > 0)

		{
			try {
				// URL-encoding keeps the username usable as a file name, so a username of "a b"
				// becomes "a+b.db" and "x@y" becomes "x%40y.db".
				sDbName = URLEncoder.encode(name, "ISO-8859-1") + ".db";
				return sDbName;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Reached both for an empty username and when encoding fails, so every user without a
		// saved name shares this one file.
		sDbName = "emdb.db";
		return sDbName;
	}

	public DatabaseHelper(Context context) {
		// Schema version 10 makes SQLiteOpenHelper call onCreate for a missing file, or onUpgrade
		// with the stored version for an older one.
		super(context, dataDbName(), null, 10);

		mContext = context;
	}

	/** Deletes all data, media and attachment files and page timer preferences */
	public static boolean emptyDatabase() {
		// Each table is cleared on its own, so a failure on one table does not stop the rest from
		// being emptied.
		final String[] sqlTables = { "ZCDataField", "ZCDataFieldBlob",
				"ZCDataRecord", "ZCElementDependency", "ZCOptions",
				"ZCOptionList", "ZCElement", "ZCPage",
				"ZCRecordPostProcessing", "ZCUser", "ZCUserPage",
				"ZCPageLabel", "ZCElementLabel", "ZCOptionsLabel",
				"ZCUserGroup", "ZCPageGroup", "ZCElementAttribute",
				"ZCPageAttribute" };

		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		boolean onlyAllowWhenEmpty = true;
		for (String table : sqlTables) {
			try {
				// With foreign keys enabled in onOpen, deleting ZCDataRecord rows still referenced
				// from ZCRecordPostProcessing throws here; the loop goes on and the method returns
				// false.
				db.delete(table, null, null);
			} catch (SQLiteConstraintException e) {
				onlyAllowWhenEmpty = false;
			}
		}
		// Company info is cleared through the separate handle that getCompanyInfoWritableDatabase
		// returns, and its result does not affect the return value.
		EMApplication.getCompanyInfoWritableDatabase().delete("ZCCompanyInfo", null, null);

		// remove all media files
		File mediafolder = EMApplication.getMediaFolder();
		// Only top-level entries are deleted, so a non-empty subfolder fails to delete and the
		// result becomes false.
		File[] files = mediafolder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.delete()) {
					onlyAllowWhenEmpty = false;
				}
			}
		}

		// remove all attachment files
		File attachmentfolder = EMApplication.getAttachmentFolder();
		files = attachmentfolder.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (!file.delete()) {
					onlyAllowWhenEmpty = false;
				}
			}
		}

		// clear all page timer files preferences
		Context c = EMApplication.getInstance().getApplicationContext();
		// Clearing the whole timer preference file removes the timer state of every page at once;
		// apply() writes the change in the background.
		SharedPreferences mPrefs = c.getSharedPreferences(
				Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE);
		Editor prefsPrivateEditor = mPrefs.edit();
		prefsPrivateEditor.clear();
		prefsPrivateEditor.apply();

		// True only when every table delete and every file delete succeeded.
		return onlyAllowWhenEmpty;
	}

	/**
	 * Deletes the database file of the current user
	 * 
	 * @return true if the underlying database file was deleted
	 */
	public static boolean deleteDatabase() {
		// Uses the cached name, so it removes the file of the last user whose name dataDbName()
		// computed.
		File databaseFile = EMApplication.getInstance()
				.getApplicationContext().getDatabasePath(getDbName());
		return databaseFile.delete();
	}

	/**
	 * Recursively deletes the given file or directory
	 * 
	 * @param file
	 *            file or directory to delete
	 */
	public static void deleteMediaFilesForUser(File file) {
		// Children are deleted depth-first so that each directory is empty when its own delete
		// runs; failed deletes are ignored.
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteMediaFilesForUser(child);
		}
		file.delete(); // delete child file or empty directory
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The seven base tables below are the original layout, and onUpgrade adds everything else.
		ZLog.d("DatabaseHelper", "Creating database for: " + getDbName());
		ZLog.i("em2.DatabaseHelper", "Creating database version 10");
		// Create the base tables
		db.execSQL("CREATE TABLE ZCDataField ( ID INTEGER PRIMARY KEY NOT NULL , PAGE_ID INTEGER, ELEMENT_ID INTEGER, RECORD_ID INTEGER, FIELD_TYPE INTEGER, VALUE_TXT TEXT, VALUE_NUM REAL )");

		db.execSQL("CREATE TABLE ZCDataFieldBlob (DATA_FIELD_ID INTEGER PRIMARY KEY NOT NULL ,VALUE_BLOB BLOB)");

		db.execSQL("CREATE TABLE ZCDataRecord (ID INTEGER PRIMARY KEY NOT NULL ,PAGE_ID INTEGER,CREATED_DATE real,MODIFIED_DATE real,NAME TEXT, UPLOADSTATUS INTEGER, IS_DRAFT INTEGER)");

		db.execSQL("CREATE TABLE ZCElement (ID integer PRIMARY KEY ,PAGE_ID integer,NAME text,DESCRIPTION text,VERSION integer,CREATED_DATE real,CREATED_BY text,MODIFIED_DATE real,MODIFIED_BY text,COLUMN_NAME text,DATA_TYPE integer,DATA_SIZE integer,WIDGET_TYPE text,LABEL text,UNIT_OF_MEASUREMENT text,SORT_ORDER integer,OPTION_LIST_ID integer,DEFAULT_VALUE text,LOW_VALUE text,HIGH_VALUE text,IS_NOTABLE integer,IS_REQUIRED integer,IS_CONDITIONAL integer,CONDITIONAL_ELEMENT_ID integer,CONDITION_VALUE text,IS_SERVER_VALIDATE integer,CLIENT_VALIDATION text,IS_DISABLED integer,REFERENCE_ID_1 text,REFERENCE_ID_2 text,REFERENCE_ID_3 text,REFERENCE_ID_4 text,REFERENCE_ID_5 text)");

		db.execSQL("CREATE TABLE ZCOptionList ( 'OPTION_LIST_ID' integer primary key, `NAME` text, `VERSION` integer, 'IS_LOCKED' integer, `CREATED_DATE` real, `CREATED_BY` text, `MODIFIED_DATE` real, `MODIFIED_BY` text, 'IS_DOWNLOADABLE' integer )");

		db.execSQL("CREATE TABLE ZCOptions ( 'OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, `KEY_VALUE` text, `LABEL` integer, 'SORT_ORDER' integer, 'IS_DISABLED' integer )");

		db.execSQL("CREATE TABLE ZCPage (ID integer PRIMARY KEY ,NAME text,DESCRIPTION text,VERSION integer,CREATED_DATE real,CREATED_BY text,MODIFIED_DATE real,MODIFIED_BY text,IS_DISABLED integer,REFERENCE_ID_1 text,REFERENCE_ID_2 text,REFERENCE_ID_3 text,REFERENCE_ID_4 text,REFERENCE_ID_5 text,IS_LOCKED integer,ICON BLOB)");

		// Starting from version 0 runs every upgrade block in order, so a new database ends up
		// with the same schema as a fully upgraded one and also gets its indexes.
		onUpgrade(db, 0, 10);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		ZLog.i("em2.DatabaseHelper", "Opening database");
		super.onOpen(db);	
		// Enables SQLite foreign key checks on every open, which makes the RECORD_ID reference
		// created in the version 8 step take effect.
		db.execSQL("PRAGMA foreign_keys=ON");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ZLog.d("em2.DatabaseHelper", "Upgrading database from version "
				+ oldVersion + " to version " + newVersion);
		// Runs only when onCreate passes 0, because an existing database is always at version 1 or
		// higher.
		if (oldVersion < 1) {
			ZLog.i("em2.DatabaseHelper",
					"Running version 1 SQL statements");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN SORT_ORDER INTEGER");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN DYNAMIC_VALUE TEXT");
			db.execSQL("CREATE TABLE ZCElementDependency (PARENT_ELEMENT_ID INTEGER NOT NULL , NOTIFY_ELEMENT_ID INTEGER NOT NULL )");

			db.execSQL("ALTER TABLE ZCElement ADD COLUMN ATTACHMENT_LINK TEXT");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN CREATED_LOCATION TEXT");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN MODIFIED_LOCATION TEXT");

			db.execSQL("ALTER TABLE ZCPage ADD COLUMN LABEL TEXT");
			// Fills the new LABEL column from NAME so that existing pages have a label straight
			// away.
			db.execSQL("UPDATE ZCPage SET LABEL=NAME");

			// ** ---------------------------------------------------------
			// ** ALTER table pattern in SQLite
			// ** ---------------------------------------------------------
			// # 1 Make a backup copy of the table
			db.execSQL("CREATE TEMPORARY TABLE TMPTABLE ('OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, 'KEY_VALUE' text, 'LABEL' text, 'SORT_ORDER' integer, 'IS_DISABLED' integer)");
			// SQLite's ALTER TABLE cannot change a column type, so ZCOptions is copied out,
			// recreated with LABEL as text, and copied back; the column order must match for
			// SELECT * to line up.
			db.execSQL("INSERT INTO TMPTABLE SELECT * FROM ZCOptions");

			// # 2 Drop the original database table
			db.execSQL("DROP TABLE ZCOptions");

			// # 3 Re-create the table
			// # 4 Copy the backed up data back into the table
			// # 5 Drop the backup table
			db.execSQL("CREATE TABLE ZCOptions ('OPTION_ID' integer primary key, 'OPTION_LIST_ID' integer, 'KEY_VALUE' text, 'LABEL' text, 'SORT_ORDER' integer, 'IS_DISABLED' integer)");
			db.execSQL("INSERT INTO ZCOptions SELECT * FROM TMPTABLE");
			db.execSQL("DROP TABLE TMPTABLE");
			// ** END Backup & update of the table

			// --------------------------------------------------------------------
			// New features in the version
			// --------------------------------------------------------------------
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_ID INTEGER");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_SERVER_ID INTEGER");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN IS_SUB INTEGER");
			// Created here and then dropped by the version 7 step, so on a new database it only
			// ever exists empty during the migration.
			db.execSQL("CREATE TABLE ZCCompanyInfo ('ID' integer primary key, 'VERSION' integer, 'NAME' text, 'TITLE' text, 'FAQURL' text, 'HOMEMESSAGEURL' text, 'HOMEMESSAGEFILEPATH' text, 'BACKGROUND' blob)");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PARENT_ELEMENT_ID INTEGER");
			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN CONDITION_VALUE text");

			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN SERVER_ID INTEGER");

			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN IS_FROM_SERVER INTEGER");

			db.execSQL("ALTER TABLE ZCOptionList ADD COLUMN REFERENCE_ID text");

			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN JUMP_OPTION_LIST_ID INTEGER");
			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN JUMP_OPTION_LIST_INDEX INTEGER");
			// New features
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_READONLY INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN FAQFILEPATH text");

			db.execSQL("CREATE TABLE ZCRecordPostProcessing (RECORD_ID INTEGER NOT NULL , ACTION TEXT NOT NULL )");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN LAST_RECORD_DATE REAL");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN VALIDATION_MESSAGE TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BACKGROUNDLANDSCAPE BLOB");
			db.execSQL("CREATE TABLE ZCUser ('ID' integer primary key, 'USERNAME' text NOT NULL, "
					+ "'PROFILE_ID' integer NOT NULL, 'IS_ACTIVE' integer NOT NULL )");
			db.execSQL("CREATE TABLE ZCUserPage ('ID' integer primary key, 'USERID' integer NOT NULL, 'PAGEID' integer NOT NULL, 'IS_COLLECT' integer NOT NULL, 'IS_VIEW' integer NOT NULL)");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APPBACKGROUND BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APPBACKGROUND2 BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DONEBUTTON BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SYNCBUTTON BLOB");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BASE_COLOR text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TOP_TEXT_COLOR text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TEXT_COLOR text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN TEXT_HL_COLOR text");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN IS_LOOKUP INTEGER");
			db.execSQL("ALTER TABLE ZCPAGE ADD COLUMN IS_LOOKUP INTEGER");
			// -----------------------------------------------
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN SMART_TBL_SEARCH text");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN SMART_TBL_SEARCH_COL text");
			// --------------------------------------------
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN PAGE_JAVASCRIPT text");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN PAGE_JAVASCRIPT text");
			// -----------------------------------------------------
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN APP_IDLE_TIMEOUT REAL");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN LOGIN_FAIL_COUNT INTEGER");
			// -----------------------------------

			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN RSA_PUB_KEY text");

			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_ENCRYPT text");

			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_HIDE_TYPING text");

			db.execSQL("ALTER TABLE ZCUser ADD COLUMN HEARTBEAT text");

			db.execSQL("ALTER TABLE ZCOptionList ADD COLUMN OPTION_ICONS_URL text");

			db.execSQL("ALTER TABLE ZCOptions ADD COLUMN ICON BLOB");

			db.execSQL("ALTER TABLE ZCElement ADD COLUMN LABEL_ICON BLOB");

			db.execSQL("ALTER TABLE ZCPage ADD COLUMN LABEL_ICONS_URL text");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN PAGE_TYPE integer");

			db.execSQL("ALTER TABLE ZCUserPage ADD COLUMN IS_CREATE_TICKET integer");

			db.execSQL("ALTER TABLE ZCUserPage ADD COLUMN IS_SERVICE_TICKET integer");

			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_ACCESS_TOKEN text");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_TOKEN_SECRET text");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN ON_CHANGE text");

			db.execSQL("CREATE TABLE ZCUserGroup ('ID' integer NOT NULL, 'GROUP_ID' integer NOT NULL, 'USER_ID' integer NOT NULL, PRIMARY KEY (ID) )");
			db.execSQL("CREATE TABLE ZCPageGroup ('ID' integer NOT NULL, 'GROUP_ID' integer NOT NULL, 'PAGE_ID' integer NOT NULL, PRIMARY KEY (ID) )");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN IS_GROUP INTEGER");

			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN RECORDS_DOWNLOAD_SIZE INTEGER");

			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN LOCATION_UPDATE_IN_METERS INTEGER");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN IS_ACTION integer");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN KEYBOARD_TYPE integer");
			db.execSQL("ALTER TABLE ZCElement ADD COLUMN DYNAMIC_LABEL text");
			// *** Foreign language support
			// create new table to save page label translation
			db.execSQL("CREATE TABLE ZCPageLabel ('PAGE_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, PRIMARY KEY (PAGE_ID, LANG_CODE) )");
			// create new table to save element label and conditional label translation
			db.execSQL("CREATE TABLE ZCElementLabel ('PAGE_ID' integer NOT NULL, 'ELEMENT_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, 'CONDITION' text, PRIMARY KEY(PAGE_ID, ELEMENT_ID, LANG_CODE))");
			// create new table to save option label translation
			db.execSQL("CREATE TABLE ZCOptionsLabel ('OPTION_ID' integer NOT NULL, 'OPTION_LIST_ID' integer NOT NULL, 'LANG_CODE' text NOT NULL, 'LABEL' text, PRIMARY KEY(OPTION_LIST_ID, OPTION_ID, LANG_CODE) )");
		}
		// Each later block is cumulative: upgrading from version 6 runs the steps for 7, 8, 9 and
		// 10 in that order.
		if (oldVersion < 2) {
			ZLog.d("em2.DatabaseHelper", "Running version 2 SQL statements");
			db.execSQL("ALTER TABLE ZCDataRecord ADD COLUMN JAVASCRIPT_STATE TEXT");
		}
		
		if (oldVersion < 3) {
			ZLog.d("em2.DatabaseHelper", "Running version 3 SQL statements");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN FIRSTNAME TEXT");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN LASTNAME TEXT");
			db.execSQL("ALTER TABLE ZCUser ADD COLUMN EMAIL TEXT");
		}
		
		if (oldVersion < 4) {
			ZLog.d("em2.DatabaseHelper", "Running version 4 SQL statements");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN BUTTON_TEXT_COLOR TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SHOW_SUBMIT_BUTTON INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN ENABLE_BUTTON_TEXT_COLOR INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN DROPBOX_USER_ID TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN PROFILE_ID INTEGER");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN SERVER_ID TEXT");
			db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN OLD_SERVER_ID_LIST TEXT");
			// Resets the stored company info version to 0 on existing rows.
			db.execSQL("UPDATE ZCCompanyInfo SET VERSION = 0");
		}

		if (oldVersion < 5) {
			ZLog.d("em2.DatabaseHelper", "Running version 5 SQL statements");
			db.execSQL("DROP TABLE IF EXISTS ZCVersion");
			db.execSQL("CREATE TABLE ZCVersion ('TYPE' TEXT PRIMARY KEY NOT NULL, 'VERSION' INTEGER NOT NULL)");
		}
		
		if (oldVersion < 6) {
			ZLog.d("em2.DatabaseHelper", "Running version 6 SQL statements");
			ZLog.d("DatabaseHelper", "Update DB with STRUCTURE_STATUS status");
			db.execSQL("ALTER TABLE ZCPage ADD COLUMN STRUCTURE_STATUS INTEGER");
			// Existing pages are marked with status 0 and existing option lists with status 1.
			db.execSQL(String.format(Locale.US, "UPDATE ZCPage SET STRUCTURE_STATUS = 0"));
			db.execSQL("ALTER TABLE ZCOptionList ADD COLUMN STRUCTURE_STATUS INTEGER");
			db.execSQL(String.format(Locale.US, "UPDATE ZCOptionList SET STRUCTURE_STATUS = 1"));
			
		}

		if (oldVersion < 7) {
			ZLog.d("em2.DatabaseHelper", "Running version 7 SQL statements");

			ZLog.d("DatabaseHelper", "Update existing DB to remove company info table");
			// The old company info row is read and passed to ZCCompanyInfo.update before the table
			// is dropped; on a new database loadCompanyInfo finds no row and passes empty values.
			ZCCompanyInfo.update(loadCompanyInfo(db));

			db.execSQL("DROP TABLE ZCCompanyInfo");
		}
		
		if (oldVersion < 8) {
			ZLog.d("em2.DatabaseHelper", "Running version 8 SQL statements");
			ZLog.d("DatabaseHelper", "Update existing DB to remove and alter ZCDataRecordProcessing table to add foreign key");
			
			// Dropping and recreating ZCRecordPostProcessing adds the foreign key to ZCDataRecord
			// but discards any pending post-processing rows.
			db.execSQL("DROP TABLE ZCRecordPostProcessing");
			db.execSQL("CREATE TABLE ZCRecordPostProcessing (RECORD_ID INTEGER NOT NULL, ACTION TEXT NOT NULL,  FOREIGN KEY(RECORD_ID) REFERENCES ZCDataRecord(ID))");
		}
		// Both new tables use composite or single primary keys, so each page or element can have
		// at most one attributes row.
		if (oldVersion < 9) {
			ZLog.d("em2.Databasehelper", "Running version 9 SQL statements");
			ZLog.d("DatabaseHelper", "Updating existing DB to add tables for ZCElementAttributes and ZCPageAttributes");
			//ZCElementAttributes table
			db.execSQL("CREATE TABLE ZCElementAttribute (PAGE_ID INTEGER,ELEMENT_ID INTEGER,ATTRIBUTES TEXT,PRIMARY KEY (PAGE_ID, ELEMENT_ID))");
			//ZCPageAttributes table
			db.execSQL("CREATE TABLE ZCPageAttribute (PAGE_ID INTEGER,ATTRIBUTES TEXT,PRIMARY KEY (PAGE_ID))");
		}

		if (oldVersion < 10) {
			// Adds DOWNLOAD_URL to the blob table; existing rows read it as NULL.
			db.execSQL("ALTER TABLE ZCDataFieldBlob ADD COLUMN DOWNLOAD_URL TEXT");
		}
		// Create the indexes for newly created databases
		if (oldVersion < 1) {
			// Indexing needs the ZCVersion table from version 5 and the columns PARENT_ID,
			// SERVER_ID and PARENT_ELEMENT_ID added in version 1, so it runs last; existing
			// databases are indexed through the public indexDatabase() instead.
			indexDatabase(db);
		}
	}

	/**
	 * Reads one version marker from ZCVersion by type and returns 0 when no row exists, which
	 * callers treat as never set.
	 */
	public int getVersion(SQLiteDatabase db, String type) {
		String sql = "SELECT VERSION FROM ZCVersion WHERE TYPE=? LIMIT 1";
		Cursor cursor = db.rawQuery(sql, new String[] { type });
		int version = 0;
		try {
			if (cursor.moveToFirst())
				version = cursor.getInt(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		ZLog.i("em2.DatabaseHelper", "Get version for " + type + " = " + version);
		return version;
	}

	/** Update a version entry to the database */
	public void setVersion(SQLiteDatabase db, String type, int version) {
		ContentValues cv = new ContentValues();
		cv.put("TYPE", type);
		cv.put("VERSION", Integer.toString(version));
		// TYPE is the primary key, so REPLACE turns this into an upsert; the string "1" is stored
		// as the integer 1 because VERSION has integer affinity.
		db.insertWithOnConflict("ZCVersion", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		ZLog.i("em2.DatabaseHelper", "Set version " + version + " for " + type);
	}

	/** Returns true if the database layout has been fully indexed */
	public boolean isDatabaseIndexUpdated() {
		// Reads through EMApplication.getDatabase() rather than a passed handle, and counts as
		// indexed once the marker is at least 1.
		return getVersion(EMApplication.getDatabase(), "DATABASE_INDEX_VERSION") >= 1;
	}

	/**
	 * Creates the database indexes if they are not up to date.
	 */
	public void indexDatabase () {
		// Entry point for databases that predate indexing, using the application's writable
		// handle.
		indexDatabase(EMApplication.getWriteableDatabase());
	}

	public void indexDatabase(SQLiteDatabase db) {
		final int DB_INDEX_VERSION = 1;

		// A missing marker reads as 0, so 0 < 1 triggers indexing the first time.
		int currentVersion = getVersion(db, "DATABASE_INDEX_VERSION");
		if (currentVersion < DB_INDEX_VERSION) {
			// Re-index the database if we're out of date
			ZLog.i("em2.DatabaseHelper", "Running version 1 SQL indexing statements");
			// IF NOT EXISTS lets this run again without failing if some of the indexes already
			// exist.
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataRecord_idx1 ON ZCDataRecord (PARENT_ID, PAGE_ID, PARENT_ELEMENT_ID)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataRecord_idx2 ON ZCDataRecord (PAGE_ID, SERVER_ID)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataField_idx1 ON ZCDataField (RECORD_ID, ELEMENT_ID)");
			db.execSQL("CREATE INDEX IF NOT EXISTS ZCDataField_idx2 ON ZCDataField (PAGE_ID, ELEMENT_ID)");
		}
		// The marker is written even when indexing was skipped, so it always ends at 1 after this
		// call.
		setVersion(db, "DATABASE_INDEX_VERSION", DB_INDEX_VERSION);
	}

	/** Check if the current database file for the user exists */
	public boolean databaseFileExists() {
		// Checks the file for the cached name from getDbName().
		return databaseFileExists(getDbName());
	}

	/**
	 * Check if the permanent storage file for the database exists using the database name
	 * 
	 * @param databaseName
	 *            name of the file to check
	 * @return true if the database file exists
	 */
	public boolean databaseFileExists(String databaseName) {
		// Resolves the name under the app's database folder and only tests that the file exists;
		// it does not open the file.
		return (EMApplication.getInstance()
				.getApplicationContext().getDatabasePath(databaseName)).exists();
	}

	/**
	 * Static form of the same existence check, for callers that have no helper instance.
	 */
	public static boolean databaseFilePresent(String name) {
		return (EMApplication.getInstance()
				.getApplicationContext().getDatabasePath(name)).exists();
	}

	/**
	 * Opens the writable database first and returns true immediately if EMApplication returns no
	 * handle.
	 */
	public boolean initializeDatabase() {
		SQLiteDatabase dbase = EMApplication.getWriteableDatabase();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String currentPassword = pref.getString("password", "");

		if (dbase != null) {
			// get file name of the database
			String dbName = dataDbName();

			// if database not created yet, create with current password
			if (databaseFileExists() == false) {
				// initialize last good password
				EMApplication.getInstance().setLastGoodPassword(currentPassword);
			}

			// if no password, return true
			if (currentPassword == null) {
				// The preference read uses "" as its default, so this branch is reached only if
				// getString returns null.
				return true;
			}

			// dataDbName() is called again above, which refreshes the cached name before the
			// reopen.
			return initializeDatabaseWithName(dbName, currentPassword, null);
		}
		return true;
	}

	/**
	 * Closes the current database and reopens it through EMApplication, creating it if needed; the
	 * body uses none of the three arguments and always returns true.
	 */
	public boolean initializeDatabaseWithName(String name, String password, String newPassword) {
		EMApplication application = EMApplication.getInstance();

		// close old database if necessary
		application.closeDatabase();
		// open database, creates if necessary
		application.openDatabase(true);

		return true;
	}

	/**
	 * Reopens the database when a password is set and then records the current password as the
	 * last good one.
	 */
	public boolean rekeyDatabase() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String currentPassword = pref.getString("password", "");

		// get file name of the database
		String dbName = dataDbName();

		// re-initialize only when a password is set
		if (currentPassword != null) {
			initializeDatabaseWithName(dbName, EMApplication.getInstance()
					.getLastGoodPassword(), currentPassword);
		}
		// Runs even when the reopen is skipped, so the stored last good password always follows
		// the preference afterwards.
		EMApplication.getInstance().setLastGoodPassword(currentPassword);

		return true;
	}

	public static void rekeyEncryptedDatabase(String newPassword) {
		SQLiteDatabase database = EMApplication.getWriteableDatabase();
		// escape single quotes so the password stays a single SQL string literal
		database.execSQL("PRAGMA rekey='" + String.valueOf(newPassword).replace("'", "''") + "'");
		// Recorded only after the rekey statement returns; if execSQL throws, the previous last
		// good password is kept.
		EMApplication.getInstance().setLastGoodPassword(newPassword);
	}

	/**
	 * Copies the single company info row with ID 1 into ContentValues, reading each column by its
	 * position in columnNames.
	 */
	public ContentValues loadCompanyInfo(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		Cursor cursor = null;

		String[] columnNames = { "VERSION", "NAME", "TITLE", "FAQURL", 
				"FAQFILEPATH", "HOMEMESSAGEURL",
				"HOMEMESSAGEFILEPATH", "BACKGROUND",
				"BACKGROUNDLANDSCAPE", "APPBACKGROUND",
				"APPBACKGROUND2", "DONEBUTTON",
				"SYNCBUTTON", "BASE_COLOR",
				"TOP_TEXT_COLOR", "TEXT_COLOR",
				"TEXT_HL_COLOR", "APP_IDLE_TIMEOUT",
				"RSA_PUB_KEY", "LOGIN_FAIL_COUNT", 
				"DROPBOX_ACCESS_TOKEN", "DROPBOX_TOKEN_SECRET",
				"RECORDS_DOWNLOAD_SIZE", "LOCATION_UPDATE_IN_METERS", 
				"PROFILE_ID", "SERVER_ID", "OLD_SERVER_ID_LIST",
				"BUTTON_TEXT_COLOR", "SHOW_SUBMIT_BUTTON",
				"ENABLE_BUTTON_TEXT_COLOR", "DROPBOX_USER_ID" };

		String where = "ID=?";
		String[] whereArgs = { Long.toString(1) };
		try {

			cursor = db.query("ZCCompanyInfo", columnNames, where,
					whereArgs, null, null, null);
			// The row is copied only when NAME (index 1) is non-null; otherwise, or on any
			// exception, an empty ContentValues is returned.
			if (((cursor != null) && (cursor.getCount() > 0) && cursor
					.moveToFirst()) && cursor.getString(1) != null) {
				// read version number from current set up.
				cv.put("VERSION", cursor.getInt(0));
				cv.put("NAME", cursor.getString(1));
				cv.put("TITLE", cursor.getString(2));
				cv.put("FAQURL", cursor.getString(3));
				cv.put("FAQFILEPATH", cursor.getString(4));
				cv.put("HOMEMESSAGEURL", cursor.getString(5));
				cv.put("HOMEMESSAGEFILEPATH", cursor.getString(6));
				cv.put("BACKGROUND", cursor.getBlob(7));
				cv.put("BACKGROUNDLANDSCAPE", cursor.getBlob(8));
				cv.put("APPBACKGROUND", cursor.getBlob(9));
				cv.put("APPBACKGROUND2", cursor.getBlob(10));
				// Positions follow columnNames, where DONEBUTTON is 11 and SYNCBUTTON is 12, so
				// the two lines still map correctly despite their order here.
				cv.put("SYNCBUTTON", cursor.getBlob(12));
				cv.put("DONEBUTTON", cursor.getBlob(11));
				cv.put("BASE_COLOR", cursor.getString(13));
				cv.put("TOP_TEXT_COLOR", cursor.getString(14));
				cv.put("TEXT_COLOR", cursor.getString(15));
				cv.put("TEXT_HL_COLOR", cursor.getString(16));
				cv.put("APP_IDLE_TIMEOUT", cursor.getDouble(17));
				cv.put("RSA_PUB_KEY", cursor.getString(18));
				cv.put("LOGIN_FAIL_COUNT", cursor.getInt(19));
				cv.put("DROPBOX_ACCESS_TOKEN", cursor.getString(20));
				cv.put("DROPBOX_TOKEN_SECRET", cursor.getString(21));
				cv.put("RECORDS_DOWNLOAD_SIZE", cursor.getInt(22));
				cv.put("LOCATION_UPDATE_IN_METERS", cursor.getInt(23));
				cv.put("PROFILE_ID", cursor.getLong(24));
				cv.put("SERVER_ID", cursor.getString(25));
				cv.put("OLD_SERVER_ID_LIST", cursor.getString(26));
				cv.put("BUTTON_TEXT_COLOR", cursor.getString(27));
				cv.put("SHOW_SUBMIT_BUTTON", cursor.getInt(28));
				cv.put("ENABLE_BUTTON_TEXT_COLOR", cursor.getInt(29));
				cv.put("DROPBOX_USER_ID", cursor.getString(30));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return cv;
	}

	/**
	 * Finds child records that have a local parent but no parent server id yet, leaving out lookup
	 * records.
	 */
	public static List<ZCDataRecord> getOrphanedRecordUsingParentId(SQLiteDatabase db) {
		List<ZCDataRecord> results = new ArrayList<ZCDataRecord>();
		String tableName = "ZCDataRecord";

		// Records with a local parent but no parent server id, excluding lookup records
		Cursor cs = db.query(tableName, new String[]{"ID, PAGE_ID, PARENT_ID"},
				"PARENT_ID>? AND PARENT_SERVER_ID=? AND IS_LOOKUP=?", 
				new String[]{"0", "0", "0"}, null, null, null);
		// The single projection string "ID, PAGE_ID, PARENT_ID" becomes the select list, so the
		// cursor still has three named columns; rows with NULL PARENT_SERVER_ID or IS_LOOKUP do
		// not match "=0" and are left out.
		int idIndex = cs.getColumnIndex("ID");
		int pgIndex = cs.getColumnIndex("PAGE_ID");
		int prtIndex = cs.getColumnIndex("PARENT_ID");
		int pos = 0;
		while (cs.moveToNext()) {
			Long id = cs.getLong(idIndex);
			Long pageId = cs.getLong(pgIndex);
			Long parentId = cs.getLong(prtIndex);
			ZCDataRecord rec = new ZCDataRecord(id);
			rec.setPageId(pageId);
			rec.setParentId(parentId);
			// The internal index is the row's position in this result, 0, 1, 2 and so on in cursor
			// order.
			rec.setmInternalIndex(pos);
			results.add(rec);
			pos++;
		}
		cs.close();
		
		return results;
	}
	
	/**
	 * Runs one lookup per record, reading SERVER_ID from the row whose ID equals the record's
	 * parent id.
	 */
	public static void setParentServerId(SQLiteDatabase db, List<ZCDataRecord> orphanList) {
		String tableName = "ZCDataRecord";
		String [] columns = new String[]{"SERVER_ID"};
		Cursor cs;
		for (ZCDataRecord r : orphanList) {
			cs = db.query(tableName, columns, "ID=?", 
					new String [] {String.valueOf(r.getParentId())}, null, null, null);
			while (cs.moveToNext()) {
				// A NULL SERVER_ID is read as 0 by getLong, and a parent that is not found leaves
				// the record's parent server id unchanged.
				Long parentServerRecordId = cs.getLong(cs.getColumnIndex("SERVER_ID"));
				r.setParentServerId(parentServerRecordId);
			}
			cs.close();
		}
	}
}
