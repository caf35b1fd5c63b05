/*
 * Stores form records as rows of the ZCDataRecord table in a SQLCipher database, and mirrors their
 * field values into the formula script engine. Static helpers query that table for upload
 * candidates, child records, lookup rows and counts. Each instance reads its NAME when
 * constructed, fills the remaining columns on load(), and tracks changes through its setters so
 * that save() writes the row only when something changed. Deleting a record removes its field rows
 * and direct children, each child taking its own subtree. Duplicating a record copies it, its
 * fields and any data grid children into new rows, pushing each copied value into the script
 * engine under the given parent name.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Records order by the page's sort fields and then by primary key, and compareTo loads both
 * records, so sorting an array reads each record and its sort fields from the database.
 */
public class ZCDataRecord implements Comparable<ZCDataRecord> {
	/**
	 * The row ID: -1 for a placeholder until insertIntoDatabase() replaces it with the id of the
	 * inserted row.
	 */
	private long mPrimaryKey;
	private long mPageId;
	/**
	 * Filled lazily by getPage() from mPageId, or shared by the list queries through setPage() so
	 * that one loaded page serves every record.
	 */
	private ZCPage mPage;
	private Date   mCreatedDate;
	private Date   mModifiedDate;
	private String mName;
	private int	   mUploadStatus;
	/**
	 * Starts as true, and load() overwrites it only when the row exists.
	 */
	private boolean mIsDraft = true;
	private ZCLocation mCreatedLocation;
	private ZCLocation mModifiedLocation;
	private long   mParentId;
	private long   mParentServerId;
	private long   mParentElementId;
	private long   mServerId;
	private boolean mIsDownloadedFromServer;
	private boolean mIsLookup;
	private String mJavascriptState = null;
	
	/**
	 * Makes load() a no-op once set; saveIgnoreModifiedDate() clears it, so the next load()
	 * rereads the row and rebuilds the field cache.
	 */
	private boolean mIsLoaded;
	/**
	 * Set by each setter whose value actually changes and cleared by load() and save;
	 * saveIgnoreModifiedDate() writes the row only while it is true.
	 */
	private boolean mIsDirty = false;
	
	/**
	 * Per-record cache of fields keyed by element id, created only in load(), so getDataField()
	 * needs load() to have run first.
	 */
	private HashMap<Long, ZCDataField> mDataFieldList;
	private ZCFormula zcFormula;
	
	/**
	 * The record's position in the query that listed it, counted per parent; deleteFromDatabase
	 * uses it as the array index for the script splice.
	 */
	private int mInternalIndex;

	/**
	 * Assigned only by the public duplicateRecord(String).
	 */
	private ServerProxy serverProxy;
	
	private static SQLiteStatement sSaveStatement;
	private static SQLiteStatement sInsertStatement;
	private static SQLiteStatement sUpdateStatement;
	
