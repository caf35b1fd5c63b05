/*
 * Reads user rows from the ZCUser table of the app database, through static lookups and a
 * per-instance load. The static helpers report whether a user row is absent, find an ID by
 * case-insensitive username, list the active non-group users who may collect a page, and prune
 * rows whose IDs are not in a kept set. A ZCUser built from an ID fetches only its username.
 * load() must run before the profile, name, email and flag fields hold database values; until then
 * they keep their defaults (empty strings, 0, false). Equality and hashing use only the primary
 * key, so objects from different queries for the same row compare equal.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCUser
{
/**
 * Empty-string defaults let callers use the getters without null checks, even before load() or
 * when the row does not exist.
 */
private String mUserName = "", mFirstName = "", mLastName = "", mEmail = "";
private long mProfileId;
/**
 * mIsSelected holds selection state only and is never read from or written to the database.
 */
private boolean mIsActive, mIsGroup, mIsSelected;
private boolean mLoaded = false;

private long _primaryKey;
private boolean mDirty = false;

/**
 * Returns true when no ZCUser row has this ID, which marks the user as still to be fetched. It
 * checks only that the row exists, not its contents.
 */
public static boolean shouldDownloadUser(long userId)
{
	boolean shouldDownload = false;
	Cursor c = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCUser where ID=?", new String[] { Long.toString(userId) });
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

/**
 * Returns 0 when no row matches, so callers must treat 0 as not found. The username comparison
 * ignores case.
 */
public static long getUserIdByUserName(String username)
{
	long id = 0;

	String sql = "SELECT ID FROM ZCUser WHERE USERNAME=? COLLATE NOCASE";
	Cursor c = EMApplication.getDatabase().rawQuery(sql, new String[] { username });
	try
	{
		if (c.moveToFirst())
		{
			id = c.getLong(0);
		}
	}
	finally
	{
		if (c != null) c.close();
	}

	return id;
}

/**
 * Collects the users eligible to collect the page, sorted by username, as new ZCUser objects. Each
 * object runs its own username query. Returns an empty array when nothing matches.
 */
public static ZCUser[] getAllUsersForUser(String username, long pageId)
{
	ArrayList<ZCUser> results = new ArrayList<>();

	//Users can collect a page directly or through a group, and the page can be assigned directly or through a page group,
	//so the selection combines all of these cases.
	String sql = "SELECT distinct ID FROM ZCUser WHERE IS_ACTIVE=1 AND (";
	// Case 1: an active non-group user assigned to the page directly in ZCUserPage.
	sql += "ID IN (SELECT distinct USERID FROM ZCUserPage up, ZCUser u1 WHERE up.PAGEID = ? AND up.IS_COLLECT = 1 AND up.USERID = u1.ID AND u1.IS_ACTIVE = 1 AND u1.IS_GROUP = 0) OR ";
	// Case 2: a group is assigned to the page, and its active non-group members are found through
	// ZCUserGroup.
	sql += "ID IN(SELECT distinct u1.ID FROM ZCUserPage up, ZCUser u1, ZCUserGroup ug WHERE up.PAGEID = ? AND up.IS_COLLECT = 1 AND up.USERID = ug.GROUP_ID AND ug.USER_ID = u1.ID AND u1.IS_ACTIVE = 1 AND u1.IS_GROUP =0) OR ";
	// Case 3: ZCUserPage.PAGEID holds a ZCPageGroup GROUP_ID, and that page group contains the
	// page.
	sql += "ID IN (SELECT distinct up.USERID FROM ZCUserPage up, ZCUser u, ZCPageGroup pg, ZCPage p WHERE p.ID = ? AND pg.PAGE_ID = p.ID AND pg.GROUP_ID = up.PAGEID AND up.USERID = u.ID AND up.IS_COLLECT = 1 AND u.IS_ACTIVE = 1 AND u.IS_GROUP = 0) OR ";
	// Case 4: a group is assigned to a page group that contains the page. This branch has no
	// active filter of its own; the outer IS_ACTIVE=1 still applies.
	sql += "ID IN (SELECT distinct ug.USER_ID FROM ZCUserPage up, ZCUserGroup ug, ZCPageGroup pg, ZCPage p WHERE p.ID = ? AND pg.PAGE_ID = p.ID AND pg.GROUP_ID = up.PAGEID AND up.USERID = ug.GROUP_ID AND up.IS_COLLECT = 1) ) ";
	sql += "ORDER BY ZCUser.USERNAME";
	// The same pageId is bound four times, once for each "?" in the order the cases were appended.
	Cursor c = EMApplication.getDatabase().rawQuery(sql, new String[] { Long.toString(pageId), Long.toString(pageId), Long.toString(pageId), Long.toString(pageId) });
	try
	{
		if (c.moveToFirst())
		{
			do
			{
				results.add(new ZCUser(c.getLong(0)));
			} while (c.moveToNext());
		}
	}
	finally
	{
		if (c != null) c.close();
	}

	return results.toArray(new ZCUser[results.size()]);
}

/**
 * Keeps only the rows whose ID is in keys; a null or empty keys deletes every row. Each key is
 * written with its toString() into the list, so keys {3, 7} gives ID NOT IN (3,7).
 */
public static void deleteUsersNotAssigned(Object[] keys)
{
	SQLiteDatabase db = EMApplication.getWriteableDatabase();
	if (keys == null || keys.length == 0)
	{
		db.delete("ZCUser", null, null);
	}
	else
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : keys)
		{
			if (sb.length() > 0) sb.append(',');
			sb.append(o);
		}
		db.delete("ZCUser", "ID NOT IN (" + sb.toString() + ")", null);
	}
}

