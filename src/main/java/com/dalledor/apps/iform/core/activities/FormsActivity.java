/*
 * Shows the signed-in user's forms in a grid backed by a database cursor, and drives sync, logout
 * and URL launches from that screen. onCreate loads the server name and credentials from
 * preferences into the shared ServerProxy, may start a sync, and parses a launch URI. onPostCreate
 * and onResume then decide whether to sync automatically and rebuild the grid. syncDatabase runs a
 * SyncHandler with this activity as its callback; updateSyncStatus, syncCompleted, syncCancelled
 * and openSSOWebView feed results back into a progress dialog, an ongoing notification used while
 * the screen is paused, and the grid. Logout runs a logout sync and then a LogoutHandler, whose
 * callbacks clear stored credentials and route through mAlertConfirmation and onAlertDialogOk to
 * the login screen.
 */
package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;
import com.dalledor.apps.iform.core.server.ILogoutCallback;
import com.dalledor.apps.iform.core.server.ISyncCallback;
import com.dalledor.apps.iform.core.server.LogoutHandler;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;
import com.dalledor.apps.iform.core.server.SyncHandler;
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog;
import com.dalledor.apps.iform.core.util.BlueThermHelper;
import com.dalledor.apps.iform.core.util.ErrorReporter;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.OnDebouncedItemClickListener;
import com.dalledor.apps.iform.core.util.PermissionHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.FormListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Lists the forms of the signed-in user and handles sync and logout.
 */
