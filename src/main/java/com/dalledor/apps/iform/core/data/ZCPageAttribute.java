/*
 * Stores and reads the JSON list of dynamic attributes for a page in the ZCPageAttribute table.
 * insertAttributes() writes the raw JSON with a replace-on-conflict insert, and
 * getAttributeListForPage() parses the first matching row back into DynamicAttribute objects with
 * Gson for ZCPage.load().
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Data provider of ZCPageAttribute Table for handling attribute relative operations.
 *
 */
public class ZCPageAttribute {

    public static long insertAttributes(long pageId, final String attributes) {
        SQLiteDatabase database = EMApplication.getDatabase();
        ContentValues values = new ContentValues(2);
        values.put("PAGE_ID", pageId);
        values.put("ATTRIBUTES", attributes);
        // On a constraint conflict the old row is replaced instead of the insert failing; the
        // result is the new row id, or -1 on error.
        return database.insertWithOnConflict("ZCPageAttribute", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static List<DynamicAttribute> getAttributeListForPage(long pageId) {
        List<DynamicAttribute> attributeList = new ArrayList<>();
        SQLiteDatabase database = EMApplication.getDatabase();
        String[] columns = new String[1];
        columns[0] = "ATTRIBUTES";
        String selection = "PAGE_ID=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(pageId);
        Cursor cursor = database.query("ZCPageAttribute", columns, selection, selectionArgs, null, null, null);
        try {
            // Only the first matching row is read; with no row the empty list created above is
            // returned.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(columns[0]);
                String json = cursor.getString(index);
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // DynamicAttribute objects rather than generic maps.
                Type listType = new TypeToken<List<DynamicAttribute>>(){}.getType();
                attributeList = new Gson().fromJson(json, listType); // May be null for a null or empty json string.
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return attributeList;
    }

}
