/*
 * Loads form element definitions from the app's encrypted SQLite database and turns stored answer
 * values into display text. The static finders query the ZCElement table by page and return
 * instances that hold only their id and position. load() must run before most other use: it fills
 * every field from a query that joins localized labels, then reads the dependency list, the
 * validated dynamic attributes and a number format derived from the step value. getDisplayData
 * picks a formatter by the loaded data type and falls back to plain text for unlisted types.
 * setAttachmentLink writes straight through to the database, while the other setters only change
 * memory.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.AttributeValidator;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class ZCElement {
	/**
	 * Filled by load() from the AttributeValidator result and null until then;
	 * getDisplayData(Object) passes it on, and time formatting reads the 12/24 hour key from it.
	 */
	private java.util.Map<String, Object> mDynamicAttributesMap;
	/**
	 * The pattern "#" has no fraction digits, so until load() finds a decimal step value, numbers
	 * are rounded to whole numbers, for example 2.7 formats as "3".
	 */
	private DecimalFormat mNumberDecimalFormat = new DecimalFormat("#", new DecimalFormatSymbols(Locale.US)); // DecimalFormat to use when not localizing output.
	/**
	 * Uses the default locale's symbols; load() replaces it together with the US-symbol format so
	 * both keep the same precision.
	 */
	private DecimalFormat mLocalizedNumberDecimalFormat = new DecimalFormat("#"); // DecimalFormat to use when localizing output.
    /**
     * Created lazily, either by initializeOptionList(), which also loads it, or by the display
     * helpers, which only construct it.
     */
    ZCOptionList _optionList;
    /**
     * _loaded makes load() run once; _dirty is set by the setters and cleared by load() and after
     * the attachment link write.
     */
    boolean _loaded, _dirty;
    private long _primaryKey;
    private int _pageId;
    private String _name;
    private String _description;
    private int _version;
    private Date _createdDate;
    private String _createdBy;
    private Date _modifiedDate;
    private String _modifiedBy;
    private String _columnName;
    private int _dataType;
    private int _dataSize;
    private String _widgetType;
    private String _label;
    private String _unitOfMeasurement;
    private int _sortOrder;
    private long _optionListId;
    private String _defaultValue;
    private String _lowValue;
    private String _highValue;
    private boolean _isNotable;
    private boolean _isRequired;
    private boolean _isConditional;
    private int _conditionalElementId;
    private String _conditionalValue;
    private boolean _isServerValidate;
    private String _clientValidation;
    private boolean _isDisabled;
    private String _referenceId1;
    private String _referenceId2;
    private String _referenceId3;
    private String _referenceId4;
    private String _referenceId5;
    private String _dynamicValue;
    private String _dynamicLabel;
    private String _attachmentLink;
    private boolean _isReadOnly;
    private String _validationMessage;
    private String _smartTblSearch;
    private String _smartTblSearchCol;
    private Bitmap _labelIcon;
    private int _keyboardType;
    /**
     * _isShowing and _isUpdated live only in memory; their setters never write to the database.
     */
    boolean _isShowing;
    boolean _isUpdated;
    /**
     * Stays null unless loadNotifyElementList() finds at least one dependency row.
     */
    private List<Long> _notifyElementList;
    /**
     * Position in the array built by a page finder, counted from 0 in sort order.
     */
    int _internalIndex;
    private boolean mShouldHideTyping;
	private boolean mIsEncrypt; // The actual encrypt value for this element
    /**
     * Filled lazily by loadActionOptionList(), and only for data type 24.
     */
    private ZCUser[] _actionOptionList;
    // Load all the elements for page in the sort order, keyed by element id

    public static HashMap<Long, ZCElement> getElementsForPage(long pageId) {
        ZCElement[] elementArray = getElementForPageBySortOrder(pageId);
        // A LinkedHashMap keeps insertion order, so iterating the returned map follows the sort
        // order even though the declared type is HashMap.
        HashMap<Long, ZCElement> hashMap = new LinkedHashMap<Long, ZCElement>(elementArray.length);

        for (ZCElement currentElement : elementArray) {
            hashMap.put(currentElement.getPrimaryKey(), currentElement);
        }

        return hashMap;
    }

    // Load all the elements for page in the sort order
    public static ZCElement[] getElementForPageBySortOrder(long pageId)  {
        SQLiteDatabase database = EMApplication.getDatabase();
        // The IS_DISABLED IS NULL test is needed because NULL<>1 evaluates to NULL in SQL, which
        // would drop rows with no flag; the CAST makes "10" sort after "2" instead of in text
        // order.
        String selectStatement =
                "SELECT ID FROM ZCElement " +
                        "WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? " +
                        "ORDER BY CAST(SORT_ORDER as INTEGER)";

        Cursor cursor = database.rawQuery(selectStatement, new String[]{Long.toString(pageId)});
        try {
            ArrayList<ZCElement> elementArrayList = new ArrayList<ZCElement>();

            // Each element gets only its id and index here, so callers must call load() before
            // reading any other field.
            if (cursor.moveToFirst()) {
                int currentInternalIndex = 0;

                do {
                    long elementId = cursor.getLong(0);
                    ZCElement zcElement = new ZCElement(elementId);
                    zcElement.setInternalIndex(currentInternalIndex++);
                    elementArrayList.add(zcElement);
                } while (cursor.moveToNext());
            }

            ZCElement[] elementArray = new ZCElement[elementArrayList.size()];
            // An empty result gives a zero-length array, never null.
            return elementArrayList.toArray(elementArray);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get all the ZCElements from that page with the given datatype
     * @param pageId the iform pageid
     * @param dataType the datatype we are looking for
     * @return an array of all the elements with the given datatype on given page
     */
    public static ZCElement[] getElementForPageByDataType(final long pageId, final int dataType)  {
        SQLiteDatabase database = EMApplication.getDatabase();
        
        // Build select statement
        String selectStatement = "SELECT ID FROM ZCElement " +
                "WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND " +
                "PAGE_ID=? AND " +
                "DATA_TYPE=? " +
                "ORDER BY CAST(SORT_ORDER as INTEGER)";
        // Both parameters are bound as strings; disabled rows are excluded and order follows the
        // numeric sort order, as in the page finder above.
        Cursor cursor = database.rawQuery(selectStatement, new String[]{Long.toString(pageId), Integer.toString(dataType)});
        
        try {
            ArrayList<ZCElement> elementArrayList = new ArrayList<ZCElement>();

            if (cursor.moveToFirst()) {
                int currentInternalIndex = 0;

                do {
                    long elementId = cursor.getLong(0);
                    ZCElement zcElement = new ZCElement(elementId);
                    zcElement.setInternalIndex(currentInternalIndex++);
                    elementArrayList.add(zcElement);
                } while (cursor.moveToNext());
            }

            ZCElement[] elementArray = new ZCElement[elementArrayList.size()];
            return elementArrayList.toArray(elementArray);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Gets the id of the element given the element name and page id. Since element names are unique 
	 * within page, the result will be the element id of the only element that matches. returns 0 if this 
	 * element is not found.
	 * @param elementName	The name of the element to get id of
	 * @param pageId	The id of the page in which to search for the element
	 * @return	The element id of the given element
	 */
    public static long getElementIdFromElementName(String elementName, long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        // Unlike the page finders, this query does not skip disabled elements.
        String selectStatement = "SELECT ID FROM ZCElement WHERE NAME=? AND PAGE_ID=?";
        long resultElementId = 0;
        
        Cursor cursor = database.rawQuery(selectStatement, new String[]{elementName, Long.toString(pageId)});
        
        try{
        // The loop keeps the last id read; with names unique per page that is the single match,
        // and with no match the initial 0 is returned.
        if (cursor.moveToFirst()) {
            do {
                resultElementId = cursor.getLong(0);
            } while (cursor.moveToNext());
        }
        return resultElementId;
    } finally {
        if (cursor != null) {
            cursor.close();
        }
    }
    }

	
	/**
	 * Get a list of iForm's element names that use option lists given a page id and an option list id.
	 * Returns an empty List if no element is using the selected optionlist
	 * 
	 * @param pageId The iForm page that contain iForm elements
	 * @param optionListId The optionlist id
	 */
	public static List<String> getElementNamesThatUseOptionListsByPageId(long pageId, long optionListId) {
	    SQLiteDatabase database = EMApplication.getDatabase();
	    List<String> list = new ArrayList<String>();
	    String [] selectedColumns = new String[]{"NAME"};
	    String select = "PAGE_ID=? AND OPTION_LIST_ID=?";
	    String [] selectArgs = new String[]{String.valueOf(pageId), String.valueOf(optionListId)};
	    // All elements on the page are searched, disabled ones included.
	    Cursor cursor = database.query("ZCElement", selectedColumns, select, selectArgs, null, null, null);
	    try {
	        while (cursor.moveToNext()) {
	            list.add(cursor.getString(cursor.getColumnIndex("NAME")));
	        }
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	    return list;
	}
	
	/**
	 * Get a map of iForm's element names and its associated datatype given a page id and a list of iForm element names.
	 * Returns an empty map if no element was found
	 * 
	 * @param pageId The iForm page that contain iForm elements
	 * @param namesList A {@link List} with iForm element names.
	 */
    public static Map<String,Integer> getElementNameDataTypeMapFromNamesAndPageId(final long pageId, final List<String> namesList) {
        Map<String, Integer> returnMap = new HashMap<String, Integer>();
        SQLiteDatabase database = EMApplication.getDatabase();
        // Select clause
        String[] selectedColumns = new String[] {"DATA_TYPE"};
        // Select statement
        String select = "PAGE_ID=? AND NAME=?";
        // One cursor variable serves every name; the finally block closes each cursor before the
        // next query opens.
        Cursor cursor = null;
        for (String elementName : namesList) {
        // Where clause
        String[] selectArgs = new String[] {String.valueOf(pageId), elementName};
        try {
            cursor = database.query("ZCElement", selectedColumns, select, selectArgs, null, null, null);
            // Names with no row, or with more than one row, are left out of the map; a name
            // repeated in namesList just writes the same key again.
            if (cursor.getCount() == 1 && cursor.moveToFirst()) { 
                returnMap.put(elementName, cursor.getInt(cursor.getColumnIndex("DATA_TYPE")));
            }
        } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return returnMap;
    }

    public boolean isLookUp() {
        // Both the search value and its column must be non-empty; load() turns nulls into "", so
        // an unloaded element reports false.
        return !(_smartTblSearch == null || _smartTblSearch.length() <= 0 || _smartTblSearchCol == null || _smartTblSearchCol.length() <= 0);
    }
   
    public boolean isElementEncrypted(){
    	return mIsEncrypt;
    }

    public ZCElement(long primaryKey) {
        _primaryKey = primaryKey;
    }

    public int getPageId() {
        return _pageId;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getValidationMessage() {
        return _validationMessage;
    }

    public int getDataType() {
        return _dataType;
    }
    
    public int getDataSize() {
        return _dataSize;
    }
    
    public String getWidgetType() {
        return _widgetType;
    }

    public String getLabel() {
        return _label;
    }

    public int getSortOrder() {
        return _sortOrder;
    }

    public long getOptionListId() {
        return _optionListId;
    }

    public String getLowValue() {
        return _lowValue;
    }

    public String getHighValue() {
        return _highValue;
    }

    public String getDynamicValue() {
        return _dynamicValue;
    }

    public boolean hasDynamicValue() {
        return _dynamicValue != null && _dynamicValue.length() > 0;
    }
    
    public String getDynamicLabel(){
        return _dynamicLabel;
    }

    public boolean hasDynamicLabel(){
        return _dynamicLabel != null && _dynamicLabel.length() > 0;
    }

    public Boolean isReadOnly() {
        return _isReadOnly;
    }

    public Boolean isRequired() {
        return _isRequired;
    }

    public String getConditionalValue() {
        return _conditionalValue;
    }

    public String getClientValidation() {
        return _clientValidation;
    }

    public Boolean isDisabled() {
        return _isDisabled;
    }

    public String getReferenceId1() {
        return _referenceId1;
    }

    public String getReferenceId4() {
        return _referenceId4;
    }

    public String getReferenceId5() {
        return _referenceId5;
    }
    
    public DecimalFormat getNumberDecimalFormat() {
    	return getNumberDecimalFormat(true);
    }
    
    /**
     * true selects the default-locale format and false the US-symbol format; both carry the
     * precision set in load().
     */
    public DecimalFormat getNumberDecimalFormat(boolean localize) {
    	return localize ? mLocalizedNumberDecimalFormat : mNumberDecimalFormat;
    }
   
    public String getAttachmentLink() {
        return _attachmentLink;
    }    
    public void setAttachmentLink(String newAttLink) {
        // A null or unchanged link returns without touching the database.
        if (newAttLink == null || newAttLink.equals(_attachmentLink)) { return; }
        // _dirty is true only while the update runs; if the update throws, it stays true.
        _dirty = true;
        _attachmentLink = newAttLink;
        ContentValues cv = new ContentValues();
        cv.put("ATTACHMENT_LINK",_attachmentLink);
        SQLiteDatabase database = EMApplication.getDatabase();
        // The row is matched on ID, so only this element's stored link changes.
        database.update("ZCElement", cv, "ID=?", new String[] {String.valueOf(_primaryKey)});
        _dirty = false;
    }
  
    public String getSmartTblSearchCol() {
        return _smartTblSearchCol;
    }

    public String getSmartTblSearch() {
        return _smartTblSearch;
    }
    
    public Boolean isShowing() {
        return _isShowing;
    }

    public void setIsShowing(Boolean newIsShowing) {
        // The argument must not be null: unboxing it for the comparison would throw
        // NullPointerException.
        if (_isShowing == newIsShowing) { return; }
        _dirty = true;
        this._isShowing = newIsShowing;
    }

    public void setIsUpdated(Boolean newIsUpdated) {
        // Same rule as setIsShowing: a null argument fails on unboxing, and an equal value leaves
        // _dirty unchanged.
        if (_isUpdated == newIsUpdated) { return; }
        _dirty = true;
        this._isUpdated = newIsUpdated;
    }

    public void setInternalIndex(int internalIndex) {
        this._internalIndex = internalIndex;
    }

    public Bitmap getLabelIcon() {
        return _labelIcon;
    }

    public int getKeyboardType() {
        return _keyboardType;
    }

    public long getPrimaryKey() {
        return _primaryKey;
    }

    public List<Long> getNotifyElementList() {
        return _notifyElementList;
    }

    public ZCOptionList getOptionList() {
        return _optionList;
    }
    
    public void setOptionList(ZCOptionList optionList) {
    	_optionList = optionList;
    }               
        
    public void initializeOptionList() {
    	// Init optionlist
		if (_optionList == null && _optionListId != 0) {
			_optionList = new ZCOptionList(_optionListId);
			_optionList.load();
		}
	}

    public boolean shouldHideTyping() {
        return mShouldHideTyping;
    }

    public ZCUser[] getActionOptionList() {
        return _actionOptionList;
    }

    /**
     * Returns the element's dynamic attributes as a map. The values in this map may be
     * of any type, and must be casted to their respective types in order to be used.
     * @return A map of the element's dynamic attributes.
     */
    public java.util.Map<String, Object> getDynamicAttributesMap() {
    	return mDynamicAttributesMap;
    }
    
    public String getOptionListDisplayData(Object value, boolean getKey) {
    	ZLog.v("ZCElement", "Getting optionlist display data " + value);
    	String stringValue = "";
    	// Only Number and String values are translated; any other type yields "".
    	if (value != null && (value instanceof Number || value instanceof String)) { 
    		// A negative number or an empty string counts as no selection and yields "".
    		if ((value instanceof Number && ((Number) value).intValue() >= 0) 
					|| (value instanceof String && !((String) value).isEmpty())) {
	            if (_optionList == null) {
	            	_optionList = new ZCOptionList(_optionListId);
	            }
	            if (value instanceof Number) {
	            	// A number is taken as the option's sort order, and getKey chooses between the
	            	// key and the label at that position.
	            	int sortOrder = ((Number) value).intValue();
	            	stringValue = getKey ? _optionList.getKeyForSortOrder(sortOrder) : _optionList.getLabelForSortOrder(sortOrder);
	            } else if (value instanceof String) {
	            	// A string is taken as a key. With getKey the key itself is returned only if a
	            	// label exists for it: key "A" with label "Alpha" gives "Alpha" or "A", and an
	            	// unknown key gives "" through the null check below.
	            	stringValue = _optionList.getLabelForKey((String)value);
	            	if (getKey) {
	            		stringValue = (stringValue != null) ? (String)value : null;
	            	}
	            }
                stringValue = (stringValue != null)? stringValue : "";
    		}
        }
        
        return stringValue;
    }
    
    public String getMultiSelectDisplayData(Object value, boolean getKey) {
    	ZLog.v("ZCElement", "Getting multiselect display data " + value);
    	String stringValue = "";
        // Two shapes are accepted: an Integer[] of per-position flags, or a HashMap whose keys are
        // option keys.
        if (value != null && (value instanceof Integer[] || value instanceof HashMap)) {
        	if ((value instanceof Integer[] && ((Integer[]) value).length != 0) ||
        			(value instanceof HashMap && !((HashMap<String, Object>) value).isEmpty())) {
	            if (_optionList == null) {
	                _optionList = new ZCOptionList(_optionListId);
	            }
	            List<String> optionsList = new ArrayList<String>();
	            if (_optionList != null) {
            		if (value instanceof Integer[]) {
            			Integer[] multioptionListKeyIndexArray  = (Integer[])value; 
        	            for (int i = 0; i < multioptionListKeyIndexArray.length; i++) {
        	                // An entry above 0 marks position i as selected, and i is used as the
        	                // sort order; {0, 1, 1} selects the options at positions 1 and 2.
        	                if (multioptionListKeyIndexArray[i] > 0) {
        	                	String optionListValue = getKey ? _optionList.getKeyForSortOrder(i) : _optionList.getLabelForSortOrder(i);
        	                    if (optionListValue != null) {
            	                    optionsList.add(optionListValue);
        	                    }
        	                }
        	            }
            		} else if (value instanceof HashMap) {
            			// Sort keys on their sort order, then get the display data
            			TreeMap<Integer, String> sortedOptionsMap = new TreeMap<Integer, String>();
            			// The TreeMap orders keys by sort order ascending; keys with sort order -1
            			// are dropped, as are keys whose label lookup returns null.
            			Set<String> selectedValuesUnsorted = ((HashMap<String, Object>) value).keySet();
            			int sortOrder;
            			for(String option : selectedValuesUnsorted) {
            				sortOrder = _optionList.getSortOrderForKey(option);
            				if (sortOrder == -1) { 
            					option = null;
            				} else if(!getKey) {
            					option = _optionList.getLabelForKey(option);
            				}
            				if (option != null) {
            					sortedOptionsMap.put(sortOrder, option);
            				}
            			}
            			Set<Integer> sortedSet = sortedOptionsMap.keySet();
            			for (Integer currentSortOrder : sortedSet) {
            				optionsList.add(sortedOptionsMap.get(currentSortOrder));
            			}
            		}
            	}
	            // Entries are joined with ", ", so two selections give "Red, Blue"; an empty list
	            // gives "".
	            stringValue = StringUtils.join(optionsList.toArray(new String [optionsList.size()]), ", ");
        	}
        }
        
        return stringValue;
    }
    
    public String getDisplayData(Object value, boolean shouldHideText, java.util.Map<String, Object> attributesMap) {
    	// Option lists are shown as labels by default.
    	return getDisplayData(value, false, shouldHideText, attributesMap);
    }
    
    public String getDisplayData(Object value) {
    	// Uses the element's own attributes map, so load() must have run for the time types.
    	return getDisplayData(value, false, false, mDynamicAttributesMap);
    }
    
    /**
     * Formats the value according to the element's datatype and returns a {@link String}.
     * @param value The value to format
     * @param shouldTranslateOptionListValues Indicates whether option list values are represented as key (true) or label (false).
     * @param shouldHideText Indicates whether plain text output is masked with bullet characters.
     * @param dynamicAttributesMap a {@link Map<String, Object>} that contains the element's dynamic attributes; the 12/24 hour setting is read from it for time fields
     * @return The formatted value as a {@link String}. **/
    public String getDisplayData(Object value, boolean shouldTranslateOptionListValues, boolean shouldHideText, java.util.Map<String, Object> dynamicAttributesMap) {
    	String returnedString = null;
    	// value.equals("") is true only for an empty String; every other type goes through the
    	// data type switch.
    	if (value == null || value.equals("")) {
    		returnedString = "";
    	} else {
            switch (_dataType) {
                case 3:
                    returnedString = (value instanceof Date) ? EMApplication.DefaultDateFormat.format(value) : "";
                    break;
                case 4:
                	// The map must be non-null for types 4 and 5. Only the exact string "24hr"
                	// selects 24-hour output, and a missing key gives 12-hour.
                	boolean is24Hours = "24hr".equals(dynamicAttributesMap.get("12_24_hour_time"));
                	if (value instanceof java.util.Date) {
                		// The Date is converted through epoch milliseconds into a LocalDateTime in
                		// the device's default zone before formatting.
                		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) value).getTime()), ZoneId.systemDefault());
                		returnedString = is24Hours ? ldt.format(EMApplication.sTimeFormat24Hour) : ldt.format(EMApplication.sTimeFormat12Hour);
                	} else {
                		returnedString = "";
                	}
                    break;
                case 5:
                	// Check if it has time format
                	boolean is24h = "24hr".equals(dynamicAttributesMap.get("12_24_hour_time"));
                	if (value instanceof Date) {
                		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) value).getTime()), ZoneId.systemDefault());
                		returnedString = is24h ? ldt.format(EMApplication.sDateTimeFormat24Hour) : ldt.format(EMApplication.sDateTimeFormat12Hour);
                	}
                    break;
                case 7:
                case 8:
                    // Types 7 and 8 share the option list path; shouldTranslateOptionListValues is
                    // passed as getKey.
                    returnedString = getOptionListDisplayData(value, shouldTranslateOptionListValues);
                    break;
                case 9:
                    returnedString = getMultiSelectDisplayData(value, shouldTranslateOptionListValues);
                    break;
                case 10:
                case 46:
                    // Uses the step value precision set up in load()
                    returnedString = getNumberDecimalFormat().format(value);
                    break;
                case 11:
                    // Types 11, 13 and 28 show "CAPTURED" and type 12 shows "SIGNED", whatever the
                    // stored content.
                    returnedString = "CAPTURED";
                    break;
                case 12:
                    returnedString = "SIGNED";
                    break;
                case 13:
                    returnedString = "CAPTURED";
                    break;
                case 24:
                    returnedString = getNonOptionListDisplayData(value);
                    break;
                case 28:
                    returnedString = "CAPTURED";
                    break;
                case 37:
                    returnedString = getLocationElementDisplayString(value);
                    break;
                case 41:
                    // The probe's last reading, as saved
                    returnedString = value.toString();
                    break;
                case 47:
                	if (value instanceof ZCTimer) { 
                		// A running or stopped timer is shown as its elapsed nanoseconds formatted
                		// by Util, while a Double is printed with String.valueOf.
                		long elapsedTimeNanos = ((ZCTimer) value).getElapsedTimeNanos();
                		returnedString = Util.formatNanoseconds(elapsedTimeNanos);
                	} else if (value instanceof Double) {
                		returnedString = String.valueOf(value);
                	}
                	break;
                default:
                	if (value instanceof Number) {
                		// The US-locale pattern "0.#############" prints up to 13 fraction digits,
                		// no trailing zeros and no grouping: 1234.5 gives "1234.5" and 7.0 gives
                		// "7".
                		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
                		// This catches every number value that doesn't require special treatment, like integers for example
                        format.applyPattern("0.#############");
                        returnedString = format.format(value);
                    } else {
                    	returnedString = value.toString();
                    }
                    // If the text has to be hidden, just print the bullet point characters
                    if (shouldHideText) {
                    	// Masking keeps the length: "abc" becomes "•••".
                    	int length = returnedString.length();
                    	StringBuilder pointChars = new StringBuilder(length);
                    	// Repeat "•" for the length of the string
                    	for (int i = 0; i < length; i++) {
                    		pointChars.append("•");
                    	}
                    	returnedString = pointChars.toString();
                    }
                    break;
            }
    	}
    	return returnedString;
    }

    public String getLocationElementDisplayString(Object value) {
        String locationText = "";
        if (value != null && !value.equals("")) {
            // The value is read as comma-separated "name:value" parts, and at least two parts are
            // needed, otherwise "" is returned.
            String[] coordinateComponents = value.toString().split(",");
            if (coordinateComponents.length > 1) {
            	StringBuilder builder = new StringBuilder();
                for (int i = 0; i < coordinateComponents.length; i++) {
                    // The limit of 2 splits at the first colon only, so values that contain colons
                    // stay whole; parts without a colon are skipped.
                    String[] locationStrings = coordinateComponents[i].split(":", 2);
                    if (locationStrings.length == 2) {
                        // The switch is on the part's position, not its name: position 5 and
                        // positions past 7 are dropped. "lat:1.5,lng:2.5" gives the latitude label
                        // with "1.5,\n" followed by the longitude label with "2.5,\n".
                        switch (i) {
                            case 0: builder.append(EMApplication.getInstance().getString(R.string.latitude) + locationStrings[1] + ",\n");
                                break;
                            case 1: builder.append(EMApplication.getInstance().getString(R.string.longitude) + locationStrings[1] + ",\n");
                                break;
                            case 2: builder.append(EMApplication.getInstance().getString(R.string.altitude) + locationStrings[1] + ",\n");
                                break;
                            case 3: builder.append(EMApplication.getInstance().getString(R.string.speed) + locationStrings[1] + ",\n");
                                break;
                            case 4: builder.append(EMApplication.getInstance().getString(R.string.accuracy) + locationStrings[1] + ",\n");
                                break;
                            case 6: builder.append(EMApplication.getInstance().getString(R.string.provider) + locationStrings[1] + ",\n");
                                break;
                            case 7: builder.append(EMApplication.getInstance().getString(R.string.time) + locationStrings[1]);
                                break;
                            default:
                                break;
                        }
                    }
                }
                locationText = builder.toString();
            }
        }        
        return locationText;
    }

    public String getNonOptionListDisplayData(Object value) {
        String stringValue = null;
        if (value != null) {
        	// A negative number or an empty string counts as no selection, and the result is "".
        	if (!(value instanceof Number && ((Number) value).intValue() < 0) && !(value instanceof String && ((String) value).isEmpty())) {
            	// Loads the user list only for data type 24; for other types it stays null and ""
            	// is returned.
            	loadActionOptionList();
            	if (_actionOptionList != null) {
            		// A string is treated as a user name and shown only if a user id above 0 is
            		// found for it.
            		if (value instanceof String) {
            			String userName = (String) value;
            			long userId = ZCUser.getUserIdByUserName(userName);
            			stringValue = userId > 0 ? userName : null;
            		} else if (value instanceof Long) {
            			ZCUser user = new ZCUser((Long) value);
            			String userName = user.getUserName();
            			stringValue = !userName.isEmpty() ? userName : null;
            		} else if (value instanceof Number) {
            			// Any other number is an index into the action option list; negatives were
            			// excluded above, and the length check keeps the lookup in range.
            			int optionListIndex = ((Number) value).intValue();
            			// checks if the index is a valid option list person
            			if (_actionOptionList.length > optionListIndex && _actionOptionList[optionListIndex] != null) {
            				String userName = _actionOptionList[optionListIndex].getUserName();
            				stringValue = !userName.isEmpty() ? userName : null;
            			}
            		}
            	}
        	}
        }
        // Every path without a match ends as "".
        stringValue = !(stringValue == null) ? stringValue : "";
        
        return stringValue;
    }
    
    private void loadActionUserOptionList() {
        // Fetches the users available to the signed-in user on this element's page.
        _actionOptionList = ZCUser.getAllUsersForUser(EMApplication.getUserName(), _pageId);
    }

    public void loadActionOptionList() {
        // The list is fetched once per element; later calls keep the cached array.
        if (_dataType == 24 && _actionOptionList == null) {
            loadActionUserOptionList();
        }
    }
    
    // Repopulate notify elements for element
    public void loadNotifyElementList() {
        SQLiteDatabase database = EMApplication.getDatabase();
        // Collects the ids of elements listed as dependents of this element in
        // ZCElementDependency.
        Cursor cursor = database.query("ZCElementDependency", new String[]{"NOTIFY_ELEMENT_ID"}, "PARENT_ELEMENT_ID=?",
                new String[]{Long.toString(_primaryKey)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
            	// The list is replaced only when rows exist; with no rows an earlier list, or
            	// null, is kept.
            	_notifyElementList = new ArrayList<>(cursor.getCount());
                do {
                    long notifyElementId = cursor.getLong(0);
                    _notifyElementList.add(notifyElementId);
                    ZLog.v("ZCElement", String.format(Locale.US, "%d => %d", _primaryKey, notifyElementId));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads an element with all of its information: iForm element properties, element attributes and appearance.
     */
    public void load() {
    	// Repeated calls do nothing once _loaded is set, and it is set only after the queries and
    	// the attribute validation have finished.
    	if (_loaded) { return; }
        
    	// Builds the label language code: language "zh" with ISO3 country "CHN" gives "zh-Hans",
    	// other Chinese locales give "zh-Hant", and all others use the bare language such as "fr".
    	String lang_code = Locale.getDefault().getISO3Country();
    	if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh") && lang_code.equalsIgnoreCase("CHN")) {
    		// zh-CN
    	    lang_code  = "zh-Hans";
    	} else if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
    	    lang_code  = "zh-Hant";
    	} else{
    		lang_code = Locale.getDefault().getLanguage();
    	}

        // Obtain the readable database instance
        SQLiteDatabase database = EMApplication.getDatabase();

        // Both left joins use the same language code; ifnull takes the first joined label, then
        // the second, then the element's own LABEL, so an element with no translation row still
        // gets a label.
        String selectStatement = "SELECT " +
                "e.ID, " +
                "e.PAGE_ID, " +
                "e.NAME, " +
                "e.DESCRIPTION, " +
                "e.VERSION, " +
                "e.CREATED_DATE, " +
                "e.CREATED_BY, " +
                "e.MODIFIED_DATE, " +
                "e.MODIFIED_BY, " +
                "e.COLUMN_NAME, " +
                "e.DATA_TYPE, " +
                "e.DATA_SIZE, " +
                "e.WIDGET_TYPE, " +
                "ifnull(el.LABEL, ifnull(el2.LABEL, e.LABEL)) AS LABEL, " +
                "e.UNIT_OF_MEASUREMENT, " +
                "e.SORT_ORDER, e.OPTION_LIST_ID, " +
                "e.DEFAULT_VALUE, " +
                "e.LOW_VALUE, " +
                "e.HIGH_VALUE, " +
                "e.IS_NOTABLE, " +
                "e.IS_REQUIRED, " +
                "e.IS_CONDITIONAL, " +
                "e.CONDITIONAL_ELEMENT_ID, " +
                "e.CONDITION_VALUE, " +
                "e.IS_SERVER_VALIDATE, " +
                "e.CLIENT_VALIDATION, " +
                "e.IS_DISABLED, " +
                "e.REFERENCE_ID_1, " +
                "e.REFERENCE_ID_2, " +
                "e.REFERENCE_ID_3, " +
                "e.REFERENCE_ID_4, " +
                "e.REFERENCE_ID_5, " +
                "e.DYNAMIC_VALUE, " +
                "e.ATTACHMENT_LINK, " +
                "e.IS_READONLY, " +
                "e.VALIDATION_MESSAGE, " +
                "e.SMART_TBL_SEARCH, " +
                "e.SMART_TBL_SEARCH_COL, " +
                "e.LABEL_ICON, " +
                "e.KEYBOARD_TYPE, " +
                "e.DYNAMIC_LABEL " +
                "FROM ZCElement AS e " +
                "left join ZCElementLabel AS el on e.PAGE_ID = el.PAGE_ID " +
                "AND e.ID = el.ELEMENT_ID " +
                "AND el.LANG_CODE=? " +
                "left join ZCElementLabel AS el2 on e.PAGE_ID = el2.PAGE_ID " +
                "AND e.ID = el2.ELEMENT_ID " +
                "AND el2.LANG_CODE=? " +
                "WHERE e.ID=?";

        // The language code is bound twice, once for each join, then the id; the column indexes
        // read below follow the SELECT order, with index 0 (ID) unused.
        Cursor cursor = database.rawQuery(selectStatement, new String[]{lang_code, lang_code, Long.toString(_primaryKey)});
        // Encryption and hide typing flags of the element
		Cursor cursorElement = database.query("ZCElement", new String[]{"IS_ENCRYPT", "IS_HIDE_TYPING"}, "ID=?",
				new String[]{String.valueOf(_primaryKey)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                _pageId = cursor.getInt(1);
                _name = cursor.getString(2);
                _description = cursor.getString(3);
                _version = cursor.getInt(4);
                // Stored timestamps are seconds; multiplying by 1000 gives the milliseconds Date
                // expects, so 1 becomes 1000.
                _createdDate = new Date(cursor.getLong(5) * 1000);
                _createdBy = cursor.getString(6);
                _modifiedDate = new Date(cursor.getLong(7) * 1000);
                _modifiedBy = cursor.getString(8);
                _columnName = cursor.getString(9);
                _dataType = cursor.getInt(10);
                _dataSize = cursor.getInt(11);
                // Null widget type, low and high values, validation message and search fields
                // become ""; the other text fields can stay null.
                _widgetType = cursor.getString(12) != null ? cursor.getString(12): "";
                _label = cursor.getString(13);
                _unitOfMeasurement = cursor.getString(14);
                _sortOrder = cursor.getInt(15);
                _optionListId = cursor.getInt(16);
                _defaultValue = cursor.getString(17);
                _lowValue = cursor.getString(18) != null ? cursor.getString(18) : "";
                _highValue = cursor.getString(19) != null ? cursor.getString(19) : "";
                // Flags are true only when the stored value is exactly 1; a NULL column reads as 0
                // and gives false.
                _isNotable = cursor.getInt(20) == 1;
                _isRequired = cursor.getInt(21) == 1;
                _isConditional = cursor.getInt(22) == 1;
                _conditionalElementId = cursor.getInt(23);
                _conditionalValue = cursor.getString(24);
                _isServerValidate = cursor.getInt(25) == 1;
                _clientValidation = cursor.getString(26);
                _isDisabled = cursor.getInt(27) == 1;
                _referenceId1 = cursor.getString(28);
                _referenceId2 = cursor.getString(29);
                _referenceId3 = cursor.getString(30);
                _referenceId4 = cursor.getString(31);
                _referenceId5 = cursor.getString(32);
                _dynamicValue = cursor.getString(33);
                _attachmentLink = cursor.getString(34);
                _isReadOnly = cursor.getInt(35) == 1;
                _validationMessage = cursor.getString(36) != null ? cursor.getString(36) : "";
                _smartTblSearch = cursor.getString(37) != null ? cursor.getString(37) : "";
                _smartTblSearchCol = cursor.getString(38) != null ? cursor.getString(38) : "";
                byte[] imageBytes = cursor.getBlob(39);
                if (imageBytes != null) {
                    // The icon is decoded from the stored bytes; when no blob is stored,
                    // _labelIcon keeps its previous value.
                    _labelIcon = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
                _keyboardType = cursor.getInt(40);
                _dynamicLabel = cursor.getString(41);
            }
            // If the row is missing, both flags keep their previous values, which are false on a
            // new instance.
            if (cursorElement.moveToFirst()) {
            	int isHideTyping = cursorElement.getInt(cursorElement.getColumnIndex("IS_HIDE_TYPING"));
            	int isEncrypt = cursorElement.getInt(cursorElement.getColumnIndex("IS_ENCRYPT"));
            	if(isHideTyping == 1) {
            		mShouldHideTyping = true;
            	} else {
            		mShouldHideTyping = false;
            	}
            	if(isEncrypt ==1){
            		mIsEncrypt = true;
            	} else {
            		mIsEncrypt = false;
            	}
            }
        } finally {
            // Close the cursor
            if (cursor != null) {
                cursor.close();
            }
            if (cursorElement != null) {
            	cursorElement.close();
            }
        }
        // Dependencies are read after both cursors are closed.
        loadNotifyElementList();
        
		// Validate and set the element attributes
		List<DynamicAttribute> attributes = ZCElementAttribute.getAttributeArrayForElement(_pageId, _primaryKey);
		// The raw attributes are checked against the loaded data type, and the returned map
		// replaces any earlier one.
		AttributeValidator validator = new AttributeValidator(attributes, _dataType);
		mDynamicAttributesMap = validator.validateElementAttributes();
		
        // All good
        _loaded = true;
        _dirty = false;
        
        // Sets the appropriate number format on the class for its use when displaying elements
        if (_dataType == 46 || _dataType == 10) {
        	if (_referenceId1 != null && _referenceId1.length() > 0) {
        		// Type 46 looks for "COUNTER_STEPVALUE=" and type 10 for "RANGE_STEPVALUE=",
        		// followed by digits with an optional fraction.
        		Pattern pattern = Pattern.compile(_dataType == 46 ? "COUNTER_STEPVALUE=([0-9]+(\\.[0-9]+)?)" : "RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)");
        		Matcher matcher = pattern.matcher(_referenceId1);
        		// find() matches anywhere in the text. "RANGE_STEPVALUE=0.25" gives group "0.25",
        		// whose two fraction digits produce pattern "0.00", so 3.1 shows as "3.10".
        		if (matcher.find()) {
        			try {
        				String stepValue = matcher.group(1);
            			int decimalSeparatorIndex = stepValue.indexOf(".");
            			// A whole-number step such as "5" leaves both formats at "#", so values
            			// are shown rounded to whole numbers.
            			if (decimalSeparatorIndex >= 0) {
                			mNumberDecimalFormat = new DecimalFormat("0." 
                					+ StringUtils.repeat("0", stepValue.substring(decimalSeparatorIndex + 1).length()),
                								new DecimalFormatSymbols(Locale.US));
                			mLocalizedNumberDecimalFormat = new DecimalFormat("0." 
                					+ StringUtils.repeat("0", stepValue.substring(decimalSeparatorIndex + 1).length()));
            			}
        			} catch(NumberFormatException e) { }
        		}
        	}
        }
    }
}
