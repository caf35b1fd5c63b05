/*
 * Static helpers for the ZCUserPage assignment table. One reports whether a row with a given ID is
 * missing locally and should be fetched. The other deletes every row whose ID is outside a kept
 * list, or clears the table when that list is null or empty.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCUserPage
{
public static boolean shouldDownloadUserPage(long userPageId)
{
	boolean shouldDownload = false;
	Cursor c = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCUserPage where ID=?", new String[] { Long.toString(userPageId) });
	try
	{
		shouldDownload = c.moveToFirst() ? false : true;
	}
	finally
	{
		if (c != null) c.close();
	}
	return shouldDownload;
}

public static void deleteUserPagesNotAssigned(Object[] keys)
{
	SQLiteDatabase db = EMApplication.getWriteableDatabase();
	if (keys == null || keys.length == 0)
	{
		db.delete("ZCUserPage", null, null);
	}
	else
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : keys)
		{
			if (sb.length() > 0) sb.append(',');
			sb.append(o);
		}
		// Keys are joined with commas through toString(), so {2, 5} becomes ID NOT IN (2,5).
		db.delete("ZCUserPage", "ID NOT IN (" + sb.toString() + ")", null);
	}
}
}
