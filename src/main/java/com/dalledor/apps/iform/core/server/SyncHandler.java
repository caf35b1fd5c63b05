package com.dalledor.apps.iform.core.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.dalledor.apps.apisdk.AccessToken;
import com.dalledor.apps.apisdk.CompanyInfo;
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCElementAttribute;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCPageAttribute;
import com.dalledor.apps.iform.core.data.ZCPageGroup;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.data.ZCUserGroup;
import com.dalledor.apps.iform.core.data.ZCUserPage;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;
import com.dalledor.apps.iform.core.util.media.MediaHtml;
import com.dalledor.apps.iform.core.util.media.MediaS3;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Asynchronous data synchronization task.
 */
public class SyncHandler extends AsyncTask<ISyncCallback, String, Void>{
	/**
	 * Set from the callback at the start of doInBackground and used by every step for strings,
	 * preferences and resources.
	 */
	private Context _context; 
	/**
	 * Shared ServerProxy fetched in startSync; the credentials, server name and SSL flag set on it
	 * carry over from one job to the next.
	 */
	private ServerProxy _sp;
	private ISyncCallback _callback;
	/**
	 * Every page and sub page id named in the header; local pages outside this list are deleted
	 * once both header passes complete.
	 */
	private ArrayList<Long> _assignedPages;
	/**
	 * Top-level page ids fetched in job 6: pages the header reports as out of date, whether they
	 * are lookups or not.
	 */
	private ArrayList<Long> _pageDownloadList;
	/**
	 * Header pages flagged IS_LOOKUP "1", whether or not they need downloading; it drives the
	 * lookup header request in job 15 and the lookup clean-up in job 18.
	 */
	private ArrayList<Long> _pageLookupList;
	/**
	 * Out-of-date top pages that are not lookups; downloadPages uses membership here to store
	 * IS_LOOKUP "0" even for a page that also sits in the lookup list.
	 */
	private ArrayList<Long> _pageToDownloadList;
	/**
	 * Out-of-date sub page ids that are not already queued as top-level pages.
	 */
	private ArrayList<Long> _subPageDownloadList;
	/**
	 * Option list ids the header reports as needing download.
	 */
	private ArrayList<Long> _optionListDownloadList;
	/**
	 * Option lists fetched without an XML-RPC error; only these get segmented processing once the
	 * transaction has committed.
	 */
	private ArrayList<Long> _optionListDownloadedList;
	/**
	 * Six-slot entries from header rows: 0 server record id, 1 page id, 2 left at zero, 3 top page
	 * id, 4 top record id, 5 set to 1 once downloadRecords has fetched the record.
	 */
	private ArrayList<long[]> _recordDownloadList;
	/**
	 * Keys of the form pageId::localId::GMT modified time for records sent this sync, matched
	 * against the ids the server returns; a matched key is removed so it cannot match a second
	 * reply.
	 */
	private ArrayList<String> _sendRecordKeyList;
	private ArrayList<Long> _userDownloadList;
	private ArrayList<Long> _userPageDownloadList;
	/**
	 * Entries {server record id, page id, 1} queued by the lookup header step and fetched in
	 * batches by downloadLookupRecords.
	 */
	private ArrayList<Object[]> _lookupRecordDownloadList;
	private ArrayList<Object[]> _lookupRecordDeleteList;
	/**
	 * Every user id named in the header, used to prune local users; _userDownloadList holds only
	 * the ones that need fetching, and the user page and group lists below follow the same split.
	 */
	private ArrayList<Long> _totalUserDownloadList;
	private ArrayList<Long> _totalUserPageDownloadList;
	private ArrayList<Long> _userGroupDownloadList;
	private ArrayList<Long> _pageGroupDownloadList;
	private ArrayList<Long> _totalUserGroupDownloadList;
	private ArrayList<Long> _totalPageGroupDownloadList;
	/**
	 * Keys pageId::serverRecordId of records handed to removeRecordAssignments in job 14.
	 */
	private ArrayList<String> _topRecordsDeleteList;
	/**
	 * Cache of ZCElement objects keyed by element id, created fresh in startSync and filled by
	 * processServerRecord.
	 */
	private HashMap<Long, ZCElement> elementHashMap;
	/**
	 * From the deleteOnUpload preference: uploaded records are queued for removal and later
	 * deleted locally.
	 */
	private boolean _deleteOnUpload;

	/**
	 * From the downloadRecords preference; when false, neither assigned records nor lookup records
	 * are fetched.
	 */
	private boolean _shouldDownloadRecords;
	/**
	 * Set in the header step when the PROFILE_ID row's version calls for it; both company info
	 * paths return at once otherwise.
	 */
	boolean _shouldDownloadCompanyInfo = false;
	/**
	 * Cleared only when the sub page header pass is cancelled, so an incomplete header never
	 * prunes local pages.
	 */
	private boolean _removeUnassigned;
	/**
	 * Profile id read from the header's PROFILE_ID row and passed to REST calls during this sync.
	 */
	private long mProfileId;
	/**
	 * Summary lines for the callback; each step appends its own.
	 */
	private final ArrayList<String> _successList = new ArrayList<String>();
	/**
	 * Error messages for the callback; performSyncTask adds one before rethrowing, and the rethrow
	 * also ends the job loop.
	 */
	private final ArrayList<String> _errorList = new ArrayList<String>();
	/**
	 * ssoTokenFlag is set when login reports SSO is required; mShouldLogout selects the logout
	 * callbacks; mIsLoggingIn is true while login runs and is what the threshold timer checks;
	 * _syncDone ends the job loop after job 18.
	 */
	private boolean ssoTokenFlag,mShouldLogout,mIsLoggingIn,_syncDone;

	/**
	 * Constructor.
	 */
	public SyncHandler() {
		mShouldLogout = false;
	}

	/**
	 * Constructor.
	 * @param shouldLogout flag to do logout or sync
	 */
	public SyncHandler(boolean shouldLogout) {
		this.mShouldLogout = shouldLogout;
	}

	/**
	 * Create a default timer for sync threshold.
	 * @param syncThreshold length of time to enforce for sync completion
	 * @return the timer
	 */
	private CountDownTimer createSyncThresholdTimer(long syncThreshold) {
		// Ticks once a second only to stop itself once the task has finished. The sync is aborted
		// only if login is still running when the time runs out. Example: with a threshold of 30
		// and login still in progress after 30 seconds, the sync_too_long error is added, the task
		// is cancelled and the proxy aborted; if login returned after 10 seconds, expiry changes
		// nothing.
		CountDownTimer syncThresholdTimer = new CountDownTimer(syncThreshold, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

				final AsyncTask<ISyncCallback, String, Void> asyncTask = SyncHandler.this;
				if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
					this.cancel();
				}
			}

