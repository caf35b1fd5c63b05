/*
 * Opens the companyinfo.db database through SQLCipher's SQLiteOpenHelper and keeps its
 * ZCCompanyInfo table at schema version 3. Creation and upgrade share one path: onCreate runs
 * onUpgrade from version 0. Each step is guarded by oldVersion < n, so a fresh database runs every
 * step, while an existing one runs only the steps newer than its stored version.
 */
package com.dalledor.apps.iform.core.database;

import android.content.ContentValues;
import android.content.Context;

import com.dalledor.apps.iform.core.util.ZLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CompanyInfoDatabaseHelper extends SQLiteOpenHelper
{
/**
 * Raise this together with a new oldVersion < n block. The helper calls onUpgrade only when the
 * stored version is lower than this value.
 */
private static final int DATABASE_VERSION = 3;

public CompanyInfoDatabaseHelper(Context context)
{
	super(context, "companyinfo.db", null, DATABASE_VERSION);
}

@Override
public void onCreate(SQLiteDatabase db)
{
	ZLog.i("CompanyInfoDatabaseHelper", "Creating database version " + DATABASE_VERSION);
	// Passing 0 as the old version makes every guarded step apply, so the table ends up identical
	// to an upgraded one.
	this.onUpgrade(db, 0, DATABASE_VERSION);
}

@Override
public void onOpen(SQLiteDatabase db)
{
	ZLog.i("CompanyInfoDatabaseHelper", "Opening database");
	super.onOpen(db);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
	ZLog.w("CompanyInfoDatabaseHelper", "Upgrading database from version " + oldVersion + " to version " + newVersion);

	if (oldVersion < 1)
		db.execSQL("CREATE TABLE ZCCompanyInfo ('ID' integer primary key, 'VERSION' integer, " +
				            "'NAME' text, 'TITLE' text, " +
				            "'FAQURL' text, 'HOMEMESSAGEURL' text, 'HOMEMESSAGEFILEPATH' text, 'BACKGROUND' blob, 'FAQFILEPATH' text, 'BACKGROUNDLANDSCAPE' blob, 'APPBACKGROUND' blob, 'APPBACKGROUND2' blob, 'DONEBUTTON' blob, 'SYNCBUTTON' blob, " +
				            "'BASE_COLOR' text, 'TOP_TEXT_COLOR' text, 'TEXT_COLOR' text, 'TEXT_HL_COLOR' text, " +
				            "'APP_IDLE_TIMEOUT' REAL, 'LOGIN_FAIL_COUNT' integer, 'RSA_PUB_KEY' text, 'DROPBOX_ACCESS_TOKEN' text, 'DROPBOX_TOKEN_SECRET' text, " +
				            "'RECORDS_DOWNLOAD_SIZE' integer, 'LOCATION_UPDATE_IN_METERS' integer, " +
				            "'BUTTON_TEXT_COLOR' text, 'SHOW_SUBMIT_BUTTON' integer, " +
				            "'DROPBOX_USER_ID' text, 'PROFILE_ID' integer, " +
				            "'SERVER_ID' text, 'OLD_SERVER_ID_LIST' text)"
		          );

	if (oldVersion < 1)
	{
		// This runs right after the table is created in the same pass, so the table is still empty
		// and no row changes.
		db.execSQL("UPDATE ZCCompanyInfo SET VERSION = 0");
	}

	if (oldVersion < 2)
	{
		db.execSQL("ALTER TABLE ZCCompanyInfo ADD COLUMN ENABLE_BUTTON_TEXT_COLOR INTEGER");
	}

	if (oldVersion < 3)
	{
		// Existing rows get the new column as NULL; the update below then sets it to -1 on the row
		// with ID 1 only. On a fresh database that row does not exist yet, so the update touches
		// nothing.
		db.execSQL("Alter Table ZCCompanyInfo Add Column SYNC_THRESHOLD Integer");
		ContentValues cv = new ContentValues(1);
		cv.put("SYNC_THRESHOLD", -1);
		db.update("ZCCompanyInfo", cv, "ID=?", new String[] { "1" });
	}

}
}