public class FormsActivity extends IdleTimeoutActivity implements SearchView.OnQueryTextListener,
                                                                                             AlertDialogCallback, IdleTimeoutCallback, ILogoutCallback, ISyncCallback {

    private static final String TAG = FormsActivity.class.getSimpleName();
	/**
	 * Stored in mAlertConfirmation before the shared alert fragment is shown, so onAlertDialogOk
	 * knows what OK means: restart the idle timer after a cancelled sync, or switch user after a
	 * logout path or remote wipe.
	 */
	private static final int ALERT_ACTION_IDLE_TIMEOUT = 101;
	private static final int ALERT_ACTION_LOGOUT = 102;
    /**
     * Static, so isActive can answer without an instance; it is set to true near the end of
     * onCreate.
     */
    private static boolean sActive;
    private GridView mFormItems;
    /**
     * Cursor from refreshListView's raw query, handed to the grid's adapter; closed in onDestroy
     * and in logoutCompleted.
     */
    private Cursor mCursor;
    /**
     * Modal dialog created by syncDatabase, updated by updateSyncStatus and dismissed by
     * syncCompleted, syncCancelled and openSSOWebView.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Reused while non-null and set back to null when a sync finishes, is cancelled or hands off
     * to SSO; an AsyncTask can only be executed once, so the next syncDatabase call then builds a
     * fresh one.
     */
    private SyncHandler mSyncHandler;
    /**
     * Created lazily in performLogout and set to null by logoutCompleted, onLogoutError and
     * logoutError, so each logout attempt after a result gets a new task.
     */
    private LogoutHandler mLogoutHandler;
    /**
     * Set by onRemoteWipe; while true, logoutError shows no alert of its own, leaving the wipe
     * alert in charge.
     */
    private boolean mShouldRemoteWipe;
    /**
     * Gates the logout menu item and its action, and is passed to SettingsActivity; set true in
     * onCreate and again when a sync returns a report.
     */
    private boolean mLoginFlag;
	// URLActionStatus is the switch setup for whether the upload form is through web link.
    private Boolean URLActionStatus;
    private int mAlertConfirmation;

    /**
     * Shared ServerProxy singleton that holds the server name, username, password and SSO flag the
     * sync reads.
     */
    private ServerProxy _sp;
    /**
     * Read from a resource flag in onCreate; when true, a fixed list of runtime permissions is
     * checked and requested.
     */
    private boolean mIsSso;
    private SingleSignOnActivity ssoActivity;

    private Toolbar mToolbar;


    private TextView formInvalidTextView;
    /**
     * True only when both the validateFormStructure preference and the prefs_form_validation
     * resource are true; it gates the structure checks on tap and after sync, and onResume
     * re-reads it because the preference can change in settings.
     */
    private boolean pageStatusCheckOption;
    /**
     * Result of the last checkFormValidStatus scan; it starts true, so the invalid-forms banner
     * stays hidden until a scan finds a bad page.
     */
    private boolean pageValidStatus = true;

    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * False between onPause and onResume; while false, sync progress is pushed to the status bar
     * notification and a finished notification is posted when the sync ends.
     */
    private boolean mIsActivityRunning = true;
    /**
     * One id for both the progress and the finished notification, so each replaces the other and a
     * single cancel clears whichever is showing.
     */
    private int mNotificationId = 100;
    private NotificationManager mNotificationManager;
    private SwipeRefreshLayout mSwipeRefreshLayout ;
    private PermissionHelper permissionHelper;
    /**
     * Becomes true in onCreate if any permission in the SSO list is missing, which triggers a
     * request for the whole list.
     */
    private Boolean permissionCheckProcessBreak = false;

    /**
     * Resource flag read in onPostCreate; btHelper is only assigned when it is true, so every
     * btHelper use below is guarded by this flag.
     */
    private boolean mTemperatureProbeFlag;
    private BlueThermHelper btHelper;
    private ZCFormula zcFormula;

    /**
     * Static so it survives activity re-creation during sync; validateDatabaseIndex compares the
     * stored username with it to prompt once per account switch rather than on every new instance.
     */
    private static String sLastDatabaseIndexCheckUsername = "";
    
    /**
     * Debounced tap handler for a grid cell: it loads the page by row id, ignores disabled pages,
     * publishes the form version to the formula engine, optionally validates the structure, then
     * opens either the map or the list screen for that form. After launching it removes itself
     * from the grid so further taps cannot start a second screen; onResume attaches it again.
     */
    private OnDebouncedItemClickListener mFormClickListener = new OnDebouncedItemClickListener() {
        @Override
        public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The id is the grid row id, which refreshListView's query aliases from ZCPage.ID as
            // _id.
            ZCPage page = new ZCPage(id);
            page.load();
            if (page.isDisabled()) {
                return;
            }

            try {
                if (zcFormula == null) {
                    zcFormula = ZCFormula.getInstance();
                }
                // Assigns the form version as a formula script statement before the form opens; a
                // formula error is only printed and the form still opens.
                zcFormula.eval("iformbuilder.formVersion = '" + page.getVersion() + "';");
            } catch(ZCFormulaException e) {
                e.printStackTrace();
            }

            ZLog.d(TAG,"Page status = " + page.mStructureStatus);
            String pageName = page.getName();

            // When validation is on, a negative stored structure status is rejected at once;
            // otherwise the full structure check runs, and on failure the grid is refreshed before
            // returning so its rows are re-read.
            if(pageStatusCheckOption){
                if (page.mStructureStatus < 0) {
                    showInvalidFormToast(pageName);
                    return;
                } else {
                    if (!page.isValidPageStructure()) {
                        showInvalidFormToast(pageName);
                        refreshListView();
                        return;
                    }
                }
            }

            Intent intent;
            // Forms that allow location change open the map screen only with a network connection;
            // offline they fall back to the list screen with a toast explaining that the map needs
            // internet.
            if (page.isLocationChangeAllowed()) {
                if (Util.isNetworkAvailable(view.getContext())) {

                    intent = new Intent(view.getContext(), PagesMapActivity.class);

                } else {

                    intent = new Intent(view.getContext(), PagesActivity.class);
                    Util.displayToast(view.getContext(),
                                      view.getResources().getString(
                                          R.string.msg_map_requires_internet));

                }
            } else {
                intent = new Intent(view.getContext(), PagesActivity.class);
            }
            intent.putExtra("PageId", id);
            // The form name is taken from the tapped cell's form_name TextView rather than from
            // the page object.
            intent.putExtra("FormName", ((TextView)view.findViewById(R.id.form_name)).getText());
            startActivity(intent);
            mFormItems.setOnItemClickListener(null);
        }
    };

    /**
     * True once any instance of this activity has reached the end of onCreate's setup.
     */
    public static boolean isActive() {
        return sActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_list);

        permissionHelper = new PermissionHelper();
        permissionHelper.setActivity(this);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe__refresh_forms_list);
        // Pull-to-refresh starts a sync; syncCompleted and syncCancelled stop the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncDatabase();
            }
        });

        // Update the user's settings with the defaults that xml has identified.
        PreferenceManager.setDefaultValues(FormsActivity.this, R.xml.preferences, true);
        // With readAgain true the defaults from both XML files are applied on every create;
        // setDefaultValues does not overwrite values the user has already set.
        PreferenceManager.setDefaultValues(FormsActivity.this, R.xml.preferences_advanced, true);

        _sp = ServerProxy.getInstance();
        String defaultServerName = getResources().getString(R.string.default_server_name);
        // The stored server name falls back to the resource default when none has been saved.
        String serverName = PreferenceManager.getDefaultSharedPreferences(this).getString("serverName", defaultServerName);
        _sp.setServerName(serverName);
        String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        String password;

        // The password comes from preferences unless EMApplication.isAppEs is true, in which case
        // the application's last good password is used instead.
        if(!EMApplication.isAppEs()){
            password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        }else{
            password = EMApplication.getInstance().getLastGoodPassword();
        }
        _sp.setUsername(username);
        _sp.setPassword(password);

        //Notification manager used for our notifications e.g. sync notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        } else {

            mNotificationManager = getSystemService(NotificationManager.class);

        }

        Intent launchIntent = getIntent();

        // Sync right away when started after logging in.
        if (launchIntent.hasExtra("logged_into_app") && launchIntent.getBooleanExtra("logged_into_app", false)) {

            syncDatabase();

        }

        // Opens the database through the application when no helper exists yet, before the formula
        // engine and the grid query need it.
        if (EMApplication.getDatabaseHelper() == null) {

            EMApplication.getInstance().openDatabase(true);

        }

        zcFormula = ZCFormula.getInstance();
        mIsSso = getResources().getBoolean(R.bool.prefs_sso_flag);
        // For SSO builds each permission in the list is checked; if any is missing, the whole list
        // is requested through the helper, and location and device id setup then follows whatever
        // is already granted.
        if (mIsSso) {
            String[] PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.GET_ACCOUNTS
            };

            for (String permission : PERMISSIONS) {
                permissionHelper = new PermissionHelper();
                permissionHelper.setActivity(this);
                if (!permissionHelper.isPermissionGrant(permission)) {
                    permissionCheckProcessBreak = true;
                }
            }


            if (permissionCheckProcessBreak) {
                permissionHelper.setPermissions(PERMISSIONS)
                .setCallback(new PermissionHelper.PermissionCheckCallback() {
                    @Override
                    public void onRequest() {
                        Log.d(TAG, "call back onRequest permission: " + Arrays.toString(PERMISSIONS));
                    }

                    @Override
                    public void onGranted() {

                    }
                }).checkPermission();
            }
            updatePermissionData();
        }
        // added to report exceptions
        ErrorReporter.getInstance( ).init( getApplicationContext() );

        // added for form validation by grid view
        formInvalidTextView = (TextView)findViewById(R.id.form_invalid_textview);

        // Validation needs both the user preference and the resource flag; when on, the banner
        // state is computed from the current pages right away.
        pageStatusCheckOption = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("validateFormStructure", false) && getResources().getBoolean(R.bool.prefs_form_validation);
        if(pageStatusCheckOption){
            checkFormValidStatus();
        }

        Uri intentData = getIntent().getData();

        if (intentData != null) {
            URLActionStatus = true;
            String url = intentData.toString();
            // Spliting the url link for extracting the form id & record id .
            String URLActionData[] = url.split("://\\?");
            if (URLActionData.length == 2) {
                startURLActivity(URLActionData, URLActionStatus);
            }
        } else {
            URLActionStatus = false;
        }

        sActive = true;
        mLoginFlag = true;
        mFormItems = (GridView)findViewById(R.id.form_grid);
        PreferenceManager.setDefaultValues(FormsActivity.this, R.xml.preferences, false);

        // Applies the branding colour, toolbar title and grid background before the first list
        // refresh.
        refreshBackgroundView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so URLActionStatus is already set. With a stored username it syncs
        // when syncOnStart is on and the screen was not opened from a URL; otherwise it goes
        // straight to the database index check, which after a sync runs from the result dialog
        // instead.
        super.onPostCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String username = settings.getString("username", "");
        settings.getString("serverName", "");
        // Sync automatically only if there is a username filled into the preferences and its syncing action is switched on by user.
        if (username != null && username.length() > 0) {
            if (settings.getBoolean("syncOnStart", true) && !URLActionStatus) {
                syncDatabase();
            } else {
                validateDatabaseIndex();
            }
        }
        ZLog.setDeveloper(getResources().getBoolean(R.bool.prefs_log_flag));

        mTemperatureProbeFlag = getResources().getBoolean(R.bool.prefs_temperature_flag);
        // For temperature probe builds the probe connection is reset by unbinding, rebinding and
        // connecting again; an interruption during the short sleeps is only printed.
        if(mTemperatureProbeFlag){
            btHelper = BlueThermHelper.getInstance();
            btHelper.setIsConnected(false);
            try {
                btHelper.doUnbindService();
                Thread.sleep(1);
                btHelper.doBindService();
                Thread.sleep(1);
                btHelper.connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getData() != null) {
			ZLog.d(TAG, "intent is caught and here is intent data  = " + intent.getData().toString());
			Uri intentData = intent.getData();
			if (intentData != null) {
				URLActionStatus = true;
				String url = intentData.toString();
				// Spliting the url link for extracting the form id & record id .
				String URLActionData[] = url.split("://\\?");
				if (URLActionData.length == 2) {
					startURLActivity(URLActionData, URLActionStatus);
				}
			} else {
				URLActionStatus = false;
			}
		}

		// display dialog if a notification message was passed in, by this intent or by the one that created the screen
		Intent notified = intent.hasExtra("Notification") ? intent : getIntent();
		// The Notification extra is read from the new intent if it has one, otherwise from the
		// intent that created the screen, and is removed after reading so the same message is not
		// shown again on a later call.
		if (notified.getExtras() != null) {
			String alert_message  = notified.getExtras().getString("Notification");
			notified.removeExtra("Notification");
			if(alert_message != null){
				ZLog.d(TAG,"Notification message: " +alert_message);
				Log.d(TAG, "Message: " + alert_message);
				// start new intent
				Intent i = new Intent(FormsActivity.this, GcmAlertDialog.class);
				i.putExtra("alert", alert_message);
				startActivity(i);
			}
		}
	}

	/**
	 * Parses the query string into lowercase keys with values kept as given; pairs without exactly
	 * one "=" are dropped. A missing or non-numeric pageid makes Long.parseLong throw
	 * NumberFormatException, so nothing is launched. For "pageid=12&action=edit&recordid=34" the
	 * map is {pageid=12, action=edit, recordid=34}, giving PageId 12.
	 */
	private void startURLActivity(final String[] URLActionData, final boolean URLActionStatus) {
		final String URLActionDataParameters[] = URLActionData[1].split("&");
		final HashMap<String, String> URLValue = new HashMap<String, String>();
		for (String parameter : URLActionDataParameters) {
			final String parametervalue[] = parameter.split("=");
			if (parametervalue.length == 2){
				URLValue.put(parametervalue[0].toLowerCase(), parametervalue[1]);
            }
		}
		ZLog.d(TAG,"URL data to string array = " + Arrays.toString(URLActionDataParameters));
		Intent intent = new Intent(FormsActivity.this, PagesActivity.class);
		Long pageid;
		try {
			pageid = Long.parseLong(URLValue.get("pageid"));
		} catch (NumberFormatException e) {
			ZLog.d(TAG, "Invalid page id in URL");
			return;
		}
		intent.putExtra("PageId", pageid);
		// Added the switch for activatiing the web uploading condition.
		intent.putExtra("URLActionStatus", URLActionStatus);
		// The three-parameter test counts raw pieces, including dropped malformed ones. With fewer
		// pieces only PageId and URLActionStatus are sent.
		if (URLActionDataParameters.length >= 3){
            String action = URLValue.get("action");
            if (action != null) {
				// "edit" converts the server record id to the local record id for that page; a bad
				// recordid aborts the launch. Any other action sends RecordId -999. The parsed map
				// is attached only when an action key exists.
				switch (action) {
	                case "edit":
					try {
						intent.putExtra("RecordId",	ZCDataRecord.getRecordIdWithServerId(
	                                        Long.parseLong(URLValue.get("recordid")), pageid));
					} catch (NumberFormatException e) {
						ZLog.d(TAG, "Invalid record id in URL");
						return;
					}
					break;
				default:
					intent.putExtra("RecordId",	-999l);
				}
				intent.putExtra("URLValue", URLValue);
            }
			startActivity(intent);
		} else {
			startActivity(intent);
		}
	}

    /**
     * Offers a one-time database index upgrade. It returns early when the stored username was
     * already checked in this process, or when the helper reports the index as updated.
     */
    private void validateDatabaseIndex() {
        //We want to prompt users each time they switch accounts, but not prompt them when the activity is re-created.
        //(some sync cases)
        String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        if(sLastDatabaseIndexCheckUsername.equals(username)) {
            return;
        }
        sLastDatabaseIndexCheckUsername = username;

        if (EMApplication.getDatabaseHelper().isDatabaseIndexUpdated()) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.database_indexing_upgrade_popup_title));
        alertDialog.setMessage(getResources().getString(R.string.database_indexing_upgrade_popup_message));
        // The button that runs indexing is registered as the negative button carrying the upgrade
        // label, while the cancel label sits on the positive button.
        alertDialog.setNegativeButton(getResources().getString(R.string.database_indexing_upgrade_popup_positive_button_title),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LayoutInflater inflater = LayoutInflater.from(FormsActivity.this);
                // Shows a non-cancelable progress dialog and hands it to
                // DatabaseIndexUpdateHandler, which indexes off the main thread and then swaps it
                // for a success dialog.
                View promptsView = inflater.inflate(R.layout.dialog_index_update, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(FormsActivity.this);
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.database_indexing_upgrade_popup_title));
                builder.setView(promptsView);
                AlertDialog dialogAlert = builder.show();
                dialogAlert.setOwnerActivity(FormsActivity.this);

                DatabaseIndexUpdateHandler updateHandler = new DatabaseIndexUpdateHandler();
                updateHandler.execute(dialogAlert);
            }
        });
        alertDialog.setPositiveButton(getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog finalAlertDialog = alertDialog.show();
        finalAlertDialog.setOwnerActivity(FormsActivity.this);
    }

    /**
     * Saves the given credentials and starts a sync.
     *
     */
    private void performLoginSync(final String username, final String password) {

        // commit writes synchronously, so the credentials are stored before syncDatabase starts
        // the task.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", username);
        editor.putString("password", password);

        editor.commit();

        //start sync
        syncDatabase();
    }

    @Override
    protected void onPause() {

        // Marks the screen as not visible so later progress updates and the finished message go to
        // the notification; if a sync is already running, its current progress is posted right
        // away.
        mIsActivityRunning = false;

        if (mSyncHandler != null && mSyncHandler.getStatus() == AsyncTask.Status.RUNNING) { //Go ahead and show sync info.

            /* Sync isn't complete; show its progress as a notification. */

            if(mNotificationManager != null && mNotificationBuilder != null){

                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

            }

        }

        super.onPause();
        // Location updates stop while the screen is paused; onResume may start a new fix through
        // updatePermissionData.
        LocationHelper.getInstance().stopUpdatingLocation();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Styles the search bar: the framework's search_plate view is found by name and made
        // transparent, the bar is collapsed and unfocused on each resume, and a tap expands it.
        SearchView searchView = (SearchView) findViewById(R.id.searchview);
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        searchPlateView.setBackgroundColor(Color.TRANSPARENT);
        searchView.setOnQueryTextListener(this);
        searchView.setIconified(true);
        searchView.clearFocus();
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        FrameLayout searchContainer = findViewById(R.id.search_container);
        // The search container takes the company base colour from a freshly fetched company info,
        // as in refreshBackgroundView.
        ZCCompanyInfo sharedCompanyInfo = ZCCompanyInfo.getNewSharedCompanyInfo();
        int color = sharedCompanyInfo.getBaseColorInt();
        searchContainer.setBackgroundColor(color);

        // Re-attaches the tap handler that mFormClickListener removes after launching a form.
        mFormItems.setOnItemClickListener(mFormClickListener);

        updatePermissionData();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        String password;
        // With single sign-on, re-save the current credentials and sync.
        if(_sp.getSsoFlag()){
            if(settings.getBoolean("syncOnStart",true)){
                if(_sp.getPassword() == null){
                    if(!EMApplication.isAppEs()){
                        password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
                        _sp.setPassword(password);
                    }else{
                        password = EMApplication.getInstance().getLastGoodPassword();
                        _sp.setPassword(password);
                    }
                } else{
                    password = _sp.getPassword();
                }
                performLoginSync(_sp.getUsername(), password);
            }
        }

        // The screen is visible again, so any sync notification is cancelled; progress shows in
        // the dialog instead.
        mIsActivityRunning = true;
        if (mNotificationManager != null) {

            mNotificationManager.cancel(mNotificationId);
        }

        String username = settings.getString("username", "");

        if (username != null && username.length() > 0) {

            // The grid is refreshed only when the application has no recorded user name or it
            // matches the stored username.
            if (EMApplication.getUserName() == null || EMApplication.getUserName().equals(username)) {

                refreshListView();

                if (settings.getBoolean("autoSync", true)) {
                    // if auto sync mode and form list is empty, startSync.
                    // or if there are data records to upload
                    FormListAdapter mAdapter = (FormListAdapter) mFormItems.getAdapter();
                    // With autoSync on, a sync starts when the grid has no forms or any records
                    // wait for upload; the adapter is the one refreshListView just set.
                    if (mAdapter != null && (mAdapter.getCount() == 0 || ZCDataRecord.getUploadDataRecords().length > 0)) {
                        syncDatabase();
                    }
                }
            }
        }

        if(mTemperatureProbeFlag){
            btHelper.setPageLevel(false);
        }

        // The validation setting is re-read because it can change in settings: when off, the
        // banner is hidden; when on, the grid is refreshed so rows are re-read.
        boolean isSetFormStatus = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("validateFormStructure", false) && getResources().getBoolean(R.bool.prefs_form_validation);
        if(!isSetFormStatus) {
            if (formInvalidTextView.getVisibility() == View.VISIBLE) {
                formInvalidTextView.setVisibility(View.GONE);
            }
        }else{
            refreshListView();
        }
        pageStatusCheckOption = isSetFormStatus;
    }

    @Override
    protected void onDestroy() {
        ZLog.d(TAG,"iForm app onDestroy");
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }
        if (mTemperatureProbeFlag) {
            btHelper.setIsConnected(false);
            btHelper.doUnbindService();
        }
        if (mFormItems.getAdapter() != null) {
            ((FormListAdapter) mFormItems.getAdapter()).changeCursor(null);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.dalledor.apps.iform.core.R.menu.activity_form_list_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets the action bar icons of the menu items.
        HashMap<Integer, Integer> menuItemsIconMap = new HashMap<>();
        menuItemsIconMap.put(R.id.activity_form_list_action_sync, R.drawable.ic_sync_white_32dp);
        menuItemsIconMap.put(R.id.activity_form_list_action_logout, R.drawable.action_bar_logout);
        menuItemsIconMap.put(R.id.activity_form_list_action_settings, R.drawable.action_bar_settings);
        Util.prepareActionBarMenuItems(this, menu, menuItemsIconMap);

        boolean shouldShowSync = getResources().getBoolean(R.bool.menu_forms_activity_should_show_sync);
        boolean shouldShowSettings = getResources().getBoolean(R.bool.menu_forms_activity_should_show_settings);
        menu.findItem(R.id.activity_form_list_action_sync).setVisible(shouldShowSync);
        // Logout is shown only when logged in and the build allows the sync item.
        menu.findItem(R.id.activity_form_list_action_logout).setVisible(mLoginFlag && shouldShowSync);
        menu.findItem(R.id.activity_form_list_action_settings).setVisible(shouldShowSettings);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Logout asks for confirmation first. Yes pauses the idle timer; offline it shows an alert
        // whose OK switches user, while online it shows a sync dialog fragment and runs a logout
        // sync. No restarts the timer.
        if (id == R.id.activity_form_list_action_logout && mLoginFlag) {
            //prompt logout
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.logout));
            builder.setMessage(getString(R.string.menu_logout_confirmation));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mIdleTimeoutTimer.stopTimer();
                    if (!Util.isNetworkAvailable(getContext())) {
                        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                        final Bundle bundle = new Bundle();
                        bundle.putString("alert_fragment_message_key", getString(R.string.offline_logout));
                        alertDialogFragment.setCancelable(false);
                        alertDialogFragment.setArguments(bundle);
                        alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
                        mAlertConfirmation = ALERT_ACTION_LOGOUT;
                    } else {
                        // If data upload to server is successful, call LogoutHandler with parameters to show the confirmation alert
                        // with data upload stats, then logout user and show login screen.
                        SyncDialogFragment fragment = new SyncDialogFragment();
                        fragment.setCancelable(false);
                        // The fragment is looked up by this tag in updateSyncStatus,
                        // onLogoutSyncCompleted and the logout error callbacks to update and
                        // dismiss it.
                        fragment.show(getSupportFragmentManager(), "sync_dialog_fragment");
                        startLogoutSync();
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mIdleTimeoutTimer.startTimer();
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.show();
            alertDialog.setOwnerActivity(FormsActivity.this);

            return true;
        }

        if (id == R.id.activity_form_list_action_settings) {
            Intent intent = new Intent(FormsActivity.this, SettingsActivity.class);
            intent.putExtra("LoginFlag", mLoginFlag);
            startActivity(intent);
            return true;
        }

        if (id == R.id.activity_form_list_action_sync) {
            syncDatabase();
            // The menu sync also shows the pull-to-refresh spinner, which syncCompleted and
            // syncCancelled stop.
            mSwipeRefreshLayout.setRefreshing(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startLogoutSync() {
        // A new SyncHandler built with true is executed each time; its result arrives in
        // onLogoutSyncCompleted.
        final SyncHandler syncHandler = new SyncHandler(true);
        syncHandler.execute(this);
    }

    @Override
    public void onLogoutSyncCompleted(ArrayList<String> syncReportMessages) {
        final SyncDialogFragment fragment =
                (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
        if (fragment != null) {
            // The sync dialog is dismissed before the logout task runs so the report dialog from
            // logoutCompleted is not hidden behind it.
            fragment.dismiss();
        }

        performLogout(syncReportMessages);
    }

    // If data upload to server is successful, call LogoutHandler with parameters to show the confirmation alert
    // with data upload stats, then logout user and show login screen.
    private void performLogout(ArrayList<String> reportMessages) {
        // An existing handler is reused; the logout callbacks reset it to null once they finish.
        if (mLogoutHandler == null) {
            mLogoutHandler = new LogoutHandler(reportMessages);
        }

        mLogoutHandler.execute(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new screen width after a rotation.
        refreshListView();
    }

    private void refreshBackgroundView() {

        GridView l = (GridView)findViewById(R.id.form_grid);
        // The title and background come from getSharedCompanyInfo, while the search bar colour
        // comes from getNewSharedCompanyInfo.
        ZCCompanyInfo ci = ZCCompanyInfo.getSharedCompanyInfo();

        FrameLayout searchContainer = findViewById(R.id.search_container);
        ZCCompanyInfo sharedCompanyInfo = ZCCompanyInfo.getNewSharedCompanyInfo();
        int color = sharedCompanyInfo.getBaseColorInt();
        searchContainer.setBackgroundColor(color);

        boolean backgroundSet = false;
        // Any exception while setting the toolbar, title or background is printed, and the default
        // list background is used.
        try {

            Util.setToolBar(this, mToolbar);

            // Set the action bar title from the company info
            Util.prepareSupportActionBar(this, ci.getTitle(), false);

            // Set the background
            Bitmap bitmap = ci.getAppBackground();
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                l.setBackgroundDrawable(drawable);
                backgroundSet = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Load the default background in it isn't set.
        if (!backgroundSet) {
            l.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_background));
        }

    }

    /*
     * Updates the grid columns and the adapter, re-querying the forms when
     * the adapter has to be reset.
     */
    private void refreshListView() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int minimunWidth = (int) getResources().getDimension(R.dimen.form_grid_view_item_minimum_width);
        int MaximumHeight = (int) getResources().getDimension(R.dimen.form_grid_view_item_maximum_height);
        // Columns are the screen width divided by the larger of the minimum item width and maximum
        // item height, by integer division; for a width of 1080 with 300 and 350 that is 1080 /
        // 350 = 3 columns.
        int numberOfColumns = width / ((minimunWidth <= MaximumHeight) ? MaximumHeight : minimunWidth);
        mFormItems.setNumColumns(numberOfColumns);
        mFormItems.invalidateViews();
        FormListAdapter mAdapter = (FormListAdapter) mFormItems.getAdapter();
        if (mAdapter == null) {
            mAdapter = new FormListAdapter(FormsActivity.this, null);
        }
        mFormItems.setAdapter(mAdapter);
        mFormItems.setTextFilterEnabled(true);
        // Three cases driven by application flags: close detaches the adapter, no reset only
        // notifies it, and otherwise the forms are queried again into a new cursor.
        if(EMApplication.getInstance().isCloseAdapter()){
            mFormItems.setAdapter(null);
        } else if (mAdapter != null && !EMApplication.getInstance().isResetAdapter()) {
            ((FormListAdapter) mFormItems.getAdapter()).notifyDataSetChanged();
        } else {
            // One row per top-level, non-lookup form in SORT_ORDER, with counts of top-level
            // records: downloaded from server (excluding lookups), status 200, ready to upload
            // (status below 100 or null), local drafts, and status 100. ZCPage.ID is aliased _id
            // because cursor adapters expect that column.
            mCursor = EMApplication
                    .getDatabase().rawQuery("select ZCPage.ID as _id, ZCPage.Label, ZCPage.Modified_Date, ZCPage.Icon, ZCPage.Reference_ID_5, ZCPage.Is_Disabled, ZCPage.Structure_Status,\n" +
                            "(SELECT COUNT(ID) FROM ZCDataRecord WHERE ZCDataRecord.PARENT_ID=0 AND ZCDataRecord.PAGE_ID=ZCPage.ID AND ZCDataRecord.IS_FROM_SERVER=1 AND (ZCDataRecord.IS_LOOKUP IS NULL OR ZCDataRecord.IS_LOOKUP = 0)) as Downloaded_Data_Records,\n" +
                            "(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=0 AND UPLOADSTATUS=200) as Partially_Uploaded_Records,\n" +
                            "(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0) as Ready_Data_Record_Count,\n" +
                            "(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=1 AND IS_FROM_SERVER=0) as Draft_Record_Count,\n" +
                            "(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND UPLOADSTATUS=100 AND IS_DRAFT=0) as Uploaded_Record_Count\n" +
                            "from ZCPage WHERE IS_SUB=0 AND IS_LOOKUP=0 ORDER BY ZCPage.SORT_ORDER;", null);
            // The adapter's old cursor is closed before the new one replaces it.
            if (mAdapter.getCursor() != null) {
                mAdapter.getCursor().close();
            }
            mAdapter.changeCursor(mCursor);
            mAdapter.notifyDataSetChanged();
        }

    }

    /*
     * Starts up a sync process with the built-in progress dialog. String
     * references (such as title, message) come from the string
     * resources/translations.
     */
    private void syncDatabase() {

        // Pause the timer
        mIdleTimeoutTimer.stopTimer();

        // At most one sync runs at a time: while the task is running, a further call only stops
        // the idle timer and returns.
        if (mSyncHandler == null) {
            mSyncHandler = new SyncHandler();
        }

        if (mSyncHandler.getStatus() == AsyncTask.Status.RUNNING) {

            return;

        }

        // Cancelable progress dialog. Cancelling re-shows it as non-cancelable with a cancelling
        // message and cancels the task with interruption, so it stays up until a sync callback
        // dismisses it.
        mProgressDialog = ProgressDialog.show(FormsActivity.this,
                                              getResources().getString(R.string.synchronize_popup_title),
                                              getResources().getString(R.string.synchronize_popup_message),
                                              true,
                                              true,
                                              new DialogInterface.OnCancelListener() {
                                                  public void onCancel(DialogInterface dialog) {
                                                      mProgressDialog.setMessage(getString(R.string.cancel_sync));
                                                      mProgressDialog.setCancelable(false);
                                                      mProgressDialog.show();
                                                      if (mSyncHandler != null) {
                                                          mSyncHandler.cancel(true);
                                                      }
                                                  }
                                              });

        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOwnerActivity(FormsActivity.this);

        mProgressDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // The first press of the search key is consumed while the dialog is up, so it
                // cannot start a search behind the sync.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {

                    return true; // Pretend we processed it

                }

                return false; // Any other keys are still processed as normal
            }
        });

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Create a user/server tag for the exception handler
        if(_sp.getSsoFlag()) {
            ErrorReporter.getInstance().addCustomTraceData( "Username", _sp.getUsername());
        } else {
            ErrorReporter.getInstance().addCustomTraceData("Username", settings.getString("username",""));
        }
        ErrorReporter.getInstance().addCustomTraceData( "Server", settings.getString("serverName",""));

        //Set up notification for upload/download with new sync protocol.

        createNotificationChannel();

        // The channel id matches createNotificationChannel. The indeterminate, ongoing, alert-once
        // builder is only posted later by onPause or updateSyncStatus, so repeated progress
        // updates do not sound again.
        mNotificationBuilder = new NotificationCompat.Builder(FormsActivity.this, "sync_notification_channel");
        mNotificationBuilder.setContentTitle(getResources().getString(R.string.synchronize_popup_title));
        mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
        mNotificationBuilder.setProgress(0, 0, true);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mNotificationBuilder.setOnlyAlertOnce(true);

        //If the user taps the notification, set up nav back to application.
        Intent intent = new Intent(this, FormsActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings back this instance through onNewIntent instead of
        // stacking a new one; FLAG_IMMUTABLE gives the PendingIntent its required mutability flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mNotificationBuilder.setContentIntent(pendingIntent);

        // Executes with this activity as the callback for progress, completion, cancellation and
        // SSO hand-off.
        mSyncHandler.execute(this);

    }

    @Override
    public void logoutCompleted(ArrayList<String> logoutReportMessages, ArrayList<String> errorMessages) {
        StringBuilder logoutReport = new StringBuilder();
        for (String reportEntry : logoutReportMessages){
            logoutReport.append(reportEntry);
            logoutReport.append("\n");
        }

        // Reset pointers to handlers
        mLogoutHandler = null;
        // The adapter is detached before the database and cursor are closed, so the grid no longer
        // reads from them.
        mFormItems.setAdapter(null);

        // Clear the username and password settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("username");
        editor.remove("password");
        editor.putBoolean("signedIn",false);
        editor.commit();

        // Close the database
        EMApplication.getInstance().closeDatabase();

        if (mCursor != null) {
            mCursor.close();
        }

        // Setup a button event handler that will move to the login screen
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getContext(), LoginActivity.class);
                startActivity(i);
                finish();
            }
        };

        AlertDialog.Builder downloadAlert = new AlertDialog.Builder(this);
        downloadAlert.setTitle(getResources().getString(R.string.report));
        downloadAlert.setMessage(logoutReport);
        downloadAlert.setPositiveButton(getResources().getString(R.string.ok), okButtonListener);
        AlertDialog finalAlert = downloadAlert.show();
        finalAlert.setOwnerActivity(FormsActivity.this);
    }

    @Override
    public void updateSyncStatus(String progressMessage) {

        if (mProgressDialog != null) {
            mProgressDialog.setMessage(progressMessage);
        }

        if (mNotificationBuilder != null) {
            mNotificationBuilder.setContentText(progressMessage);

            if (mNotificationManager != null && !mIsActivityRunning) {

                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

            }

        }

        final SyncDialogFragment fragment =
                (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");

        if (fragment != null) {
            fragment.setMessage(progressMessage);
        }

    }

    @Override
    public void syncCompleted(ArrayList<String> reportMessages, ArrayList<String> errorMessages) {

        final SyncDialogFragment syncDialogFragment =
                (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss();
        }
        if(pageStatusCheckOption){
            checkFormValidStatus();
        }

        mSyncHandler = null;

        if (mProgressDialog != null) {

            mProgressDialog.dismiss();

        }

        // The builder is cleared so later progress updates leave the notification alone; a new one
        // is built below only if the screen is in the background.
        mNotificationBuilder = null;

        if (mNotificationManager != null) {

            mNotificationManager.cancel(mNotificationId);

        }


        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
        	  validateDatabaseIndex();

        	  mIdleTimeoutTimer.stopTimer();
        	  createTimer();
        	  mIdleTimeoutTimer.startTimer();
          }
        };

        // Error lines are joined with newlines, without a trailing one.
        if (errorMessages != null && errorMessages.size() > 0) {

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < errorMessages.size(); i++) {

                if (sb.length() > 0) {

                    sb.append("\n");

                }

                sb.append(errorMessages.get(i));

            }

            AlertDialog.Builder downloadAlert = new AlertDialog.Builder(this);
            downloadAlert.setTitle(getContext().getString(R.string.error));
            downloadAlert.setMessage(sb.toString());
            downloadAlert.setPositiveButton(getContext().getString(R.string.ok), listener);
            AlertDialog finalAlert = downloadAlert.show();
            finalAlert.setOwnerActivity(FormsActivity.this);

        } else if (reportMessages != null && reportMessages.size() > 0) {

            // A sync that returns a report counts as logged in, which shows the logout menu item
            // again.
            mLoginFlag = true;
            StringBuilder sb = new StringBuilder();

           
            for (int i = 0; i < reportMessages.size(); i++) {

                if (sb.length() > 0) {

                    sb.append("\n");

                }

                sb.append(reportMessages.get(i));

            }

            AlertDialog.Builder downloadReport = new AlertDialog.Builder(this);
            downloadReport.setTitle(getContext().getString(R.string.report));
            downloadReport.setMessage(sb.toString());
            downloadReport.setCancelable(false);
            downloadReport.setPositiveButton(getContext().getString(R.string.ok), listener);
            AlertDialog reportAlert = downloadReport.show();
            reportAlert.setOwnerActivity(FormsActivity.this);
        }


        // Company info (branding) has most likely been changed/downloaded.
        refreshBackgroundView();
        // Branding and the form list are refreshed whether the sync reported errors or not.
        refreshListView();

        //re-evaluate iformbuilder variables at the forms activity
        try {
            // Re-evaluates the formula engine's variables after new data; any exception is logged
            // by its message only.
            zcFormula.updateIformbuilderVariables();

        } catch (Exception e) {

            Log.e(TAG, String.valueOf(e.getMessage()));

        }

        //notify the sync is complete, if application is in background.
        if(!mIsActivityRunning) {

            String message = getContext().getString(R.string.synchronize_notification_finished_message);

            mNotificationBuilder = new NotificationCompat.Builder(FormsActivity.this, "sync_notification_channel");
            mNotificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
            mNotificationBuilder.setOngoing(true);
            mNotificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mNotificationBuilder.setOnlyAlertOnce(true);

            mNotificationBuilder.setContentText(message);

            //If the user taps the notification, set up nav back to application.
            Intent intent = new Intent(this, FormsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mNotificationBuilder.setContentIntent(pendingIntent);

            if(mNotificationManager != null){

                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

            }
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Records that a sync has completed at least once on this device.
        editor.putBoolean("isFirstTime", false);
        editor.commit();

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void syncCancelled(ArrayList<String> reportMessages) {

        refreshListView();
        validateDatabaseIndex();

        mSyncHandler = null;

        if (mProgressDialog != null) {

            mProgressDialog.dismiss();

        }

        mSwipeRefreshLayout.setRefreshing(false);
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("show_cancel_button_key", false);
        StringBuilder report = new StringBuilder();
        for (String s : reportMessages) {
            report.append(s);
            report.append("\n");
        }
        bundle.putString("alert_fragment_message_key", report.toString());
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
        mAlertConfirmation = ALERT_ACTION_IDLE_TIMEOUT;
    }

    @Override
    public void openSSOWebView() {

        this.mSyncHandler = null;
        mProgressDialog.dismiss();


        ssoActivity = new SingleSignOnActivity();
        ssoActivity.clearCookies();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String url = "https://" + settings.getString("serverName", "")+"/exzact/ssoLogin.php?login=1";
        Intent i = new Intent(getApplication(), SingleSignOnActivity.class);
        i.putExtra("URL", url);
        startActivity(i);

    }

    //added for validating forms by grid view
    /** This is to set the Listview status according to the form validation  */
    private void checkFormValidStatus() {

        // Get a list of main pages
        final ZCPage mainPages[] = ZCPage.getMainPages();

        // Provide the user feedback
        if(mainPages.length > 0){

            for(ZCPage page:mainPages){
                page.load();
                if(!page.isValidPageStructure()){
                    pageValidStatus=false;
                    break;
                }
                pageValidStatus=true;
            }
        }
        if(!pageValidStatus){
            formInvalidTextView.setVisibility(View.VISIBLE);
        }else{
            formInvalidTextView.setVisibility(View.GONE);
        }
    }

    /**
     * This provides Toast warning to users to inform them of broken forms with
     * a gentle message.
     *
     */
    private void showInvalidFormToast(String formName) {
        // The toast names the form followed by the broken form message.
        String msg = formName + " " + getString(R.string.broken_form_message);

        Util.displayToast(this, msg);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZLog.d(TAG, "onRequestPermissionsResult = " + Arrays.toString(permissions) + " request code = " + requestCode
        + " grantResults = " + Arrays.toString(grantResults));
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ZLog.d(TAG, "Grant permission successfully");
            } else {
                ZLog.d(TAG, "Grant permission unsuccessfully");
            }
        }
    }

    /**
     * Starts a location fix when coarse location is granted and none is known, and tells the proxy
     * whether it may read phone state for the device id. Runs from onCreate for SSO and on every
     * resume.
     */
    private void updatePermissionData() {
        if (permissionHelper == null) {
            return;
        }

        if (permissionHelper.isPermissionGrant(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationHelper locationHelper = LocationHelper.getInstance();
            if (locationHelper.getLocation() == null) {
                locationHelper.locate(false);
            }
        }

        if (permissionHelper.isPermissionGrant(Manifest.permission.READ_PHONE_STATE)) {
            _sp.initialDeviceIdWithPermission();
        } else {
            _sp.initialDeviceIdWithoutPermission();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onLogoutError(ArrayList<String> reportMessages, ArrayList<String> errorMessages) {
        mLogoutHandler = null;
        final SyncDialogFragment syncDialogFragment =
                (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss();
        }

        StringBuilder sb = new StringBuilder();

        for (String message : reportMessages) {

            sb.append(message);
            sb.append("\n");

        }

        for (String message : errorMessages) {

            sb.append(message);
            sb.append("\n");

        }

        sb.append("\n").append(getString(R.string.check_credentials));

        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("pos_button_text_key", getString(R.string.go_to_login));
        bundle.putString("alert_fragment_message_key", sb.toString());
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
        mAlertConfirmation = ALERT_ACTION_LOGOUT;
    }

    @Override
    public void logoutError(String errorData) {
        mLogoutHandler = null;

        mLogoutHandler = null;
        final SyncDialogFragment syncDialogFragment =
                (SyncDialogFragment) getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment");
        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss();
        }

        if(!mShouldRemoteWipe){
            StringBuilder sb = new StringBuilder();
            sb.append(Util.formatXmlrpcResponse(errorData));

            sb.append("\n\n" + getResources().getString(R.string.check_credentials));

            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("pos_button_text_key", getString(R.string.go_to_login));
            bundle.putString("alert_fragment_message_key", sb.toString());
            alertDialogFragment.setCancelable(false);
			alertDialogFragment.setArguments(bundle);
			alertDialogFragment.show(getSupportFragmentManager(),
					"alert_dialog_fragment");
            mAlertConfirmation = ALERT_ACTION_LOGOUT;
        }

    }

    @Override
    public void onAlertDialogOk() {
        switch(mAlertConfirmation){
        case ALERT_ACTION_IDLE_TIMEOUT:
            mIdleTimeoutTimer.startTimer();
            break;
        case ALERT_ACTION_LOGOUT:
            Util.switchUser(this);
            break;
        }
    }

    /** User doesn't want to take any action depending on this alert
     *
     */

    @Override
    public void onAlertDialogCancel() {
        // Cancel always restarts the idle timer, whatever the alert was for.
        mIdleTimeoutTimer.startTimer();
    }


    /**
     * Inner class, so getResources and getContext refer to the activity. The progress dialog
     * passed in is kept for onPostExecute.
     */
    private class DatabaseIndexUpdateHandler extends AsyncTask<AlertDialog, Void, Void> {
        private AlertDialog mProcessAlertDialog = null;

        @Override
        protected Void doInBackground(AlertDialog... params) {
            if (params.length > 0) {
                mProcessAlertDialog = params[0];
            }

            EMApplication.getDatabaseHelper().indexDatabase();

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Without a dialog no success message is shown.
            if (mProcessAlertDialog == null) {
                return;
            }

            // Context and owner are read from the progress dialog before dismissing it, then used
            // to build the success dialog.
            Context context = mProcessAlertDialog.getContext();
            Activity contextActivity = mProcessAlertDialog.getOwnerActivity();
            mProcessAlertDialog.dismiss();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setCancelable(true);
            alertDialog.setTitle(getResources().getString(R.string.database_indexing_upgrade_popup_title));
            alertDialog.setMessage(getResources().getString(R.string.database_indexing_upgrade_popup_successful));
            alertDialog.setPositiveButton(getContext().getString(R.string.ok), null);

            AlertDialog dialog = alertDialog.show();
            dialog.setOwnerActivity(contextActivity);
        }
    }

    /** Called when the dialog fragment has been closed.
     */
    @Override
    public void onDialogClosed(boolean shouldExit,String message) {
        super.onDialogClosed(shouldExit,message);

        refreshListView();
    }

    /**
     * Called before every sync; on older versions no channel is needed. Creating an existing
     * channel again keeps it, so the id stays usable for the builders in syncDatabase and
     * syncCompleted.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.sync_notification_channel_name);
            String description = getString(R.string.sync_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("sync_notification_channel", name, importance);
            channel.setDescription(description);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onRemoteWipe(String message) {
        mShouldRemoteWipe = true;
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setCancelable(false);
        final Bundle bundle = new Bundle();
        bundle.putString("alert_fragment_message_key", message);
        bundle.putBoolean("show_cancel_button_key", false);
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
        mAlertConfirmation = ALERT_ACTION_LOGOUT;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        final FormListAdapter adapter = (FormListAdapter) mFormItems.getAdapter();
        final TextView textView = (TextView) findViewById(R.id.tv_no_forms_found);
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (adapter.getCursor().getCount() == 0) {
                    textView.setVisibility(View.VISIBLE);
                    mFormItems.setVisibility(View.INVISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                    mFormItems.setVisibility(View.VISIBLE);
                }
            }
        });
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