/**
 * Loads only the username. If no row exists, the username stays "" and the key is still stored.
 */
public ZCUser(long primaryKey)
{
	_primaryKey = primaryKey;
	Cursor c = EMApplication.getDatabase().rawQuery("SELECT USERNAME FROM ZCUser WHERE ID=?", new String[] { Long.toString(primaryKey) });
	try
	{
		if (c.moveToFirst())
		{
			mUserName = c.getString(0);
		}
	}
	finally
	{
		if (c != null) c.close();
	}
}

public long getPrimaryKey()
{
	return _primaryKey;
}

public String getUserName()
{
	return mUserName;
}

public long getProfileId()
{
	return mProfileId;
}

public String getFirstName()
{
	return mFirstName;
}

public String getLastName()
{
	return mLastName;
}

public String getEmail()
{
	return mEmail;
}

/**
 * Fills every field from the row. If the row is missing, the fields keep their previous values but
 * the object is still marked loaded and not dirty.
 */
public void load()
{
	Cursor cursor = EMApplication.getDatabase().rawQuery("SELECT USERNAME, PROFILE_ID, IS_ACTIVE, IS_GROUP, FIRSTNAME, LASTNAME, EMAIL FROM ZCUser WHERE ID=?", new String[] { Long.toString(_primaryKey) });
	try
	{
		if (cursor.moveToFirst())
		{
			mUserName = cursor.getString(0);
			mProfileId = cursor.getLong(1);
			mIsActive = cursor.getInt(2) == 1;
			mIsGroup = cursor.getInt(3) == 1;
			// NULL name and email columns become "", which keeps these getters non-null.
			mFirstName = cursor.getString(4) == null ? "" : cursor.getString(4);
			mLastName = cursor.getString(5) == null ? "" : cursor.getString(5);
			mEmail = cursor.getString(6) == null ? "" : cursor.getString(6);
		}
		mLoaded = true;
		mDirty = false;
	}
	finally
	{
		if (cursor != null) cursor.close();
	}
}

@Override
public boolean equals(Object obj)
{
	if (obj instanceof ZCUser)
	{
		ZCUser that = (ZCUser) obj;
		return this._primaryKey == that.getPrimaryKey();
	}
	return false;
}

@Override
public int hashCode()
{
	// Folds the 64-bit key into an int, the same way Long.hashCode does, to stay consistent with
	// equals.
	return (int) (_primaryKey ^ (_primaryKey >>> 32));
}

public boolean getSelected()
{
	return mIsSelected;
}

public void setSelected(boolean selected)
{
	mIsSelected = selected;
}
}
