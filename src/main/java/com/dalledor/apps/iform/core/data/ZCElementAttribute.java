/*
 * Stores each form element's dynamic attributes as one JSON text per page ID and element ID, and
 * reads them back through Gson as a list of DynamicAttribute.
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

public class ZCElementAttribute {

	/**
	 * Uses CONFLICT_REPLACE, so a row that clashes with a unique constraint of the table is
	 * replaced; returns the new row ID, or -1 on failure.
	 */
	public static long insertAttribute(long pageId, long elementId,
			String strAtts) {
		long rowId = 0;

		SQLiteDatabase db = EMApplication.getDatabase();

		ContentValues ctv = new ContentValues();
		ctv.put("PAGE_ID", pageId);
		ctv.put("ELEMENT_ID", elementId);
		ctv.put("ATTRIBUTES", strAtts);

		rowId = db.insertWithOnConflict("ZCElementAttribute", null,
				ctv, SQLiteDatabase.CONFLICT_REPLACE);
		return rowId;
	}

	/**
	 * Returns an empty list when no row matches, and parses only the first matching row; a NULL
	 * ATTRIBUTES value makes Gson return null instead of a list.
	 */
	public static List<DynamicAttribute> getAttributeArrayForElement(
			long pageId, long elementId) {
		List<DynamicAttribute> attributes = new ArrayList<DynamicAttribute>();

		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor c = db.query("ZCElementAttribute",
				new String[] { "ATTRIBUTES" }, "PAGE_ID=? AND ELEMENT_ID=?",
				new String[] { String.valueOf(pageId),
						String.valueOf(elementId) }, null, null, null);

		try {
			if (c.moveToFirst()) {
				String strAtt = c.getString(c.getColumnIndex("ATTRIBUTES"));

				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// DynamicAttribute objects rather than maps.
				Type listType = new TypeToken<List<DynamicAttribute>>() {
				}.getType();
				attributes = gson.fromJson(strAtt, listType);

			}
		} finally {
			if (c != null)
				c.close();
		}

		return attributes;
	}

}
