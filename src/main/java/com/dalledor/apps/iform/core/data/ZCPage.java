/*
 * Maps one row of the ZCPage table in the app's SQLCipher database to an object, with static
 * helpers that query, prune and reset pages as a set. An instance is created from just an id and
 * filled by load(), which also reads a localized label and the page's dynamic attributes. save()
 * writes the row back only when a setter has marked it dirty, then drops the loaded state so the
 * next load() rereads the row. Display and sort field settings are parsed on demand from the
 * second reference id and cached. isValidPageStructure() checks option lists, lookup targets and
 * subform pages once, and stores the verdict in the STRUCTURE_STATUS column.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.AttributeValidator;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.ArrayUtils;

public class ZCPage
{
	private String					_name;
	private String					_description;
	private int						_version;
	private Date					_createdDate;
	private String					_createdBy;
	private Date					_modifiedDate;
	private String					_modifiedBy;
	private boolean					_isDisabled;
	private String					_referenceId1;
	private String					_referenceId2;
	private String					_referenceId3;
	private String					_referenceId4;
	private String					_referenceId5;
	private boolean					_isLocked;
	private int						_sortOrder;
	private Bitmap					_icon;
	private String					_label;
	private boolean					_isSub;
	private Date					_lastRecordDate;
	private boolean					_isLookup;
	private long					_primaryKey;
	
	private String					_pageJavascript;
	
	/**
	 * Set by the version, disabled and icon setters when a value actually changes, and cleared by
	 * load() and by save() after its update; save() writes nothing while it is false.
	 */
	private boolean					_dirty;
	/**
	 * Makes load() a no-op until save() clears it, so repeated load() calls do not reread the row.
	 */
	private boolean					_loaded;
	
	/**
	 * Lazily built cache for getDisplayFieldIndex(); it is never reset, so it reflects the second
	 * reference id as it was at the first call.
	 */
	private int[]					mDisplayFieldIndexList		= null;
	/**
	 * Lazily built cache for getSortFieldElementIdList(), kept for the object's lifetime like the
	 * display field cache.
	 */
	private long[]					mSortFieldElementIdList		= null;
	
	/**
	 * Result of validating the page's stored dynamic attributes, replaced on every load() that is
	 * not skipped.
	 */
	private Map<String, Object>				mDynamicAttributesMap;


    /**
     * Page structure status;
     * -1: invalid page structure;
     *  0: unknown status;
     *  1: valid structure;
     */
    public int mStructureStatus;

    /**
     * Set to false at the start of each load() that reads the database, and to true only when a
     * row for the primary key is found.
     */
    public boolean isExist;
	
	/**
	 * @param pageId id of the page
	 * @param pageVersion version of the page
	 * @return true if page should be downloaded, either because it is new or is older than the current server version
	 */
	public static boolean shouldDownloadPage(long pageId, int pageVersion)
	{
		SQLiteDatabase database = EMApplication.getDatabase();
		Cursor cursor = null;
		try
		{
			// A row counts only when the stored version is at least the given one, so a zero count
			// covers both a missing page and an older copy; for example, stored version 3 against
			// pageVersion 4 gives 0 and so a download.
			cursor = database.rawQuery("SELECT COUNT(ID) FROM ZCPage where ID=? and VERSION>=?",
					new String[] { Long.toString(pageId), Long.toString(pageVersion) });
			if (cursor != null)
			{
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				
				if (count == 0)
				{
					return true;
				}
				
				return false;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		// Reached only when rawQuery returned a null cursor, which is treated like an unknown
		// page.
		return true;
	}
	
	/**
	 * Gets rid of pages that are no longer assigned to the user
	 * 
	 * @param assignedPageIds list of ids that should be kept in the system. All other pages are removed
	 */
	public static void deletePagesNotAssigned(ArrayList<Long> assignedPageIds)
	{
		ZCPage[] pages = getPages();
		for (int i = 0; i < pages.length; i++)
		{
			ZCPage page = pages[i];
			// getPrimaryKey() is boxed to Long, so contains() compares by value against the list
			// entries.
			if (assignedPageIds.contains(page.getPrimaryKey()) == false)
			{
				page.deleteFromDatabase();
			}
		}
	}
	
	/**
	 * @return all pages in the system
	 */
	private static ZCPage[] getPages()
	{
		// Same query as getMainPages() but without the IS_SUB filter, so child pages are included.
		SQLiteDatabase database = EMApplication.getDatabase();
		ArrayList<ZCPage> pageList = new ArrayList<ZCPage>();
		Cursor cursor = database.rawQuery("SELECT ID FROM ZCPage ORDER BY SORT_ORDER", null);
		try
		{
			if (cursor.moveToFirst())
			{
				pageList.ensureCapacity(cursor.getCount());
				do
				{
					// Only the id is set; callers must load() before reading other fields, though
					// deleteFromDatabase() needs nothing more.
					pageList.add(new ZCPage(cursor.getLong(0)));
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return pageList.toArray(new ZCPage[pageList.size()]);
	}
	
	/**
	 * get all pages that are the main pages in the system, i.e. not child pages
	 * 
	 * @return main pages for the system, ordered by their sort order
	 */
	public static ZCPage[] getMainPages()
	{
        ZLog.d("ZCPage", "ZCPage get main pages");
		SQLiteDatabase database = EMApplication.getDatabase();
		ArrayList<ZCPage> pageList = new ArrayList<ZCPage>();
		// IS_SUB=0 drops child pages; rows come back by SORT_ORDER, so the array keeps that order.
		Cursor cursor = database.rawQuery("SELECT ID FROM ZCPage WHERE IS_SUB=0 ORDER BY SORT_ORDER", null);
		try
		{
			if (cursor.moveToFirst())
			{
				pageList.ensureCapacity(cursor.getCount());
				do
				{
					pageList.add(new ZCPage(cursor.getLong(0)));
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return pageList.toArray(new ZCPage[pageList.size()]);
	}
	
	/**
	 * Gets the id of the page with the given name
	 * 
	 * @param pageName name of the page
	 * @return id of the last matching page, or 0 if none is found
	 */
	public static long getPageIdFromPageName(String pageName)
	{
		SQLiteDatabase database = EMApplication.getDatabase();
		long pageId = 0;
		Cursor cursor = database.rawQuery("SELECT ID FROM ZCPage where NAME=?", new String[] { pageName });
		try
		{
			if (cursor != null)
			{
				// When no row matches, moveToFirst() fails and getLong() throws; the empty catch
				// swallows that and pageId stays 0, which isValidPageStructure() treats as not
				// found.
				cursor.moveToFirst();
				do
				{
					// With several matching rows each pass overwrites pageId, so the last row
					// returned wins.
					pageId = cursor.getLong(0);
				} while (cursor.moveToNext());
			}
		}
		catch( Exception e ) {}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return pageId;
	}
	
	/**
	 * Creates a new ZCPage object with the given information
	 * 
	 * @param pageId Page's id
	 */
	public ZCPage(long pageId)
	{
		_primaryKey = pageId;
	}
	
	/**
	 * @return the page's name
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * @return the page's javascript
	 */
	public String getPageJavascript()
	{
		return _pageJavascript;
	}
	
	/**
	 * @return the page's description
	 */
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * @return the page's version
	 */
	public int getVersion()
	{
		return _version;
	}
	
	/**
	 * Sets the page's version
	 * 
	 * @param version The page's version
	 */
	public void setVersion(int version)
	{
		// Equal values return early, so an unchanged version does not make save() write.
		if (_version == version)
		{
			return;
		}
		
		_version = version;
		_dirty = true;
	}
	
	/**
	 * @return the page's created date
	 */
	public Date getCreatedDate()
	{
		return _createdDate;
	}
	
	/**
	 * @return the name of the user who created the page
	 */
	public String getCreatedBy()
	{
		return _createdBy;
	}
	
	/**
	 * @return the page's last-modified date
	 */
	public Date getModifiedDate()
	{
		return _modifiedDate;
	}
	
	/**
	 * @return the name of the user who last modified the page
	 */
	public String getModifiedBy()
	{
		return _modifiedBy;
	}
	
	/**
	 * @return true if the page is disabled
	 */
	public boolean isDisabled()
	{
		return _isDisabled;
	}
	
	/**
	 * Sets whether the page is disabled
	 * 
	 * @param isDisabled Whether the page is disabled
	 */
	public void setDisabled(boolean isDisabled)
	{
		if (_isDisabled == isDisabled)
		{
			return;
		}
		
		_isDisabled = isDisabled;
		_dirty = true;
	}
	
	/**
	 * Returns the page's reference id 1 field which can contain various info,
	 * e.g. PAGETYPE_INFO for informative pages
	 * 
	 * @return the page's reference id 1
	 */
	public String getReferenceId1()
	{
		return _referenceId1;
	}
	
	/**
	 * Returns the page's reference id 3 field which can contain various info
	 * 
	 * @return the page's reference id 3
	 */
	public String getReferenceId3()
	{
		return _referenceId3;
	}

	/**
	 * @return icon for the page
	 */
	public Bitmap getIcon()
	{
		return _icon;
	}
	
	/**
	 * Sets the page's icon
	 * 
	 * @param icon the page's icon
	 */
	public void setIcon(Bitmap icon)
	{
		// The equality check applies only while an icon is held, so setting any icon, even null,
		// on a page without one marks it dirty.
		if (_icon != null && _icon.equals(icon))
		{
			return;
		}
		
		_icon = icon;
		_dirty = true;
	}

	/**
	 * gets the page's name if it is translated
	 * @return label
	 */
	public String getLabel()
	{
		return _label;
	}
	
	/**
	 * @return primary key defined as an id number
	 */
	public long getPrimaryKey()
	{
		return _primaryKey;
	}

	/**
	 * @return Return dynamic attributes defined for page
	 */
	public Map<String, Object> getDynamicAttributesMap()
	{
		return mDynamicAttributesMap;
	}

	/**
	 * load page data from database
	 */
	public void load()
	{
		if (_loaded == true)
		{
			return;
		}
		// Picks the label language: Chinese becomes zh-Hans when the default country's ISO3 code
		// is CHN and zh-Hant otherwise; any other locale uses its bare language code, such as en.
		String country = Locale.getDefault().getISO3Country();
		String lang = Locale.getDefault().getLanguage();
		if (lang.equalsIgnoreCase("zh"))
		{
			if (country.equalsIgnoreCase("CHN"))
			{
				lang = "zh-Hans";
			}
			else
			{
				lang = "zh-Hant";
			}
		}
		else
		{
			lang = Locale.getDefault().getLanguage();
		}
		SQLiteDatabase database = EMApplication.getDatabase();

		isExist = false;
		// The label falls back from a ZCPageLabel row in the chosen language to the page's own
		// LABEL column; both joins are bound to the same language code.
		Cursor cursor = database.rawQuery("SELECT p.ID, p.NAME, p.DESCRIPTION, p.VERSION, p.CREATED_DATE, p.CREATED_BY, p.MODIFIED_DATE, p.MODIFIED_BY, p.IS_DISABLED, p.REFERENCE_ID_1, p.REFERENCE_ID_2, p.REFERENCE_ID_3, p.REFERENCE_ID_4, p.REFERENCE_ID_5, p.IS_LOCKED, p.ICON, p.SORT_ORDER, ifnull(pl.LABEL, ifnull(pl2.LABEL, p.LABEL)) AS LABEL, p.IS_SUB, p.LAST_RECORD_DATE, p.IS_LOOKUP, p.PAGE_JAVASCRIPT, p.STRUCTURE_STATUS FROM ZCPage AS p left join ZCPageLabel AS pl on p.ID = pl.PAGE_ID AND pl.LANG_CODE=? left join ZCPageLabel AS pl2 on p.ID = pl2.PAGE_ID AND pl2.LANG_CODE=? WHERE p.ID=?",
                new String[] { lang, lang, Long.toString(_primaryKey) });
		try
		{
            if (cursor.moveToFirst())
			{
                isExist = true;

				_name = cursor.getString(1);
				_description = cursor.getString(2);
				_version = cursor.getInt(3);
				// Dates are stored as seconds and turned into milliseconds here, so a stored 90
				// becomes 90000 ms.
				_createdDate = new Date(cursor.getLong(4) * 1000);
				_createdBy = cursor.getString(5);
				_modifiedDate = new Date(cursor.getLong(6) * 1000);
				_modifiedBy = cursor.getString(7);
				_isDisabled = cursor.getInt(8) == 1;
				_referenceId1 = cursor.getString(9);
				_referenceId2 = cursor.getString(10);
				_referenceId3 = cursor.getString(11);
				_referenceId4 = cursor.getString(12);
				_referenceId5 = cursor.getString(13);
				_isLocked = cursor.getInt(14) == 1;
				// The icon is kept as encoded image bytes and decoded on each load; a null column
				// leaves the page without an icon.
				byte[] blob = cursor.getBlob(15);
                if (blob != null)
                {
                    _icon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                }
                else
                {
                    _icon = null;
                }
				_sortOrder = cursor.getInt(16);
				_label = cursor.getString(17);
				_isSub = cursor.getInt(18) == 1;
				_lastRecordDate = new Date(cursor.getLong(19) * 1000);
				_isLookup = cursor.getInt(20) == 1;
				_pageJavascript = cursor.getString(21);
                mStructureStatus = cursor.getInt(22);
			}

			// The page counts as loaded even when no row was found, so isExist is the only sign of
			// a missing page.
			_loaded = true;
			_dirty = false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// Get and validate dynamic attributes defined for page.
		List<DynamicAttribute> attributes = ZCPageAttribute.getAttributeListForPage(_primaryKey);
		// Runs after the cursor is closed, and also when the page row was not found.
		mDynamicAttributesMap = new AttributeValidator(attributes).validatePageAttributes();
	}
	
	/**
	 * save changes to database
	 */
	public void save()
	{
		if (_dirty)
		{
			// The three date fields are dereferenced below, so a dirty page must have been loaded
			// before save() is called.
			SQLiteDatabase database = EMApplication.getWriteableDatabase();
			
			ContentValues row = new ContentValues();
			row.put("NAME", _name);
			row.put("DESCRIPTION", _description);
			row.put("VERSION", _version);
			// Dates go back as fractional seconds, the inverse of the multiplication in load().
			row.put("CREATED_DATE", _createdDate.getTime() / 1000.0);
			row.put("CREATED_BY", _createdBy);
			row.put("MODIFIED_DATE", _modifiedDate.getTime() / 1000.0);
			row.put("IS_DISABLED", _isDisabled);
			row.put("REFERENCE_ID_1", _referenceId1);
			row.put("REFERENCE_ID_2", _referenceId2);
			row.put("REFERENCE_ID_3", _referenceId3);
			row.put("REFERENCE_ID_4", _referenceId4);
			row.put("REFERENCE_ID_5", _referenceId5);
			row.put("IS_LOCKED", _isLocked);
			// With no icon the ICON column is left out of the update, so a stored icon is kept
			// rather than cleared.
			if (_icon != null)
			{
				row.put("ICON", Util.getBitmapAsByteArray(_icon));
			}
			row.put("LABEL", _label);
			row.put("IS_SUB", _isSub);
			row.put("LAST_RECORD_DATE", _lastRecordDate.getTime() / 1000.0);
			row.put("IS_LOOKUP", _isLookup);
			row.put("SORT_ORDER", _sortOrder);
			row.put("PAGE_JAVASCRIPT", _pageJavascript);
            row.put("STRUCTURE_STATUS", mStructureStatus);
			
			database.update("ZCPage", row, "ID=?", new String[] { Long.toString(_primaryKey) });
			_dirty = false;
		}
		
		// Runs whether or not anything was written: it releases the dates and the decoded bitmap
		// and clears _loaded, so the object must be loaded again before those fields are read.
		_createdDate = null;
		_modifiedDate = null;
		_icon = null;
		_loaded = false;
	}
	
	/**
	 * remove from system
	 */
	public void deleteFromDatabase()
	{
		ZLog.d("ZCPage", "Deleting page " + _primaryKey);
		SQLiteDatabase database = EMApplication.getWriteableDatabase();
		// Dependencies go first because their filter finds the page's rows in ZCElement, which the
		// next statement deletes.
		database.delete("ZCElementDependency", "PARENT_ELEMENT_ID in (SELECT ID FROM ZCElement where PAGE_ID=?)",
				new String[] { Long.toString(_primaryKey) });
		database.delete("ZCElement", "PAGE_ID=?", new String[] { Long.toString(_primaryKey) });
		database.delete("ZCPage", "ID=?", new String[] { Long.toString(_primaryKey) });
	}
	
	/**
	 * Display field config in database<br/>
	 * DISPLAYFIELD=0;<br/>
	 * @return indexes in display field config
	 */
	public int[] getDisplayFieldIndex()
	{
		// Example: with a second reference id of SORTFIELD=1A;DISPLAYFIELD=2, x,4 the match is "2,
		// x,4" and the result is [2, 4], with the unparsable x skipped; with no reference id the
		// default is [0, 1, 2], and with one lacking DISPLAYFIELD it is [0]. The reference id is
		// only set by load(), so call this after loading.
		if (mDisplayFieldIndexList == null)
		{
			ArrayList<Integer> indexList = new ArrayList<Integer>();
			String displayField = "0,1,2";
			if (_referenceId2 != null)
			{
				// [^;]+ stops at the next semicolon, so other KEY=value settings in the same
				// string are left out.
				Pattern pattern = Pattern.compile("DISPLAYFIELD=([^;]+)");
				Matcher matcher = pattern.matcher(_referenceId2);
				if (matcher.find())
				{
					displayField = matcher.group(1);
				}
				else
				{
					displayField = "0";
				}
			}
			
			String[] tokens = displayField.split(",");
			for (int i = 0; i < tokens.length; i++)
			{
				try
				{
					indexList.add(Integer.parseInt(tokens[i].trim()));
				}
				catch (Exception e)
				{
					continue;
				}
			}
			
			mDisplayFieldIndexList = ArrayUtils.toPrimitive(indexList.toArray(new Integer[indexList.size()]));
		}
		
		return mDisplayFieldIndexList;
	}
	
	/**
	 * Sort field config in database<br/>
	 * SORTFIELD=0A,3D,5D<br/>
	 * @return element ids of the sort fields, negative for descending order
	 */
	public long[] getSortFieldElementIdList()
	{
		if (mSortFieldElementIdList == null)
		{
			ArrayList<Long> elementIdList = new ArrayList<Long>();
			String sortField = "";
			if (_referenceId2 != null)
			{
				Pattern sortFieldPattern = Pattern.compile("SORTFIELD=([^;]+)");
				Matcher sortFieldMatcher = sortFieldPattern.matcher(_referenceId2);
				if (sortFieldMatcher.find())
				{
					sortField = sortFieldMatcher.group(1);
				}
			}
			
			if (sortField.length() != 0)
			{
				// Tokens are positions in the page's elements ordered by sort order, not element
				// ids; each position is mapped to that element's primary key.
				ZCElement[] elementsForPage = ZCElement.getElementForPageBySortOrder(_primaryKey);
				String[] tokens = sortField.split(",");
				// find() is not anchored and the suffix is optional, so a bare number counts as
				// ascending.
				Pattern pattern = Pattern.compile("([0-9]+)([ad]?)");
				for (int i = 0; i < tokens.length; i++)
				{
					try
					{
						// Lower-casing lets upper-case A and D suffixes match the pattern.
						String tokenTrimmed = tokens[i].trim().toLowerCase(Locale.US);
						Matcher matcher = pattern.matcher(tokenTrimmed);
						if (matcher.find())
						{
							int fieldIndex = Integer.parseInt(matcher.group(1));
							boolean isAsc = matcher.group(2).equals("d") == false;
							// For SORTFIELD=0A,3D, if element 0 has key 17 and element 3 has key
							// 42, the result is [17, -42]; an index beyond the element array
							// throws, and the catch logs it and skips the token.
							elementIdList.add(elementsForPage[fieldIndex].getPrimaryKey() * (isAsc ? 1 : -1));
						}
					}
					catch (Exception ex)
					{
						ZLog.d("ZCPage", "Could not parse sort field: " + tokens[i]);
						continue;
					}
				}
			}
			
			mSortFieldElementIdList = ArrayUtils.toPrimitive(elementIdList.toArray(new Long[elementIdList.size()]));
		}
		
		return mSortFieldElementIdList;
	}
	
	/**
	 * Check if there is any location elements defined
	 */
	public boolean isLocationChangeAllowed()
	{
		// True when the page has at least one element of data type 44.
		return ZCElement.getElementForPageByDataType(_primaryKey, 44).length > 0;
	}

	/**
	 * Matches PAGETYPE_INFO anywhere in the first reference id, so other text may surround it; a
	 * null id means the page is not informative.
	 */
	public boolean isInformative() {

		if (_referenceId1 == null)
		{
			return false;
		}

		return _referenceId1.contains("PAGETYPE_INFO");
	}

    /**
     * Resetting every row to 0 makes isValidPageStructure() rerun its checks; instances already
     * loaded keep their old mStructureStatus until they are loaded again.
     */
    public static void initializeAllPagesStructureStatus()
    {
        ZLog.d("ZCPage", "Initial all pages status = 0");
        SQLiteDatabase writeDatabase = EMApplication.getWriteableDatabase();
        writeDatabase.execSQL("UPDATE ZCPage SET STRUCTURE_STATUS = 0");
    }

    /**
     * Writes the STRUCTURE_STATUS column at once instead of going through the dirty flag and
     * save(); an unchanged status skips the write.
     */
    public void setStructureStatus( int newStatus )
    {
        if( newStatus == mStructureStatus )
        {
            return;
        }

        ZLog.d("ZCPage", "Set page structure status = " + newStatus + " for page = " + _primaryKey );
        mStructureStatus = newStatus;

        SQLiteDatabase database = EMApplication.getWriteableDatabase();
        ContentValues row = new ContentValues();
        row.put("STRUCTURE_STATUS", newStatus);
        database.update("ZCPage", row, "ID=?", new String[] { Long.toString(_primaryKey) });
    }

    /**
     * Validation has three stages and stops at the first failure; the outcome is stored as 1 or -1
     * through setStructureStatus(), so later calls answer from the cached status.
     */
    public boolean isValidPageStructure()
    {
        ZLog.d("ZCPage", "ZCPage check is valid page structure current status = " + mStructureStatus );
        // Only status 0 triggers the checks; 1 returns true, and -1 or any other value returns
        // false without rechecking.
        if( mStructureStatus == 0 )
        {
            Boolean isValid = true;

            if( isValid )
            {
                // get all option list elements and check their option list
                ArrayList<ZCElement> arrayElements = new ArrayList<ZCElement>();
                // The elements of these four data types are checked for a referenced option list.
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 8))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 7))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 36))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 9))));

                for( ZCElement element : arrayElements )
                {
                    element.load();

                    Long optionListID = element.getOptionListId();
                    // An id of zero or less means no option list is referenced, which does not
                    // fail the page; a referenced list must exist and have structure status 1.
                    if( optionListID <= 0 )
                    {
                        continue;
                    }

                    ZCOptionList optionList = new ZCOptionList(optionListID);
                    optionList.load();

                    if( !optionList.isExist || optionList.mStructureStatus != 1 )
                    {
                        isValid = false;
                        break;
                    }
                }

                arrayElements.clear();
            }

            if( isValid )
            {
                // get all lookup elements
                ArrayList<ZCElement> arrayElements = new ArrayList<ZCElement>();
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 1))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 19))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 16))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 33))));
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 2))));

                for( ZCElement element : arrayElements )
                {
                    element.load();

                    // Only elements marked as lookups are checked: the target page is found by
                    // name, then the target column by name within that page, and a 0 from either
                    // lookup fails the page.
                    if( !element.isLookUp() )
                    {
                        continue;
                    }

                    Long pageID = ZCPage.getPageIdFromPageName( element.getSmartTblSearch() );
                    Long elementID = ZCElement.getElementIdFromElementName( element.getSmartTblSearchCol(), pageID );
                    if( pageID == 0 || elementID == 0 )
                    {
                        isValid = false;
                        break;
                    }
                }

                arrayElements.clear();
            }

            if( isValid )
            {
                // get all subforms
                ArrayList<ZCElement> arrayElements = new ArrayList<ZCElement>();
                arrayElements.addAll(new ArrayList<ZCElement>(Arrays.asList(ZCElement.getElementForPageByDataType(_primaryKey, 18))));

                for( ZCElement element : arrayElements )
                {
                    element.load();

                    if( arrayElements.size() <= 0 )
                    {
                        continue;
                    }

                    // The element's data size serves as the subform's page id; the subform is
                    // validated recursively, which also stores its own status.
                    ZCPage subformPage = new ZCPage(element.getDataSize());
                    subformPage.load();
                    if( !subformPage.isExist || !subformPage.isValidPageStructure() )
                    {
                        isValid = false;
                        break;
                    }
                }

                arrayElements.clear();
            }

            ZLog.d("ZCPage", "ZCPage is valid page structure result = " + isValid );
            // Persisted, so this object and any page loaded later skip the checks until
            // initializeAllPagesStructureStatus() resets the column.
            int newStatus = isValid ? 1 : -1;
            setStructureStatus( newStatus );

            return isValid;
        }
        else if( mStructureStatus == 1 )
        {
            return true;
        }

        return false;
    }
}
