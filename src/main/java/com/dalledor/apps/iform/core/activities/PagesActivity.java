/*
 * Lists the records of one form page, or of a subform under a parent record, and sends them to
 * PageEditActivity to be created or edited. onCreate reads the page and parent identifiers from
 * the Intent, builds a PagesController that loads the records, and fills a RecyclerView. The
 * adapter data holds a header row of display elements at index 0, followed by one entry per
 * record, so an adapter position is the record index plus one. Before each edit, editPage prepares
 * the shared ZCFormula JavaScript state so the editor can address the record through a name path.
 * Sync runs through SyncHandler, which calls the ISyncCallback methods here to update or close a
 * tagged progress dialog; bulk deletions come back from DeleteRecordsDialogFragment through
 * onDeleteRecord.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.PagesRecyclerAdapter;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.DeleteRecordsDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.DeleteRecordClickListener;
import com.dalledor.apps.iform.core.interfaces.PagesListClickListener;
import com.dalledor.apps.iform.core.server.ISyncCallback;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;
import com.dalledor.apps.iform.core.server.SyncHandler;
import com.dalledor.apps.iform.core.util.BluetoothDiscovery;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.widget.PageEditController;
import com.dalledor.apps.iform.core.widget.PagesController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the callback target for alert dialogs, the bulk delete dialog and the sync handler, so
 * those components drive much of the activity's state after onCreate.
 */
public class PagesActivity extends IdleTimeoutActivity implements AlertDialogCallback, DeleteRecordClickListener, ISyncCallback {
    private static final String TAG = PagesActivity.class.getSimpleName();
    /**
     * Fragment tags let the sync callbacks find the live progress dialog again through the
     * fragment manager instead of keeping a reference to it.
     */
    private static final String SYNC_DIALOG_FRAGMENT_TAG = "sync_dialog_fragment";
    private static final String ALERT_DIALOG_FRAGMENT_TAG = "alert_dialog_fragment";
    private static final String DELETE_RECORD_DIALOG_FRAGMENT_TAG = "delete_record_dialog_fragment";

    /**
     * Request code used when an existing record is opened; new records are started with request
     * code 0 instead.
     */
    private static final int ACTIVITY_ID_PAGES = 1;

    /**
     * Stored in mAlertConfirmation when an OK-only alert is shown, so onAlertDialogOk knows which
     * follow-up action to take.
     */
    private static final int EVENT_ALERT_SYNC_CANCELLED = 101;
    private static final int EVENT_ALERT_REMOTE_WIPE    = 102;
    private static final int EVENT_ALERT_FAILED_RECORD_REMOVAL = 103;