			@Override
			public void onFinish() {
				// Cancelling with true interrupts the background thread; abort then stops the
				// proxy request in flight, and any error from it is only logged.
				if (mIsLoggingIn) {
					_errorList.add(_context.getString(R.string.sync_too_long));
					SyncHandler.this.cancel(true);
					try {
						_sp.abort();
					} catch (Exception e) {
						Log.e("SyncHandler", e.getMessage(), e);
					}
				}
			}
		};
		return syncThresholdTimer;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// onPreExecute runs on the main thread, so the CountDownTimer is created there; the
		// threshold comes from the shared company info in seconds.
		Context appContext = EMApplication.getInstance().getApplicationContext();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// Flag for preventing completion of sync before time exceeds the threshold
		boolean prevent_sync = sharedPrefs.getBoolean(EMApplication.getInstance().getString(R.string.prefs_key_sync_threshold), EMApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.prefs_prevent_sync));
		int threshold = ZCCompanyInfo.getSharedCompanyInfo().getSyncThreshold();
		// Seconds to milliseconds, e.g. a threshold of 45 becomes 45000.
		long syncThreshold = threshold * 1000L;
		// The timer starts only when the preference (default from the prefs_prevent_sync resource)
		// is on and the threshold is positive; zero or a negative value means no limit.
		if (prevent_sync) {
			if (threshold > 0) {
				createSyncThresholdTimer(syncThreshold).start();
			}
		}
	}

	@Override
	protected Void doInBackground(ISyncCallback... params) {
		int count = 0;
		
		// Only the first callback is used; its context must be set before startSync reads
		// preferences.
		_callback = params[0];
		_context = _callback.getContext();
		startSync();
		
		_syncDone = false;
		
		// Job numbers rise by one per pass, so jobs run strictly in order from 0 to 18. Any
		// exception from a job stops the loop, leaving the later jobs unrun; performSyncTask has
		// already put its message in _errorList.
		while(!_syncDone && !isCancelled()) {
			try {
				performSyncTask(count++);
			} catch (Exception e) {
				// break out of loop
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * Copies the user name and password from preferences into the shared proxy unless SSO is
	 * active, in which case the proxy keeps the credentials it already has; the server name and
	 * the two download flags are always read.
	 */
	private void startSync() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		_sp = ServerProxy.getInstance();
		elementHashMap = new HashMap<Long, ZCElement>();
		
		if (!_sp.getSsoFlag()) {
			_sp.setUsername(prefs.getString("username", ""));
			
			// Unless the prefs_is_es resource is set, the stored password is used, with a resource
			// string as default; otherwise the application's last good password is used.
			if (!_context.getResources().getBoolean(R.bool.prefs_is_es)) {
				_sp.setPassword(prefs.getString("password", _context.getString(R.string.disruptathon_password)));
			} else {
				_sp.setPassword(EMApplication.getInstance().getLastGoodPassword());
			}
		}
	
		_sp.setServerName(prefs.getString("serverName", ""));
		_deleteOnUpload = prefs.getBoolean("deleteOnUpload", false);
		_shouldDownloadRecords = prefs.getBoolean("downloadRecords", false);
		// Reset on every sync; only a cancel during the sub page pass of the header step clears
		// it.
		_removeUnassigned = true;
		
		// The cached Firebase messaging token is handed to the proxy as its device registration
		// id.
		String deviceToken = IformFirebaseMessagingService.getCachedToken(_context);
		_sp.setDeviceGcmRegistrationId(deviceToken);
	}
	
	/**
	 * Executes a job for the synchronization task from a defined list of tasks.
	 * @param jobId index of the job to perform
	 * @throws Exception cancels the synchronization task
	 */
	private void performSyncTask(int jobId) throws Exception {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
		try {
			if (Util.isNetworkAvailable(_context)) {
				switch (jobId) {
				case 0:
					ZLog.d("SyncHandler", "*** Login");
					login();
					break;
				case 1:
					validatePassword();
					break;
				case 2:
					ZLog.d("SyncHandler", "*** Update Upload Data Records");
					updateUploadDataRecords();
					break;
				case 3:
					ZLog.d("SyncHandler", "*** Server Post Processing");
					// A false preference selects the XML-RPC post-processing; otherwise the REST
					// path runs and its status is added even when it is an empty string.
					if (!sharedPreferences.getBoolean(_context.getString(R.string.prefs_key_api_post_processsing), false)) {
						serverPostProcessing();
					} else {
						String status = postProcessDataRecords(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());
						_successList.add(status);
					}
					break;
				case 4:
					ZLog.d("SyncHandler", "*** Download Header For User");
					downloadHeaderForUser();
					break;
				case 5:
					ZLog.d("SyncHandler", "*** Downlaod Company Info");
					// The REST company info path returns null when skipped or when the API returns
					// nothing, so only a real status is recorded.
					if (!sharedPreferences.getBoolean(_context.getString(R.string.prefs_key_api_company_info), false)) {
						downloadCompanyInfo();
					} else {
						String companyInfoStatus = downloadCompanyInfoViaApi(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());
						if (companyInfoStatus != null) {
							_successList.add(companyInfoStatus);
						}
					}
					break;
				case 6:
					ZLog.d("SyncHandler", "*** Download Pages");
					downloadPages(_pageDownloadList, false);
					break;
				case 7:
					ZLog.d("SyncHandler", "*** Download Sub Pages");
					downloadPages(_subPageDownloadList,  true);
					break;
				case 8:
					ZLog.d("SyncHandler", "*** Download Option Lists");
					downloadOptionLists();
					break;
				case 9:
					ZLog.d("SyncHandler", "*** Download Records");
					downloadRecords();
					break;
				case 10:
					ZLog.d("SyncHandler", "*** Download Users");
					downloadUsers();
					break;
					
				case 11:
					ZLog.d("SyncHandler", "*** Download User Pages");
					downloadUserPages();
					break;
					
				case 12:
					ZLog.d("SyncHandler", "*** Download User Group");
					downloadUserGroups();
					break;
				
				case 13:
					ZLog.d("SyncHandler", "*** Download Page Group");
					downloadPageGroups();
					break;
				case 14:
					ZLog.d("SyncHandler", "*** Delete Record Assignment");
					deleteRecordAssignment();
					break;
				case 15:
					//Download Look Up Header and Records
					ZLog.d("SyncHandler", "*** Download Lookup Header For User");
					downloadLookupHeaderForUser(_pageLookupList);
					break;
				case 16:
					ZLog.d("SyncHandler", "*** Download Lookup Records");
					downloadLookupRecords();
					break;
				
				case 17:
					ZLog.d("SyncHandler", "*** Download Reports");
					downloadReports();
					break;
					
				case 18:
					// Final job: lookup clean-up, then the overall success message; setting
					// _syncDone ends the loop.
					String deleteLookupsStatus = deleteLookups(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());

					if (deleteLookupsStatus != null) {
						_successList.add(deleteLookupsStatus);
					}
					_successList.add(_context.getString(R.string.synchronization_successful));
					_syncDone=true;
					break;
				}
			} else {
				throw new Exception(_context.getString(R.string.please_connect_to_the_internet));
			}
		} catch (final XMLRPCFault e) {
			// Fault -900 is a remote wipe: login preferences and the local database are emptied,
			// postProcessingForRemoteWipe is called with its own failure only logged, credentials
			// are cleared and the callback receives the fault text. Fault -901 clears stored and
			// in-memory credentials only. Every fault is rethrown after handling, which ends the
			// sync.
			switch (e.getFaultCode()) {
			case -900:
				emptyUserLoginInfo();
				emptyDatabase();
				try {
					_sp.postProcessingForRemoteWipe();
				} catch (final XMLRPCException e1) {
					e1.printStackTrace();
				}
				_sp.setUsername("");
				_sp.setPassword("");
				_callback.onRemoteWipe(e.getFaultString());
				break;
			case -901:
				emptyUserLoginInfo();
				_sp.setUsername("");
				_sp.setPassword("");
				_errorList.add(e.getFaultString());
				break;

			default:
				_errorList.add(e.getFaultString());
			}
			throw e;
		} catch (final XMLRPCException e) {
			// Transport errors become a readable message: a timeout, an unknown host with its
			// text, the cause's own message, or a generic connection error naming the server.
			if (e.getCause() instanceof SocketTimeoutException) {
				_errorList.add(_context.getString(R.string.connection_timeout));
			} else if (e.getCause() instanceof UnknownHostException) {
				UnknownHostException uhe = (UnknownHostException) e.getCause();
				_errorList.add(_context.getString(R.string.unknown_host) + uhe.getMessage());
			} else if (e.getCause() != null) {
				_errorList.add(e.getCause().getMessage());
			}
			else {
				_errorList.add(_context.getString(R.string.connection_error) + "[" + _sp.getServerName() + "]");
			}
			e.printStackTrace();
			throw e;
		} catch (final Exception e) {
			// Other exceptions follow the same mapping, except that one with neither a cause nor a
			// message adds nothing to _errorList.
			if (e.getCause() instanceof SocketTimeoutException) {
				_errorList.add(_context.getString(R.string.connection_timeout));
			} else if (e.getCause() instanceof UnknownHostException) {
				UnknownHostException uhe = (UnknownHostException) e.getCause();
				_errorList.add(_context.getString(R.string.unknown_host) + uhe.getMessage());
			} else if (e.getCause() == null) {
				if (e.getMessage() != null) {
					_errorList.add(e.getMessage());
				}
			} else {
				_errorList.add(e.getCause().getMessage());
			}
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Runs on the main thread with the most recent status string.
		_callback.updateSyncStatus(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The SSO case wins over the others: the callback opens the SSO web view, receives the
		// errors as a cancelled sync, and the proxy's password is cleared.
		if (ssoTokenFlag) {
			_callback.openSSOWebView();
			_callback.syncCancelled(_errorList);
			ssoTokenFlag = false;
			_sp.setPassword(null);
		} else if (mShouldLogout) {
			if (_errorList.size() == 0) {
				_callback.onLogoutSyncCompleted(_successList);
			} else {
				_callback.onLogoutError(_successList, _errorList);
			}
			new ServerProxyApi().clearAccessToken();
		} else {
			_callback.syncCompleted(_successList, _errorList);
		}
	}
	
	@Override
	protected void onCancelled() {
		// Called instead of onPostExecute after a cancel, including one made by the threshold
		// timer.
		_callback.syncCancelled(_errorList);
	}

	
	//####Server Communication Methods Below####
	private void login() throws Exception {

		// Stays true until the last line of login, so the threshold timer can cut off a login that
		// hangs; a login that throws leaves it set.
		mIsLoggingIn = true;
		// SSL is tried first; the fallbacks below switch it off and retry once.
		_sp.setSSL(true);
		publishProgress(_context.getString(R.string.connecting_with_ssl));
		
		try {
			_sp.login();
		} catch (XMLRPCFault e) {
			ZLog.d("SyncHandler", e.getFaultString() +" fault code = "+e.getFaultCode());
			// A cancelled task swallows the error and returns, and the job loop then ends on
			// isCancelled.
			if (isCancelled()) {
				return;
			}
			
			switch(e.getFaultCode()) {
			case -800:
				// Fault -800 is accepted only with the exact text "SSO Authentication required";
				// it sets ssoTokenFlag and login carries on to the user name check. Any other -800
				// text is rethrown.
				if(!"SSO Authentication required".equals(e.getFaultString())) {
					throw e;
				}
				ssoTokenFlag = true;
				break;		
			// Fault -1004 retries once without SSL; a failure of that retry propagates unchanged.
			case -1004: 
				try {
					_sp.setSSL(false);
					publishProgress(_context.getString(R.string.connecting_without_ssl));

					_sp.login();
					publishProgress(_context.getString(R.string.login_successful));
				} catch (Exception e1) {
					e1.printStackTrace();
					throw e1;
				}
				break;
			default:
				throw e;
			}
		} catch (XMLRPCException e) {
			e.printStackTrace();
			if (isCancelled()) {
				return;
			}

			// A refused connection gets one retry without SSL. If that also fails, the database is
			// closed unless the new cause is a refused connection, unknown host or timeout. A
			// fault is rethrown as a new fault with the same text and code, anything else as a
			// plain Exception carrying the cause, so performSyncTask can still build its message
			// from it.
			if (e.getCause() instanceof HttpHostConnectException) {
				ZLog.d("SyncHandler", "It is http post connection exception");
				
				try {
					_sp.setSSL(false);
					publishProgress(_context.getString(R.string.connecting_without_ssl));
					
					_sp.login();
					publishProgress(_context.getString(R.string.login_successful));
				}	catch (XMLRPCException e2) {
					e2.printStackTrace();
					ZLog.d("SyncHandler", "Login without SSL failed");
					
					publishProgress(_context.getString(R.string.login_failed));
					if (!(e2.getCause() instanceof HttpHostConnectException) && !(e2.getCause() instanceof UnknownHostException) && !(e2.getCause() instanceof SocketTimeoutException)	) {
						EMApplication.getInstance().closeDatabase();
					}
					if (e2 instanceof XMLRPCFault) {
						XMLRPCFault xmlrpcFault = (XMLRPCFault)e2;
						throw new XMLRPCFault(xmlrpcFault.getFaultString(),xmlrpcFault.getFaultCode());
					}
					throw new Exception(e2.getMessage(),e2.getCause());
				}
			} else if ( (e.getCause() instanceof UnknownHostException) || (e.getCause() instanceof SocketTimeoutException) ) {
				throw e;
			} else {
				// Any other transport failure closes the database before rethrowing.
				ZLog.d("SyncHandler", "It is http post connection exception");
				EMApplication.getInstance().closeDatabase();
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isCancelled()) {
				return;
			}
			throw e;
		}
		
		// Compares the user name the application holds with the one just logged in. A different
		// user closes and reopens the database, then records the new name; when no name is held
		// yet, the current one is simply stored.
		String databaseKey = EMApplication.getUserName();
		String presentDatabaseKey = _sp.getUsername();
		
		if (databaseKey == null) {
			_sp.getUsername();
			EMApplication.setUserName(_sp.getUsername());
		} else {
			if (!databaseKey.equals(presentDatabaseKey)) {
				EMApplication.getInstance().closeDatabase();
				EMApplication.getInstance().openDatabase(true);
				EMApplication.setUserName(_sp.getUsername());
			}
		}
		mIsLoggingIn = false;
	}

	
	/**
	 * When Util.validatePassword rejects the current password, the database is closed and rekeyed;
	 * if closing fails, form-structure validation runs instead, but only when the
	 * validateFormStructure preference and the prefs_form_validation resource are both on. A
	 * password that passes does nothing.
	 */
	private void validatePassword() {

		if (!Util.validatePassword(_sp.getUnencryptedPassword())) {
			ZLog.d("SyncHandler", "Incorrect password. Need to rekey.");
			
			publishProgress(_context.getString(R.string.rekey_database));
	
			if (EMApplication.getInstance().closeDatabase()) {
				EMApplication.getDatabaseHelper().rekeyDatabase();
				ZLog.d("SyncHandler", "Rekey done. reopening Database.");
			} else {
				// validate form structure if enabled in preferences
				boolean validateFormStructure = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("validateFormStructure", false);
				if (validateFormStructure && _context.getResources().getBoolean(R.bool.prefs_form_validation)) {
					downloadReports();
				}
			}
		}
	}
	
	/**
	 * Uploads pending records one at a time, matches each server reply to a key sent earlier, and
	 * on a match stores the server id, queues post-processing and optional removal, asks the
	 * server to delete media of the record's media fields, and saves. An XML-RPC error stops the
	 * whole loop, so the remaining records wait for a later sync.
	 */
	private void updateUploadDataRecords() {

		// Runs before the upload set is read, so PARENT_SERVER_ID values written here are already
		// in the records loaded below.
		dataIntegrityCheckForMissingParentServerId();
		
		ZCDataRecord[] dataRecords = ZCDataRecord.getUploadDataRecords();
		if (dataRecords != null && dataRecords.length != 0) {
			int totalRecordsUploaded= 0;
			final String uploadingString = _context.getString(R.string.uploading_data);
			
			// One formatter builds the sent keys, builds the received keys and parses server date
			// strings; it is set to GMT below so all three agree.
			SimpleDateFormat xmlRpcFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
			// Keys build up over the whole loop; a matched key is removed after use.
			_sendRecordKeyList = new ArrayList<String>();
			
			int uploadTotal = dataRecords.length;
			for (int i = 0; i < uploadTotal && !isCancelled(); i++) {
				publishProgress(uploadingString + " " + (i + 1) + "/" + dataRecords.length);
				//- We need to load the child data records here otherwise when we try to send them up an error gets thrown complaining that that cursor is already closed
				ZCDataRecord dataRecord = dataRecords[i]; 
				dataRecord.load();
				
				//this is to reset the records upload status to 1 uploading, so failed uploading records don't keep getting picked up
				//check upload status for deciding whether to lock the record or not
				if(dataRecord.getUploadStatus() == 0){
					dataRecord.setUploadStatus(1);
				}
				
				try {
					Date recordModDate = new Date((dataRecord.getModifiedDate()).getTime());
					
					xmlRpcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));				
					// Key example: page 12 and local record 345 give 12::345:: followed by the GMT
					// modified time in yyyyMMdd'T'HH:mm:ss form.
					String sentRecordKey = String.format(Locale.US,"%d::%d::%s", dataRecord.getPageId(), dataRecord.getPrimaryKey(), xmlRpcFormat.format(recordModDate));
					_sendRecordKeyList.add(sentRecordKey);
					HashMap<String, Object> results = _sp.sendRecordToServer(dataRecord);
					if ((results != null) && (results.size() > 0)) {
						int uploadPageId = 0;
						int uploadClientId = 0;
						int uploadServerId = 0;
						Date uploadModDate = null;
						
						// Missing ids default to 0; a SERVER_ID of 0 never counts as an upload
						// below.
						uploadClientId = (results.get("CLIENT_ID")!= null)? (Integer) results.get("CLIENT_ID"):0 ;
						uploadPageId = (results.get("PAGE_ID")!= null)? (Integer) results.get("PAGE_ID"):0 ;
						
						if(results.get("MODIFIED_DATE") != null){
						if (results.get("MODIFIED_DATE") instanceof Date) {
							uploadModDate = (Date) results.get("MODIFIED_DATE");
						}else if (results.get("MODIFIED_DATE") instanceof String){
							uploadModDate = xmlRpcFormat.parse((String)results.get("MODIFIED_DATE"));
						}
						}
						
						// SERVER_ID may come back as a string or as an integer
						if(results.get("SERVER_ID") != null){
						if (results.get("SERVER_ID") instanceof String)
						{
							String serverIdAsString = (String)results.get("SERVER_ID");
							 uploadServerId = Integer.parseInt(serverIdAsString);
						}
						else if (results.get("SERVER_ID") instanceof Integer) { uploadServerId = (Integer)results.get("SERVER_ID");	}
						}
						
						// The reply is reduced to the same key shape, with CLIENT_ID standing in
						// place of the local primary key.
						String receivedRecordKey = String.format(Locale.US,"%d::%d::%s", uploadPageId, uploadClientId, xmlRpcFormat.format(uploadModDate));
						String[] tmpArray = receivedRecordKey.split("::");
						boolean isActualRecordKeyContained = false;
						
						if (_sendRecordKeyList.contains(receivedRecordKey)) {
							isActualRecordKeyContained = true;
						}else {
							// time bound check, in case the timestamp of the record was updated after upload (allowing only 120 seconds)
							for (int j = 0; j < _sendRecordKeyList.size(); j++) {
								String tmpSendRecordKey = _sendRecordKeyList.get(j);
								String[] tmpSentRecord = tmpSendRecordKey.split("::");
								// Same page and client id but a different time: accepted when the
								// two times differ by 120 seconds or less, so 90 seconds apart
								// matches and 150 does not. The sent key then replaces the
								// received key so the remove call below finds it.
								if (tmpArray[0].equals(tmpSentRecord[0])&& tmpArray[1].equals(tmpSentRecord[1])) {

									Date date1 = xmlRpcFormat.parse(tmpSentRecord[2]);
									Date date2 = xmlRpcFormat.parse(tmpArray[2]);
									long timeDifference = (date1.getTime() - date2.getTime()) / 1000 ;
									if (Math.abs((int) timeDifference) <= 120) {
										isActualRecordKeyContained = true;
										receivedRecordKey = tmpSendRecordKey;
									}
								}
							}
						}

						// Needs both a matching key and a positive server id; otherwise the record
						// keeps the upload status it had after the step above.
						if((isActualRecordKeyContained) && (uploadServerId > 0)){
							
							_sendRecordKeyList.remove(receivedRecordKey);
							// Records still pointing at this record's local id as parent are given
							// its new server id.
							ZCDataRecord.replaceServerParentId(dataRecord.getPrimaryKey(), uploadServerId);
							dataRecord.setServerId(uploadServerId);
							// Status 100 marks the upload as done; a parent with ready child
							// records is moved to 200 below.
							dataRecord.setUploadStatus(100);
							totalRecordsUploaded++;
							if (_deleteOnUpload) {
								ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
							}
							
							if(dataRecord.getParentId() == 0)
							{
								//only add this to post processing for parent records
								ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
								
								// serverPostProcessing leaves a parent queued while it still has
								// ready children, so the 200 status holds until they are uploaded.
								boolean hasChildren = ZCDataRecord.hasReadyChildDataRecordForRecord(dataRecord.getPrimaryKey());
								if(hasChildren)
									dataRecord.setUploadStatus(200);
							}
							
							//remove uploaded media from the server
							ServerProxyApi serverProxyApi = new ServerProxyApi();
							ZCUser user = new ZCUser(ZCUser.getUserIdByUserName(_sp.getUsername()));
							user.load();
							// Data fields of types 3, 4 and 10 on this record are checked; each
							// with a stored download URL triggers a fresh token request and a
							// delete call for that media on the server.
							List<Long> multimediaFieldIds = ZCDataField.getDataFieldIdsofFieldTypeForRecordIs(new Integer[] { 3, 4, 10 }, dataRecord.getPrimaryKey());
							if(multimediaFieldIds.size() >0){
								
								String baseUrl = _sp.getServerName();
								
								for(Long fieldId : multimediaFieldIds){
									
									String mediaFileDownloadUrl = ZCDataField.getDownloadUrlForDataFieldMedia(fieldId);
									if(mediaFileDownloadUrl != null){
										AccessToken tokenObj = serverProxyApi.getAccessToken(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());
										String accessToken = tokenObj.getAccessToken();
										accessToken = "Bearer " + accessToken;
										
										serverProxyApi.deleteMediaFromServer(accessToken, baseUrl, user.getProfileId(), dataRecord.getPageId(), mediaFileDownloadUrl);
									}
								}	
							}
							
							if (_deleteOnUpload)
								dataRecord.save();
							else
								dataRecord.saveIgnoreModifiedDate(false);
							
							long pageId = dataRecord.getPageId();
							ZCPage page = new ZCPage(pageId);
							page.load();
							String logicStr = page.getReferenceId1();
							// A page whose REFERENCE_ID_1 contains PAGETYPE_SINGLESUBMISSION is
							// disabled after one record for it has been uploaded.
							if(logicStr != null && logicStr.contains("PAGETYPE_SINGLESUBMISSION")){
								page.setDisabled(true);
								page.save();
							}
							
						}
					}
				} catch (final ParseException e) {
					e.printStackTrace();
				} catch (final XMLRPCException e) {
					// A failed send raises the upload status by one, e.g. 1 becomes 2, saves, and
					// leaves the loop.
					dataRecord.setUploadStatus(dataRecord.getUploadStatus() + 1);
					dataRecord.save();
					e.printStackTrace();
					break;
				}
			}
			
			if (dataRecords.length > 0) {
				// Plural only above one: 0 or 1 uploaded reports "record", 2 or more reports
				// "records".
				String statusString = _context.getString(R.string.upload) + " " + totalRecordsUploaded + " " + _context.getString(R.string.record);
				statusString += (totalRecordsUploaded > 1) ? "s" : "";

				_successList.add(statusString);
			}
		
		}
	}

	/**
	 * Fetches the user's header and sorts each row into work lists by the first key it holds,
	 * checked in the order PAGE_ID, OPTION_LIST_ID, SERVER_RECORD_ID, PROFILE_ID, USER_ID,
	 * USER_PAGE_ID, USER_GROUP_ID, PAGE_GROUP_ID; page, option list and profile rows also need a
	 * VERSION. A second pass collects sub pages. Local pages, users, user pages and groups missing
	 * from the header are then deleted and page structure statuses reset.
	 */
	private void downloadHeaderForUser() {
		if (isCancelled()) {
			return;
		}
		
		Object[] headerArray = _sp.getHeaderForUser();
		// Every list is recreated here, so the jobs after job 4 see only this sync's header.
		_shouldDownloadCompanyInfo = false;
		_assignedPages = new ArrayList<Long>();
		_pageDownloadList = new ArrayList<Long>();
		_pageLookupList = new ArrayList<Long>();
		_pageToDownloadList = new ArrayList<Long>();
		_subPageDownloadList = new ArrayList<Long>();
		_optionListDownloadList = new ArrayList<Long>();
		_optionListDownloadedList = new ArrayList<Long>();
		_recordDownloadList = new ArrayList<long[]>();
		_userDownloadList = new ArrayList<Long>();
		_userPageDownloadList = new ArrayList<Long>();
		_lookupRecordDownloadList = new ArrayList<Object[]>();
		_lookupRecordDeleteList = new ArrayList<Object[]>();
		
		_totalUserDownloadList = new ArrayList<Long>();
		_totalUserPageDownloadList = new ArrayList<Long>();
		_userGroupDownloadList = new ArrayList<Long>();
		_pageGroupDownloadList = new ArrayList<Long>();
		_totalUserGroupDownloadList = new ArrayList<Long>();
		_totalPageGroupDownloadList = new ArrayList<Long>();
		_topRecordsDeleteList = new ArrayList<String>();
		
		// download main forms first (pages)
		for (int i = 0; i < headerArray.length; i++) {
			if (isCancelled()) break;
			
			HashMap<?, ?> headerMap = (HashMap<?, ?>) headerArray[i];
			// VERSION arrives as a string; rows without one keep -1 and are ignored for pages,
			// option lists and the profile.
			int tmpVersion = -1;
			boolean hasVersion = headerMap.containsKey("VERSION");			
			if (hasVersion) {
				tmpVersion = Integer.parseInt((String) headerMap.get("VERSION"));
			}

			if (headerMap.containsKey("PAGE_ID")  && hasVersion) {
				long pageId = Long.parseLong((String) headerMap.get("PAGE_ID"));
				_assignedPages.add(pageId);
				ZLog.d("SyncHandler", "TMPMAP PAGE_ID =" + (String) headerMap.get("PAGE_ID") + " and IS_LOOKUP ="+ (String) headerMap.get("IS_LOOKUP"));
			
				if (ZCPage.shouldDownloadPage(pageId, tmpVersion)) {

					// Lookup pages go into the lookup and download lists but not
					// _pageToDownloadList, which is how downloadPages later stores them with
					// IS_LOOKUP "1".
					if (headerMap.containsKey("IS_LOOKUP")){
						String isLookup = (String) headerMap.get("IS_LOOKUP");
						//if it is a top level page and lookup, then we don't want the normal record download method to get records and then have the lookup method deleting them
						//that's why we add it to both download and lookup lists
						if (isLookup != null && isLookup.equals("1")){
							_pageLookupList.add(pageId);
							if(!_pageDownloadList.contains(pageId))
								_pageDownloadList.add(pageId); 
						}else{
							_pageDownloadList.add(pageId);
							_pageToDownloadList.add(pageId);
						}
					}
					else{
						_pageDownloadList.add(pageId);
						_pageToDownloadList.add(pageId);
					}
				
	
				} else {
					// page is up to date, only track it as a lookup page
					if (headerMap.containsKey("IS_LOOKUP")) {
						String isLookup = (String) headerMap.get("IS_LOOKUP");
						if (isLookup != null && isLookup.equals("1")) {
							_pageLookupList.add(pageId);
						}
					}
				}
			} else if (headerMap.containsKey("OPTION_LIST_ID") && hasVersion) {

				long optionListId = Long.parseLong((String) headerMap.get("OPTION_LIST_ID"));

				if (ZCOptionList.shouldDownloadOptionList(optionListId, tmpVersion)) {
					_optionListDownloadList.add(optionListId);
				}
			} else if (headerMap.containsKey("SERVER_RECORD_ID")) {

				long serverRecordId = Long.parseLong((String) headerMap.get("SERVER_RECORD_ID"));
				long serverRecordPageId = Long.parseLong((String) headerMap.get("SERVER_RECORD_PAGE_ID"));
				long serverRecordTopPageId = 0;
				if (headerMap.containsKey("SERVER_RECORD_TOP_PAGE_ID")) {
					serverRecordTopPageId = Long.parseLong((String) headerMap.get("SERVER_RECORD_TOP_PAGE_ID"));
				}
				long serverRecordTopRecordId = 0;
				if (headerMap.containsKey("SERVER_RECORD_TOP_RECORD_ID")) {
					serverRecordTopRecordId = Long.parseLong((String) headerMap.get("SERVER_RECORD_TOP_RECORD_ID"));
				}
				
				// Slot 2 stays 0 and slot 5 is the downloaded flag set later; top page and top
				// record ids stay 0 when the row lacks them, which deleteRecordAssignment reads as
				// a top-level record.
				long[] tmpArray = { serverRecordId, serverRecordPageId, 0 ,serverRecordTopPageId, serverRecordTopRecordId , 0};

				_recordDownloadList.add(tmpArray);
			} else if (headerMap.containsKey("PROFILE_ID") && hasVersion) {
				// The PROFILE_ID row carries the company info version that decides whether job 5
				// downloads anything.
				mProfileId = Long.valueOf((String) headerMap.get("PROFILE_ID"));
				_shouldDownloadCompanyInfo = ZCCompanyInfo.shouldDownloadCompanyInfo(tmpVersion);
			} else if (headerMap.containsKey("USER_ID")) {

				// Every user id is kept for pruning, while only those ZCUser.shouldDownloadUser
				// accepts are fetched; the user page and group rows below work the same way.
				final long userId = Long.parseLong((String) headerMap.get("USER_ID"));

				_totalUserDownloadList.add(userId);

				if (ZCUser.shouldDownloadUser(userId)) {
					_userDownloadList.add(userId);

				}

			}  else if (headerMap.containsKey("USER_PAGE_ID")) {

				final long userPageId = Long.parseLong((String) headerMap.get("USER_PAGE_ID"));

				_totalUserPageDownloadList.add(userPageId);
				
				if (ZCUserPage.shouldDownloadUserPage(userPageId)) {
					_userPageDownloadList.add(userPageId);

				}

			} else if (headerMap.containsKey("USER_GROUP_ID")) {

				final long userGroupId = Long.parseLong((String) headerMap.get("USER_GROUP_ID"));

				_totalUserGroupDownloadList.add(userGroupId);

				if (ZCUserGroup.shouldDownloadUserGroup(userGroupId)) {
					_userGroupDownloadList.add(userGroupId);

				}

			} else if (headerMap.containsKey("PAGE_GROUP_ID")) {

				final long pageGroupId = Long.parseLong((String) headerMap.get("PAGE_GROUP_ID"));

				_totalPageGroupDownloadList.add(pageGroupId);

				if (ZCPageGroup.shouldDownloadPageGroup(pageGroupId)) {
					_pageGroupDownloadList.add(pageGroupId);

				}

			}
		}

		// collect sub forms (pages) next
		for (int i = 0; i < headerArray.length; i++) {
			if (isCancelled()) {
				ZLog.d("SyncHandler","change _removeUnassigned to false");
				_removeUnassigned = false;
				break;
			}
			// Set back to true on every row, so only a cancel during this pass leaves it false.
			_removeUnassigned = true;
			HashMap<?, ?> headerMap = (HashMap<?, ?>) headerArray[i];
			int tmpVersion = -1;
			boolean hasVersion = headerMap.containsKey("VERSION");			
			if (hasVersion) {
				tmpVersion = Integer.parseInt((String) headerMap.get("VERSION"));
			}

			// A sub page already queued as a top page is not queued again, but it still counts as
			// assigned and so survives pruning.
			if (headerMap.containsKey("SUB_PAGE_ID") && hasVersion) {
				long subPageId = Long.parseLong((String) headerMap.get("SUB_PAGE_ID"));

				_assignedPages.add(subPageId);
				if (!_pageDownloadList.contains(subPageId)) {					
					if (ZCPage.shouldDownloadPage(subPageId, tmpVersion)) {
						_subPageDownloadList.add(subPageId);
					}
				}				
			}
		}
			
		// delete pages that are no longer assigned to the user in server side.
		if (_removeUnassigned) {
			// Page pruning waits for a complete sub page pass; the user, user page and group
			// pruning below runs even after a cancel.
			ZCPage.deletePagesNotAssigned(_assignedPages);
		}
		
		ZCUser.deleteUsersNotAssigned(_totalUserDownloadList.toArray());
		ZCUserPage.deleteUserPagesNotAssigned(_totalUserPageDownloadList.toArray());
		ZCUserGroup.deleteUserGroupsNotAssigned(_totalUserGroupDownloadList.toArray());
		ZCPageGroup.deletePageGroupsNotAssigned(_totalPageGroupDownloadList.toArray());
		
		ZCPage.initializeAllPagesStructureStatus();

	}

	/**
	 * Fetches each page's structure with one XML-RPC call and rewrites its page row, elements,
	 * page labels, element labels and element dependencies, plus dynamic attributes from the REST
	 * API. An XML-RPC error skips that page and leaves it out of the count; other exceptions reach
	 * performSyncTask and end the sync.
	 */
	private void downloadPages(ArrayList<Long> pageIdList, boolean isSubPage) {
		if (isCancelled()) return;
		
		SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
		
		if (pageIdList == null) {
			return;
		}
		
		final String downloadingUpperString = _context.getString(R.string.downloading);
		final String subformString = _context.getString(R.string.subform);
		final String formString = _context.getString(R.string.form);
		int tmpIndex = 0;
		
		for (int i = 0; i < pageIdList.size() && !isCancelled(); i++) {			
			try {
				String typeString = isSubPage ? subformString : formString;
				publishProgress(downloadingUpperString + " " + typeString + " " + (i + 1) + "/" + pageIdList.size());

				// element dependencies collected from option list counts
				List<HashMap<String, Object>> dependencyList = new ArrayList<HashMap<String, Object>>();

				boolean pageLookup = false;			

				final long pageId = pageIdList.get(i);
				
				// A page queued as a normal download is stored as not a lookup even when it is
				// also in the lookup list; otherwise lookup-list membership decides.
				if(_pageToDownloadList.contains(pageId)){
					//means we are downloading this top page now, so it is not treated as a lookup page
					pageLookup=false;
					}
				 else{
					 if (_pageLookupList.contains(pageId)) {
							pageLookup = true;
					 }
				}			
				Object[] tmpArray = null;
				tmpArray = _sp.getPageFromServer(pageId, isSubPage);	
				// REST page attributes are stored for this page before its XML-RPC structure is
				// written.
				processPageDynamicAttributes(_sp.getUsername(), _sp.getServerName(), _sp.getUnencryptedPassword(), mProfileId, pageId);

				String pageIconLink = null;
				String labelIconsBaseUrl = null;
				int serverPageId = -1;
				int pageVersion = 0;
				boolean disablePage = false;

				// Response layout: [0] page map, [1] element maps, [2] page label maps, [3]
				// element label maps; trailing parts that are missing are skipped.
				if (tmpArray.length >= 1) {
					HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmpArray[0];
					pageIconLink = (String) tmpMap.get("_S_ICON_LINK");				
					serverPageId = (Integer) tmpMap.get("ID");
					tmpMap.put("IS_SUB", isSubPage);
					if (pageLookup) {
						tmpMap.put("IS_LOOKUP", "1");
					}
					else {
						tmpMap.put("IS_LOOKUP", "0");
					}
					
					labelIconsBaseUrl = (String) tmpMap.get("LABEL_ICONS_URL");
					
					if (tmpMap.containsKey("VERSION")) {
						pageVersion = (Integer)tmpMap.get("VERSION");
					}
					
					if (tmpMap.containsKey("IS_DISABLED")) {
						int isDisabledInt = (Integer)tmpMap.get("IS_DISABLED");
						disablePage = isDisabledInt != 0 ? true : false;
					}
					
					// The row is first written with version 0, disabled, and structure status -2;
					// the real version, disabled flag and status 0 are written only near the end
					// of this iteration, after the elements and labels.
					tmpMap.put("VERSION", 0);
					tmpMap.put("IS_DISABLED", true);
					tmpMap.put("STRUCTURE_STATUS", -2);
					
					// A missing, null or empty SORT_ORDER is stored as "0".
					if (!tmpMap.containsKey("SORT_ORDER") || tmpMap.get("SORT_ORDER") == null || "".equals(tmpMap.get("SORT_ORDER"))) {
						tmpMap.put("SORT_ORDER", "0");
					}
					
					try {
						// allows for INSERT OR REPLACE to work properly
						// if page does not exist, nothing gets deleted
						sqLiteDatabase.execSQL("DELETE FROM ZCPageLabel WHERE PAGE_ID=" + serverPageId);
						sqLiteDatabase.execSQL("DELETE FROM ZCElementLabel WHERE PAGE_ID=" + serverPageId);
						sqLiteDatabase.execSQL("DELETE FROM ZCElement WHERE PAGE_ID=" + serverPageId);
						
						ZLog.e("SyncHandler", "INSERT OR REPLACE ZCPage with PAGE_ID=" + tmpMap.get("ID") + " AND IS_LOOKUP = " + tmpMap.get("IS_LOOKUP"));
						// Keys containing _S_, such as _S_ICON_LINK, are left out by
						// executeInsertOrReplace; IS_SUB and IS_LOOKUP added above are written as
						// columns.
						executeInsertOrReplace("ZCPage", tmpMap);					
					} catch (SQLiteException e) {
						ZLog.e("SyncHandler", "Failed to insert/update page " + serverPageId);
						ZLog.e("SyncHandler", e.getMessage());
					} catch (SQLException e) {
						ZLog.e("SyncHandler", "Failed to delete element for page " + serverPageId);
						ZLog.e("SyncHandler", e.getMessage());
					}
				}

				
				Object[] tmpElementArray = null;
				HashMap<String, Object> tmpElementMap = null;
				if (tmpArray.length >= 2) {

					tmpElementArray = (Object[]) tmpArray[1];
					processElementDynamicAttributes(_sp.getUsername(), _sp.getServerName(), _sp.getUnencryptedPassword(), pageId);
					for (int j = 0; j < tmpElementArray.length; j++) {

						tmpElementMap = (HashMap<String, Object>) tmpElementArray[j];
						
						//handle Icon for qrcode,barcode
						//add icon to tmpMap with key(LABEL_ICON)
						if (!(labelIconsBaseUrl == null) && (labelIconsBaseUrl.length() > 0)){
							// Elements of data type 35 fetch NAME.png from the label icon base URL
							// and store the bytes as LABEL_ICON; e.g. base B and name scan1 fetch
							// B/scan1.png. A failed or undecodable download leaves no icon.
							if(((Integer)tmpElementMap.get("DATA_TYPE")) == 35){
								
								try {
									String iconUrl = labelIconsBaseUrl + "/" + tmpElementMap.get("NAME") + ".png";
									Bitmap iconBitmap;
									InputStream iconStream = ExternalMedia.downloadFile(_context, iconUrl);
									iconBitmap = BitmapFactory.decodeStream(iconStream);
									IOUtils.closeQuietly(iconStream);
									if(iconBitmap != null){
										tmpElementMap.put("LABEL_ICON",Util.getBitmapAsByteArray(iconBitmap));
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						
						// referenceDataTypeString stays non-null only for type 32 references that
						// hold both AWS_KEY and AWS_SECRET; a non-null value selects the S3
						// download below.
						String referenceDataTypeString = (String) tmpElementMap.get("REFERENCE_ID_1");
						
						if ((Integer) tmpElementMap.get("DATA_TYPE") == 45) {
							// Type 45 with reference 3RD_PARTY_FILE_UPLOAD is stored as type 49
							// when the widget_file_upload_enabled resource is set.
							if (referenceDataTypeString != null && referenceDataTypeString.equals("3RD_PARTY_FILE_UPLOAD") && _context.getResources().getBoolean(R.bool.widget_file_upload_enabled)){
								tmpElementMap.put("DATA_TYPE", 49);
							}								
							referenceDataTypeString = null;						
						} else if((Integer) tmpElementMap.get("DATA_TYPE") == 32){
						
							// S3 credentials for attachment download
							String referenceId1 = (String) tmpElementMap.get("REFERENCE_ID_1");
							if(referenceId1 != null && referenceId1.contains("AWS_KEY") && referenceId1.contains("AWS_SECRET"))
								referenceDataTypeString = referenceId1;
							else
								referenceDataTypeString = null;
						} else {
							referenceDataTypeString = null;
						}
						
						String attachment = (String) tmpElementMap.get("ATTACHMENT_LINK");
						
						if(attachment != null){
							// The extension is the lowercased text after the last dot, e.g.
							// Guide.PDF gives pdf. jpg, jpeg, png, mp4, mov and pdf links are
							// replaced by downloadAttachment's result, html by the MediaHtml
							// result; any other extension, or a failed download, keeps the
							// original link.
							String fileExtension = attachment.substring(attachment.lastIndexOf(".") + 1);
							fileExtension = fileExtension.toLowerCase();
							if (referenceDataTypeString == null) {
								

								switch (fileExtension) {
								case "jpg":
								case "jpeg":
								case "png":
								case "mp4":
								case "mov":
								case "pdf":
									try {
										tmpElementMap.put("ATTACHMENT_LINK", ServerProxy.downloadAttachment(attachment, _context, null));
									} catch (Exception e) {
										Log.e("SyncHandler", e.getMessage());
									}
									break;
								case "html":
									MediaHtml mediaHtml = new MediaHtml(attachment);
									String html = mediaHtml.downloadHtml(null);
									if (html != null)
										tmpElementMap.put("ATTACHMENT_LINK", html);
		
									break;
								}
								
							}else{
								
								// The S3 credentials in the reference are passed to MediaS3; a
								// null result keeps the original link.
								MediaS3 mediaS3 = new MediaS3(_context, attachment,referenceDataTypeString);
								String s3Download = mediaS3.downloadMedia(false,null);
								if(s3Download != null)
									tmpElementMap.put("ATTACHMENT_LINK", s3Download);
							}
						}
						
						// option list count dependencies
						String defaults = (String) tmpElementMap.get("DYNAMIC_VALUE");
						// For a default holding iformbuilder.option.count(list,...), the REST API
						// lists the element paths that use that option list; each path in this
						// page's form becomes a dependency with the named element as parent and
						// this element as the one notified. Example:
						// iformbuilder.option.count(123,x) yields 123,x, split at the first comma
						// into list id 123 and x.
						if(defaults != null && defaults.contains("iformbuilder.option.count(")){
							
							Integer notify_element_id = (Integer) tmpElementMap.get("ID");
							
							int start = defaults.indexOf("iformbuilder.option.count(") + "iformbuilder.option.count(".length(); //26
							int end = defaults.indexOf(")", start);
							String extractedString = defaults.substring(start, end);
							
							String[] tempStr = extractedString.split("\\,", 2);
							if(tempStr.length == 2){
								HashMap<String, Object> tmpArray_1 = (HashMap<String, Object>) tmpArray[0];
								long optionListId = Long.valueOf(tempStr[0]);
								String name = (String) tmpArray_1.get("NAME");		//form name
								
								ServerProxyApi api = new ServerProxyApi();
								AccessToken tokenObj = api.getAccessToken(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());
								String accessToken = tokenObj != null ? tokenObj.getAccessToken() : null;
								accessToken = "Bearer " + accessToken;
								
								JsonArray jsonArray = tokenObj != null ? api.getOptionListDependencies(accessToken, _sp.getServerName(), mProfileId, optionListId) : null;
								
								if (jsonArray != null && jsonArray.size() > 0) {
									for (JsonElement jsonElement : jsonArray) {
										String elementPath = jsonElement.getAsJsonObject().get("element_path").getAsString();
										
										// Path example: a|Inspection.site_name keeps
										// Inspection.site_name, giving form Inspection and element
										// site_name; only paths whose form equals this page's NAME
										// are used.
										int index = elementPath.lastIndexOf("|");
										if (index > -1) {
											elementPath = elementPath.substring(index + 1);
										}
										
										String[] splitStr = elementPath.split("\\.");
										String formName = splitStr[0];
										String elementName = splitStr[1];
										
										if (formName.equals(name) && notify_element_id != null) {
											
											// The parent element id is looked up by name among
											// this page's stored elements.
											long parent_element_id = ZCElement.getElementIdFromElementName(elementName,pageId);
											
											HashMap<String, Object> arrayMap = new HashMap<String, Object>();
											
											arrayMap.put("PARENT_ELEMENT_ID", parent_element_id);
											arrayMap.put("NOTIFY_ELEMENT_ID", notify_element_id);

											//store parent_element_id , notify_element_id
											dependencyList.add(arrayMap);										
										}
									}
								}
							}							
						}	
						
						try {
							// An insert error for one element is logged and the rest of the
							// elements are still written.
							executeInsertOrReplace("ZCElement", tmpElementMap);
						} catch (SQLiteException e) {
						
							Log.e("SyncHandler", "Failed to insert/update element " + serverPageId);
							Log.e("SyncHandler", e.getMessage());
						}
							
					}
				}

				if (tmpArray.length >= 3) {
					Object[] tmpAccessArray = (Object[]) tmpArray[2];
	
					for (int j = 0; j < tmpAccessArray.length; j++) {
	
						HashMap<String, Object> tmpAccessMap = (HashMap<String, Object>) tmpAccessArray[j];
						try {
							executeInsertOrReplace("ZCPageLabel", tmpAccessMap);
						} catch (SQLiteException e) {
							ZLog.e("SyncHandler", "Failed to insert/update pageLabel " + serverPageId);
							ZLog.e("SyncHandler", e.getMessage());
						}
	
					}
				}

				if (tmpArray.length >= 4) {
					Object[] tmpAccessArray = (Object[]) tmpArray[3];
	
					for (int j = 0; j < tmpAccessArray.length; j++) {
	
						HashMap<String, Object> tmpAccessMap = (HashMap<String, Object>) tmpAccessArray[j];
						try {
							executeInsertOrReplace("ZCElementLabel", tmpAccessMap);
						} catch (SQLiteException e) {
							ZLog.e("SyncHandler", "Failed to insert/update elementLabel " + serverPageId);
							ZLog.e("SyncHandler", e.getMessage());
						}				
						
					}
				}

				// update structure status to 0 = pending to regenerate					
				if(serverPageId != -1){
					ZCPage page = new ZCPage(serverPageId);
					page.load();					
					if (pageIconLink != null && !pageIconLink.isEmpty()) {
						Bitmap bmImg;
						InputStream is = null;
						// Icons are scaled only when both sides exceed 300 px, dividing each by
						// the larger side over 300 with integer truncation; e.g. 1200x600 becomes
						// 300x150, while 600x200 stays as is. Bounds come from one download and
						// the bitmap from a second, since reading the bounds consumes the stream.
						// Any failure stores a 1x1 bitmap.
						int h=300,w=300;
						try {
							
							is = ExternalMedia.downloadFile(_context,pageIconLink);					    
							// First decode with inJustDecodeBounds=true to check dimensions
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(is, null, options);				
		
						    h = options.outHeight;
						    w = options.outWidth;
						    if (h > 300 && w > 300) {
		                        double multiplier = Math.max(h, w)/ (double) 300;
		                        h /= multiplier;
		                        w /= multiplier;
		                    }
					        
					        options.inJustDecodeBounds = false;
					        is.close();
						    //now open the stream and download full bitmap
							is = ExternalMedia.downloadFile(_context,pageIconLink);
							bmImg = BitmapFactory.decodeStream(is, null, options);	
							bmImg = Bitmap.createScaledBitmap(bmImg, w, h, true);
						    is.close();
						} catch (Exception e) {
							IOUtils.closeQuietly(is);
							bmImg = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
						}	
						page.setIcon(bmImg);
					}
					// Only here do the real version, disabled flag and status 0 replace the
					// placeholder values written with the page row.
					page.setVersion(pageVersion);
					page.setDisabled(disablePage);
					page.setStructureStatus(0);
					page.save();
				}				
				
				//element dependency
				sqLiteDatabase.execSQL("DELETE from ZCElementDependency where PARENT_ELEMENT_ID in (select ZCElementDependency.PARENT_ELEMENT_ID from ZCElement, ZCElementDependency where ZCElement.ID = PARENT_ELEMENT_ID and ZCElement.PAGE_ID=" + pageId + ")");
				
				// The dependency delete above clears rows whose parent element belongs to this
				// page; the server's dependencies and the option count ones gathered above are
				// then inserted.
				tmpArray = _sp.getPageElementDependencyFromServer(pageId);
				for(int j = 0; j < tmpArray.length; j++) {
					HashMap<String, Object> dependencyMap = (HashMap<String, Object>) tmpArray[j];
					executeInsertOrReplace("ZCElementDependency", dependencyMap);
				}
				
				//Add dependent fields in ZCElementDependency
				for (HashMap<String, Object> hashTmpMap : dependencyList) {
					executeInsertOrReplace("ZCElementDependency", hashTmpMap);
				}
				
				tmpIndex++;				
				
			} catch (XMLRPCException e) {
				e.printStackTrace();		
			} 
						
		}

		if (pageIdList.size() > 0) {
			// Counts only pages that finished without an XML-RPC error, e.g. 3 of 4 reports 3 with
			// the plural suffix.
			String downloadedString = _context.getString(R.string.downloaded) + " " + tmpIndex + " " + (isSubPage?subformString:formString);
			downloadedString += (tmpIndex > 1) ? "s" : "";
			_successList.add(downloadedString);
		}		
	}
	
	/**
	 * Fetches the page through the REST API and stores its dynamic attributes as a JSON array only
	 * when it has at least one; a page without attributes leaves any stored ones as they are.
	 */
	private void processPageDynamicAttributes(String username, String baseUrl, String password, long profileId, long pageId) {
		
		if (isCancelled()) return;
		ServerProxyApi api = new ServerProxyApi();
		AccessToken tokenObj = api.getAccessToken(baseUrl, username, password);
		String accessToken = tokenObj.getAccessToken();
		accessToken = "Bearer " + accessToken;
		
		Page page = api.getPage(accessToken, baseUrl, profileId, pageId);
		
		if (page != null && page.getDynamicAttributes() != null && page.getDynamicAttributes().size() > 0) {
			String attributes = page.getAttributesAsJsonArray();
			
			ZCPageAttribute.insertAttributes(pageId, attributes);
		}
		
	}
	
	/**
	 * Downloads every queued option list inside one transaction. An XML-RPC error skips that list,
	 * while any other exception ends the transaction without marking it successful, rolling back
	 * every list written in this step. Segmented processing runs after the commit, only for lists
	 * that completed.
	 */
	private void downloadOptionLists() {
		if (isCancelled()) return;
		
		SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
		
		if (_optionListDownloadList == null) {
			return;
		}
		
		final String downloadingString = _context.getString(R.string.downloading_option_list);
		int tmpIndex = 0;
		
		
		sqLiteDatabase.beginTransaction();
		try {
		for (int i = 0; i < _optionListDownloadList.size(); i++) {	
			if (isCancelled()) {
				break;
			}
					
			publishProgress(downloadingString + " " + (i + 1) + "/" + _optionListDownloadList.size());
			int optionListId = -1;
			int version = 0;
			
			
			try {
				
				Object[] tmpArray = _sp.getOptionListFromServer(_optionListDownloadList.get(i));
				String URL = null;
				
				if (tmpArray.length > 0) {
				HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmpArray[0];					
				optionListId = (Integer) tmpMap.get("OPTION_LIST_ID");
				version = (Integer) tmpMap.get("VERSION");
				// Stored first as version 0 and status -2 and updated to the real version and
				// status 1 after its options and labels; the list's existing options are deleted
				// before the new ones go in.
				tmpMap.put("VERSION", 0);
				tmpMap.put("STRUCTURE_STATUS", -2);
				URL = (String) tmpMap.get("OPTION_ICONS_URL");
				
				sqLiteDatabase.execSQL("DELETE FROM ZCOptions WHERE OPTION_LIST_ID=" + optionListId);
				executeInsertOrReplace("ZCOptionList", tmpMap);
				
				}
				
				if (tmpArray.length > 1) {
					Object[] tmpOptionsArray = (Object[]) tmpArray[1];
					for (int j = 0; j < tmpOptionsArray.length; j++) {
						HashMap<String, Object> tmpOptionsMap = (HashMap<String, Object>) tmpOptionsArray[j];	
						 // With an icon base URL, each option fetches KEY_VALUE.png, scales it
						 // with Util.scaleBitmapForSelection and stores the bytes as ICON;
						 // download and read errors are only logged.
						 if (URL != null)
						  { 
		                      String key_value = (String)tmpOptionsMap.get("KEY_VALUE");
		                      try { 
		                    	  	String urlSuffix = "/" + key_value + ".png";
		                    	  	String url = URL +urlSuffix;
		                    	  	Log.d("SyncHandler", "url: " + url);
		                            InputStream iconStream = ExternalMedia.downloadFile(_context, url);
		                            byte[] iconBytes;
		                            try {
		                                iconBytes = IOUtils.toByteArray(iconStream);
		                            } finally {
		                                IOUtils.closeQuietly(iconStream);
		                            }
		                            Bitmap bitmap = Util.scaleBitmapForSelection("default", iconBytes);
		                            byte[] blogo;  
		                            blogo =  Util.getBitmapAsByteArray(bitmap); 
		                            bitmap.recycle();  
		                            tmpOptionsMap.put("ICON", blogo);
		                            
		                      }  
		                      catch (ExternalMedia.MediaDownloadException e) 
		                      { 
		                    	     Log.d("SyncHandler", e.getMessage(), e);
		                                   
		                      } 
		                      catch (IOException e) {  
		                    	  	Log.d("SyncHandler", e.getMessage(), e); 
		                      }  					  
		                  }  
						
						// SORT_ORDER must be a number
						
						Object sortOrder = tmpOptionsMap.get("SORT_ORDER");
						
						// A null or empty SORT_ORDER becomes 0; other strings are kept as given.
						if(sortOrder != null){
							
							if(sortOrder instanceof String){
								
								String sortOrderStr = (String) sortOrder;
								int len = sortOrderStr.length();
								 if(len == 0){
										tmpOptionsMap.put("SORT_ORDER", 0);		 
								 } 
							}
						}else{		
							tmpOptionsMap.put("SORT_ORDER", 0);		 
						} 
						executeInsertOrReplace("ZCOptions", tmpOptionsMap);
					}
				}

				if (tmpArray.length > 2) {
					Object[] tmpAccessArray = (Object[]) tmpArray[2];

					for (int j = 0; j < tmpAccessArray.length; j++) {

						HashMap<String, Object> tmpAccessMap = (HashMap<String, Object>) tmpAccessArray[j];
						try {
							executeInsertOrReplace("ZCOptionsLabel", tmpAccessMap);

						} catch (SQLiteException e) {
							ZLog.e("SyncHandler", "Failed to insert/update optionLabel ");
							ZLog.e("SyncHandler", e.getMessage());
						}
					}
				}

				// Skipped when the list map was missing or reported version 0, which leaves the
				// placeholder version and status in place.
				if (optionListId != -1 && version != 0) {
					ZLog.d("SyncHandler", "set option list structure status to 1(complete) and version = " + version + " optionListId = " + optionListId);
					sqLiteDatabase.execSQL(String.format(Locale.US, "UPDATE ZCOptionList SET VERSION=%d, STRUCTURE_STATUS=%d WHERE OPTION_LIST_ID=%d", version, 1, optionListId));
				}
				
				_optionListDownloadedList.add(_optionListDownloadList.get(i));
				tmpIndex++;			
				
			} 
			 catch (XMLRPCException e) {
				e.printStackTrace();
			}		
		}
		
		sqLiteDatabase.setTransactionSuccessful();
		} finally {
		sqLiteDatabase.endTransaction();
		}

		if (_optionListDownloadList.size() > 0) {
			// This summary carries no count, only the plural suffix.
			String downloadedString = _context.getString(R.string.downloaded) + " " + _context.getString(R.string.option_list);
			downloadedString += ((tmpIndex > 1) ? "s" : "");
			_successList.add(downloadedString);
		}
		
		for (int i = 0; i < _optionListDownloadedList.size(); i++) {
			ZCOptionList.processSegmentedOptionList(_optionListDownloadedList.get(i));
		}
	}
	
	/**
	 * Returns [local id, true] when a record with this server id and page exists, otherwise [-1,
	 * false]. Finding one also deletes that record row and every field row with its RECORD_ID, so
	 * the caller can rebuild it under the same id.
	 */
	private ArrayList<Object> lookupRecordExists(Integer formRecordServerId, Integer formPageId) {
		
		ArrayList<Object> paramsList = new ArrayList<Object>();
		
		paramsList.add(-1);
		paramsList.add(false);
		
		String serverId = String.valueOf(formRecordServerId);
		String pageId = String.valueOf(formPageId);
		
		SQLiteDatabase db = EMApplication.getDatabase();
		
		String[] columns = { "ID", "PAGE_ID", "SERVER_ID" };
		String selection = "SERVER_ID=? AND PAGE_ID=?";
		String[] selectionArgs = { serverId, pageId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		
		Cursor cursor = db.query("ZCDataRecord", columns, selection, selectionArgs, groupBy, having, orderBy);
		
		boolean exists = cursor.moveToFirst();
		
		if (exists) {
			paramsList.clear();
			int id = cursor.getInt(cursor.getColumnIndex("ID"));
			paramsList.add((long) id);
			paramsList.add(exists);
			String whereClause = "ID=?";
			String[] whereArgs = { String.valueOf(id) };
			db.delete("ZCDataRecord", whereClause, whereArgs);
			String whereClause1 = "RECORD_ID=?";
			db.delete("ZCDataField", whereClause1, whereArgs);
		}
		cursor.close();
		
		return paramsList;
	}
	
	/**
	 * Writes one server record map and its FIELDS into the local tables. An existing copy with the
	 * same SERVER_ID and PAGE_ID is deleted and reinserted under its old local id, so its fields
	 * are rebuilt from scratch.
	 */
	private void processServerRecord(HashMap<String, Object> tmpMap,boolean isLookUp) {

		boolean rowExists = false;

		ZCDataRecord dataRecord = new ZCDataRecord(-1);

		ArrayList<Object> paramsList = lookupRecordExists((Integer) tmpMap.get("SERVER_ID"), (Integer) tmpMap.get("PAGE_ID"));
		
		long recordId;
		
		rowExists = (Boolean) paramsList.get(1);
		
		if (rowExists) {
			recordId = (Long) paramsList.get(0);
			dataRecord.insertIntoDatabase(recordId);
		} else {
			dataRecord.insertIntoDatabase();
			recordId = dataRecord.getPrimaryKey();
		}
		
		dataRecord.setServerId((Integer) tmpMap.get("SERVER_ID"));
		dataRecord.setPageId((Integer) tmpMap.get("PAGE_ID"));

		// if parent server id is a string we need to convert it to a
		// number for data consistency
		if (tmpMap.get("PARENT_SERVER_ID") instanceof String) {
			long parentServerId = Long.parseLong((String) tmpMap.get("PARENT_SERVER_ID"));
			dataRecord.setParentServerId(parentServerId);

		}
		
		if (tmpMap.get("PARENT_ELEMENT_ID") instanceof String) {
			long parentElementId = Long.parseLong((String) tmpMap.get("PARENT_ELEMENT_ID"));
			dataRecord.setParentElementId(parentElementId);
		}		

		if (tmpMap.get("CREATED_LOCATION") instanceof String) {
			ZCLocation createdLocation = new ZCLocation((String) tmpMap.get("CREATED_LOCATION"));
			dataRecord.setCreatedLocation(createdLocation);
		}

		if (tmpMap.get("MODIFIED_LOCATION") instanceof String) {
			ZCLocation modifiedLocation = new ZCLocation((String) tmpMap.get("MODIFIED_LOCATION"));
			dataRecord.setModifiedLocation(modifiedLocation);
		}

		// Dates arrive as Unix seconds, e.g. 1500 becomes 1500000 ms; dates of any other type are
		// ignored.
		if (tmpMap.get("CREATED_DATE") instanceof Integer) {
			long intCreatedDate = (((Integer) tmpMap.get("CREATED_DATE")).longValue() * 1000);
			dataRecord.setCreatedDate(new Date(intCreatedDate));
		}

		if (tmpMap.get("MODIFIED_DATE") instanceof Integer) {

			long intModifiedDate = (((Integer) tmpMap.get("MODIFIED_DATE")).longValue() * 1000);
			dataRecord.setModifiedDate(new Date(intModifiedDate));
		}

		dataRecord.setIsDownloadedFromServer(true);
		dataRecord.setIsLookup(isLookUp);
		
		// The local parent id is resolved only when a parent server id is set and PARENT_PAGE_ID
		// is a string.
		if( dataRecord.getParentServerId() != 0)
		{
			if (tmpMap.get("PARENT_PAGE_ID") instanceof String) {
				long parentTopPageId = Long.parseLong((String) tmpMap.get("PARENT_PAGE_ID"));
				
				long parentRecordId = ZCDataRecord.getRecordIdWithServerId(dataRecord.getParentServerId(), parentTopPageId);
				
				dataRecord.setParentId(parentRecordId);
			}
		}
		//Do not download lookups by default If it's lookup, update it accordingly below.
		dataRecord.setIsLookup(false);
		
		// Only IS_LOOKUP equal to 1 leaves the stored record flagged as a lookup.
		if (tmpMap.get("IS_LOOKUP") != null && (Integer) tmpMap.get("IS_LOOKUP") == 1) {
			
			dataRecord.setIsLookup(true);

		}

		Object javascriptState = tmpMap.get("JAVASCRIPT_STATE");

		if (javascriptState != null)
			dataRecord.setJavascriptState((String) javascriptState);

		// The record row is saved before its fields, which all reference recordId.
		dataRecord.saveIgnoreModifiedDate(false);

		Object[] tmpArray = (Object[]) tmpMap.get("FIELDS");
		if (tmpArray != null) {
			for (int j = 0; j < tmpArray.length; j++) {
				HashMap<String, Object> tmpMap2 = (HashMap<String, Object>) tmpArray[j];

				// Each field gets a new row; its element definition comes from the per-sync cache
				// when present.
				ZCDataField dataField = new ZCDataField(-1);
				dataField.insertIntoDatabase();
				dataField.setPageId((Integer) tmpMap2.get("PAGE_ID"));
				dataField.setElementId((Integer) tmpMap2.get("ELEMENT_ID"));
				dataField.setRecordId(recordId);

				ZCElement dataElement = null;

				if (elementHashMap.containsKey(dataField.getElementId())) {
					dataElement = elementHashMap.get(dataField.getElementId());
				} else {
					dataElement = new ZCElement(dataField.getElementId());
					dataElement.load();
					elementHashMap.put(dataField.getElementId(), dataElement);
				}

				dataElement.load();
				
				int dataType = dataElement.getDataType();

				// Null or empty values are skipped, except for type 6, where a missing value still
				// stores false.
				if (dataType != 6 && (tmpMap2.get("VALUE") == null || (tmpMap2.get("VALUE") instanceof String && ((String) tmpMap2.get("VALUE")).length() == 0))) {
					continue;
				}
				String dateFormatString = "yyyy-MM-dd";
				SimpleDateFormat userSDF = new SimpleDateFormat(dateFormatString, Locale.US);
				// Type 5 values are Unix seconds; type 3 strings are parsed as yyyy-MM-dd and type
				// 4 as HH:mm:ss, and an unparseable string leaves the field without a value.
				if (dataType == 5) {
					if (tmpMap2.get("VALUE") instanceof Integer) {
						long intValue = (((Integer) tmpMap2.get("VALUE")).longValue() * 1000);
						Date date = new Date(intValue);

						dataField.setValue(date);
					}
				} else if (dataType == 3) {
					try {

						if (tmpMap2.get("VALUE") instanceof String) {
							Date date = userSDF.parse((String) tmpMap2.get("VALUE"));
							dataField.setValue(date);
							ZLog.e("EM2", "Date is" + date);
						}

					} catch (ParseException e) {
						ZLog.e("EM2", "ParseException:" + e.toString());
					}
				} else if (dataType == 4) {
					String time = "HH:mm:ss";
					SimpleDateFormat timeFormat = new SimpleDateFormat(time, Locale.US);

					try {
						if (tmpMap2.get("VALUE") instanceof String) {
							Date date = timeFormat.parse((String) tmpMap2.get("VALUE"));
							dataField.setValue(date);
						}
					} catch (ParseException e) {
					}
				} else if (dataType == 8 || dataType == 7) {
					// Types 7 and 8 keep the value only if it is a key of the element's option
					// list, e.g. red is dropped when the list has no key red.
					dataElement.setOptionList(new ZCOptionList(dataElement.getOptionListId()));

					if (tmpMap2.get("VALUE") instanceof String && (dataElement.getOptionList().getSortOrderForKey((String) tmpMap2.get("VALUE")) != -1)) {
						dataField.setValue(tmpMap2.get("VALUE"));

					}
				} else if (dataType == 9) {

					// Type 9 holds comma-separated keys; unknown keys are dropped and order is
					// kept, so a,zz,b with keys a and b gives {a=true, b=true}.
					dataElement.setOptionList(new ZCOptionList(dataElement.getOptionListId()));
					dataElement.getOptionList().loadAll();

					if (tmpMap2.get("VALUE") instanceof String) {
						String valueString = (String) tmpMap2.get("VALUE");

						String[] selectedKeys = valueString.split(",");

						LinkedHashMap<String, Object> selectedOptions = new LinkedHashMap<String, Object>();

						for (int k = 0; k < selectedKeys.length; k++) {
							if (dataElement.getOptionList().getSortOrderForKey(selectedKeys[k]) != -1) {
								selectedOptions.put(selectedKeys[k], true);
							}
						}
						dataField.setValue(selectedOptions);
					}
				} else if (dataType == 11) {

					// Types 11, 12, 28 and 13 download from the URL value; a failed download
					// stores null, and for non-lookup records the URL is also recorded in
					// ZCDataFieldBlob.
					ZCBitmap bmImg = null;

					if (tmpMap2.get("VALUE") instanceof String) {
						try {

							bmImg = downloadImageExif((String) tmpMap2.get("VALUE"));

						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!dataRecord.isLookup())
							saveDataLink(dataField.getPrimaryKey(), (String) tmpMap2.get("VALUE"));
						dataField.setValue(bmImg);
					}
				} else if (dataType == 47) {

					if (tmpMap2.get("VALUE") instanceof String) {
						ZCTimer timer = new ZCTimer(dataField.getElementId());
						// Type 47 strings are seconds, e.g. 90.5.
						timer.setTimeInSeconds(Double.valueOf((String) tmpMap2.get("VALUE")));
						dataField.setValue(timer);
					}
				}

				else if (dataType == 12 || dataType == 28) {

					Bitmap bmImg = null;

					if (tmpMap2.get("VALUE") instanceof String) {
						try {

							bmImg = downloadImage((String) tmpMap2.get("VALUE"));

						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!dataRecord.isLookup())
							saveDataLink(dataField.getPrimaryKey(), (String) tmpMap2.get("VALUE"));

						dataField.setValue(bmImg);

					}
				} else if (dataType == 13) {

					byte[] file = null;

					String fileUrl = (String) tmpMap2.get("VALUE");
					

					if (fileUrl != null && fileUrl.length() > 0) {

						try {

							file = downloadFile(fileUrl);

						} catch (Exception e) {
							e.printStackTrace();
						}						
						if (!dataRecord.isLookup())
							saveDataLink(dataField.getPrimaryKey(), (String) tmpMap2.get("VALUE"));
						dataField.setValue(file);

					}
				} else if (dataType == 24) {

					// Type 24 stores the user name unless it matches the signed-in user ignoring
					// case, in which case an empty string is stored.
					String data = "";
					if (tmpMap2.get("VALUE") instanceof String) {
						final String userName = (String)tmpMap2.get("VALUE");
						if (!userName.equalsIgnoreCase(_sp.getUsername())) {
							data = userName;
						}
					}
					dataField.setValue(data);
					
				} else if (dataType == 6) {
					// Type 6 becomes false for null, "0", "" or any number whose int value is 0
					// (so 0.5 also gives false), the Boolean's own value for a Boolean, and true
					// for anything else, e.g. "yes" or 2.
					final Object valueObject = tmpMap2.get("VALUE");
					boolean newValue = valueObject == null 
							? false 
									:valueObject instanceof String && (valueObject.equals("0") || valueObject.equals("") ) 
									? false
											: valueObject instanceof Number && ((Number)valueObject).intValue() == 0 
											? false
													: !(valueObject instanceof Boolean) || ((Boolean)valueObject) == true;

                    dataField.setValue(newValue);

				} else if (dataType == 44) {
					dataField.setValue(new ZCMap((String) tmpMap2.get("VALUE")));
				} else if (dataType == 10||dataType == 46||dataType == 2) {
					final Object rawValue=tmpMap2.get("VALUE");
					double value=0;
					if(rawValue instanceof Number)
					{
						value=((Number)rawValue).doubleValue();
					}
					else if(rawValue instanceof String)
					{
						try
						{
							value=Double.parseDouble((String)rawValue);
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
					
					dataField.setValue(value);
				} else {
					dataField.setValue(tmpMap2.get("VALUE"));
				}
				dataField.save();

			}
		}
	}
	
	/**
	 * Filters the header's record list, then fetches each remaining record through
	 * processServerRecord; runs only with the downloadRecords preference on. Records skipped as up
	 * to date go to _topRecordsDeleteList, and deleteRecordAssignment later settles which keys are
	 * sent.
	 */
	private void downloadRecords() {
		if (isCancelled()) {
			return;			
		}
		
		if (!_shouldDownloadRecords) {
			return;	
		}		
						
		if (_recordDownloadList == null) {
			return;
		}		
	
		EMApplication.getWriteableDatabase();

		// The header list is copied and cleared, then refilled with only the entries to fetch.
		ArrayList<long[]> tmp= new ArrayList<long[]>(_recordDownloadList);
		ArrayList<long[]> childRecords = new ArrayList<long[]>();
		
		_recordDownloadList.clear();
		

		for (long[] tmpArr : tmp) {	
			long pageId=tmpArr[1];
			ZCPage page=new ZCPage(pageId);
			page.load();
			Map<String, Object> attributesMap= page.getDynamicAttributesMap();
			boolean updateAssignedRecords=false;
			// Boolean.valueOf gives true only for "true" in any case; any other value sends the
			// record through shouldDownloadRecord instead.
			if(attributesMap.containsKey("update_assigned_completed_records"))
			{
				// the attribute value decides whether assigned completed records are updated
			updateAssignedRecords=Boolean.valueOf((String)attributesMap.get("update_assigned_completed_records"));
			}
			long serverRecId=tmpArr[0];
			if(updateAssignedRecords)// This will download child records in cases where the records have to be restructured
			{
				// With the attribute on and the record present locally, shouldUpdateAssignedRecord
				// decides: if true, the parent and each local child that also appears in the
				// header are refetched, while children absent from the header are set aside for
				// local deletion; if false, the record's key goes to _topRecordsDeleteList. A
				// record not yet present locally is always fetched.
				boolean parentRecordExists=false;
				parentRecordExists=(ZCDataRecord.getRecordIdWithServerId(serverRecId, pageId)>0)?true:false;
			if(parentRecordExists)
			{
			if(ZCDataRecord.shouldUpdateAssignedRecord(serverRecId, pageId))
			{
					List<long[]>  forDeletionRecordIdList = ZCDataRecord.getAllChildrenForParent( ZCDataRecord.getRecordIdWithServerId(serverRecId, pageId), pageId, serverRecId);//
					_recordDownloadList.add(tmpArr);
					
				for (long[] tempRec:forDeletionRecordIdList) // for every child of the parent
				{
					
					boolean elementExistFlag=false;
					
					for (long[] rec:tmp)
					{
						// Arrays.equals compares all six slots, so a child matches only a header
						// entry identical in every slot.
						if(Arrays.equals(tempRec, rec))
						{
							_recordDownloadList.add(tempRec);
							elementExistFlag=true;
						}	
					}
					
					if(!elementExistFlag)
					{
					childRecords.add(tempRec);
					}			
										
				}		
			  } // shouldUpdateAssignedRecord
			else
			{
		       _topRecordsDeleteList.add(String.format(Locale.US,"%d::%d", pageId, serverRecId));//
			}
		  }
			else
			{		
		  _recordDownloadList.add(tmpArr);		
			}
		 }
		else
		{		

			boolean shouldDownload=(ZCDataRecord.shouldDownloadRecord(serverRecId, pageId));
			if(shouldDownload){
			_recordDownloadList.add(tmpArr);
			
			}
			else
			{
				
				 _topRecordsDeleteList.add(String.format(Locale.US,"%d::%d", pageId, serverRecId));//
			}
		}
		
	}
		
		// Slots 0 and 1 of each set-aside child resolve to a local record, which is deleted if one
		// exists.
		for(long[] id:childRecords)
		{
			long parentRecordId= ZCDataRecord.getRecordIdWithServerId(id[0], id[1]);
			if(parentRecordId > 0)
			 {
				ZCDataRecord parentDataRecord= new ZCDataRecord(parentRecordId);

				parentDataRecord.deleteFromDatabase(null);
			 } 		
		}
			
		final String downloadingString = _context.getString(R.string.downloading_record);
		int tmpIndex = 0;
		
		for (int i = 0; i < _recordDownloadList.size() && !isCancelled(); i++) {
			
			publishProgress(downloadingString + " " + (i + 1) + "/" + _recordDownloadList.size());
			
			try {
				long[] tmpArray = _recordDownloadList.get(i);
				// Fetched by server record id and page id from slots 0 and 1.
				HashMap<String, Object> tmpMap = _sp.getRecordFromServer(tmpArray[0], tmpArray[1]);
				processServerRecord(tmpMap,false);		
				
				int pageId = (Integer) tmpMap.get("PAGE_ID");
				int serverId = (Integer) tmpMap.get("SERVER_ID");
				boolean searchFlag = true;
				// Searches back from the current index for the entry with the returned page and
				// server id and sets its slot 5 to 1, marking it downloaded for
				// deleteRecordAssignment.
				for (int j = i ; j >=0 && searchFlag; j--) {

					long[] tmpArray02 = _recordDownloadList.get(j);

					if (((int) tmpArray02[1] == pageId) && ((int) tmpArray02[0] == serverId)) {
						tmpArray02[5] = 1;
						
						_recordDownloadList.set(j, tmpArray02);
						searchFlag = false;
					}			
				}	
				tmpIndex++;					
			} 
			catch (final XMLRPCException e) {
				e.printStackTrace();
			}
					
		}
				
		if (_recordDownloadList.size() > 0) {
			
			String downloadedString = _context.getString(R.string.downloaded) + " " + tmpIndex +" "+ _context.getString(R.string.record);
			downloadedString += (tmpIndex > 1) ? "s" : "";
					
			_successList.add(downloadedString);		

		}
	}

	/**
	 * XML-RPC company info path, run only when the header flagged a new version. The map is
	 * written as row ID 1 of the company info database, then images are downloaded and set on a
	 * fresh shared ZCCompanyInfo, which is saved once at the end. An XML-RPC error returns without
	 * a success entry; image failures are only logged.
	 */
	private void downloadCompanyInfo()  {
		if (isCancelled()) {
			return;			
		}
			
		if (!_shouldDownloadCompanyInfo) {
			return;	
		}
		
		ZLog.d("SyncHandler", "start download company info");
		
		try {

			publishProgress(_context.getString(R.string.downloading_company_info));
			HashMap tmpMap = _sp.getCompanyInfoForUser();

			// The _S_ links are read before the insert because executeInsertOrReplaceCompanyInfo
			// leaves those keys out of the row.
			final String backgroundLink = (String) tmpMap.get("_S_BACKGROUND_LINK");
			final String splashLink = (String) tmpMap.get("_S_SPLASH_LINK");
			final String backgroundLink1 = (String) tmpMap.get("_S_BACKGROUND2_LINK");
			final String doneButtonLink = (String) tmpMap.get("_S_DONEBUTTON_LINK");
			final String syncButtonLink = (String) tmpMap.get("_S_SYNCBUTTON_LINK");

			// A fixed id of 1 makes INSERT OR REPLACE overwrite the single stored row.
			tmpMap.put("ID", 1);

			String newTitle = (String) tmpMap.get("TITLE");
			if (newTitle != null) {
				tmpMap.put("TITLE", newTitle);
			}

			// download faq.html and homeMessage.html to a dir, save its path in db

			if (tmpMap.containsKey("FAQURL")) {

				String faqUrl = (String) tmpMap.get("FAQURL");

				try {
					
					// FAQ and home message pages are saved as faq.html and homeMessage.html;
					// FAQURL is replaced by the returned path and the home message path goes under
					// HOMEMESSAGEFILEPATH. A failed download keeps the original value and is only
					// logged.
					String faqPath = ServerProxy.downloadAttachment(faqUrl, _context, "faq.html");
					tmpMap.put("FAQURL", faqPath);

				} catch (Exception e) {

					ZLog.e("SyncHandler", "Failed to download or save attachment: " + faqUrl + "\n" + e.getMessage());
				}
			}

			if (tmpMap.containsKey("HOMEMESSAGEURL")) {

				String HOMEMESSAGEURL = (String) tmpMap.get("HOMEMESSAGEURL");

				try {

					String HOMEMESSAGEFILEPATH = ServerProxy.downloadAttachment(HOMEMESSAGEURL, _context, "homeMessage.html");
					tmpMap.put("HOMEMESSAGEFILEPATH", HOMEMESSAGEFILEPATH);

				} catch (Exception e) {

					ZLog.e("SyncHandler", "Failed to download or save attachment: " + HOMEMESSAGEURL + "\n" + e.getMessage());

				}
			}

			ZLog.e("EM2", tmpMap.get("VERSION").toString());
			try {
				
				executeInsertOrReplaceCompanyInfo("ZCCompanyInfo", tmpMap);
				
			} catch (SQLiteException e) {
				
				ZLog.e("SyncHandler", "Failed to insert/update ZCCompanyInfo");
				e.printStackTrace();
			}

			ZCCompanyInfo companyInfo = ZCCompanyInfo.getNewSharedCompanyInfo();

			Bitmap bmImg = null;

			if (backgroundLink != null && backgroundLink.length() > 0) {
				try {

					bmImg = downloadImage(backgroundLink);

				} catch (Exception e) {
					ZLog.e("SyncHandler", e.toString());
				}
				if (bmImg != null) {
					companyInfo.setAppBackground(bmImg);
				}
			}

			bmImg = null;
			if (backgroundLink1 != null && backgroundLink1.length() > 0) {
				try {

					bmImg = downloadImage(backgroundLink1);

				} catch (Exception e) {
					ZLog.e("SyncHandler", e.toString());
				}
				if (bmImg != null) {
					companyInfo.setAppBackground2(bmImg);
				}
			}

			if ((splashLink != null) && (splashLink.length() > 0)) {
				
				String portraitSplashName = null;
				String landscapeSplashName = null;
				
				// apply only if the file is png or jpg...
				if (splashLink.endsWith(".png") || splashLink.endsWith(".jpg")) {

					// Device-specific splash names add width and height before the extension,
					// using the current display size, e.g. splash.png on a 1080 by 1920 display
					// gives splash_1080_1920.png and splash_1920_1080.png. Each specific image
					// falls back to the plain splash; for links not ending in .png or .jpg both
					// names stay null and neither background is set.
					String extension = splashLink.endsWith(".png") ? ".png" : ".jpg";
					
					String rootSplashName = splashLink.substring(0, splashLink.lastIndexOf(extension));
					
					WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					int portraitWidth = display.getWidth();
					int portraitHeight = display.getHeight();
					
					portraitSplashName = String.format(Locale.US,"%s_%d_%d%s", rootSplashName, portraitWidth, portraitHeight, extension);
					landscapeSplashName = String.format(Locale.US,"%s_%d_%d%s", rootSplashName, portraitHeight, portraitWidth, extension);
					
					ZLog.e("EM2", "Downloading background:" + portraitSplashName + " Downloading background:" + landscapeSplashName);
				}
				
				Bitmap splashBitmap = null;
				try {

					splashBitmap = downloadImage(splashLink);

				} catch (Exception e) {
					
					ZLog.e("SyncHandler", e.toString());
				}
				
				Bitmap portraitSplashBitmap = null;
				if (portraitSplashName != null && portraitSplashName.length() > 0) {

					try {

						portraitSplashBitmap = downloadImage(portraitSplashName);

					} catch (Exception e) {

						ZLog.e("SyncHandler", e.toString());
					}

					if (portraitSplashBitmap != null) {
						
						companyInfo.setBackground(portraitSplashBitmap);
						
					} else {
						
						if (splashBitmap != null) {
							
							companyInfo.setBackground(splashBitmap);
						}
					}
				}

				if ((landscapeSplashName != null) && (landscapeSplashName.length() > 0)) {

					bmImg = null;

					try {

						bmImg = downloadImage(landscapeSplashName);

					} catch (Exception e) {

						ZLog.e("SyncHandler", e.toString());
					}

					if (bmImg != null) {
						
						companyInfo.setBackgroundLandscape(bmImg);
						
					} else {
						
						if (splashBitmap != null) {
							
							companyInfo.setBackgroundLandscape(splashBitmap);
						}
					}
				}
			}

			bmImg = null;
			if (doneButtonLink != null && doneButtonLink.length() > 0) {
				try {

					bmImg = downloadImage(doneButtonLink);

				} catch (Exception e) {
					ZLog.e("SyncHandler", e.toString());
				}
				if (bmImg != null) {
					companyInfo.setDoneButton(bmImg);
				}
			}

			bmImg = null;
			if (syncButtonLink != null && syncButtonLink.length() > 0) {
				try {

					bmImg = downloadImage(syncButtonLink);

				} catch (Exception e) {
					ZLog.e("SyncHandler", e.toString());
				}
				if (bmImg != null) {
					companyInfo.setSyncButton(bmImg);
				}
			}
			// Sync Threshold value
			int syncThreshold = Integer.valueOf((String) tmpMap.get("SYNC_THRESHOLD")).intValue();
			// SYNC_THRESHOLD arrives as a string of seconds; onPreExecute reads it from the shared
			// company info on later syncs.
			companyInfo.setSyncThreshold(syncThreshold);
			
			companyInfo.save();

			publishProgress(_context.getString(R.string.downloaded_company_info));

		} catch (XMLRPCException e) {
			e.printStackTrace();
			return;
		}

		_successList.add(_context.getString(R.string.downloaded_company_info));
	}
	
	/**
	 * Records a field's source URL in ZCDataFieldBlob under the field's primary key and returns
	 * the insert result.
	 */
	private long saveDataLink(long datafiedPrimaryKey, String datalink) {
		SQLiteDatabase db = EMApplication.getDatabase();
		ContentValues dbValues = new ContentValues();
		dbValues.put("DATA_FIELD_ID", datafiedPrimaryKey);
		dbValues.put("DOWNLOAD_URL", datalink);		
		return db.insert("ZCDataFieldBlob", null, dbValues);
	}

	/**
	 * Decodes the download as RGB_565 with dithering; BitmapFactory returns null for undecodable
	 * data, so callers check for null as well as catching errors.
	 */
	private Bitmap downloadImage(String imageUrl) throws ExternalMedia.MediaDownloadException {
		InputStream in = null;
		in = ExternalMedia.downloadFile(_context, imageUrl);
		Rect outPadding = new Rect();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = true;
		Bitmap bmImg = BitmapFactory.decodeStream(in, outPadding, opts);
		IOUtils.closeQuietly(in);
		
		return bmImg;
	}

	/**
	 * Reads the whole download into bytes and wraps them in ZCBitmap; an error while reading or
	 * wrapping returns null, while a download error is thrown to the caller.
	 */
	private ZCBitmap downloadImageExif(String imageUrl) throws ExternalMedia.MediaDownloadException {
		InputStream in;
		ZCBitmap zcBitmap = null;
		
		in = ExternalMedia.downloadFile(_context, imageUrl);
		try {

			byte[] bytes = Util.readByteArrayFromInputStream(in);
			zcBitmap = new ZCBitmap(bytes);

		} catch (Exception e) {
			e.printStackTrace();
		}
		IOUtils.closeQuietly(in);
		return zcBitmap;
	}

	/**
	 * Copies the stream in 8000-byte chunks into memory and returns the bytes; the stream is
	 * closed even when a read fails.
	 */
	private byte[] downloadFile(String fileUrl) throws ExternalMedia.MediaDownloadException, IOException {
		InputStream in;
		in = ExternalMedia.downloadFile(_context, fileUrl);
		
		byte[] file = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8000];

		try {
			for (;;) {
				int nread = in.read(buffer);
				if (nread == -1) break;
				baos.write(buffer, 0, nread);
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
		file = baos.toByteArray();
		
		return file;
	}

	/**
	 * Fetches all queued users in one XML-RPC call and writes them in one transaction. A cancel
	 * during the loop stops writing but still commits the rows already written, and the summary
	 * reports the full number returned.
	 */
	private void downloadUsers() {
		if (isCancelled()) {
			return;
		}
		try {

			if (_userDownloadList != null && _userDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_company_assignments));
				// Util.convertArrayListToObjectArrayForXMLRPC turns the id list into the array
				// form the proxy call takes.
				final Object[] tmpArray = _sp.getUserFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userDownloadList));
				SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
				sqLiteDatabase.beginTransaction();
				try {
				for (int j = 0; j < tmpArray.length && !isCancelled(); j++) {

					final HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmpArray[j];
					executeInsertOrReplace("ZCUser", tmpMap);
				}
				sqLiteDatabase.setTransactionSuccessful();
				} finally {
				sqLiteDatabase.endTransaction();
				}

				String downloadedString = _context.getString(R.string.downloaded) + " " + tmpArray.length +" "+ _context.getString(R.string.user);
				downloadedString += (tmpArray.length > 1) ? "s" : "";
						
				_successList.add(downloadedString);



			}
		} catch (final XMLRPCException e) {
			e.printStackTrace();
		}

	}	

	
	/**
	 * Same pattern as downloadUsers for user pages: one call, one transaction, and a summary based
	 * on the number returned.
	 */
	private void downloadUserPages() {

		if (isCancelled()) {
			return;
		}
		try {
			if (_userPageDownloadList != null && _userPageDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_company_assignments));
				final Object[] tmpArray = _sp.getUserPageFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userPageDownloadList));
				SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
				sqLiteDatabase.beginTransaction();
				try {
				for (int j = 0; j < tmpArray.length && !isCancelled(); j++) {

					final HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmpArray[j];

           			// Missing IS_COLLECT and IS_VIEW are stored as 0.
           			if (!tmpMap.containsKey("IS_COLLECT")) {
     					tmpMap.put("IS_COLLECT", 0);
     				}
           			
           			if (!tmpMap.containsKey("IS_VIEW")) {
     					tmpMap.put("IS_VIEW", 0);
     				}
					
					executeInsertOrReplace("ZCUserPage", tmpMap);
				}
				sqLiteDatabase.setTransactionSuccessful();
				} finally {
				sqLiteDatabase.endTransaction();
				}

				String downloadedString = _context.getString(R.string.downloaded) + " " + tmpArray.length +" "+ _context.getString(R.string.company_assignment);
				downloadedString += (tmpArray.length > 1) ? "s" : "";
															
				_successList.add(downloadedString);



			}
		} catch (final XMLRPCException e) {
			e.printStackTrace();
		}

	}	

	
	/**
	 * Same pattern as downloadUsers for user groups.
	 */
	private void downloadUserGroups() {

		if (isCancelled()) {
			return;
		}
		try {

			if (_userGroupDownloadList != null && _userGroupDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_user_groups));
				final Object[] tmpArray = _sp.getUserGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userGroupDownloadList));
				SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
				sqLiteDatabase.beginTransaction();
				try {
				for (int j = 0; j < tmpArray.length && !isCancelled(); j++) {

					final HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmpArray[j];
					executeInsertOrReplace("ZCUserGroup", tmpMap);
				}
				
				sqLiteDatabase.setTransactionSuccessful();
				} finally {
				sqLiteDatabase.endTransaction();
				}

				String downloadedString = _context.getString(R.string.downloaded) + " " + tmpArray.length +" "+ _context.getString(R.string.user_group);
				downloadedString += (tmpArray.length > 1) ? "s" : "";
														
				_successList.add(downloadedString);

			}
		} catch (final XMLRPCException e) {
			e.printStackTrace();
		}

	}	

	
	/**
	 * Same pattern as downloadUsers for page groups.
	 */
	private void downloadPageGroups() {

		if (isCancelled()) {
			return;
		}
		try {

			if (_pageGroupDownloadList != null && _pageGroupDownloadList.size() > 0) {
				publishProgress(_context.getString(R.string.downloading_page_groups));
				final Object[] tmpArray = _sp.getPageGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_pageGroupDownloadList));
				SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
				sqLiteDatabase.beginTransaction();
				try {
				for (int j = 0; j < tmpArray.length && !isCancelled(); j++) {

					final HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmpArray[j];
					executeInsertOrReplace("ZCPageGroup", tmpMap);
				}
				sqLiteDatabase.setTransactionSuccessful();
				} finally {
				sqLiteDatabase.endTransaction();
				}


				String downloadedString = _context.getString(R.string.downloaded) + " " + tmpArray.length +" "+ _context.getString(R.string.page_group);
				downloadedString += (tmpArray.length > 1) ? "s" : "";
														
				_successList.add(downloadedString);
				

			}
		} catch (final XMLRPCException e) {
			e.printStackTrace();
		}

	}	
	
	/**
	 * XML-RPC post-processing. Records queued for server post-processing with no ready children
	 * are set to status 100 and sent in one call; on success their queue entries are removed,
	 * while a false reply or an XML-RPC error records an error and skips the removal stage below.
	 * Then records queued for removal with no ready children are unqueued and deleted unless they
	 * are lookups.
	 */
	private void serverPostProcessing() {
		
		if (isCancelled()) {
			return;
		}
		Long[] recordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
				
		if (recordIds != null && recordIds.length > 0) {

			// create array list to send to server
			ArrayList<HashMap<String, Integer>> recordList = new ArrayList<HashMap<String, Integer>>(recordIds.length);
			ArrayList<Integer> tmpDeleteRecordIds = new ArrayList<Integer>(recordIds.length);
			
			for (int i = 0; i < recordIds.length && !isCancelled(); i++) {
				
				long recordId = (long) recordIds[i];
				ZCDataRecord dataRecord = new ZCDataRecord(recordId);
				dataRecord.load();
				
				boolean hasChildren = ZCDataRecord.hasReadyChildDataRecordForRecord(dataRecord.getPrimaryKey());
				if(!hasChildren){
					HashMap<String, Integer> recordEntry = new HashMap<String, Integer>();
					recordEntry.put("PAGE_ID", (int) dataRecord.getPageId());
					// RECORD_ID carries the server id, not the local key.
					recordEntry.put("RECORD_ID", (int) dataRecord.getServerId());
					recordList.add(recordEntry);
					tmpDeleteRecordIds.add((int) dataRecord.getPrimaryKey());
					
					//done edits to records, set upload status to 100 done
					dataRecord.setUploadStatus(100);
					dataRecord.saveIgnoreModifiedDate(false);
				}
			}
			
			final String processPostProcessingString = _context.getResources().getString(R.string.processing_post_processing);
			final String postProcessedString = _context.getResources().getString(R.string.post_processed);
			final String recordString = _context.getResources().getString(R.string.record);
			final String recordsString = _context.getResources().getString(R.string.records);
			final String processFailed = _context.getResources().getString(R.string.post_process_failed);
			
			publishProgress(processPostProcessingString);

			try {

				Boolean processSuccessful = (Boolean) _sp.postProcessingRecords(recordList.toArray());

				if (processSuccessful) {

					for (int i = 0; i < tmpDeleteRecordIds.size(); i++) {

						int tmpRecordId = tmpDeleteRecordIds.get(i);
						ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(tmpRecordId, ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
					}
					
					// Reports n/n with the same number twice, e.g. 4 records give 4/4.
					String statusString = postProcessedString + " " + recordsString + ": " + tmpDeleteRecordIds.size() + "/" + tmpDeleteRecordIds.size();
					_successList.add(statusString);

				} else {
					_errorList.add(processFailed);
					return;
				}
			} catch (final XMLRPCException e) {
				e.printStackTrace();

				
				_errorList.add(e.getMessage());
				return;
			}
			
		}

		recordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_REMOVE);

		if (recordIds != null && recordIds.length > 0) {
			for (int i = 0; i < recordIds.length; i++) {
				ZCDataRecord dataRecord = new ZCDataRecord(recordIds[i]);
				boolean hasChildren = ZCDataRecord.hasReadyChildDataRecordForRecord(dataRecord.getPrimaryKey());
				if(!hasChildren){
					ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
					if (!dataRecord.isLookup())
						dataRecord.deleteFromDatabase(null);
				}
			}
		}

	}

	/**
	 * Settles the record keys passed to removeRecordAssignments. Downloaded top-level entries are
	 * added; keys of child entries that have a top page and top record but were not downloaded are
	 * taken back out.
	 */
	private void deleteRecordAssignment() {
		
		if (isCancelled()) {
			return;
		}
		
		if (_recordDownloadList != null && _recordDownloadList.size() > 0) {
			
			ArrayList<String> additionList = new ArrayList<String>();

			for (int j = 0; j < _recordDownloadList.size(); j++) {
				long[] tmpArray = _recordDownloadList.get(j);
				
				// Slots 3 and 4 at 0 with slot 5 at 1 mark a downloaded top-level record; keys put
				// the page id first and the server record id second, the same order
				// downloadRecords uses.
				if ((int) tmpArray[3] == 0 && (int) tmpArray[4] == 0 && (int) tmpArray[5] == 1) {
					_topRecordsDeleteList.add(String.format(Locale.US,"%d::%d", tmpArray[1], tmpArray[0]));
					
				}
				else if ((int) tmpArray[3] > 0 && (int) tmpArray[4] > 0 && (int) tmpArray[5] == 0) {
					additionList.add(String.format(Locale.US,"%d::%d", tmpArray[1], tmpArray[0]));
				}
			}
				
			for(int i = 0 ; i<additionList.size() ;i++){
				
				
				String recordKey = additionList.get(i);

				// A key from an undownloaded child entry cancels the same key on the delete list.
				if (_topRecordsDeleteList.contains(recordKey)) {
					
					_topRecordsDeleteList.remove(recordKey);

				}

				
			}
		}
		
		if (_topRecordsDeleteList.size() > 0) {
			
			// Keys go out in batches of 100, e.g. 250 keys are sent as 0 to 99, 100 to 199 and 200
			// to 249; a failed batch is logged and the later ones are still sent.
			for (int i = 0; i < _topRecordsDeleteList.size(); i = i + 100) {
				
				int tmpIndex = i + 100;
				if (tmpIndex > _topRecordsDeleteList.size()) {
					tmpIndex = _topRecordsDeleteList.size();
				}
				List<String> subList = _topRecordsDeleteList.subList(i, tmpIndex);
				if (subList.size() > 0) {
					try {
						_sp.removeRecordAssignments(subList);
					} catch (XMLRPCException e) {					
						e.printStackTrace();
					}
				}
			}
		}
		
		
	}

	/**
	 * Validates the stored main pages when both the validateFormStructure preference and the
	 * prefs_form_validation resource are on, adding a count and, if any page fails
	 * isValidPageStructure, a warning line to _successList. A page that throws is logged and still
	 * counted.
	 */
	private void downloadReports() {
		
		if (isCancelled()) {
			return;
		}
		
		boolean validateFormStructure = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("validateFormStructure", false) && _context.getResources().getBoolean(R.bool.prefs_form_validation);
		
		if (validateFormStructure) {
			publishProgress(_context.getString(R.string.validating) + " " + _context.getString(R.string.form));
			ZCPage[] mainPages = ZCPage.getMainPages();
			
			if (mainPages == null || mainPages.length <= 0) {
				return;
			}
			
			final String validatingString = _context.getString(R.string.validating);
			final String formString = _context.getString(R.string.form);
			int formsTotal = mainPages.length;
			boolean invalidFormStructure = false;
			for (int i = 0; i < formsTotal && !isCancelled(); i++) {
				
				try {
					publishProgress(validatingString + " " + formString + " " + (i + 1) + "/" + formsTotal);
					ZCPage page = mainPages[i];
					page.load();					
					
					if (!page.isValidPageStructure()) {
						invalidFormStructure = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String statusString = _context.getString(R.string.validated) + " " + formsTotal + " " + formString + ((formsTotal > 1)?"s":"");			
			
			_successList.add(statusString);
			
			if (invalidFormStructure) {
				_successList.add(_context.getString(R.string.form_structure_invalid));
			}
		}
	}

	/**
	 * Builds INSERT OR REPLACE with one bound ? per column. Keys that are null, empty or contain
	 * _S_ are skipped, and both passes walk the same fields array so columns and values line up.
	 * Example: {ID=5, NAME=x, _S_ICON_LINK=y} gives columns ID and NAME in map order and binds 5
	 * and x. Column names go into the SQL unescaped, and the replace deletes a row that clashes on
	 * a unique key before inserting.
	 */
	private void executeInsertOrReplace(String tableName, HashMap<String, Object> values) {
		SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
		 StringBuilder sql = new StringBuilder();
		 sql.append("INSERT OR REPLACE INTO ");
		 sql.append(tableName);
		 sql.append(" (");
		 Set<String> keys = values.keySet();
		 String[] fields = keys.toArray(new String[keys.size()]);
		 boolean firstEntry = true;
		 
		 for (int i = 0; i < fields.length; i++) {
			final String tmpString = fields[i];
			if ((tmpString != null) && (tmpString.length() != 0)) {
				if (!tmpString.contains("_S_")) {

					if (!firstEntry) {
						sql.append(",");
					} else {
						firstEntry = false;
					}
					sql.append(tmpString);

				}
			}
		}
		 sql.append(") values (");
		 ArrayList<Object> values2 = new ArrayList<Object>(fields.length);
		 firstEntry = true;
		 for (int i = 0; i < fields.length; i++) {
			final String tmpString = fields[i];
			if ((tmpString != null) && (tmpString.length() != 0)) {
				if (!tmpString.contains("_S_")) {
					
					values2.add(values.get(tmpString));
					if (!firstEntry) {
						sql.append(",");
					} else {
						firstEntry = false;
					}
					sql.append("?");

				}
			}
		}
		 sql.append(")");
		 final String sqlString = sql.toString();
		 ZLog.v("SyncHandler", sqlString);

		 sqLiteDatabase.execSQL(sqlString, values2.toArray());
	}
	
	/**
	 * Same statement builder as executeInsertOrReplace, run against the company info database
	 * instead of the main one.
	 */
	private void executeInsertOrReplaceCompanyInfo(String tableName, HashMap<String, Object> values) {
		SQLiteDatabase companyInfoDb = EMApplication.getCompanyInfoWritableDatabase();
		 StringBuilder sql = new StringBuilder();
		 sql.append("INSERT OR REPLACE INTO ");
		 sql.append(tableName);
		 sql.append(" (");
		 Set<String> keys = values.keySet();
		 String[] fields = keys.toArray(new String[keys.size()]);
		 boolean firstEntry = true;
		 
		 for (int i = 0; i < fields.length; i++) {
			final String tmpString = fields[i];
			if ((tmpString != null) && (tmpString.length() != 0)) {
				if (!tmpString.contains("_S_")) {

					if (!firstEntry) {
						sql.append(",");
					} else {
						firstEntry = false;
					}
					sql.append(tmpString);

				}
			}
		}
		 sql.append(") values (");
		 ArrayList<Object> values2 = new ArrayList<Object>(fields.length);
		 firstEntry = true;
		 for (int i = 0; i < fields.length; i++) {
			final String tmpString = fields[i];
			if ((tmpString != null) && (tmpString.length() != 0)) {
				if (!tmpString.contains("_S_")) {
					
					values2.add(values.get(tmpString));
					if (!firstEntry) {
						sql.append(",");
					} else {
						firstEntry = false;
					}
					sql.append("?");

				}
			}
		}
		 sql.append(")");
		 final String sqlString = sql.toString();
		 ZLog.v("SyncHandler", sqlString);

		 companyInfoDb.execSQL(sqlString, values2.toArray());
	}
	
	private void emptyDatabase() {
		DatabaseHelper.emptyDatabase();
	}
	
	/**
	 * commit writes the removal synchronously, so the stored credentials are gone before the wipe
	 * handling continues.
	 */
	private void emptyUserLoginInfo() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor etr = sharedPrefs.edit();
		etr.remove("username");
		etr.remove("password");
		etr.commit();
		
	}
	
	/**
	 * Requests lookup headers for the lookup pages and queues {server record id, page id, 1}
	 * entries to fetch. Each header entry is [page id, new ids, ids at the latest modified date,
	 * ids older than it]. Every new id is queued; for the other two groups, ids are queued only
	 * when the server lists more of them than the matching local set, and then only the ones
	 * missing locally.
	 */
	private void downloadLookupHeaderForUser(ArrayList<Long> pageLookupList){
		
		if (isCancelled()) {
			return;
		}
			
		if (pageLookupList != null && pageLookupList.size() > 0) {
			
			Object[] headerArray = _sp.getLookupHeaderForUser(pageLookupList);

			for (int i = 0; i < headerArray.length && !isCancelled(); i++) {
				
				Object[] perPageLookupHeader = (Object[]) headerArray[i];		
				int pageId = (Integer) perPageLookupHeader[0];
				Object[] newRecordArr = (Object[]) perPageLookupHeader[1];
				Object[] equalRecordArr = (Object[]) perPageLookupHeader[2];
				Object[] oldRecordArr = (Object[]) perPageLookupHeader[3];
				
				ZLog.d("SyncHandler", "HELLO WORLD = " + i);
				
				if (newRecordArr != null && newRecordArr.length > 0) {
					
					for (int k = 0; k < newRecordArr.length && !isCancelled(); k++) {
						
						int recordId = (Integer) newRecordArr[k];
						ZLog.d("SyncHandler", "NEW RECORD ID =" + recordId);
						
						final Object[] tmpArray = { recordId, pageId , 1};
					
						_lookupRecordDownloadList.add(tmpArray);
					}
				}
				
				//if local records less than server count
				//which lookup records locally we should not have
				
				if (equalRecordArr !=null && equalRecordArr.length > 0) {
					
					ArrayList<Long> lookupRecordsLocal = ZCDataRecord.getLookupRecordServerIdsLatestModifiedDate(pageId);
					ArrayList<Long> lookupRecordServer = new ArrayList<>();
					for (int k = 0; k < equalRecordArr.length; k++) {
						lookupRecordServer.add((new Long((Integer) equalRecordArr[k]).longValue()));
					}
					
					// Example: server [5,6,7] against local [5,6] queues 7; server [5,6] against
					// local [5,8] queues nothing because the sizes are equal.
					if (lookupRecordServer.size() > lookupRecordsLocal.size()) {
						
						lookupRecordServer.removeAll(lookupRecordsLocal);
						ZLog.d("SyncHandler", "Equal TO MOD DATE to ADD = " + lookupRecordServer.size());
						for (int j = 0; j < lookupRecordServer.size(); j++) {
							
							int recordId = (int) (long) lookupRecordServer.get(j);
							ZLog.d("SyncHandler", "EQUAL RECORD ID TO ADD =" + recordId);
							
							 Object[] tmpArray = { recordId, pageId , 1};
							
							 _lookupRecordDownloadList.add(tmpArray);
							
						}
					}
				}
				
				if (oldRecordArr !=null && oldRecordArr.length > 0) {
					
					ArrayList<Long> lookupRecordsLocal = ZCDataRecord.getLookupRecordServerIdsOlderThanLatestModifiedDate(pageId);
					ArrayList<Long> lookupRecordServer = new ArrayList<>();
					for (int k = 0; k < oldRecordArr.length; k++) {
						lookupRecordServer.add((new Long((Integer) oldRecordArr[k]).longValue()));
					}
					
					if (lookupRecordServer.size() > lookupRecordsLocal.size()) {
						
						lookupRecordServer.removeAll(lookupRecordsLocal);
						ZLog.d("SyncHandler", "Older Than MOD DATE to ADD = " + lookupRecordServer.size());
						for (int j = 0; j < lookupRecordServer.size(); j++) {
							
							int recordId = (int) (long) lookupRecordServer.get(j);
							ZLog.d("SyncHandler", "Older than RECORD ID TO ADD =" + recordId);
							
							//pageId is same for this instance.
							final Object[] tmpArray = { recordId, pageId , 1};
							
							_lookupRecordDownloadList.add(tmpArray);
							
						}
					}
				}


			}

		}
	}

	/**
	 * Fetches queued lookup records in batches, only with the downloadRecords preference on. Batch
	 * size comes from company info, with 0 meaning 50. Each batch is one XML-RPC call and one
	 * transaction; a failed call skips that batch and the rest continue.
	 */
	private void downloadLookupRecords() {
		if (isCancelled()) {
			return;
		}
		
		if (_lookupRecordDownloadList != null && _lookupRecordDownloadList.size() > 0) {
			
			if (_shouldDownloadRecords) {
				
				int recordsDownloadSize = ZCCompanyInfo.getSharedCompanyInfo().getRecordsDownloadSize();
				
				if (recordsDownloadSize == 0) {
					recordsDownloadSize = 50;
				}
				
				if (_lookupRecordDownloadList == null) {
					return;
				}
				
				ZLog.d("SyncHandler", "RECORD LOOKUP DOWNLOAD LIST SIZE =" + _lookupRecordDownloadList.size());
				// Ceiling division: 120 entries at 50 per batch give 2 plus 1 = 3 batches,
				// covering 0 to 49, 50 to 99 and 100 to 119.
				int maxCount = _lookupRecordDownloadList.size() / recordsDownloadSize;
				if (_lookupRecordDownloadList.size() % recordsDownloadSize > 0) {
					maxCount++;
				}
				
				ZLog.d("SyncHandler", "MAX COUNT = " + maxCount);
				
				final String downloadingString = _context.getString(R.string.downloading_lookup);
				for (int i = 0; i < maxCount && !isCancelled(); i++) {
											
					publishProgress(downloadingString + " " + ((i * recordsDownloadSize) + 1) + "/" + _lookupRecordDownloadList.size());
					
					try {
						int startIndex = i * recordsDownloadSize;
						int endIndex = startIndex + recordsDownloadSize;
						if (endIndex > _lookupRecordDownloadList.size()) {
							endIndex = _lookupRecordDownloadList.size();
						}
						List<Object[]> tmp = _lookupRecordDownloadList.subList(startIndex, endIndex);
						Object[] tmp2 = _sp.getRecordsFromServer(tmp.toArray());
						
						ZLog.d("SyncHandler", "Records size = " + tmp2.length);
						
						SQLiteDatabase sqLiteDatabase = EMApplication.getWriteableDatabase();
						sqLiteDatabase.beginTransaction();
						try {
							for (int j = 0; j < tmp2.length; j++) {
								final HashMap<String, Object> tmpMap = (HashMap<String, Object>) tmp2[j];
								processServerRecord(tmpMap,true);
							}
							sqLiteDatabase.setTransactionSuccessful();
						} finally {
							sqLiteDatabase.endTransaction();
						}

					} catch (final XMLRPCException e) {
						e.printStackTrace();
					}
				}


				if (_lookupRecordDownloadList.size() > 0) {
					// Reports the queue size, not the number of records actually written.
					int tmpIndex = _lookupRecordDownloadList.size() ;
					String downloadedString = _context.getString(R.string.downloaded) + " " + tmpIndex +" "+ _context.getString(R.string.lookup_record);
					downloadedString += (tmpIndex > 1) ? "s" : "";
							
					_successList.add(downloadedString);
				}			
				
			}
		}
	}
	
	/**
	 * Loads the records DatabaseHelper.getOrphanedRecordUsingParentId returns, passes them to
	 * DatabaseHelper.setParentServerId, then writes each record's resulting parent server id to
	 * its ZCDataRecord row by ID.
	 */
	private void dataIntegrityCheckForMissingParentServerId() {
		SQLiteDatabase db = EMApplication.getWriteableDatabase();
		List<ZCDataRecord> orphanedDataRecords = DatabaseHelper.getOrphanedRecordUsingParentId(db);
		DatabaseHelper.setParentServerId(db, orphanedDataRecords);
		if (orphanedDataRecords.size() == 0)
			return;
		ContentValues values = new ContentValues();
		for (ZCDataRecord record : orphanedDataRecords) {
			String[] selectionArgs = { String.valueOf(record.getPrimaryKey()) };
			values.put("PARENT_SERVER_ID", record.getParentServerId());
			db.update("ZCDataRecord", values, "ID=?", selectionArgs);
			values.clear();
		}
	}
	
	/**
	 * REST post-processing. For each record queued for server post-processing, the upload status
	 * is set to 100 and saved, a token is fetched and the record is posted. When the API returns
	 * the record's server id, both of its queue entries are removed and, with delete-on-upload, a
	 * non-lookup record is deleted on the main thread; any other reply marks an error, and a null
	 * token skips the record without counting it either way. Remaining removal entries are then
	 * unqueued and their non-lookup records deleted.
	 */
	private String postProcessDataRecords(String serverName, String username, String password) {
		
		if (isCancelled()) {
			// Returns an empty string rather than null when cancelled or when nothing is queued;
			// the caller adds it to _successList as it is.
			return "";
		}
		Long[] recordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
		
		if (recordIds.length <= 0) {
			return "";
		}

		ZCUser user = new ZCUser(ZCUser.getUserIdByUserName(username));
		user.load();
		
		final String processPostProcessingString = _context.getResources().getString(R.string.sending_record);
		
		final String errorString = _context.getResources().getString(R.string.to_post_process);

		int totalPostProcessedRecords = 0;
		boolean errorSending = false;
		int i = 0;
		
		ServerProxyApi api = new ServerProxyApi();
		
		while ( i < recordIds.length && !isCancelled() ) {
			
			long recordId = (long) recordIds[i];
			ZCDataRecord dataRecord = new ZCDataRecord(recordId);
			dataRecord.load();
			
			//done edits to records, set upload status to 100 done
			dataRecord.setUploadStatus(100);
			dataRecord.saveIgnoreModifiedDate(false);			
			
			// A new token request is made for each record.
			AccessToken tokenObj = api.getAccessToken(serverName, username, password);
			
			if (tokenObj != null) {
				
				String accessToken = tokenObj.getAccessToken();
				accessToken = "Bearer " + accessToken;
	
			// set status for post processing
			if(api.postProcessDataRecord(accessToken, serverName, user.getProfileId(), dataRecord.getPageId(), dataRecord.getServerId()) == dataRecord.getServerId()){
				ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
				ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
				
				if (!dataRecord.isLookup()) {
					if (_deleteOnUpload) {
						
						// The delete is posted to the main looper, so it can run after this method
						// has moved on or returned.
						Handler mHandler = new Handler(_context.getMainLooper());
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								dataRecord.deleteFromDatabase(null);
								
								
							}
						});
					}
				}
				
				totalPostProcessedRecords++;
				publishProgress(processPostProcessingString + " " + (totalPostProcessedRecords) + "/" + recordIds.length + " " + errorString);
			}else
			{
				errorSending = true;
			}
			
		}
			
			i++;
		}
		
		Long[] removeRecordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_REMOVE);

		for (Long removeRecordId : removeRecordIds) {
			ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(removeRecordId, ZCRecordPostProcessing.ACTION_REMOVE);
			ZCDataRecord dataRecord = new ZCDataRecord(removeRecordId);
			if (!dataRecord.isLookup()) {
				dataRecord.deleteFromDatabase(null);
			}
		}

		final String succString = _context.getResources().getString(R.string.post_processed);
		final String recordsString = _context.getResources().getString(R.string.records);
		final String processFailed = _context.getResources().getString(R.string.post_process_failed);
		final String status = _context.getResources().getString(R.string.hyphen);
		final String api2Caps = _context.getResources().getString(R.string.prefs_title_api);

		// send status back to caller
		if (!errorSending) {
			
			// E.g. 3 of 4 posted gives the counts 3/4 here; a single failed reply returns only the
			// failure text instead.
			return succString + " " + recordsString +" "+ status +" "+ api2Caps +": "+ totalPostProcessedRecords + "/" + recordIds.length;
			
		} else {
		
			return processFailed;
		}
	}
	
	/**
	 * For each lookup page, sends the latest local lookup modified time and the local counts to
	 * the REST lookup header. A server total of 0 with local records deletes every lookup for the
	 * page; when the server returns a less-or-equal list, the page's local records not on it are
	 * deleted. Returns the deleted-count message, or null when nothing was deleted or the task was
	 * cancelled.
	 */
	private String deleteLookups(String serverName, String username, String password) {
		if (isCancelled()) {
			return null;
		}
		int totalDeletedRecords = 0;
		
		ZCUser user = new ZCUser(ZCUser.getUserIdByUserName(username));
		user.load();
		
		final String deletedString = _context.getString(R.string.lookup_records_deleted);
		
		ServerProxyApi api = new ServerProxyApi();
		
		for (Long pageId : _pageLookupList) {
			
			if (isCancelled()) {
				break;
			}
			
			String dateTime ="";
			SimpleDateFormat sdfs;
			String dt = "yyyy-MM-dd HH:mm:ss";
			sdfs = new SimpleDateFormat(dt);
			sdfs.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The latest local lookup modified date is formatted in UTC as yyyy-MM-dd HH:mm:ss for
			// the header request.
			Date tmp = ZCDataRecord.getLatestLookupModifiedDate(pageId);
			dateTime = sdfs.format(tmp);
			
			int equalCount = ZCDataRecord.getLookupRecordCountLatestModifiedDate(pageId);
			int lessCount = ZCDataRecord.getLookupRecordCountOlderThanLatestModifiedDate(pageId);
			// countLocal adds records at the latest date to older ones, e.g. 4 and 6 send an equal
			// count of 4 and a local count of 10.
			int countLocal = equalCount + lessCount;
			
			AccessToken tokenObj = api.getAccessToken(serverName, username, password);
		
			if (tokenObj != null) {
				
				String accessToken = tokenObj.getAccessToken();
				accessToken = "Bearer " + accessToken;
				LookupHeader lookupHeader = api.getLookupHeader(accessToken, serverName, user.getProfileId(), pageId, dateTime,  String.valueOf(equalCount),  String.valueOf(countLocal));
				
				if (lookupHeader != null) {

					int totalRecordCountServer = lookupHeader.getTotalRecordCountServer();
					List<Long> localRecordsIds = ZCDataRecord.getRecordIdsForPageId(pageId);
					if (totalRecordCountServer == 0 && localRecordsIds.size() > 0) {
						
						publishProgress(_context.getString(R.string.deleting_lookup_records));
						int countDel = ZCDataRecord.deleteLookupsForPage(pageId);
						totalDeletedRecords += countDel;
					}
					
					List<Integer> lessLocalRecordIds = lookupHeader.getLessEqualModDate();
					List<Long> localRecordIdsToKeep = new ArrayList<Long>();
					if (lessLocalRecordIds.size() > 0) {
						publishProgress(_context.getString(R.string.deleting_lookup_records));
						// convert serverRecordId to recordId
						for (Integer serverRecordId : lessLocalRecordIds) {

							// Server ids become local ids to keep; the page's local ids minus
							// these are deleted.
							long recordId = ZCDataRecord.getRecordIdWithServerId(serverRecordId, pageId);
							localRecordIdsToKeep.add(recordId);
						}
						localRecordsIds.removeAll(localRecordIdsToKeep);
						
						int countDel = ZCDataRecord.deleteLookupsForRecordIds(localRecordsIds);
						totalDeletedRecords += countDel;
					}
				}
			}
		}

		if (totalDeletedRecords > 0) {

			return deletedString + totalDeletedRecords ;

		} else {

			return null;

		}
	}
	
	/**
	 * Takes the profile id from the shared company info rather than from an argument. Nothing is
	 * stored when the token is null, and elements without dynamic attributes are skipped.
	 */
	private void processElementDynamicAttributes(String username, String baseUrl, String password, long pageId) {
		
		if (isCancelled()) return;
		long profileId = ZCCompanyInfo.getSharedCompanyInfo().getProfileId();
		ServerProxyApi api = new ServerProxyApi();
		AccessToken tokenObj = api.getAccessToken(baseUrl, username, password);
		
		if (tokenObj != null) {
			String accessToken = tokenObj.getAccessToken();
			accessToken = "Bearer " + accessToken;
			List<Element> elements = api.getElementDynamicAttributesForPage(accessToken, baseUrl, profileId, pageId);
			
			for (Element element : elements) {
				List<DynamicAttribute> dynamicAttributes = element.getDynamicAttributes();
				
				if (dynamicAttributes != null && dynamicAttributes.size() > 0) {
					String attributes = element.getAttributesAsJsonArray();
					
					ZCElementAttribute.insertAttribute(pageId, element.getId(), attributes);
					
				}
			}
		}
	}
	
	/**
	 * REST company info path; returns the downloaded message, or null when skipped, cancelled or
	 * when the API returns nothing.
	 */
	private String downloadCompanyInfoViaApi(String baseUrl, String username, String password) {
		if (isCancelled()) {
			return null;
		}
		
		if (!_shouldDownloadCompanyInfo) {
			return null;	
		}
		
		publishProgress(_context.getString(R.string.downloading_company_info_api));
		
		ServerProxyApi api = new ServerProxyApi();
		AccessToken tokenObj = api.getAccessToken(baseUrl, username, password);
		String accessToken = tokenObj.getAccessToken();
		accessToken = "Bearer " + accessToken;
		CompanyInfo companyInfo = api.getCompanyInfo(accessToken, baseUrl, mProfileId);
		
		if (companyInfo != null) {
			insertCompanyInfo(companyInfo);
			String companyInfoDownloaded = _context.getString(R.string.downloaded_company_info_api);
			publishProgress(companyInfoDownloaded);
			return companyInfoDownloaded;
		}
		
		return null;
		
	}	
	
	/**
	 * Replaces row 1 of company info with a row holding only its id, so its other columns take
	 * their defaults. It then fills the values through a fresh shared ZCCompanyInfo, saves and
	 * reloads it, downloads the FAQ html and the app background, and saves again.
	 */
	private void insertCompanyInfo(CompanyInfo companyInfo) {
		HashMap<String, Object> tmpMap = new HashMap<>();
		
		tmpMap.put("ID", 1);
		executeInsertOrReplaceCompanyInfo("ZCCompanyInfo", tmpMap);
		
		ZCCompanyInfo localCompanyInfo = ZCCompanyInfo.getNewSharedCompanyInfo();
		localCompanyInfo.setVersion(companyInfo.getVersion());
		localCompanyInfo.setName(companyInfo.getName());
		localCompanyInfo.setTitle(companyInfo.getTitle());
		localCompanyInfo.setBaseColor(companyInfo.getBaseColor());
		localCompanyInfo.setTopTextColor(companyInfo.getTopTextColor());
		localCompanyInfo.setTextColor(companyInfo.getTextColor());
		localCompanyInfo.setTextHighlightColor(companyInfo.getTextHlColor());
		localCompanyInfo.setAppIdleTimeout(companyInfo.getAppIdleTimeout());
		// The RSA key is converted with Util.getRsaString and stored only when present.
		if (companyInfo.getRsaPubKey() != null) {
			localCompanyInfo.setRsaPublicKey(Util.getRsaString((companyInfo.getRsaPubKey())));
		}
		localCompanyInfo.setDropboxAccessToken(companyInfo.getDropboxAccessToken());
		localCompanyInfo.setDropboxTokenSecret(companyInfo.getDropboxTokenSecret());
		localCompanyInfo.setRecordsDownloadSize(companyInfo.getRecordsDownloadSize());	
		localCompanyInfo.setButtonTextColor(companyInfo.getButtonTextColor());
		localCompanyInfo.setShowSubmitButton(companyInfo.getShowSubmitButton());
		localCompanyInfo.setProfileId(companyInfo.getProfileId().intValue());
		localCompanyInfo.setEnableButtonTextColor(companyInfo.getEnableButtonTextColor());					
		
		// Sync Threshold value
		localCompanyInfo.setSyncThreshold(companyInfo.getSyncThreshold());
		
		// The old server id list is reset to empty on each REST download.
		localCompanyInfo.setOldServerIdList(new String[0]);
		localCompanyInfo.save();
		localCompanyInfo.load();
		
		if (companyInfo.getFaqurl() != null && companyInfo.getFaqurl().length() > 0) {
			String faqurl = companyInfo.getFaqurl();
			localCompanyInfo.setFaqUrl(faqurl);
			// The FAQ URL is stored even if its html download fails; the file path is set only on
			// success.
			MediaHtml mediaHtml = new MediaHtml(faqurl);
			String html = mediaHtml.downloadHtml("faq.html");
			if (html != null) {
				localCompanyInfo.setFaqFilePath(html);
			}
		}
				
		if (companyInfo.getBackgroundLink() != null && companyInfo.getBackgroundLink().length() > 0) {
			String bgurl = companyInfo.getBackgroundLink();
			Log.d("SyncHandler", "link: " + bgurl);
			Bitmap bmimg;
			try {
				bmimg = downloadImage(bgurl);
				localCompanyInfo.setAppBackground(bmimg);
			} catch (Exception e) {
				Log.e("SyncHandler", e.getMessage(), e);
			}
		}
		
		localCompanyInfo.save();
		
	}
	
	
}
