/*
 * Loads one option list and its choices from the local SQLCipher database, filters the choices
 * through formula conditions and gives each label in the device's language. A static map, shared
 * by all instances, carries a "jump index" from a selected choice in one list to the starting sort
 * order of another list. findAndSetJumpIndexIfNecessaryForSourceOptionList writes that map, and
 * the conditional load of the target list reads it. load and loadAll fill the key, label and
 * sort-order arrays once per mode, guarded by mLoaded, until invalidate is called. Single-value
 * lookups by key or sort order query the database on each call and ignore conditions.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCOptionList {
    /**
     * Set to true by each load call, whether or not a ZCOptionList row is found.
     */
    public Boolean isExist;
    private final long mOptionListId;
    private String mName;
    private int mVersion;
    private boolean mIsLocked;
    private Date mCreatedDate;
    private String mCreatedBy;
    private Date mModifiedDate;
    private String mModifiedBy;
    private boolean mIsDownloadable;
    private String mReferenceId;
    private ZCFormula zcFormula;
    private String[] mLabelArray;
    private String[] mKeyValueArray;
    /**
     * Records which load mode last filled the arrays; it starts null, so the first load of either
     * mode always runs the queries.
     */
    private LoadType mLoaded;
    private Integer[] mSortOrderArray;
    /**
     * Filled only by the conditional load, so after loadAll it is still null or keeps its earlier
     * contents.
     */
    private ArrayList<ZCOptionListItem> mOptionListItemsArray;
    public int mStructureStatus;

    /**
     * Maps a target option list id to the lowest SORT_ORDER its conditional load will read; being
     * static, it is shared by all instances, lives as long as the class and is created on the
     * first write.
     */
    private static HashMap<Long, Integer> _jumpIndexDictionary;

    /**
     * For every ZCOptions row of the source list at the selected sort order, records that row's
     * jump target list and index, or 0 when resetJumpIndex is set. Once a target instance is in
     * the LOADED_CONDITION state its load() skips the query, so it needs invalidate() before a new
     * index takes effect.
     */
    public static void findAndSetJumpIndexIfNecessaryForSourceOptionList(long sourceOptionListId, final int selectedSortOrder, boolean resetJumpIndex) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.query(
                "ZCOptions",
                new String[]{"JUMP_OPTION_LIST_ID", "JUMP_OPTION_LIST_INDEX"},
                "OPTION_LIST_ID=? and SORT_ORDER=?",
                new String[]{Long.toString(sourceOptionListId), Integer.toString(selectedSortOrder)},
                null,
                null,
                null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    long jumpOptionListId = cursor.getLong(0);
                    int jumpIndex = cursor.getInt(1);
                    if (resetJumpIndex) {
                        jumpIndex = 0;
                    }
                    // When several rows name the same target, the later row overwrites the earlier
                    // entry.
                    setJumpIndexForTargetOptionList(jumpOptionListId, jumpIndex);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private static void setJumpIndexForTargetOptionList(final long targetOptionListId, final int jumpIndex) {
        if (_jumpIndexDictionary == null) {
            _jumpIndexDictionary = new HashMap<>();
        }
        _jumpIndexDictionary.put(targetOptionListId, jumpIndex);
    }

    /**
     * Returns 0 when the map is absent or has no entry for the id, so the target then reads its
     * rows from SORT_ORDER 0 upward.
     */
    private static int getJumpIndexForTargetOptionList (final long targetOptionListId) {
        if (_jumpIndexDictionary == null) {
            return 0;
        } else {
            if (_jumpIndexDictionary.containsKey(targetOptionListId)) {
                return _jumpIndexDictionary.get(targetOptionListId);
            } else {
                return 0;
            }
        }
    }



    /**
     * Returns true when no local row for the id has a VERSION at or above the given one; with
     * version 3 stored, asking for 4 gives true and asking for 3 or 2 gives false.
     */
    public static boolean shouldDownloadOptionList(long optionListId, int version) {
        SQLiteDatabase db = EMApplication.getDatabase();
        boolean downloadOptionList;
        Cursor cursor = db.rawQuery("SELECT OPTION_LIST_ID FROM ZCOptionList where OPTION_LIST_ID=? and VERSION>=?",
                                   new String[]{Long.toString(optionListId), Long.toString(version)});
        try {
            downloadOptionList = !(cursor.moveToFirst());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return downloadOptionList;
    }

    public static void processSegmentedOptionList(Long optionListReference){
    }

    /**
     * Only stores the id; nothing is read from the database until load or loadAll is called.
     */
    public ZCOptionList(final long optionListId) {
        mOptionListId = optionListId;
        this.zcFormula = ZCFormula.getInstance();
    }

    public Integer[] getSortOrderArray() {
        return mSortOrderArray;
    }

    public String[] getLabelArray() {
        return mLabelArray;
    }

    public String[] getKeyValueArray() {
        return mKeyValueArray;
    }

    public LoadType getLoaded() {
        return mLoaded;
    }

    public void load() {
        loadOptionsWithCondition(true);
    }

    public void loadAll() {
        loadOptionsWithCondition(false);
    }

    public void invalidate() {
        mLoaded = LoadType.NOT_LOADED;
    }


    /**
     * Conditional and full loads are cached separately, so calling load after loadAll queries
     * again because mLoaded no longer matches. If no header row exists, name, version, flags,
     * dates and reference id keep their earlier values and only the option arrays are rebuilt.
     */
    private void loadOptionsWithCondition (boolean isConditional) {
        if (zcFormula == null) {
            zcFormula = ZCFormula.getInstance();
        }

        isExist = true;

        if (isConditional && mLoaded == LoadType.LOADED_CONDITION) {
            return;
        } else if (!isConditional && mLoaded == LoadType.LOADED_ALL) {
            return;
        }

        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.query("ZCOptionList",
                                 new String[]{"NAME", "VERSION", "IS_LOCKED", "CREATED_DATE", "CREATED_BY", "MODIFIED_DATE", "MODIFIED_BY", "IS_DOWNLOADABLE", "REFERENCE_ID", "STRUCTURE_STATUS"},
                                 "OPTION_LIST_ID=?",
                                 new String[]{Long.toString(mOptionListId)},
                                 null,
                                 null,
                                 null);

        try {
            // Only the first matching header row is read.
            if (cursor.moveToFirst()) {
                mName = cursor.getString(0);
                mVersion = cursor.getInt(1);
                mIsLocked = (cursor.getInt(2) == 1);
                // The stored timestamps are in seconds, so they are scaled to the milliseconds
                // that Date expects.
                mCreatedDate = new Date(cursor.getLong(3) * 1000);
                mCreatedBy = cursor.getString(4);
                mModifiedDate = new Date(cursor.getLong(5) * 1000);
                mModifiedBy = cursor.getString(6);
                mIsDownloadable = (cursor.getInt(7) == 1) ? true : false;
                mReferenceId = cursor.getString(8);
                mStructureStatus = cursor.getInt(9);
            }


        } finally {

            // Runs in finally, so the status is logged even when reading a column throws.
            ZLog.d("ZCOptionList", "ZCOptionList get STRUCTURE_STATUS = " + mStructureStatus + " mVersion = " + mVersion + " mOptionListId = " + mOptionListId);

            if (cursor != null)
                cursor.close();
        }

        if (isConditional) {
            loadConditionalOptionArray();
        } else {
            loadOptionArray();
        }
        // mLoaded is set only after the option arrays are rebuilt, so an exception in the option
        // query leaves the previous state in place and the next call tries again.
        if (isConditional) {
            mLoaded = LoadType.LOADED_CONDITION;
        } else {
            mLoaded = LoadType.LOADED_ALL;
        }
    }

    /**
     * Reads every option of the list in sort order, with no condition or jump filter; the three
     * arrays run in parallel, so index i of each describes the same option.
     */
    private void loadOptionArray() {
        ArrayList<String> labelArray = new ArrayList<>();
        ArrayList<String> keyValueArray = new ArrayList<>();
        ArrayList<Integer> sortOrderArray = new ArrayList<>();

        SQLiteDatabase db = EMApplication.getDatabase();

        String langCode;
        String iso3 = Locale.getDefault().getISO3Country();

        // Chinese becomes simplified (zh-Hans) for the China country code and traditional
        // (zh-Hant) for any other country; other languages use the bare language code, such as
        // "fr" for any French locale.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (iso3.equalsIgnoreCase("CHN"))
                langCode = "zh-Hans";
            else
                langCode = "zh-Hant";
        } else {
            langCode = Locale.getDefault().getLanguage();
        }

        // Each label is the translated label for langCode when one exists, otherwise the option's
        // own LABEL; CONDITION_VALUE is selected but not read here.
        String sql = "SELECT o.KEY_VALUE, ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)), o.CONDITION_VALUE, o.SORT_ORDER FROM ZCOptions AS o left join ZCOptionsLabel AS ol ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID AND ol.LANG_CODE=? left join ZCOptionsLabel AS ol2 ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID AND ol2.LANG_CODE=? WHERE o.OPTION_LIST_ID=? ORDER BY o.SORT_ORDER";

        Cursor cursor = db.rawQuery(sql, new String[]{langCode, langCode, Long.toString(mOptionListId)});

        try {
            if (cursor.moveToFirst()) {

                do {
                    keyValueArray.add(cursor.getString(0));
                    labelArray.add(cursor.getString(1));
                    sortOrderArray.add(cursor.getInt(3));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();

            // These are assigned in finally, so if reading the cursor throws, the arrays are still
            // replaced with the rows read so far.
            mKeyValueArray = keyValueArray.toArray(new String[keyValueArray.size()]);
            mLabelArray = labelArray.toArray(new String[labelArray.size()]);
            mSortOrderArray = sortOrderArray.toArray(new Integer[sortOrderArray.size()]);
        }
    }

    /**
     * Builds the same parallel arrays as loadOptionArray plus ZCOptionListItem objects, but only
     * for options at or above the jump index whose condition lets them through.
     */
    private void loadConditionalOptionArray() {

        ArrayList<String> labelArray = new ArrayList<>();
        ArrayList<String> keyValueArray = new ArrayList<>();
        ArrayList<Integer> sortOrderArray = new ArrayList<>();
        mOptionListItemsArray = new ArrayList<>();

        // In a segmented list whose rows evaluate pass, pass, fail, pass, only the first two are
        // kept; if the very first row fails, scanning goes on until some row passes.
        boolean isOptionListSegmented = mReferenceId != null && mReferenceId.equals("OPTIONLISTTYPE_SEGMENTED_LIST");

        int jumpIndex = 0;
            // The index comes from the shared map, so a value of 5 after a jump limits the query
            // below to SORT_ORDER >= 5.
            jumpIndex = getJumpIndexForTargetOptionList(mOptionListId);
            ZLog.d("ZCOptionList", String.format(Locale.US, "Jumping to index %d", jumpIndex));

        SQLiteDatabase db = EMApplication.getDatabase();

        String iso3,langCode;

        iso3 = Locale.getDefault().getISO3Country();

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (iso3.equalsIgnoreCase("CHN"))
                langCode = "zh-Hans";
            else
                langCode = "zh-Hant";
        } else {
            langCode = Locale.getDefault().getLanguage();
        }

        String sql = "SELECT o.KEY_VALUE, ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)), o.CONDITION_VALUE, o.SORT_ORDER, o.ICON FROM ZCOptions  " +
                "AS o left join ZCOptionsLabel AS ol ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID AND ol.LANG_CODE=? " +
                "left join ZCOptionsLabel AS ol2 ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID AND ol2.LANG_CODE=? " +
                "WHERE o.OPTION_LIST_ID=? AND o.SORT_ORDER>=? ORDER BY o.SORT_ORDER";

        Cursor cursor = db.rawQuery(sql, new String[]{langCode, langCode, Long.toString(mOptionListId), Integer.toString(jumpIndex)});

        try {
            if (cursor.moveToFirst()) {

                String conditionValue = "";

                // Keeps the previous result when a row has no condition
                boolean shouldAdd = true;

                do {

                    conditionValue = cursor.getString(2);
                    if(conditionValue != null && conditionValue.length() > 0)
                    {
                        // A row with a null or empty condition keeps shouldAdd from the previous
                        // row; a row whose condition throws is rejected. Only the first row defaults
                        // to true, so a row without a condition that follows a rejected row is
                        // rejected too.
                        try {
                            shouldAdd = zcFormula.evalBoolean(conditionValue);
                        } catch (ZCFormulaException e) {
                            e.printStackTrace();
                            shouldAdd = false;
                        }
                    }

                    if (shouldAdd){

                        keyValueArray.add(cursor.getString(0));
                        labelArray.add(cursor.getString(1));
                        sortOrderArray.add(cursor.getInt(3));

                        // Column 4 is the option's icon, handed to the item as raw bytes; the item
                        // gets null for its condition value.
                        byte[] blob = cursor.getBlob(4);
                        mOptionListItemsArray.add(new ZCOptionListItem(mOptionListId, cursor.getString(0), cursor.getString(1), cursor.getInt(3), null, blob));
                    }

                // A segmented list stops at the first rejected row once something has been added
                } while (!(isOptionListSegmented && !shouldAdd && (labelArray.size() > 0)) && cursor.moveToNext());

            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        mKeyValueArray = keyValueArray.toArray(new String[keyValueArray.size()]);
        mLabelArray = labelArray.toArray(new String[labelArray.size()]);
        mSortOrderArray = sortOrderArray.toArray(new Integer[sortOrderArray.size()]);

    }

    /**
     * Returns null until the first conditional load has run.
     */
    public ArrayList<ZCOptionListItem> getOptionListItemsArray() {
        return mOptionListItemsArray;
    }

    /**
     * Looks up one label in the database by sort order, ignoring conditions and the loaded arrays;
     * returns null when no option has that sort order.
     */
    public String getLabelForSortOrder(int sortOrder) {

        String label;
        SQLiteDatabase db = EMApplication.getDatabase();

        String iso3,langCode;

        iso3 = Locale.getDefault().getISO3Country();

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (iso3.equalsIgnoreCase("CHN"))
                langCode = "zh-Hans";
            else
                langCode = "zh-Hant";
        } else {
            langCode = Locale.getDefault().getLanguage();
        }

        String sql = "SELECT ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)) FROM ZCOptions AS o " +
                "left join ZCOptionsLabel AS ol ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID AND ol.LANG_CODE=? " +
                "left join ZCOptionsLabel AS ol2 ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID AND ol2.LANG_CODE=? " +
                "WHERE o.OPTION_LIST_ID=? AND o.SORT_ORDER=?";

        Cursor cursor = db.rawQuery(sql, new String[]{langCode, langCode, Long.toString(mOptionListId), Integer.toString(sortOrder)});
        try {
            label = (cursor.moveToFirst()) ? cursor.getString(0) : null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return label;
    }

    /**
     * Returns null when no option has that sort order; if several rows share it, the first row the
     * database returns is used.
     */
    public String getKeyForSortOrder(int sortOrder) {
        String key;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.rawQuery("SELECT KEY_VALUE FROM ZCOptions WHERE OPTION_LIST_ID=? AND SORT_ORDER=?", new String[]{Long.toString(mOptionListId), Integer.toString(sortOrder)});

        try {
            key = (cursor.moveToFirst()) ? cursor.getString(0) : null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return key;
    }

    /**
     * Returns -1 when no option has that key.
     */
    public int getSortOrderForKey(String key) {
        int sortOrder;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.rawQuery("SELECT SORT_ORDER FROM ZCOptions WHERE OPTION_LIST_ID=? AND KEY_VALUE=?", new String[]{Long.toString(mOptionListId), key});
        try {
            sortOrder = (cursor.moveToFirst()) ? cursor.getInt(0) : -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return sortOrder;
    }

    /**
     * Resolves the label the same way as the loaders, but by key; returns null when the key is
     * absent.
     */
    public String getLabelForKey(String key) {
        String label = null;
        SQLiteDatabase db = EMApplication.getDatabase();

        String iso3,langCode;

        iso3 = Locale.getDefault().getISO3Country();

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (iso3.equalsIgnoreCase("CHN"))
                langCode = "zh-Hans";
            else
                langCode = "zh-Hant";
        } else {
            langCode = Locale.getDefault().getLanguage();
        }

        String sql = "SELECT ifnull(ol.LABEL, ifnull(ol2.LABEL, o.LABEL)) FROM ZCOptions AS o " +
                "left join ZCOptionsLabel AS ol ON o.OPTION_LIST_ID = ol.OPTION_LIST_ID AND o.OPTION_ID = ol.OPTION_ID AND ol.LANG_CODE=? " +
                "left join ZCOptionsLabel AS ol2 ON o.OPTION_LIST_ID = ol2.OPTION_LIST_ID AND o.OPTION_ID = ol2.OPTION_ID AND ol2.LANG_CODE=? " +
                "WHERE o.OPTION_LIST_ID=? AND o.KEY_VALUE=?";

        Cursor cursor = db.rawQuery(sql, new String[]{langCode, langCode, Long.toString(mOptionListId), key});
        try {
            if (cursor.moveToFirst()){
                label = cursor.getString(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return label;
    }

    /**
     * Counts all options of the list whose SORT_ORDER is not null, regardless of conditions or
     * jump index, so the count can be larger than the loaded arrays.
     */
    public int size() {
        int optionCount = 0;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(SORT_ORDER) FROM ZCOptions WHERE OPTION_LIST_ID=?", new String[]{Long.toString(mOptionListId)});
        try {
            if (cursor.moveToFirst()) {
                optionCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return optionCount;
    }
}
