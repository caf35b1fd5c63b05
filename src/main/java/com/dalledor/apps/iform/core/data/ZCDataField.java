/*
 * Persists one form value per row of the ZCDataField table, where a numeric FIELD_TYPE code
 * decides whether the value lives in VALUE_TXT, VALUE_NUM, or a media file named after the row ID
 * (with a ZCDataFieldBlob row as a read fallback). A new field gets its row from
 * insertIntoDatabase, is filled through the setters, and is written by save, which infers the type
 * code from the Java class of the value. load reverses this by rebuilding the typed value from the
 * stored code, then pulls image or sound bytes through loadBlob or loadSoundBytes. Static helpers
 * find fields, records and lookup values by page, element and record IDs.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZCDataField implements Comparable<ZCDataField> {
    /**
     * Takes the highest record ID for the page (records 3, 7 and 12 give 12) and returns that
     * record's field for the element, or null when the page has no records.
     */
    public static ZCDataField getDataFieldFromLatestRecord(long inPageId, long inElementId) {
        long recordId = 0;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.query("ZCDataRecord", new String[] { "MAX(ID)" },
                "PAGE_ID = ?", new String[] { Long.toString(inPageId) },
                "PAGE_ID", null, null);
        try {
            if (c.moveToFirst()) {
                recordId = c.getLong(0);
            }
        } finally {
            // The cursor is closed before the second query runs, so only one cursor is open at a
            // time.
            if (c != null) c.close();
        }

        // MAX(ID) is grouped by PAGE_ID, so a page with no records yields no row and recordId
        // stays 0.
        if (recordId > 0) {
            return getDataFieldForRecord(recordId, inElementId);
        }
        return null;
    }

    /**
     * Only the row ID is read; the returned field is unloaded and needs load() before its value is
     * usable. Returns null when no row matches; with several matches only the first is used.
     */
    public static ZCDataField getDataFieldForRecord(long inRecordId, long inElementId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.query("ZCDataField",
                new String[] {"ID"},
                "RECORD_ID=? AND ELEMENT_ID=?",
                new String[] {
                        Long.toString(inRecordId), Long.toString(inElementId)
                },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return new ZCDataField(c.getLong(0));
            }
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Returns an empty array rather than null when the record has no fields; each entry is
     * unloaded.
     */
    public static ZCDataField[] getDataFieldsForRecord(long inRecordId) {
        ArrayList<ZCDataField> fields = new ArrayList<ZCDataField>();
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM ZCDataField WHERE RECORD_ID=?", new String[] { Long.toString(inRecordId) });
        try {
            if (c.moveToFirst()) {
                do {
                    fields.add(new ZCDataField(c.getLong(0)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        return fields.toArray(new ZCDataField[fields.size()]);
    }

    public static List<Long> getDataFieldIdsofFieldTypeForRecordIs(Integer[] fieldTypes, long inRecordId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        List<Long> ids = new ArrayList<Long>();
        // The type codes are joined into the SQL text itself, so {3, 10} becomes "FIELD_TYPE IN
        // (3,10)"; only the record ID is a bound argument.
        String types = TextUtils.join(",", fieldTypes);
        Cursor c = db.query("ZCDataField", new String[] {"ID"}, "FIELD_TYPE IN (" + types + ") AND RECORD_ID=?",
                new String[] { Long.toString(inRecordId) }, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex("ID")));
            }
        } finally {
            if (c != null) c.close();
        }
        return ids;
    }

    /**
     * Returns null when the field has no ZCDataFieldBlob row.
     */
    public static String getDownloadUrlForDataFieldMedia(long dataFieldId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.query("ZCDataFieldBlob", new String[] {"DOWNLOAD_URL"}, "DATA_FIELD_ID=?",
                new String[] { String.valueOf(dataFieldId) }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndex("DOWNLOAD_URL"));
        } finally {
            if (c != null) c.close();
        }
    }

    private static SQLiteStatement sSaveStatement;
    private static SQLiteStatement sInsertStatement;

    /**
     * Row ID in ZCDataField; -1 means no row has been created yet, and it also names the media
     * file.
     */
    private long mPrimaryKey;
    private long mPageId;
    private long mElementId;

    private long mRecordId;
    private int mFieldType;
    /**
     * Staging copies of the VALUE_NUM, VALUE_TXT and blob columns; save and load convert between
     * these and mValue.
     */
    private Double mValueNum;
    private String mValueTxt;
    private byte[] mValueBlob;
    /**
     * The typed value callers see; its Java class decides the FIELD_TYPE that save writes.
     */
    private Object mValue;
    /**
     * Photo holder for type 10; load creates it from the metadata JSON and loadBlob later attaches
     * the file path.
     */
    private ZCBitmap zcBitmap;
    /**
     * Set by setters that change something; save writes the row only when it is set.
     */
    private boolean mIsDirty = false;
    private boolean mIsBlobDirty = false;
    /**
     * Guards load against re-reading; save clears it so the next load reads the row again.
     */
    private boolean mIsLoaded = false;
    private boolean mIsBlobLoaded = false;

    public ZCDataField() {
        mPrimaryKey = -1;
    }

    public ZCDataField(long inPrimaryKey) {
        mPrimaryKey = inPrimaryKey;
    }

    public long getPrimaryKey() {
        return mPrimaryKey;
    }

    public long getPageId() {
        return mPageId;
    }

    public void setPageId(long inPageId) {
        if (mPageId == inPageId)
            return;
        mIsDirty = true;
        mPageId = inPageId;
    }

    public long getElementId() {
        return mElementId;
    }

    public void setElementId(long inElementId) {
        if (mElementId == inElementId)
            return;
        mIsDirty = true;
        mElementId = inElementId;
    }

    public void setRecordId(long inRecordId) {
        if (mRecordId == inRecordId)
            return;
        mIsDirty = true;
        mRecordId = inRecordId;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * Changes are detected with equals, so setting an equal value leaves the field clean, while
     * going from a value to null marks it dirty because equals(null) is false.
     */
    public void setValue(Object inValue) {
        if (mValue == null && inValue == null)
            return;
        if (mValue != null && mValue.equals(inValue))
            return;
        mIsDirty = true;
        mValue = inValue;
    }

    public int getFieldType() {
        return mFieldType;
    }

    /**
     * Reads the row once and maps FIELD_TYPE back to a Java value: 0 text, 1 Double, 8 Integer, 9
     * Long, 2 Date, 11 ZCTimer, 6 ZCMap, 5 option map, 7 unwrapped JSON, 10 ZCBitmap. If no row
     * matches, the fields keep their values but the field is still marked loaded.
     */
    public void load() {
        if (mIsLoaded)
            return;

        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.query("ZCDataField",
                new String[] {"ID", "PAGE_ID", "ELEMENT_ID", "RECORD_ID", "FIELD_TYPE", "VALUE_TXT", "VALUE_NUM"},
                "ID=?",
                new String[] {
                        Long.toString(mPrimaryKey)
                },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                mPageId = c.getInt(1);
                mElementId = c.getInt(2);
                mRecordId = c.getInt(3);
                mFieldType = c.getInt(4);
                mValueTxt = c.getString(5);
                mValueNum = c.getDouble(6);

                if (mFieldType == 0) {
                    mValue = mValueTxt;
                } else
                if (mFieldType == 1) {
                    mValue = mValueNum;
                } else
                if (mFieldType == 8) {
                    // Types 8 and 9 are stored as doubles, so the whole number is recovered by
                    // truncation.
                    mValue = mValueNum.intValue();
                } else
                if (mFieldType == 9) {
                    mValue = mValueNum.longValue();
                } else
                if (mFieldType == 2) {
                    // dates are stored in seconds
                    mValue = new Date((long) (mValueNum * 1000));
                } else
                if (mFieldType == 11) {
                    // A timer with no stored JSON leaves mValue unchanged, and a parse error is
                    // only logged.
                    if (mValueTxt != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(mValueTxt);
                            mValue = new ZCTimer(getElementId(), jsonObj);
                        }
                        catch (JSONException e) {
                            Log.e(ZCDataField.class.getSimpleName(), e.getMessage());
                        }
                    }
                } else
                if (mFieldType == 6) {
                    mValue = new ZCMap(mValueTxt);
                } else
                if (mFieldType == 5) {
                    // each non-'0' character marks a selected option at that sort order
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    ZCElement element = new ZCElement(mElementId);
                    element.load();
                    if (element.getOptionListId() > 0){
                        ZCOptionList list = new ZCOptionList(element.getOptionListId());
                        // For the text "0101" the options at sort orders 1 and 3 are mapped to
                        // true; positions holding '0', and sort orders without a key, add nothing.
                        for (int i =0; i< mValueTxt.length(); i++){
                            if (mValueTxt.charAt(i) != '0'){
                                String key = list.getKeyForSortOrder(i);
                                if (key != null){
                                    map.put(key, true);
                                }
                            }
                        }
                    }
                    mValue = map;
                } else if (mFieldType == 7) {
                    try {
                        // Reads the {"json": value} wrapper that save writes for Map and Object[]
                        // values and keeps only the inner value.
                        JSONObject jsonObj = new JSONObject(mValueTxt);
                        Map<String, Object> entry = Util.jsonObjectToMap(jsonObj);
                        mValue = entry.get("json");
                    } catch (JSONException jsonex) {
                        // should not happen
                    }
                } else if (mFieldType == 10) {
                    try {
                        if (null != mValueTxt) {
                            JSONObject jsonObj = new JSONObject(mValueTxt);
                            Map<String, Object> entry = Util.jsonObjectToMap(jsonObj);
                            zcBitmap = new ZCBitmap();
                            // The metadata sits under "json" in the same wrapper save writes for
                            // ZCBitmap; a missing text gives an empty ZCBitmap, which loadBlob
                            // still needs for type 10.
                            zcBitmap.setMetadata((HashMap < String, String >)entry.get("json"));
                        } else {
                            zcBitmap = new ZCBitmap();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (c != null) c.close();
        }

        // Media is read after the cursor is closed; types 3 and 10 go through the file or blob
        // table, type 4 only through the file.
        if (mFieldType == 3 || mFieldType == 10) {
            loadBlob();
        }
        if (mFieldType == 4 ) {
            loadSoundBytes();
        }
        mIsLoaded = true;
        // Dirty is cleared because the fields above were set directly and match the stored row.
        mIsDirty = false;
    }

    /**
     * Replaces mValue with the whole content of the media file; when the file is missing or
     * unreadable the error is printed and mValue is kept.
     */
    public void loadSoundBytes() {
        File mediaFile = getMediaFile();
        try {
            InputStream is = new FileInputStream(mediaFile);
            try {
                byte[] soundBytes = IOUtils.toByteArray(is);
                mValue = soundBytes;
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the media file over the ZCDataFieldBlob row, but mValue is set only when the media
     * file exists. Type 3 decodes the bytes to a Bitmap, type 10 hands the file path to zcBitmap,
     * and type 4 reads the blob table.
     */
    public void loadBlob() {
        if (mIsBlobLoaded)
            return;

        // first try to see if the file system has the file, if so, use it.
        String filePath = loadBlobFilePath();

        byte[] blob = loadBlobFromFileSystem();

        if (blob == null) {
            blob = loadBlobFromDatabase();
        }

        if (filePath != null) {
            if (mFieldType == 3 && blob != null) {
                try {
                    ByteArrayInputStream istream = new ByteArrayInputStream(blob);
                    Bitmap bitmap = BitmapFactory.decodeStream(istream);
                    istream.close();
                    mValue = bitmap;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (mFieldType == 10)
            {
                zcBitmap.setPhotoPath(filePath);
                mValue = zcBitmap;
            } else if (mFieldType == 4) {
                mValue = loadBlobFromDatabase();
            }
        }
        mIsBlobLoaded = true;
        mIsBlobDirty = false;
    }

    /**
     * Returns null when the media file does not exist, which loadBlob uses as its "file present"
     * test.
     */
    public String loadBlobFilePath() {
        String absPath = null;
        File mediaFile = getMediaFile();
        if (mediaFile != null && mediaFile.exists()) {
            absPath = mediaFile.getAbsolutePath();
        }
        return absPath;
    }

    /**
     * Returns null when the file is missing or cannot be read, so the caller can fall back to the
     * database.
     */
    private byte[] loadBlobFromFileSystem() {
        byte[] blob = null;
        File imageFile = getMediaFile();

        if (imageFile == null || !imageFile.exists())
            return blob;

        try {
            FileInputStream fis = new FileInputStream(imageFile);
            try {
                blob = Util.readByteArrayFromInputStream(fis);
            } finally {
                fis.close();
            }
        } catch(Exception ex) {
            ZLog.e(ZCDataField.class.getSimpleName(), "Could not get media file from file system: " + ex.getMessage());
        }

        return blob;
    }

    /**
     * Returns null when no blob row exists or the read fails; only the first row is used.
     */
    private byte[] loadBlobFromDatabase() {
        SQLiteDatabase db = EMApplication.getDatabase();
        byte[] blob = null;
        Cursor c = db.query("ZCDataFieldBlob",
                new String[] {"VALUE_BLOB"},
                "DATA_FIELD_ID=?",
                new String[] {
                        Long.toString(mPrimaryKey)
                },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                blob = c.getBlob(0);
            }
        } catch (Exception e) {
            ZLog.e(ZCDataField.class.getSimpleName(), "Could not get media file from database: " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }

        return blob;
    }

    /**
     * When dirty, rebuilds the text, number and blob columns from the class of mValue and updates
     * the row whose ID is mPrimaryKey, so the row must already exist. Afterwards the field is
     * marked unloaded and any pending blob bytes are written to the media file.
     */
    public void save() {
        if (mIsDirty) {
            mValueTxt = null;
            // NaN means "no number" and becomes NULL in VALUE_NUM; a null mValue therefore saves
            // as type 0 with both columns NULL.
            mValueNum = Double.NaN;
            mValueBlob = null;
            mFieldType = 0;

            if (mValue != null) {
                if (mValue instanceof String) {
                    mFieldType = 0;
                    mValueTxt = (String)mValue;
                } else if (mValue instanceof Number) {
                    // Long 5 gives type 9 and 5.0, while Integer, Short or Byte give type 8, so
                    // load can rebuild the same class from the code.
                    if (mValue instanceof Double || mValue instanceof Float) {
                        mFieldType = 1;
                    } else if (mValue instanceof Long) {
                        mFieldType = 9;
                    } else {
                        mFieldType = 8;
                    }
                    mValueNum = ((Number)mValue).doubleValue();
                } else if (mValue instanceof Boolean) {
                    mFieldType = 1;
                    // Booleans share type 1 with doubles, so load returns them as 1.0 or 0.0, not
                    // as Boolean.
                    mValueNum = (Boolean)mValue ? 1.0 : 0.0;
                } else if (mValue instanceof Date) {
                    Date dateValue = (Date) mValue;
                    Calendar c = Calendar.getInstance();
                    c.setTime((Date)mValue);
                    mFieldType = 2;
                    // Milliseconds are divided with integer division, so 1500 ms is stored as 1
                    // second and the fraction is lost.
                    mValueNum = Long.valueOf(dateValue.getTime() / 1000).doubleValue(); //stored in seconds
                } else if (mValue instanceof ZCMap) {
                    mFieldType = 6;
                    mValueTxt = mValue.toString();
                } else if (mValue instanceof Bitmap) {
                    mFieldType = 3;
                    try {
                        Bitmap img = (Bitmap) mValue;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Type 3 keeps the full-size PNG bytes in memory; they are written to the
                        // media file only after the row update, through saveBlob().
                        boolean compressed = img.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        ZLog.d(ZCDataField.class.getSimpleName(), "Compressing image to byte array result: " + compressed);
                        mValueBlob = baos.toByteArray();
                        mIsBlobDirty = true;
                        baos.close();
                    } catch (OutOfMemoryError ome) {
                        ome.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (mValue instanceof ZCTimer) {
                    mFieldType = 11;
                    ZCTimer timer = (ZCTimer) mValue;
                    if (timer.getJsonString() != null) {
                        mValueTxt = timer.getJsonString();
                    }
                } else if (mValue instanceof ZCBitmap) {
                    mFieldType = 10;
                    ZCBitmap bitmap = (ZCBitmap) mValue;
                    HashMap <String,String> metadata = bitmap.getMetaData();
                    Bitmap image = bitmap.getImageBitmap();
                    // The scaled image file is written right away, unlike type 3, and the bitmap
                    // is recycled after its metadata is captured, so the ZCBitmap image is not
                    // usable after save.
                    saveBlob(image);
                    Map<String, JSONObject> entry = new HashMap<String, JSONObject>();
                    // The metadata is wrapped as {"json": {...}}, the shape load expects for type
                    // 10.
                    entry.put("json", new JSONObject(metadata));
                    mValueTxt = new JSONObject(entry).toString();
                    bitmap.recycle();
                } else if (mValue instanceof byte[]) {
                    mFieldType = 4;
                    mValueBlob = (byte[])mValue;
                    mIsBlobDirty = true;
                } else if (mValue instanceof Map || mValue instanceof Object[]) {
                    mFieldType = 7;
                    Map<String, Object> entry = new HashMap<String, Object>();
                    JSONArray jsonArray;
                    if(mValue instanceof Map){
                        entry.put("json", new JSONObject((Map) mValue));
                    } else {
                        // Maps and arrays are both wrapped as {"json": ...}, the shape load
                        // unwraps for type 7.
                        jsonArray = new JSONArray(Arrays.asList((Object[])mValue));
                        entry.put("json", jsonArray);
                    }
                    JSONObject jsonObj = new JSONObject(entry);
                    mValueTxt = jsonObj.toString();
                } else if (mValue instanceof BlueThermDataScriptableObject) {
                    mFieldType = 7;
                    // convert blueterm data to json
                    mValueTxt = ((BlueThermDataScriptableObject) mValue).createJson().toString();
                } else
                {
                    // An unsupported class is only logged; the row is then still written as type 0
                    // with null columns.
                    ZLog.e(ZCDataField.class.getSimpleName(), "Invalid type for storing to database");
                    Log.e(ZCDataField.class.getSimpleName(), "Invalid type for storing to database");
                }
            }

            SQLiteDatabase db = EMApplication.getWriteableDatabase();
            ContentValues values = new ContentValues();
            values.put("PAGE_ID", mPageId);
            values.put("ELEMENT_ID", mElementId);
            values.put("RECORD_ID", mRecordId);
            values.put("FIELD_TYPE", mFieldType);

            // Both value columns are always written, so a column the current value does not use
            // is set to NULL.
            values.put("VALUE_TXT", mValueTxt);

            // Double.equals treats NaN as equal to NaN, unlike ==, so this test works as the "no
            // number" check. VALUE_NUM is set to NULL when no number was set.
            if (!mValueNum.equals(Double.NaN))
                values.put("VALUE_NUM", mValueNum);
            else
                values.putNull("VALUE_NUM");
            // The update matches on ID only; the row count is not checked.
            db.update("ZCDataField", values, "ID=?", new String[] {Long.toString(mPrimaryKey)});
            mIsDirty = false;
        }

        // Clearing mIsLoaded forces the next load to read the stored row again instead of using
        // the staged values.
        mValueTxt = null;
        mIsLoaded = false;
        // mValueBlob is non-null only after a type 3 or 4 value was staged above; saveBlob()
        // clears it again.
        if (mValueBlob != null) {
            saveBlob();
        }
    }

	/**
	 * Scales the longest side down to the size chosen by the "imageSize" preference, keeping the
	 * aspect ratio; smaller images keep their size. With a 500 limit, 2000x1500 becomes 500x375,
	 * and 1200x800 gives a factor of 2.4 and 500x333.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap){
        Context context = EMApplication.getInstance().getApplicationContext();
        // The preference is stored as text and parsed, so a non-numeric value makes parseInt
        // throw.
        int size = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("imageSize", "1"));
        int imageResolution;
        switch (size) {
            case 0:
                // low resolution
                imageResolution = 250;
                break;
            case 1:
                // normal resolution
                imageResolution = 500;
                break;
            case 2:
                // high resolution
                imageResolution = 1000;
                break;
            default:
                // extra large
                imageResolution = context.getResources().getInteger(R.integer.extra_large_image_size);
                break;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        
        int bitmapActualDimension = bitmapWidth >= bitmapHeight ? bitmapWidth : bitmapHeight;
        // The factor is a double so the output dimensions are exact; the rounded integer only goes
        // into the decode options.
        double actualBitmapSampleSize = bitmapActualDimension <= imageResolution ? 1.0 : (double) bitmapActualDimension / imageResolution; 
        int bitmapSampleSize = (int) Math.round(actualBitmapSampleSize);
        
        bitmapOptions.inSampleSize = bitmapSampleSize;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inDither = false;

        int resizedBitmapWidth = (int) Math.round(bitmapWidth / actualBitmapSampleSize);
        int resizedBitmapHeight = (int) Math.round(bitmapHeight / actualBitmapSampleSize);
        return Bitmap.createScaledBitmap(bitmap, resizedBitmapWidth, resizedBitmapHeight, true);
	}
	
    /**
     * Replaces the media file with a scaled copy of the image, written as JPEG quality 80 when
     * "imageSize" is "3" and as PNG otherwise. A null image writes nothing, but the blob state is
     * reset in all cases.
     */
    public void saveBlob(Bitmap img) {
        if (img != null) {
            boolean fileCreated = false;
            File mediaFile = getMediaFile();
            if (mediaFile != null) {
                try {
                    boolean fileMissing = !mediaFile.exists();
                    if (fileMissing) {
                        fileCreated = mediaFile.createNewFile();
                    } else {
                        // The old file is deleted and created again, so only the result of
                        // createNewFile decides whether the write happens.
                        fileCreated = mediaFile.delete() ? true : false;
                        fileCreated = mediaFile.createNewFile();
                    }
                    img = scaleBitmap(img);
                    if (fileCreated) {
                        FileOutputStream out = new FileOutputStream(mediaFile, false);
                        try {
                            Context context = EMApplication.getInstance().getApplicationContext();
                            boolean extraLarge = PreferenceManager
                                    .getDefaultSharedPreferences(context)
                                    .getString("imageSize", "1").equals("3");

                            if(extraLarge){
                                img.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            }else {
                                img.compress(Bitmap.CompressFormat.PNG, 100 , out);
                            }
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }

                } catch (Exception ex) {
                    ZLog.d(ZCDataField.class.getSimpleName(), "Could not save media file: " + ex.getMessage());
                    fileCreated = false;
                }
            }
            if (!fileCreated) {
                ZLog.d(ZCDataField.class.getSimpleName(), "Media is not saved");
            }
        }

        mIsBlobDirty = false;
        mValueBlob = null;
        mIsBlobLoaded = false; //so it will be reloaded.
    }

    /**
     * Writes the staged mValueBlob bytes over the media file, creating it if needed; write errors
     * are only logged.
     */
    public void saveBlob() {
        Log.d(ZCDataField.class.getSimpleName(), "saving blob");
        boolean fileCreated = false;
        File mediaFile = getMediaFile();
        if (mediaFile != null) {
            try {
                fileCreated = mediaFile.exists();
                if (!fileCreated)
                    fileCreated = mediaFile.createNewFile();

                if (fileCreated) {
                    // A non-append stream truncates the existing file, so a shorter blob leaves no
                    // old bytes behind.
                    FileOutputStream out = new FileOutputStream(mediaFile);
                    try {
                        out.write(mValueBlob);
                        out.flush();
                    } finally {
                        out.close();
                    }
                }

            } catch (Exception ex) {
                ZLog.d(ZCDataField.class.getSimpleName(), "Could not save media file: " + ex.getMessage());
                fileCreated = false;
            }
        }
        if (!fileCreated) {
            ZLog.d(ZCDataField.class.getSimpleName(), "Media is not saved");
        }

        mIsBlobDirty = false;
        mValueBlob = null;
        mIsBlobLoaded = false; //so it will be reloaded.
    }

    /**
     * The file name depends only on the row ID, so ID 42 always maps to media_42; a field with the
     * default key of -1 maps to media_-1.
     */
    public File getMediaFile() {
        String filename = "media_" + mPrimaryKey;
        return new File(EMApplication.getMediaFolder(), filename);
    }

    /**
     * Creates an almost empty row with the marker RECORD_ID -999 and takes its row ID as the
     * primary key. Marking it loaded keeps load from overwriting the in-memory values with that
     * empty row before save runs.
     */
    public void insertIntoDatabase() {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        ContentValues values = new ContentValues();
        values.put("RECORD_ID", -999);
        mPrimaryKey = db.insert("ZCDataField", null, values);
        mIsLoaded = true;
    }


    /**
     * Removes the row, any blob row and the media file, so the field's value is gone from both
     * storage places.
     */
    public void deleteFromDatabase() {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        db.delete("ZCDataField", "ID=?", new String[] {
                Long.toString(mPrimaryKey)
        });
        db.delete("ZCDataFieldBlob", "DATA_FIELD_ID=?", new String[] {
                String.valueOf(mPrimaryKey)
        });
        deleteBlob();
    }

    /**
     * Deletes the file when it exists; otherwise removes the ZCDataFieldBlob row for this ID.
     */
    private void deleteBlob() {
        File imageFile = getMediaFile();
        if (imageFile.exists()) {
            boolean deleted = imageFile.delete();
            ZLog.d(ZCDataField.class.getSimpleName(), "media file of " + mPrimaryKey + " deletion: " + deleted);
        } else {
            SQLiteDatabase db = EMApplication.getWriteableDatabase();
            db.delete("ZCDataFieldBlob", "DATA_FIELD_ID=?", new String[]{
                    Long.toString(mPrimaryKey)
            });
        }
    }

    /**
     * Finds the record whose field for this page and element holds the given value; with several
     * matches the last row in cursor order wins, and 0 means none. Strings match VALUE_TXT,
     * numbers match VALUE_NUM through their toString text.
     */
    public static long getRecordIdWithLookupData(Object data, long inPageId, long inElementId) {
        long recordId = 0;
        Cursor c = null;

        SQLiteDatabase db = EMApplication.getDatabase();
        // For any other class c stays null; the exception from c.moveToFirst is swallowed below
        // and 0 is returned.
        if (data instanceof String) {
            c = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_TXT=?", new String[] {Long.toString(inPageId), Long.toString(inElementId), data.toString()});
        } else if (data instanceof Number) {
            c = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_NUM=?", new String[] {Long.toString(inPageId), Long.toString(inElementId), data.toString()});
        } else if (data instanceof Date) {
            Date d = (Date) data;
            Calendar c2 = Calendar.getInstance();
            c2.setTime(d);
            int year = c2.get(Calendar.YEAR);
            int month = c2.get(Calendar.MONTH);
            int day = c2.get(Calendar.DAY_OF_MONTH);
            int hour = c2.get(Calendar.HOUR_OF_DAY);
            int minute = c2.get(Calendar.MINUTE);
            int second = c2.get(Calendar.SECOND);

            // A date at exactly midnight is matched as "year-month-day" text, where Calendar.MONTH
            // counts from 0, so March gives 2; any other time matches whole seconds in VALUE_NUM,
            // as save stores dates.
            if (hour == 0 && minute == 0 && second == 0) { //assume no time component in the date field
                c = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_TXT=?", new String[] {Long.toString(inPageId), Long.toString(inElementId), year + "-" + month + "-" + day});
            } else {
                c = db.rawQuery("SELECT RECORD_ID FROM ZCDataField WHERE PAGE_ID=? AND ELEMENT_ID=? AND VALUE_NUM=?", new String[] {Long.toString(inPageId), Long.toString(inElementId), Long.toString(d.getTime() / 1000)});
            }
        }

        try {
            if (c.moveToFirst()) {
                do {
                    recordId = c.getLong(0);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (c != null) c.close();
        }

        return recordId;
    }

    /**
     * Collects VALUE_TXT from every row of the element across all pages and records, including
     * null entries for rows with no text.
     */
    public static ArrayList<Object> getValuesForLookupRecords(long elementId) {
        ArrayList<Object> values = new ArrayList<Object>();
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.query("ZCDataField", new String[]{"VALUE_TXT"}, "ELEMENT_ID=?", new String[]{String.valueOf(elementId)}, null, null, null);
        try {
            while (c.moveToNext()) {
                String dataFieldVaue = c.getString(c.getColumnIndex("VALUE_TXT"));
                values.add(dataFieldVaue);
            }
        } finally {
            if (c != null) c.close();
        }
        return values;
    }

    /**
     * Orders by value: null fields sort first, both null are equal, and a null argument sorts
     * before this field. Both fields are loaded first, which may hit the database.
     */
    @Override
    public int compareTo(ZCDataField another) {
        if (another == null) {
            return 1;
        }

        load();
        another.load();

        if (mValue == null && another.getValue() == null) {
            return 0;
        }

        if (mValue == null) {
            return -1;
        }

        if (another.getValue() == null) {
            return 1;
        }

        // Different type codes compare as strings, so Double 10.0 and String "9" order by "10.0"
        // versus "9" and the number sorts first.
        if (mFieldType != another.getFieldType()) {
            return mValue.toString().compareTo(another.getValue().toString());
        }

        if (mFieldType == 0 || mFieldType == 7) {
            return mValue.toString().compareTo(another.getValue().toString());
        } else if (mFieldType == 1 || mFieldType == 8 || mFieldType == 9) {
            // Types 1, 8 and 9 compare as doubles through mValueNum, which load or save has set
            // for these types.
            return mValueNum.compareTo(((Number) another.getValue()).doubleValue());
        } else if (mFieldType == 2) {
            return ((Date) mValue).compareTo((Date) another.getValue());
        } else if (mFieldType == 6) {
            return ((ZCMap) mValue).compareTo((ZCMap) another.getValue());
        }
        // Types without a rule here, such as images, sound and timers, always compare as equal.
        return 0;
    }
}
