/*
 * Keeps one company-wide settings row of an encrypted SQLite table as a shared in-memory object
 * holding names, URLs, colours, images, keys and sync options. getSharedCompanyInfo builds the
 * instance under a class lock, inserts a row when none exists, and calls load(), which reads every
 * column and decodes stored images into Bitmaps. Setters change a field and raise a dirty flag
 * when the value differs. save() writes all fields back in one update when dirty, then drops the
 * cached strings and bitmaps so the next load() rereads them. Colour getters parse stored colour
 * strings with fallbacks, and the static update() writes carried-over values straight into row 1.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

/**
 * Company specific info stored in this class. 
 * This class is used as a singleton. 
 * All new and update actions should be made using the shared instance
 *
 */
public class ZCCompanyInfo {
	/**
	 * Cached shared instance; it is read and replaced only while holding the ZCCompanyInfo class
	 * lock.
	 */
	private static ZCCompanyInfo _ci;
	/**
	 * Drops the cached instance so that a fresh one is built, queried and loaded from the database
	 * instead of reusing fields read earlier.
	 */
	public static ZCCompanyInfo getNewSharedCompanyInfo(){
		synchronized (ZCCompanyInfo.class) {
			_ci = null;
		}
		return getSharedCompanyInfo();
	}
	/**
	 * Creates the instance on first use and calls load() on every call; load() returns at once
	 * while the fields are still loaded, so repeated calls read nothing until save() clears them.
	 */
	public static ZCCompanyInfo getSharedCompanyInfo() {
		ZCCompanyInfo ci;
		synchronized (ZCCompanyInfo.class) {
			if (_ci == null) {
				
				// The constructor queries the row with ID 1 to find out whether it exists.
				_ci = new ZCCompanyInfo(1);
				// A row is inserted only when the name is still the empty default, meaning no row
				// with ID 1 was found. An existing row, even with an empty or NULL NAME, leaves
				// getName() null and skips the insert.
				if (_ci.getName() != null && _ci.getName().length() == 0) {
					_ci.insertIntoDatabase();
				}
			}
			// Taken under the lock, which getNewSharedCompanyInfo also holds while it drops _ci.
			ci = _ci;
		}
		// load() runs outside the lock, so two threads can both reach it for the same instance.
		ci.load();
		return ci;
	}

	// default value of version
	private int _version = 0;
	/**
	 * The empty string is the marker the constructor leaves when no row exists;
	 * getSharedCompanyInfo tests for it to decide on inserting.
	 */
	private String _name = "";
	private String _title;
	private String _faqURL;
	private String _faqFilePath;
	private String _homeMessageURL;
	private String _homeMessageFilePath;
	private Bitmap _background;
	private Bitmap _backgroundLandscape;
	private Bitmap _appBackground;
	private Bitmap _appBackground2;
	private Bitmap _syncButton;
	private Bitmap _doneButton;
	private String _baseColor;
	private String _topTextColor;
	private String _textColor;
	private String _textHighlightColor;
	private String mButtonTextColor;
	private int _appIdleTimeout;
	private String _rsaPublicKey;
	private int _loginFailCount;
	private boolean mShowSubmitButton;
	/**
	 * Set by load() and insertIntoDatabase(), cleared by the constructor and save(); while it is
	 * true, load() does nothing.
	 */
	private boolean _loaded = false;
	/**
	 * Raised by setters on change; cleared only by a save() that updates exactly one row, or by a
	 * successful load().
	 */
	private boolean _dirty = false;
	/**
	 * Row ID used in every query and update; it starts as the constructor argument and becomes the
	 * insert's returned row ID after insertIntoDatabase().
	 */
	private long _primaryKey;
	private String _dropboxAccessToken;
	private String _dropboxTokenSecret;
	private boolean mEnableButtonTextColor;
	private int _recordsDownloadSize;
	private int _locationUpdateInMeters;
	private long _profileId;
	private String _serverId;
	
