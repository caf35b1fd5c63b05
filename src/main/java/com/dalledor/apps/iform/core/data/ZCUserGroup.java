/*
 * Static helpers for the ZCUserGroup table. One reports whether a group row with a given ID is
 * missing locally and should be fetched. The other deletes every row whose ID is outside a kept
 * list, or all rows when that list is null or empty.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCUserGroup
{
public static boolean shouldDownloadUserGroup(long userGroupId)
{
	boolean shouldDownload = false;
	Cursor c = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCUserGroup where ID=?", new String[] { Long.toString(userGroupId) });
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

public static void deleteUserGroupsNotAssigned(Object[] keys)
{
	SQLiteDatabase db = EMApplication.getWriteableDatabase();
	if (keys == null || keys.length == 0)
	{
		db.delete("ZCUserGroup", null, null);
	}
	else
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : keys)
		{
			if (sb.length() > 0) sb.append(',');
			sb.append(o);
		}
		// Keys are joined with commas through toString(), so {4, 9} becomes ID NOT IN (4,9).
		db.delete("ZCUserGroup", "ID NOT IN (" + sb.toString() + ")", null);
	}
}
}
