package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCPageGroup
{
	
	/**
	 * @param groupId id of the group
	 * @return true when page group does not exist
	 */
	public static boolean shouldDownloadPageGroup(long groupId)
	{
		SQLiteDatabase database = EMApplication.getDatabase();
		Cursor cursor = null;
		try
		{
			cursor = database.rawQuery("SELECT ID FROM ZCPageGroup where ID=?", new String[] { Long.toString(groupId) });
			// True only when no row with this id exists.
			return cursor.moveToFirst() == false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Gets rid of page groups that are no longer assigned
	 * 
	 * @param assignedPageIds list of page group ids that should be kept in the system. All other page groups are removed
	 */
	public static void deletePageGroupsNotAssigned(Object[] assignedPageIds)
	{
		SQLiteDatabase database = EMApplication.getWriteableDatabase();
		
		// A null or empty array deletes every page group.
		if (assignedPageIds != null && assignedPageIds.length != 0)
		{
			StringBuilder builder = new StringBuilder();
			for (Object id : assignedPageIds)
			{
				if (builder.length() > 0)
				{
					builder.append(",");
				}
				// Ids go into the SQL text through their string form, so each must print as a
				// number: [3, 7] gives "ID NOT IN (3,7)".
				builder.append(id);
			}
			database.delete("ZCPageGroup", "ID NOT IN (" + builder.toString() + ")", null);
		}
		else
		{
			database.delete("ZCPageGroup", null, null);
		}
	}
}