	/**
	 * Like the other string setters, it returns early only when the current value is non-null and
	 * equal, so setting null over null still marks the object dirty.
	 */
	public void setFaqUrl(String newValue) {
		if (_faqURL != null && _faqURL.equals(newValue))
			return;
		_faqURL = newValue;
		this._dirty = true;
	}
	
	/**
	 * Former server IDs, stored as one comma-joined column; after load() it is never null, because
	 * NULL or empty text maps to an empty array.
	 */
	private String[] _oldServerIdList = new String[0];
	
	private int mSyncThreshold;

	/**
	 * Reads only NAME for the given ID, to learn whether the row exists; the other fields stay
	 * unloaded until load(). If a row is found, _name is the stored text, or null when that text
	 * is empty; if none is found, _name keeps its empty default.
	 */
	public ZCCompanyInfo(int identifier) {
		this._primaryKey = identifier;
		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();
		Cursor c = null;
		try {
			c = db.query("ZCCompanyInfo", new String[] { "NAME" }, "ID=?",
					new String[] { Long.toString(this._primaryKey) }, null,
					null, null);
			if (c.moveToFirst()) {
				_name = c.getString(0);
				// An existing row with an empty NAME is marked null so no second row is inserted.
				if (_name != null && _name.length() == 0)
					_name = null;
			}
			_loaded = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public int getVersion() {
		return this._version;
	}

	public void setVersion(int newValue) {
		if (newValue == _version)
			return;
		_version = newValue;
		this._dirty = true;
	}

	public String getName() {
		return _name;
	}

	public void setName(String newValue) {
		if (_name != null && _name.equals(newValue))
			return;
		_name = newValue;
		this._dirty = true;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String newValue) {
		if (_title != null && _title.equals(newValue))
			return;
		_title = newValue;
		this._dirty = true;
	}

	public String getFaqUrl() {
		return _faqURL;
	}

	public void setFaqFilePath(String newValue) {
		if (_faqFilePath != null && _faqFilePath.equals(newValue))
			return;
		_faqFilePath = newValue;
		this._dirty = true;
	}

	public String getFaqFilePath() {
		return _faqFilePath;
	}

	public void setBaseColor(String newValue) {
		if (_baseColor != null && _baseColor.equals(newValue))
			return;
		_baseColor = newValue;
		this._dirty = true;
	}

	public void setTopTextColor(String newValue) {
		if (_topTextColor != null && _topTextColor.equals(newValue))
			return;
		_topTextColor = newValue;
		this._dirty = true;
	}

	public void setTextHighlightColor(String newValue) {
		if (_textHighlightColor != null
				&& _textHighlightColor.equals(newValue))
			return;
		_textHighlightColor = newValue;
		this._dirty = true;
	}

	/**
	 * Bitmap setters compare references only, so a new Bitmap with the same pixels still marks the
	 * object dirty.
	 */
	public void setDoneButton(Bitmap newValue) {
		if (_doneButton == newValue)
			return;
		_doneButton = newValue;
		this._dirty = true;
	}

	public void setButtonTextColor(String newValue) {
		if (mButtonTextColor != null
				&& mButtonTextColor.equals(newValue))
			return;
		mButtonTextColor = newValue;
		this._dirty = true;
	}

	public void setSyncButton(Bitmap newValue) {
		if (_syncButton == newValue)
			return;
		_syncButton = newValue;
		this._dirty = true;
	}

	public Bitmap getAppBackground() {
		return _appBackground;
	}

	public void setAppBackground(Bitmap newValue) {
		if (_appBackground == newValue)
			return;
		_appBackground = newValue;
		this._dirty = true;
	}

	public void setAppBackground2(Bitmap newValue) {
		if (_appBackground2 == newValue)
			return;
		_appBackground2 = newValue;
		this._dirty = true;
	}

	public void setBackground(Bitmap newValue) {
		if (_background == newValue)
			return;
		_background = newValue;
		this._dirty = true;
	}

	public void setBackgroundLandscape(Bitmap newValue) {
		if (_backgroundLandscape == newValue)
			return;
		_backgroundLandscape = newValue;
		this._dirty = true;
	}

	public String getRsaPublicKey() {
		return _rsaPublicKey;
	}

	public void setRsaPublicKey(String newValue) {
		if (_rsaPublicKey != null && _rsaPublicKey.equals(newValue))
			return;
		_rsaPublicKey = newValue;
		this._dirty = true;
	}

	/**
	 * Inserts a row holding only NAME and adopts the returned row ID as the key; Android's insert
	 * returns -1 on failure. It marks the object loaded, so load() skips the new row and the other
	 * fields keep their defaults.
	 */
	public void insertIntoDatabase() {
		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();
		ContentValues ctv = new ContentValues();
		ctv.put("NAME", _name);
		_primaryKey = db.insert("ZCCompanyInfo", null, ctv);
		_loaded = true;
	}

	/**
	 * Reads the row into fields: the first 27 columns by their position in columns, the last four
	 * by name. If no row matches, or any step throws, _loaded stays false (exceptions are only
	 * printed), so the next call tries again.
	 */
	public void load() {
		if (_loaded)
			return;
		SQLiteDatabase db = EMApplication.getCompanyInfoReadableDatabase();
		String[] columns = new String[] { "VERSION", "NAME", "TITLE", "FAQURL",
				"FAQFILEPATH", "HOMEMESSAGEURL", "HOMEMESSAGEFILEPATH",
				"BACKGROUND", "BACKGROUNDLANDSCAPE", "APPBACKGROUND",
				"APPBACKGROUND2", "DONEBUTTON", "SYNCBUTTON", "BASE_COLOR",
				"TOP_TEXT_COLOR", "TEXT_COLOR", "TEXT_HL_COLOR",
				"APP_IDLE_TIMEOUT", "RSA_PUB_KEY", "LOGIN_FAIL_COUNT",
				"DROPBOX_ACCESS_TOKEN", "DROPBOX_TOKEN_SECRET",
				"RECORDS_DOWNLOAD_SIZE", "LOCATION_UPDATE_IN_METERS",
				"PROFILE_ID", "SERVER_ID", "OLD_SERVER_ID_LIST", "BUTTON_TEXT_COLOR", "SHOW_SUBMIT_BUTTON", "ENABLE_BUTTON_TEXT_COLOR", "SYNC_THRESHOLD"};
		Cursor c = null;
		try {
			c = db.query("ZCCompanyInfo", columns, "ID=?",
					new String[] { Long.toString(this._primaryKey) }, null,
					null, null);
			if (c != null && c.getCount() > 0) {
				if (c.moveToFirst()) {
					_version = c.getInt(0);
					_name = c.getString(1);
					_title = c.getString(2);
					_faqURL = c.getString(3);
					_faqFilePath = c.getString(4);

					_homeMessageURL = c.getString(5);
					_homeMessageFilePath = c.getString(6);

					byte[] backgroundArr = c.getBlob(7);
					// A NULL blob leaves the previous bitmap in place; BitmapFactory returns null
					// for bytes it cannot decode.
					if (backgroundArr != null) {
						_background = BitmapFactory.decodeByteArray(
								backgroundArr, 0, backgroundArr.length);
					}
					// Logs the array reference, not its contents.
					ZLog.d("EM2", "Blob is: " + backgroundArr);
					ZLog.d("EM2", "Background image: " + _background);
					backgroundArr = c.getBlob(8);
					if (backgroundArr != null) {
						_backgroundLandscape = BitmapFactory.decodeByteArray(
								backgroundArr, 0, backgroundArr.length);
					}
					backgroundArr = c.getBlob(9);
					if (backgroundArr != null) {
						_appBackground = BitmapFactory.decodeByteArray(
								backgroundArr, 0, backgroundArr.length);
					}
					backgroundArr = c.getBlob(10);
					if (backgroundArr != null) {
						_appBackground2 = BitmapFactory.decodeByteArray(
								backgroundArr, 0, backgroundArr.length);
					}
					backgroundArr = c.getBlob(11);
					if (backgroundArr != null) {
						_doneButton = BitmapFactory.decodeByteArray(
								backgroundArr, 0, backgroundArr.length);
					}
					backgroundArr = c.getBlob(12);
					if (backgroundArr != null) {
						_syncButton = BitmapFactory.decodeByteArray(
								backgroundArr, 0, backgroundArr.length);
					}
					_baseColor = c.getString(13);
					_topTextColor = c.getString(14);
					_textColor = c.getString(15);
					_textHighlightColor = c.getString(16);
					_appIdleTimeout = c.getInt(17);
					this._rsaPublicKey = c.getString(18);
					// The stored key text is passed through Util.getRsaString before use, and
					// save() writes that processed form back.
					if (_rsaPublicKey != null) {
						_rsaPublicKey = Util.getRsaString(_rsaPublicKey);
					}
					this._loginFailCount = c.getInt(19);
					this._dropboxAccessToken = c.getString(20);
					this._dropboxTokenSecret = c.getString(21);

					this._recordsDownloadSize = c.getInt(22);
					this._locationUpdateInMeters = c.getInt(23);
					this._profileId = c.getLong(24);
					this._serverId = c.getString(25);
					String listString = c.getString(26);
					// Example: "a,b" gives {"a","b"}, while NULL or empty text gives an empty
					// array rather than {""}.
					if(listString == null || listString.length() == 0)
						this._oldServerIdList = new String[0];
					else
						this._oldServerIdList = listString.split(",");
					mButtonTextColor = c.getString(c.getColumnIndex("BUTTON_TEXT_COLOR"));
					// Only exactly 1 shows the submit button, while any positive value enables
					// button text colour; save() writes 1 or 0 for both.
					if(c.getInt(c.getColumnIndex("SHOW_SUBMIT_BUTTON")) == 1)
						mShowSubmitButton = true;
					else
						mShowSubmitButton = false;
					if(c.getInt(c.getColumnIndex("ENABLE_BUTTON_TEXT_COLOR")) > 0)
						mEnableButtonTextColor = true;
					else
						mEnableButtonTextColor = false;
										
					mSyncThreshold = c.getInt(c.getColumnIndex("SYNC_THRESHOLD"));
					
					// Set last, so a failure on any earlier column leaves the object unloaded.
					_loaded = true;
					_dirty = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		finally{
			if(c != null)
				c.close();
		}
	}
	public boolean getShowSubmitButton(){
		return mShowSubmitButton;
	}
	/**
	 * Any value other than 1 hides the button; the dirty flag is raised even when nothing changes.
	 */
	public void setShowSubmitButton(int value){
		if(value == 1)
			mShowSubmitButton = true;
		else
			mShowSubmitButton = false;
		_dirty = true;
	}
	public boolean getEnableButtonTextColor(){
		return mEnableButtonTextColor;
	}
	/**
	 * Positive values enable it, and zero or negative values disable it; the object is marked
	 * dirty in every case.
	 */
	public void setEnableButtonTextColor(int value){
		if(value > 0)
			mEnableButtonTextColor = true;
		else
			mEnableButtonTextColor = false;
		_dirty = true;
	}
	/**
	 * When dirty, writes every field to the row; images are re-encoded through
	 * Util.getBitmapAsByteArray, and NULL is stored for absent ones. Whatever the outcome, the
	 * cached strings and bitmaps are then dropped and _loaded cleared, so callers must load()
	 * again (getSharedCompanyInfo does) before reading them.
	 */
	public void save() {

		if (this._dirty) {
			SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();

			// update all fields
			ContentValues ctv = new ContentValues();
			ctv.put("VERSION", this._version);
			ctv.put("NAME", this._name);
			ctv.put("TITLE", this._title);
			ctv.put("FAQURL", this._faqURL);
			ctv.put("FAQFILEPATH", this._faqFilePath);

			ctv.put("HOMEMESSAGEURL", this._homeMessageURL);
			ctv.put("HOMEMESSAGEFILEPATH", this._homeMessageFilePath);

			ctv.put("BACKGROUND",
					_background != null ? Util.getBitmapAsByteArray(_background)
							: null);
			ctv.put("BACKGROUNDLANDSCAPE",
					_backgroundLandscape != null ? Util
							.getBitmapAsByteArray(_backgroundLandscape) : null);
			ctv.put("APPBACKGROUND",
					_appBackground != null ? Util
							.getBitmapAsByteArray(_appBackground) : null);
			ctv.put("APPBACKGROUND2",
					_appBackground2 != null ? Util
							.getBitmapAsByteArray(_appBackground2) : null);
			ctv.put("SYNCBUTTON",
					(_syncButton != null) ? Util
							.getBitmapAsByteArray(_syncButton) : null);
			ctv.put("DONEBUTTON",
					_doneButton != null ? Util.getBitmapAsByteArray(_doneButton)
							: null);
			ctv.put("BASE_COLOR", _baseColor);
			ctv.put("TOP_TEXT_COLOR", _topTextColor);
			ctv.put("TEXT_COLOR", _textColor);
			ctv.put("TEXT_HL_COLOR", _textHighlightColor);
			ctv.put("APP_IDLE_TIMEOUT", _appIdleTimeout);
			ctv.put("RSA_PUB_KEY", this._rsaPublicKey);
			ctv.put("LOGIN_FAIL_COUNT", this._loginFailCount);
			ctv.put("DROPBOX_ACCESS_TOKEN", this._dropboxAccessToken);
			ctv.put("DROPBOX_TOKEN_SECRET", this._dropboxTokenSecret);
			ctv.put("RECORDS_DOWNLOAD_SIZE", this._recordsDownloadSize);
			ctv.put("LOCATION_UPDATE_IN_METERS", this._locationUpdateInMeters);
			ctv.put("PROFILE_ID", this._profileId);
			ctv.put("SERVER_ID", this._serverId);
			
			// Example: {"a","b"} becomes "a,b", and an empty array becomes "", which load() turns
			// back into an empty array; the array must not be null here.
			ctv.put("OLD_SERVER_ID_LIST", this._oldServerIdList.length == 0 ? "" : StringUtils.join(this._oldServerIdList, ","));
			
			ctv.put("BUTTON_TEXT_COLOR", mButtonTextColor);
			ctv.put("SHOW_SUBMIT_BUTTON", mShowSubmitButton ? 1 : 0);
			ctv.put("ENABLE_BUTTON_TEXT_COLOR", mEnableButtonTextColor ? 1 : 0);
			ctv.put("SYNC_THRESHOLD", mSyncThreshold);
			int rows = db.update("ZCCompanyInfo", ctv, "ID=?",
					new String[] { Long.toString(_primaryKey) });
			// If the update matched no row, _dirty stays set, so a later save() retries.
			if (rows == 1) {
				this._dirty = false;
			}
		}

		// dereference cached objects
		_name = null;
		_title = null;
		_faqURL = null;
		_faqFilePath = null;
		_homeMessageURL = null;
		_homeMessageFilePath = null;

		_appBackground = null;
		_appBackground2 = null;
		_background = null;
		_backgroundLandscape = null;
		_syncButton = null;
		_doneButton = null;
		_dropboxAccessToken = null;
		_dropboxTokenSecret = null;
		// Clearing _loaded makes the next load() reread the row and restore the nulled fields;
		// colours, numbers, the key, the flags and the server IDs stay in memory meanwhile.
		_loaded = false;

	}
	/**
	 * Parses a colour string such as "#FF0000" or a name that Color.parseColor accepts; null,
	 * empty or unparsable text yields defaultColor. Example: "red" gives 0xFFFF0000, while
	 * "blue-ish" gives the default.
	 */
	private int getColorInt(String colorString, int defaultColor){
		int returnValue = defaultColor;
		if (colorString != null && colorString.length() > 0) {
			try {
				returnValue = Color.parseColor(colorString);
			} catch (Exception e) {
				returnValue = defaultColor;
			}
		}
		return returnValue;
	}
	public int getButtonColorInt(){
		return getColorInt(mButtonTextColor, Color.parseColor("black"));
	}
	public int getTextColorInt(){
		return getColorInt(_textColor, Color.parseColor("black"));
	}
	/**
	 * The fallbacks for base and top text colour come from app resources through
	 * EMApplication.sInstance, so that instance must exist when these are called.
	 */
	public int getBaseColorInt() {
		return getColorInt(_baseColor, EMApplication.sInstance.getResources().getColor(R.color.title_background_solid));
	}
	
	public int getTextHighlightColorInt(){
		return getColorInt(_textHighlightColor, Color.parseColor("white"));
	}
	
	public int getTopTextColorInt(){
		return getColorInt(_topTextColor, EMApplication.sInstance.getResources().getColor(R.color.title_text));
	}
	
	/**
	 * Unlike the other setters, this one marks the object dirty even when the value is unchanged.
	 */
	public void setTextColor(String textColor) {
		this._textColor = textColor;
		this._dirty = true;
	}

	public String getDropboxAccessToken() {
		return _dropboxAccessToken;
	}
	
	public void setDropboxAccessToken(String newValue) {
		if( _dropboxAccessToken != null && _dropboxAccessToken.equals(newValue) )
			return;
		_dropboxAccessToken=newValue;
		this._dirty = true;
	}

	public void setDropboxTokenSecret(String newValue) {
		if( _dropboxTokenSecret != null && _dropboxTokenSecret.equals(newValue) )
			return;
		_dropboxTokenSecret=newValue;
		this._dirty = true;
	}

	public int getRecordsDownloadSize(){
		return _recordsDownloadSize;
	}
	
	public void setRecordsDownloadSize(int size){
		if(_recordsDownloadSize == size)
			return;
		this._recordsDownloadSize = size;
		this._dirty = true;
	}
	
	public long getProfileId(){
		return _profileId;
	}
	public void setProfileId(long id){
		if(_profileId == id)
			return;
		this._profileId = id;
		this._dirty = true;
	}
	/*
	 * returns a list of valid server ids, starting with the _serverId
	 * then all old server ids.
	 */
	public ArrayList<String> getValidServerIdList(){
		// Example: _serverId "s2" with old IDs {"s1"} gives ["s2","s1"]; a null _serverId still
		// takes index 0.
		ArrayList<String> list= new ArrayList<String>(Arrays.asList(_oldServerIdList));
		list.add(0,_serverId);
		return list;
	}
	
	/**
	 * Keeps the caller's array itself, without copying, and marks the object dirty
	 * unconditionally; the array must be non-null, because save() and getValidServerIdList read
	 * it.
	 */
	public void setOldServerIdList(String[] list){
		this._oldServerIdList = list;
		this._dirty = true;
	}
	
	public void setAppIdleTimeout(int timeout){
		if(_appIdleTimeout == timeout)
			return;
		_appIdleTimeout = timeout;
		_dirty = true;
	}
	
	public int getAppIdleTimeout(){
		return _appIdleTimeout;
	}
	
	public int getSyncThreshold() {
		return mSyncThreshold;
	}

	public void setSyncThreshold(int syncThreshold) {
		if(mSyncThreshold == syncThreshold)
			return;
		
		this.mSyncThreshold = syncThreshold;
		this._dirty = true;
	}

	/**
	 * Loads the shared instance and compares its stored version; for example, a stored 3 against 4
	 * gives true, and equal versions give false.
	 */
	public static boolean shouldDownloadCompanyInfo(int version) {
		return getSharedCompanyInfo().getVersion() != version;
	}

	/**
	 *  Writes company info values carried over from an existing database
	 *  into the company info row of the new database.
	 */
	public static void update(ContentValues ctv) {
		
		ZLog.d("ZCCompanyInfo","update company info data from existing database to new database");
		// Null or empty values skip the database entirely.
		if (ctv == null || ctv.size() == 0)
			return;
		
		ZLog.d("ZCCompanyInfo","Save values to new company info table");
		SQLiteDatabase db = EMApplication.getCompanyInfoWritableDatabase();
	    // Targets row ID 1 directly and leaves the cached shared instance as it is; that
	    // instance's fields change only when it next reloads.
	    db.update("ZCCompanyInfo", ctv, "ID=?", new String[] { Long.toString(1L) });  
	}
}