	/**
	 * Collects, in two passes, the non-draft records whose UPLOADSTATUS is below 100 or null, each
	 * followed depth first by all of its descendants, and the descendants are added whatever their
	 * own status or draft flag. The records are built from their ids alone and are not loaded.
	 */
	public static ZCDataRecord[] getUploadDataRecords() {
		ArrayList<ZCDataRecord> recordList = new ArrayList<ZCDataRecord>();
		Cursor cursor = null;
		SQLiteDatabase db = EMApplication.getDatabase();
		
		// First query for parent records
		cursor = db.rawQuery("SELECT ID, PARENT_ID FROM ZCDataRecord WHERE PARENT_ID=0 AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0", null);
		try {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					// The parent comes first and its subtree follows, so the order in the array
					// follows the tree.
					recordList.add(new ZCDataRecord(id));
					recordList.addAll(getAllChildDataRecordsForRecord(id));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// Now query for child records to filter out child records with parents that have not been synced to the server.
		cursor = db.rawQuery("SELECT ID, PARENT_ID FROM ZCDataRecord WHERE PARENT_ID IN (SELECT ID FROM ZCDataRecord WHERE UPLOADSTATUS in (100, 200)) AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0", null);
		try {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					recordList.add(new ZCDataRecord(id));
					recordList.addAll(getAllChildDataRecordsForRecord(id));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// An empty table gives an empty array, never null.
		return recordList.toArray(new ZCDataRecord[recordList.size()]);
	}
	
	/**
	 * Returns -1 when no row has this id, so a caller can tell a missing record from a real page
	 * id.
	 */
	public static long getPageIdFromRecordId(long recordId) {
		Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[] {"PAGE_ID"}, "ID=?", new String[] {String.valueOf(recordId) }, null, null, null);

		try {
			if (!cursor.moveToFirst()) {
				return -1;
			}
			return cursor.getLong(cursor.getColumnIndex("PAGE_ID"));
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Deletes every field row and then every record row carrying this page id, whatever their
	 * lookup flag, and returns only the number of record rows removed.
	 */
	public static int deleteLookupsForPage(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();

		String[] whereArgs = { String.valueOf(pageId) };
		db.delete("ZCDATAFIELD", "PAGE_ID=?", whereArgs);
		return db.delete("ZCDataRecord", "PAGE_ID=?", whereArgs);
	}

	/**
	 * Builds one IN list from the ids joined by commas, and deletes the field rows before the
	 * record rows; the return value counts only the record rows.
	 */
	public static int deleteLookupsForRecordIds(List<Long> recordIdList) {
		SQLiteDatabase db = EMApplication.getDatabase();
		String ids = TextUtils.join(",", recordIdList);

		db.delete("ZCDATAFIELD", "RECORD_ID IN (" + ids + ")", null);
		return db.delete("ZCDataRecord", "ID IN (" + ids + ")", null);

	}
	
	/**
	 * Walks the tree depth first and returns every descendant, not just direct children, with no
	 * filter on page, draft flag or status; an id of zero or below returns an empty list without
	 * querying.
	 */
	private static ArrayList<ZCDataRecord> getAllChildDataRecordsForRecord(long recordId) {
		ArrayList<ZCDataRecord> recordList = new ArrayList<ZCDataRecord>();
		
		if (recordId > 0) {
			Cursor cursor = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCDataRecord WHERE PARENT_ID=? ", new String[] { Long.toString(recordId) }); 

			try {
				if (cursor.moveToFirst()) {
					int internalIndex = 0;
					do {
						long id = cursor.getLong(0);
						ZCDataRecord record = new ZCDataRecord(id);
						recordList.add(record);
						recordList.addAll(getAllChildDataRecordsForRecord(id));
						// Numbers siblings 0, 1, 2 in query order; the recursive call has its own
						// counter, so grandchildren are numbered within their own parent.
						record.setmInternalIndex(internalIndex++);
						
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return recordList;
	}
	
	/**
	 * Returns true as soon as any non-draft descendant reached through non-draft parents has
	 * upload status 0 or 1. Draft children are skipped along with their whole subtree, because the
	 * query leaves them out before the recursion.
	 */
	public static boolean hasReadyChildDataRecordForRecord(long recordId) {
		if (recordId > 0) {
			Cursor cursor = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCDataRecord WHERE PARENT_ID=? AND IS_DRAFT=0 ", new String[] { Long.toString(recordId) });

			try {
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(0);
						ZCDataRecord record = new ZCDataRecord(id);
						// Each candidate is loaded because the constructor reads only NAME and the
						// status is needed.
						record.load();
						if (record.getUploadStatus() == 0 || record.getUploadStatus() == 1) {
							return true;
						} else if (hasReadyChildDataRecordForRecord(record.getPrimaryKey()) == true) {
							return true;
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return false;
	}
		
	/**
	 * Lists the top-level (PARENT_ID 0) non-lookup records of a page, treating a null IS_LOOKUP as
	 * not a lookup, and returns them sorted.
	 */
	public static ZCDataRecord[] getDataRecordsForPage(long pageId) {
		ZCPage page = new ZCPage(pageId);
		page.load();
		
		Cursor cursor = null;
		cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[] { "ID" }, "PARENT_ID=0 AND PAGE_ID=? AND (IS_LOOKUP IS NULL OR IS_LOOKUP = 0)", new String[] { Long.toString(pageId) }, null, null, null);
		ZCDataRecord[] records;
		
		try {
			// Sized from the cursor count so the list does not grow while it is filled.
			List<ZCDataRecord> recordList = new ArrayList<ZCDataRecord>(cursor.getCount());
			if (cursor.moveToFirst()) {
				int internalIndex = 0;
				do {
					ZCDataRecord record = new ZCDataRecord(cursor.getLong(0));
					record.setPage(page);
					recordList.add(record);
					// The index records the query position before the sort, so after Arrays.sort a
					// record's array position can differ from its mInternalIndex.
					record.setmInternalIndex(internalIndex++);
				} while (cursor.moveToNext());
			}
			records = recordList.toArray(new ZCDataRecord[recordList.size()]);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// Sorting calls compareTo, which loads every record and reads the page's sort fields, so
		// this costs queries in proportion to the number of comparisons.
		Arrays.sort(records);
		
		return records;
	}
	
	/**
	 * Returns one six-long tuple per descendant, depth first: {SERVER_ID, the row's PAGE_ID, 0,
	 * pageId, parentElementId, 0}. The pageId and parentElementId arguments are passed unchanged
	 * into every recursion, so grandchildren carry the same values in slots 3 and 4 as direct
	 * children.
	 */
	public static List<long[]> getAllChildrenForParent(long parentId, long pageId, long parentElementId){
		List<long[]> tupleList = new ArrayList<long[]>();
		String[] columns = new String[] {"ID", "SERVER_ID", "PAGE_ID"};
		String selection = "PARENT_ID=?";
		String[] selectionArgs = new String[] {String.valueOf(parentId)};
		
		Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", columns, selection, selectionArgs, null, null, null);
		try {
			// Uses moveToNext on a fresh cursor, so an empty result skips the loop without a
			// moveToFirst check.
			while(cursor.moveToNext()) {
				long recordId = cursor.getLong(cursor.getColumnIndex("ID"));
				
				tupleList.add(new long[] {cursor.getLong(cursor.getColumnIndex("SERVER_ID")), 
						cursor.getLong(cursor.getColumnIndex("PAGE_ID")), 0, pageId, 
						parentElementId, 0 });
				
				tupleList.addAll(getAllChildrenForParent(recordId, pageId, parentElementId));
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return tupleList;
	}
	
	/**
	 * Same as the four-argument form with autoSort true.
	 */
	public static ZCDataRecord[] getChildDataRecordsForRecord(long parentId, long pageId, long elementId) {
		return getChildDataRecordsForRecord(parentId, pageId, elementId, true);
	}

	/**
	 * Returns the direct children of parentId that belong to pageId under the grid element
	 * elementId. A parentId of zero or below gives an empty array without querying, although the
	 * page is still loaded.
	 */
	public static ZCDataRecord[] getChildDataRecordsForRecord(long parentId, long pageId, long elementId, boolean autoSort) {
		
		ArrayList<ZCDataRecord> recordList = new ArrayList<ZCDataRecord>();

		ZCPage page = new ZCPage(pageId);
		page.load();

		if (parentId > 0) {
			Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[] { "ID" }, "PARENT_ID=? AND PAGE_ID=? AND PARENT_ELEMENT_ID=?", new String[] { Long.toString(parentId), Long.toString(pageId), Long.toString(elementId) }, null, null, null);
			try {
				// Grows the list once to the cursor's row count before the rows are added.
				recordList.ensureCapacity(cursor.getCount());
				if (cursor.moveToFirst()) {
					int internalIndex = 0;
					do {
						ZCDataRecord record = new ZCDataRecord(cursor.getLong(0));
						record.setPage(page);
						recordList.add(record);
						record.setmInternalIndex(internalIndex++);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		
		ZCDataRecord[] records = recordList.toArray(new ZCDataRecord[recordList.size()]);
		
		// With autoSort false the array keeps query order, so array positions match the
		// mInternalIndex values just assigned.
		if (autoSort) {
			Arrays.sort(records);
		}
		
		return records;
	}
	
	/**
	 * Writes newParentServerId into PARENT_SERVER_ID on every row whose PARENT_ID matches the
	 * first argument, and logs the number of rows changed.
	 */
	public static void replaceServerParentId(long parentServerId, int newParentServerId) {
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		ContentValues values = new ContentValues(1);
		
		values.put("PARENT_SERVER_ID", newParentServerId);
		
		int affectRows = db.update("ZCDataRecord", values, "PARENT_ID=?", new String[]{Long.toString(parentServerId)});
		ZLog.i("ZCDataRecord", "ZCDataRecords updated: " + affectRows);
	}
	
	/**
	 * True only when no local row has this server id on this page, because getRecordIdWithServerId
	 * returns 0 when there is none.
	 */
	public static boolean shouldDownloadRecord(long serverId, long pageId) {
		long recordId = getRecordIdWithServerId(serverId, pageId);
		if(recordId == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Looks only at the first row that matches page and server id; returns true when that record
	 * came from the server or its upload status is exactly 100, and false when no row matches.
	 */
	public static boolean shouldUpdateAssignedRecord(long serverId, long pageId) {
		boolean shouldUpdate = false;
		Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[] {"ID"}, 
				"PAGE_ID=? AND SERVER_ID=?", 
				new String[] {String.valueOf(pageId), String.valueOf(serverId)}, 
				null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("ID"));
				ZCDataRecord dataRecord = new ZCDataRecord(id);
				dataRecord.load();
				if(dataRecord.isDownloadedFromServer() == true || dataRecord.getUploadStatus() == 100) {
					shouldUpdate = true;
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return shouldUpdate;
	}

	/**
	 * Returns 0 when nothing matches, and the first row's ID when several match.
	 */
	public static long getRecordIdWithServerId(long serverId, long pageId) {
		Cursor cursor = EMApplication.getDatabase().rawQuery("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND SERVER_ID=?", new String[] { Long.toString(pageId), Long.toString(serverId) });
		try {
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getLong(0);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Counts with the same filter as the first pass of getUploadDataRecords, so the count covers
	 * top-level records only and not their descendants.
	 */
	public static int getReadyDataRecordCountForPage(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = null;
		int readyCount;

		try {
			cursor = db.rawQuery("SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0",	new String[] {Long.toString(pageId)});
			// A COUNT query always yields one row, so this early return covers only a cursor that
			// cannot move.
			if (!cursor.moveToFirst()) {
				return 0;
			}
			readyCount = cursor.getInt(0);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return readyCount;
	}
	
	/**
	 * Returns every record id on the page in ascending ID order, children and lookup rows
	 * included.
	 */
	public static List<Long> getRecordIdsForPageId(long pageId) {
		Cursor cursor = EMApplication.getDatabase().query("ZCDataRecord", new String[]{"ID"}, "PAGE_ID=?", new String[]{String.valueOf(pageId)}, null, null, "ID");
		List <Long> ids = new ArrayList<>();
		try {
			while(cursor.moveToNext()){
				ids.add(cursor.getLong(cursor.getColumnIndex("ID")));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ids;
	}

	/**
	 * Returns the newest MODIFIED_DATE among the page's lookup rows, or null when the cursor has
	 * no first row.
	 */
	public static Date getLatestLookupModifiedDate(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		net.sqlcipher.Cursor cursor = null;
		Date latestModifiedDate = null;

		try {
			cursor = db.rawQuery("SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 ", new String[] {Long.toString(pageId)});
			if (cursor.moveToFirst()) {
				// Dates are stored as seconds, as a double, so getLong drops any fraction before
				// scaling: a stored 1234.567 becomes 1234 and then 1234000 ms.
				latestModifiedDate = new Date(cursor.getLong(0) * 1000);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return latestModifiedDate;
	}

	/**
	 * Counts lookup rows whose MODIFIED_DATE equals the page's newest one; the page id is bound
	 * twice, once for the outer query and once for the subquery.
	 */
	public static int getLookupRecordCountLatestModifiedDate(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = null;
		int recordCountWithLatestModifiedDate = 0;

		try {
			cursor = db.rawQuery("SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = " +
					"(SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[] {Long.toString(pageId), Long.toString(pageId)});
			if (cursor.moveToFirst()) {
				recordCountWithLatestModifiedDate = cursor.getInt(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return recordCountWithLatestModifiedDate;
	}

	/**
	 * Counts lookup rows strictly older than the page's newest MODIFIED_DATE, so the rows tied at
	 * the maximum are left out.
	 */
	public static int getLookupRecordCountOlderThanLatestModifiedDate(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = null;
		int recordCountWithOldModifiedDate = 0;

		try {
			cursor = db.rawQuery("SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < " +
					"(SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[] {Long.toString(pageId), Long.toString(pageId)});
			if (cursor.moveToFirst()) {
				recordCountWithOldModifiedDate = cursor.getInt(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return recordCountWithOldModifiedDate;
	}

	/**
	 * Same filter as getLookupRecordCountLatestModifiedDate, but returns the SERVER_ID of each
	 * matching row.
	 */
	public static ArrayList<Long> getLookupRecordServerIdsLatestModifiedDate(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = null;
		ArrayList<Long> serverIdsWithLatestModifiedDate = new ArrayList<Long>();

		try {
			cursor = db.rawQuery("SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = " +
					"(SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[] {Long.toString(pageId), Long.toString(pageId)});
			if (cursor.moveToFirst()) {
				do {
					serverIdsWithLatestModifiedDate.add(cursor.getLong(0));
				}
				while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return serverIdsWithLatestModifiedDate;
	}

	/**
	 * Same filter as getLookupRecordCountOlderThanLatestModifiedDate, but returns the SERVER_ID of
	 * each matching row.
	 */
	public static ArrayList<Long> getLookupRecordServerIdsOlderThanLatestModifiedDate(long pageId) {
		SQLiteDatabase db = EMApplication.getDatabase();
		Cursor cursor = null;
		ArrayList<Long> serverIdsWithOldModifiedDate = new ArrayList<Long>();

		try {
			cursor = db.rawQuery("SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < " +
					"(SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[] {Long.toString(pageId), Long.toString(pageId)});
			if (cursor.moveToFirst()) {
				do {
					serverIdsWithOldModifiedDate.add(cursor.getLong(0));
				}
				while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return serverIdsWithOldModifiedDate;
	}

	/**
	 * Reads only NAME, and every other field keeps its default until load(). When no row matches,
	 * as with the -1 placeholder used before insertion, the name becomes "No name" and
	 * insertIntoDatabase later stores it.
	 */
	public ZCDataRecord(long primaryKey) {
		super();
		
		mPrimaryKey = primaryKey;
		mIsDirty = false;
		// The formula engine is taken here because delete and duplicate push script commands
		// through it.
		zcFormula = ZCFormula.getInstance();
		
		// Gets the name of the record, or "No name" if it is not in the database
		Cursor c = EMApplication.getDatabase().query("ZCDataRecord", new String[]{"NAME"}, "ID=?", new String[]{ Long.toString(mPrimaryKey)}, null, null, null);
		try {
			if (c.moveToFirst()) {
				mName = c.getString(0);
			} else {
				mName = "No name";
			}
		} finally {
			if (c != null) c.close();
		}
		
	}
	
	public long getPrimaryKey() {
		return mPrimaryKey;
	}
	
	public String getName() {
		return mName;
	}
	
	public Date getCreatedDate() {
		return mCreatedDate;
	}
	
	/**
	 * Marks the record dirty only when the date changes, comparing with Date.equals; null to null
	 * and equal dates leave the dirty flag alone. saveIgnoreModifiedDate calls getTime on this
	 * date, so a dirty record needs a non-null created date.
	 */
	public void setCreatedDate(Date createdDate) {
		if (mCreatedDate == null && createdDate == null) {
			return;
		}
		
		if (mCreatedDate != null && mCreatedDate.equals(createdDate)) {
			return;
		}
		
		mIsDirty = true;
		mCreatedDate = createdDate;
	}
	
	public Date getModifiedDate() {
		return mModifiedDate;
	}
	
	/**
	 * Same change test as setCreatedDate; the stored value is used by save only when
	 * saveIgnoreModifiedDate(false) is called.
	 */
	public void setModifiedDate(Date modifiedDate) {
		if (mModifiedDate == null && modifiedDate == null) {
			return;
		}
		
		if (mModifiedDate != null && mModifiedDate.equals(modifiedDate)) {
			return;
		}
				
		mIsDirty = true;
		mModifiedDate = modifiedDate;
	}
	
	public ZCLocation getCreatedLocation() {
		return mCreatedLocation;
	}
	
	/**
	 * Without an equality check, any call other than null to null marks the record dirty, even
	 * when the same location is passed again.
	 */
	public void setCreatedLocation(ZCLocation createdLocation) {
		if (mCreatedLocation == null && createdLocation == null) {
			return;
		}
		
		mIsDirty = true;
		mCreatedLocation = createdLocation;
	}
	
	public ZCLocation getModifiedLocation() {
		return mModifiedLocation;
	}
	
	public void setModifiedLocation(ZCLocation modifiedLocation) {
		if (mModifiedLocation == null && modifiedLocation == null) {
			return;
		}
		
		mIsDirty = true;
		mModifiedLocation = modifiedLocation;
	}
	
	public int getUploadStatus() {
		return mUploadStatus;
	}

	/**
	 * Unchanged values leave the dirty flag alone, so setting the current status again does not
	 * make save write the row.
	 */
	public void setUploadStatus(int uploadStatus) {
		if (mUploadStatus == uploadStatus) {
			return;
		}

		mIsDirty = true;
		mUploadStatus = uploadStatus;
	}

	public boolean isDraft() {
		return mIsDraft;
	}
	
	/**
	 * Only a change of the flag marks the record dirty.
	 */
	public void setIsDraft(boolean isDraft) {
		
		if (mIsDraft == isDraft) {
			return;
		}
		mIsDirty = true;
		mIsDraft = isDraft;
	}

	public long getParentId() {
		return mParentId;
	}
	
	public void setParentId(long parentId) {
		if (mParentId == parentId) {
			return;
		}
		
		mIsDirty = true;
		mParentId = parentId;
	}
	
	public long getParentServerId() {
		return mParentServerId;
	}
	
	public void setParentServerId(long parentServerId) {
		if (mParentServerId == parentServerId) {
			return;
		}
		
		mIsDirty = true;
		mParentServerId = parentServerId;
	}
	
	public long getParentElementId() {
		return mParentElementId;
	}
	
	public void setParentElementId(long parentElementId) {
		if (mParentElementId == parentElementId) {
			return;
		}
		
		mIsDirty = true;
		mParentElementId = parentElementId;
	}
	
	public long getServerId() {
		return mServerId;
	}
	
	public void setServerId(long serverId) {
		if (mServerId == serverId) {
			return;
		}
		
		mIsDirty = true;
		mServerId = serverId;
	}
	
	public boolean isDownloadedFromServer() {
		return mIsDownloadedFromServer;
	}
	
	public void setIsDownloadedFromServer(boolean isDownloadedFromServer) {
		if (mIsDownloadedFromServer == isDownloadedFromServer) {
			return;
		}
		
		mIsDirty = true;
		mIsDownloadedFromServer = isDownloadedFromServer;
	}
	
	public boolean isLookup() {
		return mIsLookup;
	}
	
	public void setIsLookup(boolean isLookup) {
		if (mIsLookup == isLookup) {
			return;
		}
		mIsDirty = true;
		mIsLookup = isLookup;
	}

	public String getJavascriptState() {
		return mJavascriptState;
	}

	/**
	 * Skips only when the current state is non-null and equal, so setting null over null still
	 * marks the record dirty.
	 */
	public void setJavascriptState(String javascriptState) {
		if (mJavascriptState != null && mJavascriptState.equals(javascriptState)) {
			return;
		}
		
		mIsDirty = true;
		mJavascriptState = javascriptState;
	}
	
	public long getPageId() {
		return mPageId;
	}

	/**
	 * Leaves the dirty flag and the cached mPage unchanged, so the new page id reaches the
	 * database only when another setter has made the record dirty, and getPage() keeps returning
	 * an already cached page.
	 */
	public void setPageId(long pageId) {
		mPageId = pageId;	
	}
	
	/**
	 * Loads the page once on first use; a record built by the list queries already has it from
	 * setPage.
	 */
	public ZCPage getPage() {
		if (mPage == null) {
			mPage = new ZCPage(mPageId);
			mPage.load();
		}
		return mPage;
	}

	public void setPage(ZCPage page) {
		mPage = page;
	}

	/**
	 * Fills every field from the row with this primary key; when no row exists the fields keep
	 * their current values, yet the record is still marked loaded and clean. Each real load also
	 * replaces the field cache, dropping fields fetched before.
	 */
	public void load() {
		// Restored here, before the loaded check, so it is set even when this runs on a record
		// that is already loaded.
		if (zcFormula == null){
			zcFormula = ZCFormula.getInstance();
		}
		
		if (mIsLoaded) {
			return;
		}
		
		Cursor cursor = EMApplication.getDatabase().query(
				"ZCDataRecord", 
				new String[] {
					"ID", "PAGE_ID", "CREATED_DATE", "MODIFIED_DATE", "NAME", 
					"UPLOADSTATUS", "IS_DRAFT", "CREATED_LOCATION", 
					"MODIFIED_LOCATION", "PARENT_ID", "PARENT_SERVER_ID", 
					"PARENT_ELEMENT_ID", "SERVER_ID", "IS_FROM_SERVER",
					"IS_LOOKUP", "JAVASCRIPT_STATE"
				}, 
				"ID=?", 
				new String[] { Long.toString(mPrimaryKey) }, null, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				
				mPageId    			   = cursor.getInt(1);
				// Stored dates are seconds, so they are scaled to milliseconds; a stored 2.5 reads
				// back as 2 and becomes 2000 ms.
				mCreatedDate   			= new Date(cursor.getLong(2) * 1000);
				mModifiedDate  			= new Date(cursor.getLong(3) * 1000);
				mName 					= cursor.getString(4);
				mUploadStatus 			= cursor.getInt(5);
				// Flags count as true only when the column holds exactly 1, and a null column
				// reads as false.
				mIsDraft      			= cursor.getInt(6) == 1;
				// Both location columns are handed to ZCLocation as strings; saves write an empty
				// string when no location was set.
				mCreatedLocation 		= new ZCLocation(cursor.getString(7));
				mModifiedLocation 		= new ZCLocation(cursor.getString(8));

				mParentId 				= cursor.getInt(9);
				mParentServerId 		= cursor.getInt(10);
				mParentElementId 		= cursor.getInt(11);
				mServerId 				= cursor.getInt(12);
				mIsDownloadedFromServer = cursor.getInt(13) == 1;
				mIsLookup				= cursor.getInt(14) == 1;
				mJavascriptState		= cursor.getString(15);
				
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// Set after the cursor is closed, whether or not a row matched.
		mIsLoaded = true;
		mIsDirty = false;
		
		mDataFieldList = new HashMap<Long, ZCDataField>();
	}
	
	/**
	 * Stamps MODIFIED_DATE with the current time rather than mModifiedDate.
	 */
	public void save() {
		saveIgnoreModifiedDate(true);
	}
	
	/**
	 * When dirty, rewrites every column of the row from the fields; otherwise writes nothing.
	 * Either way it clears mIsLoaded, so a later load() rereads the row and rebuilds the field
	 * cache.
	 */
	public void saveIgnoreModifiedDate(boolean setModifiedDateToNow) {
		if (mIsDirty) {
			SQLiteDatabase db = EMApplication.getWriteableDatabase();
			ContentValues values = new ContentValues(34);
			
			values.put("PAGE_ID"			   , mPageId);
			// Milliseconds are divided by 1000.0 to store seconds with a fraction: 1500 ms becomes
			// 1.5.
			values.put("CREATED_DATE"		   , mCreatedDate.getTime() / 1000.0);
			if (setModifiedDateToNow) {
				values.put("MODIFIED_DATE"		   , (new Date()).getTime() / 1000.0);
			} else {
				values.put("MODIFIED_DATE"		   , mModifiedDate.getTime() / 1000.0);
			}
			values.put("NAME"				   , mName);
			values.put("UPLOADSTATUS"		   , mUploadStatus);
			// Booleans are written through ContentValues, and load() treats the stored 1 as true.
			values.put("IS_DRAFT"			   , mIsDraft);
			values.put("CREATED_LOCATION"	   , mCreatedLocation != null ? mCreatedLocation.getLocationStr() : "");
			values.put("MODIFIED_LOCATION"	   , mModifiedLocation != null ? mModifiedLocation.getLocationStr() : "");
			values.put("PARENT_ID"			   , mParentId);
			values.put("PARENT_SERVER_ID"	   , mParentServerId);
			values.put("PARENT_ELEMENT_ID"     , mParentElementId);
			values.put("SERVER_ID"			   , mServerId);
			values.put("IS_FROM_SERVER"		   , mIsDownloadedFromServer);
			values.put("IS_LOOKUP"			   , mIsLookup);
			values.put("JAVASCRIPT_STATE"	   , mJavascriptState);
			
			// An update only: a row that was never inserted is not created here.
			db.update("ZCDataRecord", values, "ID=?", new String[] { Long.toString(mPrimaryKey) });
			
			mIsDirty = false;
		}
		
		mIsLoaded = false;
	}
	
	/**
	 * Inserts a row holding only NAME and CREATED_DATE and adopts the new row id as the primary
	 * key. The record is marked loaded without reading anything back, so later setters compare
	 * against the in-memory defaults and the next dirty save writes the full row.
	 */
	public void insertIntoDatabase() {
		mCreatedDate = Calendar.getInstance().getTime();

		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		ContentValues values = new ContentValues(2);
		
		values.put("NAME", mName);
		values.put("CREATED_DATE", mCreatedDate.getTime() / 1000.0);
		// NAME is passed as the null-column hack so the insert still succeeds when the name is
		// null.
		mPrimaryKey = db.insert("ZCDataRecord", "NAME", values);
		
		mIsLoaded = true;
	}
	
	/**
	 * Same as insertIntoDatabase() but with a caller-chosen ID, which is written as a string value
	 * for the ID column; the insert result is ignored.
	 */
	public void insertIntoDatabase(Long primaryKey) {
		mCreatedDate = Calendar.getInstance().getTime();
		mPrimaryKey = primaryKey;
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("NAME", mName);
		values.put("CREATED_DATE", mCreatedDate.getTime() / 1000.0);
		values.put("ID", String.valueOf(primaryKey));
		db.insert("ZCDataRecord", "NAME", values);
		
		mIsLoaded = true;
	}
	
	/**
	 * True when any ZCRecordPostProcessing row references this record; deleteFromDatabase refuses
	 * to delete while one does.
	 */
	private boolean recordHasEntriesInPostProcessing() {
		Cursor cursor = EMApplication.getDatabase().query("ZCRecordPostProcessing", new String[]{"RECORD_ID"}, "RECORD_ID=?", new String[] {String.valueOf(mPrimaryKey)}, null, null, null);
		boolean res = cursor.moveToFirst();

		cursor.close();
		return res;
	}
	
	@Override
	public String toString() {
		return String.valueOf(mPrimaryKey); 
	}
	
	/**
	 * Returns false without deleting anything while post-processing rows exist. Otherwise it
	 * deletes the record's timer preference, its field rows, its direct children recursively and
	 * then its own row. It then updates the script state, and returns true only when exactly one
	 * record row was removed.
	 */
	public boolean deleteFromDatabase(String parentName) {
		if (recordHasEntriesInPostProcessing() == true) {
			return false;
		}
			
		ZCDataField[] fields = ZCDataField.getDataFieldsForRecord(mPrimaryKey);

		//Remove the timer reference on the device, purge prefs
		SharedPreferences timerPreferences = EMApplication.getInstance().getApplicationContext().getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE);
		// Timer preferences are keyed by the record's primary key as a string, so the key must be
		// removed before the record's id is gone.
		timerPreferences.edit().remove(String.valueOf(mPrimaryKey)).apply();

		for (ZCDataField field : fields) {
			field.deleteFromDatabase();
		}

		// The list holds every descendant; each one is loaded because the constructor leaves the
		// parent id unset.
		ArrayList<ZCDataRecord> records = getAllChildDataRecordsForRecord(mPrimaryKey);
		for (int i = 0; i < records.size(); ++i) {
			ZCDataRecord record = records.get(i);
			record.load();
			// Only direct children are deleted here, since each child's own call removes its
			// subtree; handling grandchildren here too would delete them twice. Each child
			// receives the same parentName.
			if (record.getParentId() != mPrimaryKey) continue;
			record.deleteFromDatabase(parentName);
		}
		
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		int numRowsAffected = db.delete("ZCDataRecord", "ID=?", new String[] { String.valueOf(mPrimaryKey) });
		
		// The database rows are already gone when script evaluation runs, so a ZCFormulaException
		// is only logged and the result still reflects the delete.
		try {
			ZCFormula zcFormula = ZCFormula.getInstance();
			
			if (parentName != null) {
				// Removes this record's entry from the parent's script array at its internal
				// index: parentName "grid" with index 2 gives "grid.splice(2, 1);".
				String command = String.format(Locale.US, "%s.splice(%d, 1);", parentName, mInternalIndex);
				zcFormula.eval( command );
			}
			else {
				// A top-level record resets the page's script object to an empty object.
				zcFormula.eval((getPage().getName() + " = {}"));
			}
		} catch (ZCFormulaException e) {
			Log.e("ZCDataRecord", e.getMessage());
		}
		
		return numRowsAffected == 1;
	}
	
	/* Duplicate the current record of the loaded page
	 * including all children of the new record
	*/
	public void duplicateRecord(String parentName) {
		// Works on a freshly loaded copy read by primary key, so this instance's fields and dirty
		// state are untouched. A parent id of 0 marks a top-level record.
		ZCDataRecord sourceRecord = new ZCDataRecord(mPrimaryKey);
		this.serverProxy			= ServerProxy.getInstance();

		sourceRecord.load();
		
		Boolean hasParent 	= false;
		Long parentId		= sourceRecord.getParentId();
		Long parentElementId= sourceRecord.getParentElementId();
		if (parentId != 0) {
			hasParent = true;
		}

		// The new record's parent id and parent element id come from the source, so a duplicated
		// child is placed under the same parent.
		duplicateRecord(sourceRecord, hasParent, parentId, parentElementId, parentName);
	}
	
	
	@Override
	public int compareTo(ZCDataRecord another) {
		// A null argument sorts before this record.
		if (another == null) {
			return 1;
		}
		
		load();
		another.load();

		// Each entry names a sort field, and its sign gives the direction. For {5, -7}, element 5
		// is compared ascending first, and element 7 descending only on a tie.
		long[] elementIds = getPage().getSortFieldElementIdList();
		
		for (int i = 0; i < elementIds.length; i++) {
			boolean isAscending = elementIds[i] > 0; // Positive element IDs are ascending, negative ones are descending
			// Removes the sign to get the element id, so -7 reads element 7; a zero entry counts
			// as descending and reads element 0.
			long elementId = elementIds[i] * (isAscending ? 1 : -1);

			ZCDataField df1 = getDataField(elementId);
			ZCDataField df2 = another.getDataField(elementId);
			
			int comparisonResult = 0;
			// A missing field on this side sorts before a present one; when this side has a field,
			// the comparison is left to ZCDataField.compareTo, even against a null field.
			if (df1 == null) {
				if (df2 == null) {
					comparisonResult = 0;
				} else {
					comparisonResult = -1;
				}
			} else {
				comparisonResult = df1.compareTo(df2);
			}
			
			if (comparisonResult != 0) {
				// Descending keys flip the result: a field comparison of 1 on element -7 returns
				// -1.
				return comparisonResult * (isAscending ? 1 : -1);
			}
		}
		
		// Ties on every sort field fall back to primary key order, so records with equal sort
		// values still come out in a fixed order.
		return Long.valueOf(mPrimaryKey).compareTo(Long.valueOf(another.getPrimaryKey()));
	}
	
	public int getmInternalIndex() {
		return mInternalIndex;
	}

	/**
	 * Set by the list queries in query order; deleteFromDatabase uses it as the script array
	 * index.
	 */
	public void setmInternalIndex(int mInternalIndex) {
		this.mInternalIndex = mInternalIndex;
	}
	
	/**
	 * Reads through the cache that load() creates. A null result is cached as null, so the next
	 * call for that element queries again.
	 */
	public ZCDataField getDataField(long elementId) {
		ZCDataField field = mDataFieldList.get(elementId);
		if (field == null) {
			field = ZCDataField.getDataFieldForRecord(mPrimaryKey, elementId);
			mDataFieldList.put(elementId, field);
		}
		return field;
	}
	
	/**
	 * Builds a new record row with fresh dates and location, upload status 0 and the source's
	 * script state. It then copies each source field into a new field row, pushing each value into
	 * the script engine under parentName. For a data grid field it recursively duplicates the
	 * grid's child records under the new record.
	 */
	private void duplicateRecord(ZCDataRecord sourceRecord, Boolean hasParent, Long parentId, Long parentElementId, String parentName) {
		// Params
		sourceRecord.load();
		
		// Setup new record
	    ZCDataRecord record = new ZCDataRecord(-1);
	    record.insertIntoDatabase();
	    long recordId = record.getPrimaryKey();
		// setPageId does not mark the record dirty, but the setters below do, so
		// saveIgnoreModifiedDate still writes the page id.
		record.setPageId(sourceRecord.getPageId());
		
		ZCLocation location = new ZCLocation();
		// If no location can be obtained, the exception is ignored and the empty ZCLocation is
		// stored for both created and modified location.
		try {
			location.setLocation(LocationHelper.getInstance().getLocation());
		} catch (Exception ignore) {}
		record.setCreatedLocation(location);
		record.setModifiedLocation(location);
		
		Date curDate = new Date();
		record.setCreatedDate(curDate);
		record.setModifiedDate(curDate);
		record.setIsDownloadedFromServer(false); // this is not a download from the server
		record.setUploadStatus(0);

		// Copied children keep the source's draft flag, while a copied top-level record always
		// starts as a draft.
		if(hasParent) {
			record.setParentId(parentId);
			record.setParentElementId(parentElementId);
			record.setIsDraft(sourceRecord.isDraft());				
		}
		else {
			record.setIsDraft(true);				
		}
		
		record.setIsLookup(false); // record is never a lookup
		record.setJavascriptState(sourceRecord.getJavascriptState());
		// False keeps the curDate set above instead of stamping another current time.
		record.saveIgnoreModifiedDate(false);
		
		ZCDataField[] fields = ZCDataField.getDataFieldsForRecord(sourceRecord.getPrimaryKey());

		File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(saveDir != null) {
			saveDir.canRead();
		}
		// Each field is loaded before its value is read, since getDataFieldsForRecord is not
		// relied on here for values.
		for (ZCDataField srcField : fields) {
			srcField.load();
			
			// Copy old fields to new record
			ZCDataField zcDataField = new ZCDataField(-1);
			// The field row is inserted before its ids are set; the continue paths below skip
			// setValue and save, so such a row keeps only what insertIntoDatabase wrote.
			zcDataField.insertIntoDatabase();
			
			// Load data from previous record into new ZC Fields
			zcDataField.setPageId( srcField.getPageId() );
			zcDataField.setRecordId( recordId );
			Object valueObj = srcField.getValue();
			zcDataField.setElementId( srcField.getElementId() );
			ZCElement element = new ZCElement(srcField.getElementId());
			element.load();
			// The value is pushed into the script engine whether or not it is later saved, using
			// parentName as the record object's name.
			createJavascriptObjectForElement(element, valueObj, parentName);
			
			// Data grid: duplicate all child records under the new record
			if (element.getDataType() == 18) {
				// The grid element's data size is passed as the child page id, and its primary key
				// as the parent element id, which matches how child records are stored.
				ZCDataRecord[] childRecords = ZCDataRecord.getChildDataRecordsForRecord(sourceRecord.getPrimaryKey(), element.getDataSize(), element.getPrimaryKey());
				if(childRecords.length == 0) {
					continue; // no child records: the data grid field gets no value
				}
				for (ZCDataRecord dr : childRecords) {
					// Children are duplicated with the new record as parent and the grid element
					// as parent element; each child's fields also use parentName in the script.
					duplicateRecord(dr, true, recordId, element.getPrimaryKey(), parentName);					
				}
			} else {
				if(valueObj == null) {
					continue;
				}
			}
				
			// Reached for a non-null value, or for a data grid that had at least one child record.
			zcDataField.setValue(valueObj);
			zcDataField.save();
		}
	}
	
	/*
	 * Returns the value as a javascript number literal, or as a quoted string if it is not numeric
	*/
	private static String toJavascriptNumberLiteral(String value) {
		try {
			Double.parseDouble(value);
			return value;
		} catch (NumberFormatException e) {
			return "\"" + Util.escapeForJavascript(value) + "\"";
		}
	}
	
	/*	
	 * Builds a javascript representation of any ZCDataField object belonging to the ZCDataRecord 
	*/
	private void createJavascriptObjectForElement(ZCElement  element, Object valueObj, String recordName) {
		
		// Each value is set twice, as a global named after the element and as a property of the
		// object named by recordName. Element types 7, 8 and 9 take the option-list branch further
		// down, and every other type is mapped by the Java class of its value.
		element.load();
		
		// Data grid elements get no javascript value here
		if (element.getDataType() == 18) {
			return;
		}
		
		try {
			if (element.getDataType() != 9 && element.getDataType() != 8 && element.getDataType() != 7) {
				if (valueObj == null) {
					// A null value sets both names to null; this first assignment is the only one
					// made through the one-argument set.
					String command = String.format(Locale.US, "%s=null", element.getName());
					zcFormula.set(command);

					command = String.format(Locale.US, "%s.%s=null", recordName, element.getName());
					zcFormula.set(command, true);
				} else if(element.getDataType() == 37) {
					// A non-String value for this type sets nothing at all.
					if(valueObj instanceof String) {
						String value = (String) valueObj;
						String command = String.format(Locale.US, "%s=new Object()", element.getName());
						zcFormula.set(command, true);

						command = String.format(Locale.US, "%s.%s=new Object()", recordName, element.getName());
						zcFormula.set(command, true);

						// Each part runs from its label to the next comma, and a missing or empty
						// part stays "0". From "Latitude:1.5,Longitude:2" the script gets latitude
						// 1.5, longitude 2 and zero for altitude, speed and accuracy; the parts
						// are inserted unquoted.
						Pattern p			= Pattern.compile("Latitude:([^,]*)");
						Matcher m 			= p.matcher(value);
						String  latitude 	= "0";
						String  longitude 	= "0";
						String  altitude	= "0";
						String  speed 		= "0";
						String  accuracy	= "0";

						if (m.find() && m.group(1).length() != 0) {
							latitude = m.group(1);
						}

						command = String.format(Locale.US, "%s.latitude=%s", element.getName(), latitude);
						zcFormula.set(command, true);
						command = String.format(Locale.US, "%s.%s.latitude=%s", recordName, element.getName(), latitude);
						zcFormula.set(command, true);

						p = Pattern.compile("Longitude:([^,]*)");
						m = p.matcher(value);
						if (m.find() && m.group(1).length() != 0) {
							longitude = m.group(1);
						}
						command = String.format(Locale.US, "%s.longitude=%s", element.getName(), longitude);
						zcFormula.set(command, true);
						command = String.format(Locale.US, "%s.%s.longitude=%s", recordName, element.getName(), longitude);
						zcFormula.set(command, true);

						p = Pattern.compile("Altitude:([^,]*)");
						m = p.matcher(value);
						if (m.find() && m.group(1).length() != 0) {
							altitude = m.group(1);
						}
						command = String.format(Locale.US, "%s.altitude=%s", element.getName(), altitude);
						zcFormula.set(command, true);
						command = String.format(Locale.US, "%s.%s.altitude=%s", recordName, element.getName(), altitude);
						zcFormula.set(command, true);

						p = Pattern.compile("Speed:([^,]*)");
						m = p.matcher(value);
						if (m.find() && m.group(1).length() != 0) {
							speed = m.group(1);
						}
						command = String.format(Locale.US, "%s.speed=%s", element.getName(), speed);
						zcFormula.set(command, true);
						command = String.format(Locale.US, "%s.%s.speed=%s", recordName, element.getName(), speed);
						zcFormula.set(command, true);

						p = Pattern.compile("Accuracy:([^,]*)");
						m = p.matcher(value);
						if (m.find() && m.group(1).length() != 0) {
							accuracy = m.group(1);
						}
						command = String.format(Locale.US, "%s.accuracy=%s", element.getName(), accuracy);
						zcFormula.set(command, true);
						command = String.format(Locale.US, "%s.%s.accuracy=%s", recordName, element.getName(), accuracy);
						zcFormula.set(command, true);
					}
				} else if(element.getDataType() == 47) {
					// Rehydrate timer values from last state
					if(valueObj instanceof ZCTimer){

						String command = String.format(Locale.US, "%s.%s = new Object();", recordName, element.getName());
						zcFormula.set(command, true);

						// Build the correct object dangle for the top-level data or data-grid
						command = String.format(Locale.US, "%s = new Object();", element.getName());
						zcFormula.set(command, true);

						// Set initial state of the timer
						command = String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), 0.0d);
						zcFormula.set(command, true);

						// Set the timer active state (play/pause)
						command = String.format(Locale.US, "%s.isTimerActive=%s", element.getName(), ((ZCTimer) valueObj).getStartTimerOnOpen());
						zcFormula.set(command, true);
						command = String.format(Locale.US, "%s.%s.isTimerActive=%s", recordName, element.getName(), ((ZCTimer) valueObj).getStartTimerOnOpen());
						zcFormula.set(command, true);

						// Set the timer's time
						command = String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), Double.valueOf(((ZCTimer) valueObj).getTimeInSeconds()));
						zcFormula.set(command, true);

						// Set the timer's time on the object dangle
						command = String.format(Locale.US, "%s.%s.timeInSeconds=%f", recordName, element.getName(), Double.valueOf(((ZCTimer) valueObj).getTimeInSeconds()));
						zcFormula.set(command, true);
					}
				} else if (valueObj instanceof String) {
					String command;
					// Type 2 strings go through toJavascriptNumberLiteral and may stay numeric;
					// every other type is escaped and quoted.
					if (element.getDataType() == 2) {
						String numberLiteral = toJavascriptNumberLiteral((String) valueObj);
						command = String.format(Locale.US, "%s=%s", element.getName(), numberLiteral);
						zcFormula.set(command, true);
						
						command = String.format(Locale.US, "%s.%s=%s", recordName, element.getName(), numberLiteral);
						zcFormula.set(command, true);
					} else {
						command = String.format(Locale.US, "%s=\"%s\"", element.getName(), Util.escapeForJavascript((String) valueObj));
						zcFormula.set(command, true);
						
						command = String.format(Locale.US, "%s.%s=\"%s\"", recordName, element.getName(), Util.escapeForJavascript((String) valueObj));
						zcFormula.set(command, true);
					}
				} else if (valueObj instanceof Date) {
					Date date = (Date)valueObj;
					
					// getYear counts from 1900, so 1900 is added for the script Date constructor,
					// and getMonth already counts from 0 as the script constructor expects.
					// Local-time fields are used, and milliseconds are dropped.
					String command = String.format(Locale.US, "%s=new Date(%d,%d,%d,%d,%d,%d,0)", element.getName(), date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=new Date(%d,%d,%d,%d,%d,%d,0)", recordName,  element.getName(), date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
					zcFormula.set(command, true);
				} else if (valueObj instanceof Number) {
					// Numbers go in through toString, unquoted.
					String command = String.format(Locale.US, "%s=%s", element.getName(), valueObj.toString());
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=%s", recordName, element.getName(), valueObj.toString());
					zcFormula.set(command, true);
				} else if (valueObj instanceof Boolean) {
					// Booleans become 1 or 0, not true or false.
					String command = String.format(Locale.US, "%s=%d", element.getName(), (Boolean)valueObj ? 1 : 0);
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=%d", recordName, element.getName(), (Boolean)valueObj ? 1 : 0 );
					zcFormula.set(command, true);
				} else if(valueObj instanceof Map) {
					String command = String.format(Locale.US, "%s=new Object()", element.getName());
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=new Object()", recordName, element.getName());
					zcFormula.set(command, true);
					
					// Keys are used unescaped as property names; values are escaped and quoted,
					// and entries with null values are skipped.
					@SuppressWarnings("unchecked")
					Map<String, String> writeValueMap = (Map<String, String>)valueObj;
					for (Map.Entry<String, String> mapEntry : writeValueMap.entrySet()) {
						String keyStr = mapEntry.getKey();
						String valStr = mapEntry.getValue();
						if(valStr != null) {
							command = String.format(Locale.US, "%s.%s=\"%s\"", element.getName(), keyStr, Util.escapeForJavascript(valStr));
							zcFormula.set(command, true);

							command = String.format(Locale.US, "%s.%s.%s=\"%s\"", recordName, element.getName(), keyStr, Util.escapeForJavascript(valStr));
							zcFormula.set(command, true);
						}
					}
				} else if(valueObj instanceof ZCMap) {
					String command = String.format(Locale.US, "%s=new Object()", element.getName());
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=new Object()", recordName, element.getName());
					zcFormula.set(command, true);
					
					ZCMap zcMap = (ZCMap)valueObj;

					String latitudeString = "null";
					String longitudeString = "null";
					Location location = zcMap.getLocation();
					if(location != null) {
						// Coordinates become quoted strings with six decimals, so a latitude of
						// 1.5 is set as "1.500000"; without a location both stay null.
						latitudeString = String.format(Locale.US, "\"%f\"", location.getLatitude());
						longitudeString = String.format(Locale.US, "\"%f\"", location.getLongitude());
					}

					// Object id and global id are escaped and quoted, or set to null when absent.
					String objectidString = zcMap.getObjectId() == null ? "null" : "\"" + Util.escapeForJavascript(zcMap.getObjectId()) + "\"";
					String mapgidString = zcMap.getGlobalId() == null ? "null" : "\"" + Util.escapeForJavascript(zcMap.getGlobalId()) + "\"";

					command = String.format(Locale.US, "%s.latitude=%s", element.getName(), latitudeString);
					zcFormula.set(command, true);
					command = String.format(Locale.US, "%s.%s.latitude=%s", recordName, element.getName(), latitudeString);
					zcFormula.set(command, true);

					command = String.format(Locale.US, "%s.longitude=%s", element.getName(), longitudeString);
					zcFormula.set(command, true);
					command = String.format(Locale.US, "%s.%s.longitude=%s", recordName, element.getName(), longitudeString);
					zcFormula.set(command, true);

					command = String.format(Locale.US, "%s.objectId=%s", element.getName(), objectidString);
					zcFormula.set(command, true);
					command = String.format(Locale.US, "%s.%s.objectId=%s", recordName, element.getName(), objectidString);
					zcFormula.set(command, true);

					command = String.format(Locale.US, "%s.globalId=%s", element.getName(), mapgidString);
					zcFormula.set(command, true);
					command = String.format(Locale.US, "%s.%s.globalId=%s", recordName, element.getName(), mapgidString);
					zcFormula.set(command, true);

					
				} else if(valueObj instanceof Bitmap || valueObj instanceof ZCBitmap) {
					// Image values set only the number 1, marking the field as filled.
					String command = String.format(Locale.US, "%s=1", element.getName());
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=1", recordName, element.getName());
					zcFormula.set(command, true);
				} else {
					// Any other non-null value also sets 1.
					String command = String.format(Locale.US, "%s=1", element.getName());
					zcFormula.set(command, true);
					
					command = String.format(Locale.US, "%s.%s=1", recordName, element.getName());
					zcFormula.set(command, true);
				}
			} else {
				// Option list elements: the script value is the option's sort order (a bitmask of sort orders for type 9)
				if(element.getOptionList() == null && element.getOptionListId() > 0) {
					ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
					element.setOptionList(optionList);
				}

				if(element.getDataType() == 9) {
					int ival = 0;
					// Values that are not a HashMap, or an element without an option list, leave
					// the bitmask at 0.
					if (valueObj instanceof HashMap && element.getOptionList() != null) {
						HashMap<String, String> hash = (HashMap<String, String>)valueObj;
						int size = element.getOptionList().size();
						// Each selected key sets bit (size-1-index), so the first option is the
						// highest bit. With 4 options and keys at sort orders 0 and 2 the value is
						// 8+2=10. Keys not found (index below 0) are ignored, and the size limit
						// keeps the sum within an int.
						if(size < 31) {
							for(String multiValuekey : hash.keySet()) {
								int index = element.getOptionList().getSortOrderForKey(multiValuekey);
								if(index >= 0) {
									ival += Math.pow(2, size-1 - index);
								}
							}
						}
						else {
							// Too many options for a bitmask: the option count is used instead
							ival = size;
						}
					}	
					String command = String.format(Locale.US, "%s=%d", element.getName(), ival);
					zcFormula.set(command, true);

					command = String.format(Locale.US, "%s.%s=%d", recordName, element.getName(), ival);
					zcFormula.set(command, true);
				}
				else {
					// Single-choice types store the selected key's sort order, and the value stays
					// -1 when the value is not a String or no option list exists.
					int ival = -1;
					if(valueObj instanceof String && element.getOptionList() != null) {
						String value = (String)valueObj;
						ival = element.getOptionList().getSortOrderForKey(value);
					}

					String command = String.format(Locale.US, "%s=%d", element.getName(), ival);
					zcFormula.set(command, true);

					command = String.format(Locale.US, "%s.%s=%d", recordName, element.getName(), ival);
					zcFormula.set(command, true);
				}
			}

			// Runs for any element with an option list id, not only option types. It also sets
			// ZCDisplayValue_ and ZCDisplayKey_ globals and record properties, both empty strings
			// when the value is null.
			if(element.getOptionListId() > 0)
			{
				String keystring;
				String valstring;


				if (valueObj == null) {
					valstring = "\"\"";
				}
				else
				{
					// The display text comes from getDisplayData(valueObj), and the key text from
					// the four-argument overload called with true, false, null; both are escaped
					// before quoting.
					valstring = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(valueObj)));
				}

				if (valueObj == null) {
					keystring = "\"\"";
				}
				else
				{
					keystring = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(valueObj, true, false, null)));
				}
				String command = String.format(Locale.US, "ZCDisplayValue_%s = %s", element.getName(), valstring);
				zcFormula.set(command, true);
				command = String.format(Locale.US, "%s.ZCDisplayValue_%s = %s", recordName, element.getName(), valstring);
				zcFormula.set(command, true);

				command = String.format(Locale.US, "ZCDisplayKey_%s = %s", element.getName(), keystring);
				zcFormula.set(command, true);
				command = String.format(Locale.US, "%s.ZCDisplayKey_%s = %s", recordName, element.getName(), keystring);
				zcFormula.set(command, true);
			}
		} catch (ZCFormulaException e) {
			e.printStackTrace();
		}
	}
}