    /**
     * Read from the "PageId" extra and defaults to -1 when the extra is absent.
     */
    private long mPageId;
    /**
     * Zero means this list is a top-level form; any other value means it is a subform list under
     * that parent record, which changes JavaScript naming, sync visibility and how deletes are
     * done.
     */
    private long mParentRecordId;
    private PagesController mController;
    /**
     * Only set when the list is opened from an editor; saveObject on it is called after every
     * change in record count so the parent editor's element reflects the new count.
     */
    private PageEditController mEditingPageEditController;
    private ZCElement mEditingElement;
    /**
     * JavaScript object path used by ZCFormula for this list: the page name for top-level lists,
     * or the path passed in by the parent for subforms.
     */
    private String mParentNamePath;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView pageItems;
    private boolean mIsEditor = false;
    private boolean mIsMany = true;
    private boolean mIsBatchMode = false;
    /**
     * Adapter position of the last long-pressed row, including the header row, so context menu
     * actions subtract one to reach the controller index.
     */
    private int recordPosition = 0;
    private long mParentElementId;
    private ZCFormula zcFormula;
    /**
     * Holds one of the EVENT_ALERT_* codes, set just before showing the matching alert.
     */
    private int mAlertConfirmation;
    private Boolean plusIconState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_record_list);

        // The database may not be open yet, for example after the process was restarted straight
        // into this activity, so it is opened here before PagesController queries it.
        if(EMApplication.getDatabaseHelper() == null) {
            EMApplication.getInstance().openDatabase(true);
        }

        zcFormula = ZCFormula.getInstance();

        Intent intent = getIntent();
        mPageId = intent.getLongExtra("PageId", -1);
        mParentRecordId = intent.getLongExtra("ParentRecordId", 0);
        mParentElementId = intent.getLongExtra("ParentElementId", 0);
        mIsEditor = intent.getBooleanExtra("IsEditor", false);
        mIsMany = intent.getBooleanExtra("IsSubFormMany", true);
        mIsBatchMode = intent.getBooleanExtra("IsBatchMode", false);
        // A parent path is only meaningful for subforms; for top-level lists it is filled in from
        // the page name once the controller has loaded the page.
        mParentNamePath = (mParentRecordId == 0) ? null : intent.getStringExtra("ParentNamePath");

        // The controller loads the page definition and its records, so getPage and getCount are
        // valid from here on.
        mController = new PagesController(mPageId, mParentRecordId, mParentElementId, mParentNamePath);

        if (mParentRecordId == 0) {
            mParentNamePath = mController.getPage().getName();
        }

        setTitle(intent.getStringExtra("FormName"));
        Boolean mURLActionStatus = intent.getBooleanExtra("URLActionStatus", false);

        // A URL action opens the editor directly for the given record id with the supplied values,
        // bypassing the list; -999 is the same new-record id that editPage(int) uses.
        if (mURLActionStatus) {
            Long mURLRecordId;
            mURLRecordId = intent.getLongExtra("RecordId",-999);
            HashMap<String, String> mURLValue = (HashMap<String, String>) intent.getSerializableExtra("URLValue");
            editPage(mPageId, mURLRecordId, mURLValue, mParentNamePath);
        }

        initializeRecyclerView();

        /* Setup swipe-down to refresh for record list. */
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncDatabase();
            }
        });

        // The context menu is opened from onRecordLongClicked through openContextMenu, not by a
        // normal long press on the list.
        registerForContextMenu(pageItems);
        if (mIsEditor) {
            // Reads the editing state that PageEditController holds statically, which it is
            // assumed to have set before starting this activity in editor mode.
            PageEditController.EditingInfo info = PageEditController.getEditingInfo();
            mEditingPageEditController = info.controller;
            mEditingElement = info.element;
        }
        initializeToolbars();

        ImageView iv = findViewById(R.id.list_background);
        Bitmap bmp   = ZCCompanyInfo.getSharedCompanyInfo().getAppBackground();
        if (bmp != null) {
            iv.setImageBitmap(bmp);
        }

        // An empty list opens a new record straight away, unless a URL action has already started
        // the editor. A single-record subform that already has its one record opens that record
        // directly, so the user never sees a one-row list.
        if (mController.getCount() == 0 && mURLActionStatus == false) {
            editPage(-1);
        } else if (!mIsMany) {
            plusIconState = false;
            if (mController.getCount() == 1) {
                editPage(0);
            }
        }

    }

    /**
     * Creates, populates and returns the data that is used as the recyclerView's adapter's dataset
     * @return The dataset for the RecyclerView's adapter
     */
    private List<Object> createAdapterData() {
        ArrayList<Object> data = new ArrayList<>();

        // The header entry is the display element array wrapped as a single List object, which is
        // why record entries start at index 1.
        data.add(Arrays.asList(mController.getDisplayElementList()));
        data.addAll(Arrays.asList(mController.getItems()));

        return data;
    }

    private void initializeRecyclerView() {
        pageItems = findViewById(R.id.rv_pages_activity);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Row positions reported by the listener include the header row, so a tap at position 3
        // edits controller record 2. The screen width in pixels is passed so the adapter can size
        // its columns.
        PagesRecyclerAdapter adapter = new PagesRecyclerAdapter(createAdapterData(), new PagesListClickListener() {

            @Override
            public void onRecordClicked(ZCDataRecord record, int position) {
                editPage(position - 1);
            }

            @Override
            public void onRecordLongClicked(ZCDataRecord record, int position) {
                // Saved before opening the menu because onContextItemSelected receives no row
                // information for RecyclerView rows.
                recordPosition = position;
                openContextMenu(pageItems);
            }

        }, outMetrics.widthPixels);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        pageItems.setLayoutManager(layoutManager);
        pageItems.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        pageItems.setAdapter(adapter);
    }

    private PagesRecyclerAdapter getAdapter() {
        return (PagesRecyclerAdapter) pageItems.getAdapter();
    }

    private void initializeToolbars() {
        Toolbar mToolbar      = findViewById(R.id.toolbar);
        BottomAppBar mBAB     = findViewById(R.id.bab_pages_activity);
        ImageView deleteButton = findViewById(R.id.bab_action_delete);
        // A separate ZCPage is loaded here only to read its dynamic attributes map.
        ZCPage zcPage = new ZCPage(mPageId);
        zcPage.load();

        Util.setToolBar(this, mToolbar);
        Util.prepareSupportActionBar(this, mController.getPage().getLabel(), true);
        Map<String, Object> pageAttributes = zcPage.getDynamicAttributesMap();

        // The attribute is stored as a string; Boolean.valueOf yields true only for "true" in any
        // letter case, so any other value leaves the delete button visible.
        if (pageAttributes.containsKey("delete_records_button_disable")) {
            boolean deleteDisabled =
                    (boolean) Boolean.valueOf((String) pageAttributes.get("delete_records_button_disable"));

            if (deleteDisabled) {
                deleteButton.setVisibility(View.GONE);
            }
        }

        /* Setting Up BottomAppBar Icon According To The Theme Color */
        deleteButton.setColorFilter(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item count of 1 means only the header row is present, so there are no records
                // to delete.
                if (getAdapter().getItemCount() == 1) {
                    Toast.makeText(getContext(), R.string.no_records_to_delete, Toast.LENGTH_LONG).show();
                } else {
                    createDeleteRecordDialog();
                }
            }
        });

        ImageView mapButton = findViewById(R.id.bab_action_map);
        mapButton.setColorFilter(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen replaces this activity (finish is called after starting it), and
                // it is only opened when a network connection is available.
                if (Util.isNetworkAvailable(getContext())) {
                    Intent mapActivity = new Intent(getContext(), PagesMapActivity.class);
                    mapActivity.putExtra("PageId", mPageId);
                    mapActivity.putExtra("FormName", getIntent().getStringExtra("FormName"));
                    startActivity(mapActivity);
                    finish();
                } else {
                    Util.displayToast(getContext(), getResources().getString(R.string.msg_map_requires_internet));
                }
            }
        });

        FloatingActionButton mAddRecordButton = findViewById(R.id.fab_pages_activity);
        mAddRecordButton.setColorFilter(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());

        // A single-state list that applies the company base colour to the enabled add button.
        final int[][] states =
                new int[][]{
                        new int[]{android.R.attr.state_enabled} // enabled
                };

        final int[] colors =
                new int[]{
                        ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt()
                };

        final ColorStateList myList = new ColorStateList(states, colors);
        mAddRecordButton.setBackgroundTintList(myList);
        mAddRecordButton.setEnabled(plusIconState);

        /* Setting up FAB to open PageEditActivity when pressed */
        mAddRecordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Position -1 tells editPage to create a new record.
                editPage(-1);
            }
        });

        /* Setting up BottomAppBar Background According To The Theme Color */
        DrawableCompat.setTint(mBAB.getBackground(), colors[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_page_list_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HashMap<Integer, Integer> pairs =
                new HashMap<Integer, Integer>();
        pairs.put(R.id.activity_page_list_action_sync, R.drawable.ic_sync_white_32dp);
        Util.prepareActionBarMenuItems(this, menu, pairs);

        MenuItem mSyncButton = menu.findItem(R.id.activity_page_list_action_sync);
        // Sync is only offered on top-level lists, not on subform lists under a parent record.
        mSyncButton.setVisible(mParentRecordId == 0);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (i == R.id.activity_page_list_action_sync) {
            syncDatabase();
            // The refresh spinner is shown by hand here because this path does not come from the
            // swipe gesture; syncCompleted turns it off again.
            mSwipeRefreshLayout.setRefreshing(true);
        }
        return super.onOptionsItemSelected(item);
    }


    // ContextMenu for Delete, Duplicate and Print items on long press
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int i = item.getItemId();
        PagesRecyclerAdapter adapter = (PagesRecyclerAdapter) pageItems.getAdapter();
        if (i == R.id.delete) {    // Deletion triggers
            // The controller index is the adapter position minus the header row. The record is
            // loaded first so its internal index can be passed to deleteRecord.
            ZCDataRecord record = mController.getItem(recordPosition - 1);
            record.load();
            // A false result is reported with the foreign-key constraint message; the list is
            // refreshed either way.
            if( mController.deleteRecord(recordPosition - 1, record.getmInternalIndex()) == false) {
                AlertDialogFragment dlgFrag = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("alert_fragment_message_key", getResources().getString(R.string.foreign_key_constraint_delete_post_proc));
                args.putBoolean("show_cancel_button_key", false);
                dlgFrag.setArguments(args);
                dlgFrag.show(getSupportFragmentManager(), "alert");
            }
            refreshData();
            if (mIsEditor && mEditingPageEditController != null) {
                // The adapter count minus the header row is the new record count reported to the
                // parent editor.
                mEditingPageEditController.saveObject(adapter.getItemCount() - 1, mEditingElement.getPrimaryKey());
            }
        } else if (i == R.id.copy) {
            mController.duplicateRecord(recordPosition - 1);
            refreshData();
            if (mIsEditor && mEditingPageEditController != null) {
                refreshData();
                mEditingPageEditController.saveObject(adapter.getItemCount() - 1, mEditingElement.getPrimaryKey());
            }
        } else if (i == R.id.print) {
            mController.getItemId(recordPosition - 1);
            Intent intent = new Intent(getApplicationContext(), BluetoothDiscovery.class);
            // The record's id is handed to BluetoothDiscovery under "printRecordId".
            intent.putExtra("printRecordId", mController.getItemId(recordPosition - 1));
            startActivity(intent);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getMenuInflater();
        // A boolean resource decides whether the context menu includes the copy entry.
        boolean bCopy = getResources().getBoolean(R.bool.prefs_can_copy_record);
        if (bCopy) {
            mi.inflate(R.menu.page_item, menu);
        } else {
            mi.inflate(R.menu.page_item_no_copy, menu);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index;
        // Data is reloaded on every return from the editor, whatever the request or result code,
        // because the editor may have added, changed or removed records. The result index then
        // holds the record count, since the header row is excluded.
        refreshData();
        index = pageItems.getAdapter().getItemCount() - 1;
        if (mIsEditor && mEditingPageEditController != null && index > 0) {
            mEditingPageEditController.saveObject(index, mEditingElement.getPrimaryKey());
        }
        // The list closes when it is empty or when it is a single-record subform, and stays open
        // otherwise.
        if (index != 0 && mIsMany == true) {
            if (resultCode == RESULT_OK) {
                // In batch mode the editor reports which record to go to next: -1 starts another
                // new record, and a valid index opens the following record. For example, with 3
                // records index is 3 and is decremented to 2, so position 1 opens record 2, while
                // position 2, the last record, opens nothing.
                if (mIsBatchMode) {
                    int position = data.getIntExtra("Position", -2);
                    if (position == -1) {
                        editPage(-1);
                    } else if (position >= 0 && position < --index) {
                        editPage(position + 1);
                    }
                }
            }
        } else {
            finish();
        }
    }

    /**
     * The controller must be refreshed before the adapter data is rebuilt, or the adapter would
     * show the old records; the header row is rebuilt as well.
     */
    private void refreshData() {
        PagesRecyclerAdapter adapter = (PagesRecyclerAdapter) pageItems.getAdapter();
        mController.refresh();
        adapter.setData(createAdapterData());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates started by editPage are stopped whenever the activity leaves the
        // foreground.
        LocationHelper.getInstance().stopUpdatingLocation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void editPage(int position) {
        Intent intent;
        long recordId;


        // Starts locating only when no fix is cached, so a position may be ready by the time the
        // editor needs it.
        Location mLocation = LocationHelper.getInstance().getLocation();

        if (mLocation == null){
            LocationHelper.getInstance().locate(false);
        }

        if (zcFormula == null) {
            zcFormula = ZCFormula.getInstance();
        }

        intent = new Intent(this, PageEditActivity.class);
        intent.putExtra("Position", position);
        intent.putExtra("PageId", mPageId);
        intent.putExtra("ParentRecordId", mParentRecordId);
        intent.putExtra("ParentElementId", mParentElementId);
        // Position -1 means a new record and maps to record id -999; any other position is looked
        // up in the controller.
        recordId = position == -1 ? -999 : mController.getItemId(position);
        intent.putExtra("RecordId", recordId);

        // For a top-level page the whole JavaScript state is cleared and a fresh object is
        // declared under the page name, so values from a previously edited record do not carry
        // over.
        if (mParentRecordId == 0) {
            try {
                ZCFormula.clearJavascriptState();
                String mNamePath = mController.getPage().getName();

                zcFormula.set(String.format(Locale.US, "var %s = new Object();", mNamePath), true);

                intent.putExtra("ParentNamePath", mNamePath);

            } catch (ZCFormulaException e) {
                e.printStackTrace();
            }
        }
        else if (mParentNamePath != null) {
            try {
                // With no records yet, the parent path is reset to an empty array before any entry
                // is added.
                if (mController.getCount() == 0) {
                    zcFormula.evalSaveState(mParentNamePath + " = new Array;");
                }

                // A new record goes at the end of the list: with 2 records and position -1,
                // listPosition is 2.
                int listPosition = (position == -1) ? mController.getCount() : position;

                int subformPosition = -1;

                // Existing records use their stored internal index as the array slot, which can
                // differ from their list position after deletions or reordering.
                if (position >= 0) {
                    ZCDataRecord record = mController.getItem(position);
                    record.load();
                    subformPosition = record.getmInternalIndex();
                }

                /* Entries without an internal index fall back to their list position */
                if (subformPosition == -1) {
                    subformPosition = listPosition;
                }

                // Creates the array slot only if it is still undefined, so an existing record's
                // script object is kept, and records the active slot in the array's index
                // property. With parent path P and slot 2 the editor receives "P[2]" as its name
                // path.
                zcFormula.set(String.format(Locale.US, "if (typeof %s[%d] == 'undefined') " +
                                "%s[%d] = new Object(); %s.index = %d;",
                        mParentNamePath, subformPosition,
                        mParentNamePath, subformPosition,
                        mParentNamePath, subformPosition), true);
                intent.putExtra("ParentNamePath",
                        String.format(Locale.US, "%s[%d]", mParentNamePath, subformPosition));
                intent.putExtra("isSubform", true);
            } catch (ZCFormulaException e) {
                e.printStackTrace();
            }
            
        }
        // The request code distinguishes an existing record from a new one; onActivityResult does
        // not read it.
        startActivityForResult(intent, (recordId != -999) ? ACTIVITY_ID_PAGES : 0);
    }

    /**
     * Used only for URL actions: it declares a new JavaScript object under the given path without
     * clearing earlier state, and passes the URL values on to the editor.
     */
    private void editPage(Long pageId, Long recordId, HashMap<String, String> parameterValue, String parentNamePath) {
        if (zcFormula == null) {
            zcFormula = ZCFormula.getInstance();
        }
        Intent intent = new Intent(this, PageEditActivity.class);
        intent.putExtra("PageId", pageId);
        intent.putExtra("RecordId", recordId);
        intent.putExtra("URLValue", parameterValue);

        try {
            zcFormula.set(String.format(Locale.US, "var %s = new Object();", parentNamePath), true);
            intent.putExtra("ParentNamePath", parentNamePath);
        } catch (ZCFormulaException e) {
            e.printStackTrace();
        }

        startActivityForResult(intent, (recordId != -999) ? ACTIVITY_ID_PAGES : 0);
    }

    @Override
    public void onAlertDialogOk() {
        switch (mAlertConfirmation) {
            case EVENT_ALERT_FAILED_RECORD_REMOVAL:
            case EVENT_ALERT_SYNC_CANCELLED:
                // The idle timer is stopped when a sync starts, so it is restarted once the user
                // acknowledges a cancelled sync or a failed removal.
                mIdleTimeoutTimer.startTimer();
                break;
            case EVENT_ALERT_REMOTE_WIPE:
                // After a remote wipe the user is switched out of the current session.
                Util.switchUser(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAlertDialogCancel() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Auto-sync uses the user's preference, falling back to a resource default, and only runs
        // when the page has records ready to send.
        if((prefs.getBoolean("autoSync", getResources().getBoolean(R.bool.prefs_default_auto_sync))) &&
                (ZCDataRecord.getReadyDataRecordCountForPage(mPageId) > 0)) {
            syncDatabase();
        }
    }

    private void syncDatabase() {
        // The idle timer is paused so the activity cannot time out while the sync is running.
        mIdleTimeoutTimer.stopTimer();

        /* Create and show the dialog for sync status */
        SyncDialogFragment dialog = new SyncDialogFragment();
        // The dialog cannot be dismissed by the user; it is closed only by syncCompleted,
        // syncCancelled or openSSOWebView.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), SYNC_DIALOG_FRAGMENT_TAG);

        SyncHandler syncHandler = new SyncHandler(false);
        // This activity is the sync callback, so progress and results come back through
        // updateSyncStatus and the other ISyncCallback methods.
        syncHandler.execute(this);
    }

    @Override
    public void updateSyncStatus(String status) {
        SyncDialogFragment dialog =
                (SyncDialogFragment)getSupportFragmentManager().findFragmentByTag(SYNC_DIALOG_FRAGMENT_TAG);
        // The dialog can be missing, for example if it has already been dismissed, so each
        // callback checks for null before using it.
        if(dialog != null) {
            dialog.setMessage(status);
        }
    }

    @Override
    public void syncCompleted(ArrayList<String> updateMessageList, ArrayList<String> errorMessageList) {
        SyncDialogFragment dialog =
                (SyncDialogFragment)getSupportFragmentManager().findFragmentByTag(SYNC_DIALOG_FRAGMENT_TAG);
        if(dialog != null) {
            dialog.dismiss();
        }

        /* Show errors if there are any, otherwise the update messages */
        if(errorMessageList != null && errorMessageList.size() > 0) {
            StringBuilder errors = new StringBuilder();
            for(int i = 0; i < errorMessageList.size(); i++) {
                if(errors.length() > 0) {
                    errors.append("\n");
                }
                errors.append(errorMessageList.get(i));
            }
            createAlertDialogFragmentForSync(errors.toString()).show(getSupportFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
        } else if(updateMessageList != null && updateMessageList.size() > 0) {
            StringBuilder updateMessages = new StringBuilder();
            for(int j = 0; j < updateMessageList.size(); j++) {
                if(updateMessages.length() > 0) {
                    updateMessages.append("\n");
                }
                updateMessages.append(updateMessageList.get(j));
            }
            createAlertDialogFragmentForSync(updateMessages.toString()).show(getSupportFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
        }

        // The list is reloaded after every sync because records may have been uploaded or
        // downloaded.
        refreshData();
        mSwipeRefreshLayout.setRefreshing(false);
        try {
            // Formula variables are refreshed after sync; a failure here is only logged so it
            // cannot interrupt the completed sync.
            zcFormula.updateIformbuilderVariables();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private AlertDialogFragment createAlertDialogFragmentForSync(String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_cancel_button_key", false);
        args.putString("alert_fragment_message_key", message);
        args.putString("alert_fragment_title_key", getString(R.string.report));
        fragment.setArguments(args);
        // Titled with the report string, with only an OK button, and it cannot be dismissed with
        // the back button.
        fragment.setCancelable(false);
        return fragment;
    }

    private void createDeleteRecordDialog() {
        DeleteRecordsDialogFragment fragment = new DeleteRecordsDialogFragment();
        PagesRecyclerAdapter adapter = (PagesRecyclerAdapter) pageItems.getAdapter();
        // Tells the dialog whether any rows are checked, so it can offer deleting only the
        // selected records.
        boolean hasRecordsSelected = (adapter.getCheckedDataRecords().size() > 0);
        Bundle args = new Bundle();
        args.putLong("extra_page_id", mController.getPage().getPrimaryKey());
        args.putBoolean("extra_deleting_selected", hasRecordsSelected);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), DELETE_RECORD_DIALOG_FRAGMENT_TAG);
    }

    @Override
    public Context getContext() {
        // Returns the activity itself, so the listeners and sync callbacks have a Context to use.
        return this;
    }

    @Override
    public void onLogoutSyncCompleted(ArrayList<String> updateMessageList) {
    }

    @Override
    public void onLogoutError(ArrayList<String> updateMessageList, ArrayList<String> errorMessageList) {

    }

    @Override
    public void onRemoteWipe(String message) {
        AlertDialogFragment dialog = new AlertDialogFragment();     // Create alertDialogFragment object.
        dialog.setCancelable(false);                                // Make dialog uncancelable by back button event.
        Bundle args = new Bundle();                                 // Bundle object to send arguments.
        args.putString("alert_fragment_message_key", message);      // Put alert dialog message to arguments.
        args.putBoolean("show_cancel_button_key", false);           // False for showing only OK button.
        dialog.setArguments(args);                                  // Attach arguments to dialog.
        dialog.show(getSupportFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);
                                                                    // Show alert dialog.
        mAlertConfirmation = EVENT_ALERT_REMOTE_WIPE;
    }

    /**
     * Called when the sync process is canceled.
     * Dismiss dialog which displays the sync process.
     * Place all the messages in a StringBuilder to be displayed on a Message Alert like usual.
     *
     * @param errorMessageList The messages to display to the user
     */
    @Override
    public void syncCancelled(ArrayList<String> errorMessageList) {
        SyncDialogFragment dialog =
                (SyncDialogFragment)getSupportFragmentManager().findFragmentByTag(SYNC_DIALOG_FRAGMENT_TAG);
        if(dialog != null) {
            dialog.dismiss();
        }
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_cancel_button_key", false);
        StringBuilder errorMessage = new StringBuilder();
        // Unlike syncCompleted, every message gets a trailing newline, including the last one.
        for(String s: errorMessageList) {
            errorMessage.append(s).append("\n");
        }
        args.putString("alert_fragment_message_key", errorMessage.toString());
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);

        // Lets the OK button restart the idle timer that syncDatabase stopped.
        mAlertConfirmation = EVENT_ALERT_SYNC_CANCELLED;
    }

    /**
     * Opens SingleSignOnActivity for account sign in.
     */
    @Override
    public void openSSOWebView() {
        /* Hide the syncDialogFragment */
        SyncDialogFragment dialog =
                (SyncDialogFragment)getSupportFragmentManager().findFragmentByTag(SYNC_DIALOG_FRAGMENT_TAG);
        // The spinner is only reset when the sync dialog was still showing.
        if(dialog != null) {
            dialog.dismiss();
            mSwipeRefreshLayout.setRefreshing(false);
        }

        /* Assemble the sign-in URL */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The sign-in address is built over https from the stored server name, which defaults to
        // empty when it has never been set.
        String server = prefs.getString("serverName", "");

        String url = "https://" + server + "/exzact/ssoLogin.php?login=1";

        Intent intentLogin = new Intent(getApplication(), SingleSignOnActivity.class);
        intentLogin.putExtra("URL", url);
        startActivity(intentLogin);
    }

    @Override
    public void onDeleteRecord(int deletionCode, long pageId) {
        PagesRecyclerAdapter adapter = (PagesRecyclerAdapter) pageItems.getAdapter();
        int count = adapter.getItemCount();
        boolean successful = true;
        List<ZCDataRecord> dataRecordList = new ArrayList<>();

        switch(deletionCode) {
            case 200:
                /* Collect draft, non-downloaded records to be deleted */
                ZCDataRecord record;
                // The loops start at 1 to skip the header row at adapter position 0.
                for(int i = 1; i < count; i++) {
                    record = adapter.getDataRecordAtPosition(i);
                    boolean isDraftAndNotDownloaded = record.isDraft();
                    isDraftAndNotDownloaded &= !(record.isDownloadedFromServer());
                    if(isDraftAndNotDownloaded) {
                        dataRecordList.add(record);
                    }
                }
                break;
            case 300:
                /* Collect uploaded, non-draft records to be deleted */
                for(int i = 1; i < count; i++) {
                    record = adapter.getDataRecordAtPosition(i);
                    boolean isUploadedAndNotDraft = (record.getUploadStatus() == 100);
                    isUploadedAndNotDraft &= !(record.isDraft());
                    if(isUploadedAndNotDraft) {
                        dataRecordList.add(record);
                    }
                }
                break;
            case 400:
                /* Collect records with their delete switch checkboxes checked */
                dataRecordList.addAll(adapter.getCheckedDataRecords());
                break;
            case 500:
                for(int i = 1; i < count; i++) {
                    dataRecordList.add(adapter.getDataRecordAtPosition(i));
                }
                break;
            default:
                break;
        }

        /* Delete the records in SQLite */
        for(ZCDataRecord dataRecord: dataRecordList) {
            // Subform records are deleted with the parent name path, presumably so their script
            // entry can be removed, while top-level records pass null. Records whose primary key
            // is -1 are skipped.
            if (mParentRecordId !=0)
            {
                if (dataRecord.getPrimaryKey() != -1 ) {
                    if (dataRecord.deleteFromDatabase(mParentNamePath) == false) {
                        // A failure does not stop the loop; the remaining records are still
                        // deleted and a single alert is shown at the end.
                        successful = false;
                    }
                }

            }
            else{

                if (dataRecord.getPrimaryKey() != -1 ) {
                    if (dataRecord.deleteFromDatabase(null) == false) {
                        successful = false;
                    }
                }
            }

        }
        // The list is refreshed before the parent editor is notified, so the record count passed
        // to saveObject already reflects the deletions.
        refreshData();
        if(mIsEditor && mEditingPageEditController != null) {
            mEditingPageEditController.saveObject(adapter.getItemCount() - 1, mEditingElement.getPrimaryKey());
        }

        if(!successful) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setCancelable(false);

            Bundle args = new Bundle();
            args.putBoolean("show_cancel_button_key", false);
            args.putString("alert_fragment_message_key", getString(R.string.record_delete_failure));
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), ALERT_DIALOG_FRAGMENT_TAG);

            // Lets the OK button restart the idle timer through onAlertDialogOk.
            mAlertConfirmation = EVENT_ALERT_FAILED_RECORD_REMOVAL;
        }

    }
}
