/*
 * Keeps a queue of (record id, action) rows in the ZCRecordPostProcessing table of the app's
 * SQLCipher database. One method adds a row, one lists the distinct record ids queued for an
 * action, and one deletes every row matching a record and action.
 */
package com.dalledor.apps.iform.core.server;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Work left to do for uploaded records, kept in the ZCRecordPostProcessing table until a sync
 * carries it out.
 */
public class ZCRecordPostProcessing {

    public static final String ACTION_REMOVE = "REMOVE";
    public static final String ACTION_SERVER_POST_PROCESSING = "SERVER_POST_PROCESSING";

    /**
     * Nothing here checks for an existing row, so a repeated pair can be stored twice; the
     * DISTINCT query reads it back once and the delete removes every copy.
     */
    public static void insertRecordPostProcessingForRecordId(long recordId, String action) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        ContentValues values = new ContentValues();
        values.put("RECORD_ID", recordId);
        values.put("ACTION", action);
        db.insert("ZCRecordPostProcessing", null, values);
    }

    public static Long[] getRecordPostProcessingForAction(String action) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT DISTINCT RECORD_ID FROM ZCRecordPostProcessing WHERE ACTION=?", new String[] { action });
        ArrayList<Long> recordIds = new ArrayList<>();
        while (c.moveToNext()) {
            recordIds.add(c.getLong(0));
        }
        c.close();
        // With no matching rows the result is an empty array, never null.
        return recordIds.toArray(new Long[0]);
    }

    public static void removeRecordPostProcessingForRecordId(long recordId, String action) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.delete("ZCRecordPostProcessing", "RECORD_ID=? AND ACTION=?", new String[] { Long.toString(recordId), action });
    }
}
