/*
 * Drives one form page as it is filled in. It loads the page's elements and the record's stored
 * values, decides which elements are shown and in what order, supplies list rows and editor
 * intents, and writes values back to the record. Every value change goes through saveObject, which
 * mirrors the value into the script engine and calls notifyElementsOnDataChange; that method
 * re-evaluates the dynamic values, visibility conditions and option lists of dependent elements
 * and tells the DataChangedListener what to redraw. loadPageData must run before the list methods,
 * because it builds the element, value and display maps they read. savePageData validates the
 * displayed elements, stores their values as data fields and marks the record as a draft or as
 * complete.
 */
package com.dalledor.apps.iform.core.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.PageEditControllerIdlingResource;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ScriptableObjects.BlueThermDataScriptableObject;
import com.dalledor.apps.iform.core.ScriptableObjects.option;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.activities.editors.DateEditor;
import com.dalledor.apps.iform.core.activities.editors.DrawingEditor;
import com.dalledor.apps.iform.core.activities.editors.EmailEditor;
import com.dalledor.apps.iform.core.activities.editors.FileUploadEditor;
import com.dalledor.apps.iform.core.activities.editors.ImageEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationMapEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationMapEditorMapbox;
import com.dalledor.apps.iform.core.activities.editors.ManateeScannerEditor;
import com.dalledor.apps.iform.core.activities.editors.PhoneEditor;
import com.dalledor.apps.iform.core.activities.editors.SSNEditor;
import com.dalledor.apps.iform.core.activities.editors.SelectableListEditor;
import com.dalledor.apps.iform.core.activities.editors.SignatureEditor;
import com.dalledor.apps.iform.core.activities.editors.TextEditor;
import com.dalledor.apps.iform.core.activities.editors.TimeEditor;
import com.dalledor.apps.iform.core.activities.editors.TimeSpanEditor;
import com.dalledor.apps.iform.core.activities.editors.ZipCodeEditor;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.interfaces.BlueThermHelperCallback;
import com.dalledor.apps.iform.core.interfaces.DownloadMediaListener;
import com.dalledor.apps.iform.core.interfaces.PermissionsNeededCallback;
import com.dalledor.apps.iform.core.interfaces.TimerCallbacks;
import com.dalledor.apps.iform.core.util.BlueThermHelper;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class PageEditController {
    /**
     * A single static holder shared by every controller. getItemEditIntent overwrites it on each
     * call, so it describes only the most recently requested editor.
     */
    private static final EditingInfo sEditingInfo = new EditingInfo();
    private final ZCDataRecord mDataRecord;
    private final ZCPage mPage;
    private final long mPageId;
    private final long mParentElementId;
    private final long mParentRecordId;
    private boolean mSavedAsDraft;
    private long mRecordId;
    private DataChangedListener mDataChangedListener;
    /**
     * Current in-memory value for each element id. Null is never stored: saveObject removes the
     * key instead, so a missing key means the element has no value.
     */
    private HashMap<Long, Object> mDataValueDictionary;
    /**
     * Ids of the elements now shown, in display order. A list position is an index into this list,
     * so positions shift whenever setDisplay hides or shows an element.
     */
    private List<Long> mDisplayIndexArray;
    /**
     * Every element of the page by id, whether shown or hidden. It is filled by loadPageData and
     * read by almost every other method.
     */
    private HashMap<Long, ZCElement> mElementDictionary;
    /**
     * Runs parallel to mDisplayIndexArray. setDisplay inserts and removes at the same index in
     * both lists, and setSectionChanged marks every entry from the changed index to the end as
     * true.
     */
    private List<Boolean> mSectionChangedArray;
    /**
     * Row views keyed by list position, as they were last built by createView. getItemView reads
     * them back.
     */
    private HashMap<Integer, View> mViewDictionary;
    private boolean mTrackSequence;
    private DownloadMediaListener mDownloadMediaListener;
    /**
     * Null until loadPageData first runs, false while it loads and true afterwards. saveObject
     * checks it before notifying again after a choice value is cleared.
     */
    private Boolean isPageLoaded;
    private TimerCallbacks mTimerCallbacks;
    private ZCFormula zcFormula;
    /**
     * Timer values by element id. Rows reuse these objects, so a timer keeps its state when its
     * row is rebuilt, and savePageData stores these objects instead of the value map's entries.
     */
    private HashMap<Long, ZCTimer> timers = new HashMap<>();
    private boolean mIsDynamicLocation = false;
    /**
     * Values handed in through setURLValueMap. Keys that are element ids are saved and removed at
     * once. The string keys for the map element stay until updateView consumes them.
     */
    private HashMap<Object, String> URLValueMap;
    /**
     * List positions of audio rows. A position is appended each time createView builds an audio
     * row, including when it rebuilds one.
     */
    private ArrayList<Integer> mAudioElementPositions = new ArrayList<>();
    private BlueThermHelperCallback mCreateBlueThermHelperCallback;
    private boolean mIsEditing = false;
    private boolean mShouldDisableAllAudioElements = false;
    private boolean mShouldDownloadAttachment = false;
    private PermissionsNeededCallback mCallback;
    /**
     * Set by every saveObject call and cleared at the end of loadPageData and of savePageData.
     */
    private boolean mPageDirty = false;
    /**
     * Element id of the type 41 row, recorded by createView. saveTempData writes incoming readings
     * to this element. The field stays null until such a row has been built.
     */
    private Long btConnectionElementId;
    /**
     * List position of the type 41 row at the time it was built. saveTempData refreshes this
     * position.
     */
    private int btConnectionElementPosition;
    private BlueThermHelper blueThermHelper;
    private ZCLocation mSelectedLocation = null;
    private String mParentNamePath;
    /**
     * tempProbeElementStatus is raised by createView for a type 41 row and lowered once the helper
     * has been set up after inflation. tempProbeStatus is set by loadPageData when the page
     * contains a type 41 element.
     */
    private Boolean tempProbeElementStatus = false, tempProbeStatus;
    boolean mIsSubform;
    /**
     * Counts the audio rows built so far. Only the first one makes mCallback request the
     * record-audio permission.
     */
    int soundElementsCount = 0;

    /**
     * Loads the page and the record, and starts in editing mode when the record is a draft. It
     * then publishes the page details on the iformbuilder script object before any element script
     * runs. Script errors are logged and do not stop construction.
     */
    public PageEditController(long pageId, long recordId, long parentId, long parentElementId, String parentNamePath) {
        mPageId = pageId;
        mPage = new ZCPage(pageId);
        mPage.load();
        mRecordId = recordId;
        mDataRecord = new ZCDataRecord(recordId);
        mDataRecord.load();
        mParentRecordId = parentId;
        mParentElementId = parentElementId;
        // Draft records open as editable; any other record has to be switched over through
        // setEditing.
        mIsEditing = mDataRecord.isDraft();
        mParentNamePath = parentNamePath;
        tempProbeStatus = false;
        zcFormula = ZCFormula.getInstance();

        try {
            // Each value goes through Util.escapeForJavascript before it is placed inside single
            // quotes, so the text becomes part of a script string literal.
            zcFormula.eval("iformbuilder.pageID = '" + Util.escapeForJavascript(String.valueOf(pageId)) + "';");

            zcFormula.eval("iformbuilder.formName = '" + Util.escapeForJavascript(mPage.getName()) + "';");
            zcFormula.eval("iformbuilder.formLabel = '" + Util.escapeForJavascript(mPage.getLabel()) + "';");

            //If this page is a subform, set the parent form name and label
            if (parentId > 0 && parentElementId > 0) {
                // The page counts as a subform only when both the parent record id and the parent
                // element id are positive. The parent's page is found from the parent record so
                // that its name and label can be published.
                long parentPageId = ZCDataRecord.getPageIdFromRecordId(parentId);
                ZCPage parentPage = new ZCPage(parentPageId);
                parentPage.load();

                ZCElement parentElement = new ZCElement(parentElementId);
                parentElement.load();

                zcFormula.eval("iformbuilder.parentFormName = '" + Util.escapeForJavascript(parentPage.getName()) + "';");
                zcFormula.eval("iformbuilder.parentFormLabel = '" + Util.escapeForJavascript(parentPage.getLabel()) + "';");
                zcFormula.eval("iformbuilder.parentElementName = '" + Util.escapeForJavascript(parentElement.getName()) + "';");
            } else {
                // A top-level page sets the three parent values to null, so scripts read null
                // instead of anything the engine held before.
                zcFormula.eval("iformbuilder.parentFormName = null;");
                zcFormula.eval("iformbuilder.parentFormLabel = null");
                zcFormula.eval("iformbuilder.parentElementName = null");
            }

            // The option object is created only when iformbuilder exists as a script object. It
            // receives the page id and the parent path as its constructor arguments.
            Object iformbuilderObj = zcFormula.getObject("iformbuilder", zcFormula.getGlobalScope());
            if (iformbuilderObj instanceof Scriptable) {
                Scriptable iformbuilder = (Scriptable) iformbuilderObj;
                // "option" is created under the iformbuilder scriptable object
                zcFormula.createNewObject(option.class, "option", iformbuilder, new Object[]{pageId, parentNamePath});
            }

        } catch (ZCFormulaException e) {
            Log.e("PageEditController", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("PageEditController", e.getMessage(), e);
        }

        // Only a top-level page (parent element id 0) runs the page script and restores the saved
        // script state. Subform pages skip both steps.
        if (mParentElementId == 0) {
            if (mPage.getPageJavascript() != null) {
                try {
                    zcFormula.eval(mPage.getPageJavascript());
                } catch (ZCFormulaException e) {
                    e.printStackTrace();
                }
            }
            String javascriptState = mDataRecord.getJavascriptState();
            if (javascriptState != null && !javascriptState.equals("")) {
                try {
                    // The saved state is the JSON text that savePageData produced with
                    // JSON.stringify for this same path. Assigning it back restores the values
                    // that scripts had set when the record was last saved.
                    zcFormula.eval(parentNamePath + "=" + javascriptState);
                } catch (ZCFormulaException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Editors read the value and the element being edited from this holder, which
     * getItemEditIntent fills.
     */
    public static EditingInfo getEditingInfo() {
        return sEditingInfo;
    }

    /**
     * The activity must implement all three interfaces, or the casts throw ClassCastException.
     * Call this before BlueTherm rows, attachment downloads or script-started timers need these
     * callbacks.
     */
    public void setExtraCallbacks(Activity activity) {
        mCreateBlueThermHelperCallback = (BlueThermHelperCallback) activity;
        mDownloadMediaListener = (DownloadMediaListener) activity;
        mTimerCallbacks = (TimerCallbacks) activity;
    }

    /**
     * Must be set before loadPageData runs, because only that method applies the location to the
     * map element's value.
     */
    public void setSelectedLocation(ZCLocation location) {
        mSelectedLocation = location;
    }

    public ZCPage getPage() {
        return mPage;
    }

    /**
     * A record whose upload status is 100, 200 or 1 is shown read-only: every row then receives
     * setReadOnly(true), whatever the editing mode.
     */
    public boolean isReadOnly() {
        return mDataRecord.getUploadStatus() == 100
                || mDataRecord.getUploadStatus() == 200
                || mDataRecord.getUploadStatus() == 1;
    }

    public boolean isEditing() {
        return mIsEditing;
    }

    public boolean isPageDirty() {
        return mPageDirty;
    }

    /**
     * Switches a record into editing mode when it is not a draft and its upload status is not 100,
     * then asks the listener to redraw every row so the rows become editable. A listener must
     * already be set.
     */
    public void setEditing() {
        if (!mDataRecord.isDraft() && mDataRecord.getUploadStatus() != 100) {
            mIsEditing = true;
            mDataChangedListener.onDataChanged();
        }
    }

    public void setOnDataChangedListener(DataChangedListener listener) {
        mDataChangedListener = listener;
    }

    /**
     * Counts displayed elements only, so hidden elements take no list rows.
     */
    public int getCount() {
        return mDisplayIndexArray.size();
    }

    /**
     * Returns null both for an element that has no value and for an id that is not on this page.
     */
    public Object getDataValue(long elementId) {
        return mDataValueDictionary.get(elementId);
    }

    /**
     * Picks the editor for the element at a list position by its data type and adds extras
     * specific to that type. It returns null when the type has no editor or when the target app
     * cannot be resolved. The current value and the element are passed through the static
     * EditingInfo, not through the intent.
     */
    public Intent getItemEditIntent(Context context, int pos) {

        ZCElement element = getItem(pos);
        element.load();

        Intent intent = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String description = null;
        // A description that contains the text "My description" is dropped, so the editor receives
        // no description extra.
        if (element.getDescription() != null && !element.getDescription().contains("My description")) {
            description = element.getDescription();
        }
        switch (element.getDataType()) {
            case 19:
                intent = new Intent(context, TextEditor.class);
                intent.putExtra("multiline", true);
                break;
            case 2:
                intent = new Intent(context, TextEditor.class);
                intent.putExtra("number", true);
                intent.putExtra("size", element.getDataSize());
                break;
            case 23:
                intent = new Intent(context, ZipCodeEditor.class);
                // The widget type string is passed through as the input mask for the zip code,
                // phone and SSN editors.
                intent.putExtra("mask", element.getWidgetType());
                break;
            case 20:
                intent = new Intent(context, PhoneEditor.class);
                intent.putExtra("mask", element.getWidgetType());
                break;
            case 22:
                intent = new Intent(context, EmailEditor.class);
                break;
            case 21:
                intent = new Intent(context, SSNEditor.class);
                intent.putExtra("mask", element.getWidgetType());
                break;
            case 3:
                intent = new Intent(context, DateEditor.class);
                break;
            case 4:
                intent = new Intent(context, TimeEditor.class);
                break;
            case 5:
                intent = new Intent(context, TimeSpanEditor.class);
                break;
            case 8:
                // Single and multiple choice share the list editor and are told apart only by the
                // select_type extra. Type 24 further down uses the same editor in assign_to mode.
                intent = new Intent(context, SelectableListEditor.class);
                intent.putExtra("select_type", "picklist");
                break;
            case 9:
                intent = new Intent(context, SelectableListEditor.class);
                intent.putExtra("select_type", "multiselect");
                break;
            case 6:
            case 7:
            case 10:
            case 13:
            case 16:
            case 17:
            case 25:
            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            case 41:
            case 44:
            case 46:
            case 47:
                // No editor for these element types
                return null;
            case 11:
                intent = new Intent(context, ImageEditor.class);
                break;
            case 12:
                intent = new Intent(context, SignatureEditor.class);
                break;
            case 28:
                intent = new Intent(context, DrawingEditor.class);
                break;
            case 32:
                // getAttachmentIntent can return an empty intent while it starts a download, or it
                // can return null. The toast appears only when the result is null and no download
                // was started.
                intent = getAttachmentIntent(context, element);
                if (intent == null && !shouldDownloadAttachment()) {
                    Toast.makeText(context, "Invalid URL or file does not exist", Toast.LENGTH_LONG).show();
                }
                break;
            case 49:
                intent = new Intent(context, FileUploadEditor.class);
                break;
            case 45:
                // With the dynamic third-party preference off (its default comes from the
                // dynamic_third_party resource), the package name and the extras are used exactly
                // as written. In the else branch, both are first evaluated as script.
                if (!sp.getBoolean(context.getString(R.string.prefs_key_new_feature_dynamic_third_party), context.getResources().getBoolean(R.bool.dynamic_third_party))) {
                    // getLaunchIntentForPackage returns null when no app is installed for the
                    // package. The catch below then turns that into a null package name, and the
                    // method returns null.
                    Intent pickerIntent = context.getPackageManager().getLaunchIntentForPackage(element.getReferenceId4());
                    String actualActivityClassName = null;
                    String actualActivityPackageName = null;
                    try {
                        actualActivityClassName = pickerIntent.getComponent().getClassName();
                        actualActivityPackageName = pickerIntent.getComponent().getPackageName();
                    } catch (Exception e) {
                        actualActivityPackageName = null;
                    }

                    if (actualActivityPackageName != null && actualActivityClassName != null) {
                        intent = new Intent();
                        // A new explicit intent names only the launch activity's package and
                        // class, so none of the launch intent's other settings are carried over.
                        intent.setClassName(actualActivityPackageName, actualActivityClassName);
                        // Extras are written as key=value pairs joined by &. Each value is passed
                        // as a string: for example "mode=scan&id=7" gives the extras mode="scan"
                        // and id="7". A pair with no = sign, or with = as its first character, is
                        // skipped.
                        String extras = element.getReferenceId5();
                        if (extras != null) {
                            StringTokenizer extraItemizer = new StringTokenizer(extras, "&");
                            while (extraItemizer.hasMoreElements()) {
                                String extra = (String) extraItemizer.nextElement();
                                int equalsPos = extra.indexOf("=");
                                if (equalsPos > 0) {
                                    String key = extra.substring(0, equalsPos);
                                    String value = extra.substring(equalsPos + 1);
                                    if (key != null && value != null) {
                                        intent.putExtra(key, value);
                                    }
                                }
                            }
                        }
                    } else {
                        return null;
                    }
                } else {
                    PackageManager packageManager = context.getPackageManager();
                    String packageName = element.getReferenceId4();
                    if (packageName == null) {
                        return null;
                    }
                    try {
                        // A package name whose script evaluation gives a non-empty string is
                        // replaced by that string. A script error, or any other result, keeps the
                        // written text.
                        Object packageNameObj = zcFormula.eval(packageName);
                        if (packageNameObj instanceof String) {
                            if (!packageNameObj.equals("")) {
                                packageName = packageNameObj.toString();
                            }
                        }
                    } catch (ZCFormulaException e) {
                        Log.e("PageEditController", e.getMessage());
                    }
                    Intent pickerIntent = packageManager.getLaunchIntentForPackage(packageName);
                    String actualActivityClassName = null;
                    String actualActivityPackageName = null;
                    try {
                        actualActivityClassName = pickerIntent.getComponent().getClassName();
                        actualActivityPackageName = pickerIntent.getComponent().getPackageName();
                    } catch (Exception e) {
                        actualActivityPackageName = null;
                    }

                    if (actualActivityPackageName != null && actualActivityClassName != null) {
                        intent = new Intent();
                        intent.setClassName(actualActivityPackageName, actualActivityClassName);
                        String extras = element.getReferenceId5();
                        if (extras != null) {
                            StringTokenizer extraItemizer = new StringTokenizer(extras, "&");
                            while (extraItemizer.hasMoreElements()) {
                                String extra = (String) extraItemizer.nextElement();
                                int equalsPos = extra.indexOf("=");
                                if (equalsPos > 0) {
                                    String key = extra.substring(0, equalsPos);
                                    String value = extra.substring(equalsPos + 1);
                                    // The map starts with the raw key and value, so each one
                                    // survives unchanged when its own evaluation fails or gives a
                                    // non-string or empty result.
                                    HashMap<String, String> data = new HashMap<>(2);
                                    data.put("key", key);
                                    data.put("value", value);
                                    try {
                                        Object keyObj = zcFormula.eval(key);
                                        if (keyObj instanceof String) {
                                            if (!keyObj.equals("")) {
                                                key = keyObj.toString();
                                                data.put("key", key);
                                            }
                                        }
                                    } catch (ZCFormulaException e) {
                                        Log.e("PageEditController", e.getMessage());
                                    }
                                    try {
                                        Object valueObj = zcFormula.eval(value);
                                        if (valueObj instanceof String) {
                                            if (!valueObj.equals("")) {
                                                value = valueObj.toString();
                                                data.put("value", value);
                                            }
                                        }
                                    } catch (ZCFormulaException e) {
                                        Log.e("PageEditController", e.getMessage());
                                    }
                                    intent.putExtra(data.get("key"), data.get("value"));
                                }
                            }
                        }
                    } else {
                        return null;
                    }
                }
                break;
            case 15:
                intent = new Intent(context, ManateeScannerEditor.class);
                break;
            case 18:
                // Subforms can only be edited by the user if we are currently editing.
                if (isEditing()) {
                    // Save the current data so the subform can get this information
                    savePageData(true);
                    intent = new Intent(context, PagesActivity.class);
                    // The subform's page id is kept in the element's data size.
                    intent.putExtra("PageId", (long) element.getDataSize());
                    intent.putExtra("ParentPageId", mPageId);
                    intent.putExtra("ParentRecordId", mRecordId);
                    intent.putExtra("ParentElementId", element.getPrimaryKey());
                    intent.putExtra("IsEditor", true);
                    // The child's path extends this page's path with the element name. On a
                    // top-level page named inspection, an element named rooms gives
                    // inspection.rooms.
                    intent.putExtra("ParentNamePath", getParentNamePath() == null ? mPage.getName() + "." + element.getName() : getParentNamePath() + "." + element.getName());
                    // A widget type that starts with M marks a subform holding many records. Batch
                    // mode also needs SUBFORM_BATCH_MODE in referenceId1.
                    boolean isMany = element.getWidgetType().length() != 0 && element.getWidgetType().charAt(0) == 'M';
                    intent.putExtra("IsSubFormMany", isMany);
                    boolean isBatchMode = isMany && element.getReferenceId1() != null && element.getReferenceId1().contains("SUBFORM_BATCH_MODE");
                    intent.putExtra("IsBatchMode", isBatchMode);
                    intent.putExtra("isSubform", true);
                    break;
                }
                // When not editing, nothing opens.
                break;
            case 37:
                // The map editor variant follows the mapbox preference, whose default comes from
                // the location_element_mapbox resource.
                if (sp.getBoolean(context.getString(R.string.prefs_key_new_feature_mapbox), context.getResources().getBoolean(R.bool.location_element_mapbox))) {
                    intent = new Intent(context, LocationMapEditorMapbox.class);
                } else {
                    intent = new Intent(context, LocationMapEditor.class);
                }
                break;
            case 24:
                intent = new Intent(context, SelectableListEditor.class);
                intent.putExtra("select_type", "assign_to");
                break;
            default:
                // Any other type is treated as a text field unless it is set up as a lookup. A
                // lookup needs a non-empty table and column, and referenceId1 must not be
                // DISABLE_LIST; the list editor then searches that table column.
                String smartTblSearch = element.getSmartTblSearch();
                String smartTblSearchCol = element.getSmartTblSearchCol();
                String staticLookup = element.getReferenceId1();
                if (smartTblSearch != null && !smartTblSearch.equals("") && smartTblSearchCol != null && !smartTblSearchCol.equals("") && (staticLookup == null || !staticLookup.equals("DISABLE_LIST"))) {
                    intent = new Intent(context, SelectableListEditor.class);
                    intent.putExtra("tableName", element.getSmartTblSearch());
                    intent.putExtra("columnName", element.getSmartTblSearchCol());
                    intent.putExtra("referenceId", element.getReferenceId1());
                    intent.putExtra("select_type", "lookup");
                } else {
                    intent = new Intent(context, TextEditor.class);
                }
                intent.putExtra("size", element.getDataSize());
                break;
        }

        // This is set after the switch, so it also describes an attachment element whose intent
        // ended up null. Types that return early leave the holder's previous contents in place.
        sEditingInfo.controller = this;
        sEditingInfo.dataObject = getDataValue(element.getPrimaryKey());
        sEditingInfo.element = element;
        if (description != null && intent != null) {
            intent.putExtra("description", description);
        }
        return intent;
    }

    /**
     * Builds a row for a list position. It chooses the layout from the data type, inflates it as a
     * ZCListViewItem, gives it the current value and records it by position. Some types have side
     * effects here: audio rows register their positions and request a permission, and type 41 rows
     * set up the BlueTherm helper.
     */
    public View createView(int pos, LayoutInflater inflater, ViewGroup parent) {
        int layout = R.layout.list_item_element_default;
        ZCElement element = getItem(pos);
        boolean isTimerElement = false;
        // A read-only element always uses the label layout, whatever its type.
        boolean isReadOnly = element.isReadOnly();
        if (!isReadOnly) {
            switch (element.getDataType()) {
                case 6:
                    layout = R.layout.list_item_element_toggle;
                    break;
                case 7:
                    layout = R.layout.list_item_element_choice;
                    break;
                case 10:
                    layout = R.layout.list_item_element_range;
                    break;
                case 16:
                    layout = R.layout.list_item_element_label;
                    break;
                case 17:
                    layout = R.layout.list_item_divider;
                    break;
                case 33:
                    layout = R.layout.list_item_element_default;
                    break;
                case 35:
                    layout = R.layout.list_item_element_image_label;
                    break;
                case 41:
                    layout = R.layout.list_item_element_eti;

                    // This position and flag are used after inflation, further down, where the
                    // helper is created.
                    btConnectionElementPosition = pos;
                    tempProbeElementStatus = true;

                    break;
                case 32:
                    layout = R.layout.list_item_element_attachment;
                    break;
                case 15:
                    layout = R.layout.list_item_element_manatee;
                    break;
                case 13:
                    soundElementsCount++;
                    layout = R.layout.list_item_element_audio;

                    mAudioElementPositions.add(pos);

                    // Only the first audio row requests RECORD_AUDIO. setPermissionsCallback must
                    // have been called before any audio row is built.
                    if (soundElementsCount <= 1) {
                        mCallback.needToRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO});
                    }

                    break;
                case 11:
                case 28:
                    layout = R.layout.list_item_element_image;
                    break;
                case 12:
                    layout = R.layout.list_item_element_signature;
                    break;
                case 37:
                case 19:
                    layout = R.layout.list_item_element_text_area;
                    break;
                case 47:
                    layout = R.layout.list_item_element_timer;
                    isTimerElement = true;
                    break;
                case 44:
                    layout = R.layout.list_item_element_map;
                    break;
                case 18:
                    layout = R.layout.list_item_element_subform;
                    break;
                case 46:
                    layout = R.layout.list_item_element_counter;
                    break;
                default:
                    break;
            }
        } else {
            layout = R.layout.list_item_element_label;
        }

        // Every layout used here must inflate to a ZCListViewItem subclass, or the cast fails.
        ZCListViewItem item = (ZCListViewItem) inflater.inflate(layout, parent, false);
        item.setController(this);
        item.setTag(element.getLabel());
        // A row is read-only when the record has an uploaded status, when editing is off, or when
        // the element is type 33. This is separate from the element's own read-only flag, which
        // chose the layout above.
        item.setReadOnly(isReadOnly() || !isEditing() || element.getDataType() == 33);
        Object dataObject = null;

        // Values passed in through setURLValueMap override stored values and are saved as they are
        // shown. setURLValueMap has already saved and taken out the element values, so only the
        // map element's keys reach this point.
        if (URLValueMap != null && URLValueMap.size() > 0) {
            // For the map element, the four string keys are combined into one JSON object, with
            // featureId stored as globalId. Keys that are absent are left out. This method does
            // not remove the keys, so updateView applies them again.
            if (layout == R.layout.list_item_element_map && element.getDataType() == 44) {
                JSONObject jsonData = new JSONObject();
                try {
                    if (URLValueMap.containsKey("objectId")) {
                        jsonData.put("objectId", URLValueMap.get("objectId"));
                    }
                    if (URLValueMap.containsKey("featureId")) {
                        jsonData.put("globalId", URLValueMap.get("featureId"));
                    }
                    if (URLValueMap.containsKey("latitude")) {
                        jsonData.put("latitude", URLValueMap.get("latitude"));
                    }
                    if (URLValueMap.containsKey("longitude")) {
                        jsonData.put("longitude", URLValueMap.get("longitude"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ZLog.d("PageEditController", "map json data = " + jsonData.toString());
                dataObject = new ZCMap(jsonData.toString());
                saveObject(dataObject, element.getPrimaryKey());
            } else {
                if (URLValueMap.containsKey(element.getPrimaryKey())) {
                    dataObject = URLValueMap.get(element.getPrimaryKey());
                    try {
                        dataObject = URLDecoder.decode(dataObject.toString(), "UTF-8");
                        saveObject(dataObject, element.getPrimaryKey());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    dataObject = getDataValue(element.getPrimaryKey());
                }
            }
        } else {
            dataObject = getDataValue(element.getPrimaryKey());

            if (dataObject != null) {
                ZLog.d("PageEditController", "dataObject from create view = " + dataObject.toString());
            }

        }


        // Timer rows reuse the ZCTimer already kept for the element, so elapsed time carries over
        // when the row is rebuilt. A new timer starts inactive and does not start on open. In both
        // cases the kept timer is given the current position.
        if (isTimerElement) {
            if (timers.get(element.getPrimaryKey()) != null) {
                dataObject = timers.get(element.getPrimaryKey());
                ((ZCTimer) dataObject).setListViewPosition(pos);
            } else {
                dataObject = new ZCTimer(element.getPrimaryKey());
                ((ZCTimer) dataObject).setListViewPosition(pos);
                ((ZCTimer) dataObject).setStartTimerOnOpen(false);
                ((ZCTimer) dataObject).setActive(false);
            }
            timers.put(element.getPrimaryKey(), (ZCTimer) dataObject);
        }


        item.setElementAndDataObject(element, dataObject);

        ZLog.d("PageEditController", "createView: position: " + pos + "dataType: " + element.getDataType() + " viewType: " + String.valueOf(item.getClass()) + " dataObject:" + dataObject);

        // Keyed by position, so getItemView returns whichever row was last built for that
        // position.
        mViewDictionary.put(pos, item);


        // Once a type 41 row exists, the activity callback creates the BlueTherm helper and this
        // controller is attached to the helper instance. The flag is lowered first so rows built
        // later do not repeat this.
        if (tempProbeElementStatus == true) {
            EMApplication.getInstance().getApplicationContext();
            btConnectionElementId = element.getPrimaryKey();
            tempProbeElementStatus = false;
            mCreateBlueThermHelperCallback.createBlueThermHelper();
            blueThermHelper = BlueThermHelper.getInstance();
            blueThermHelper.mController = this;
        }
        return item;
    }

    /**
     * Rebinds a recycled row to the element now at this position. Unlike createView, it removes
     * each URL value it applies, so a value passed in is used for one bind only. It also disables
     * audio rows when all audio is switched off.
     */
    public void updateView(int pos, View view, ViewGroup parent) {
        ZCElement element = getItem(pos);
        ZCListViewItem item = (ZCListViewItem) view;
        item.setController(this);

        item.setTag(element.getLabel());

        Object dataObject = null;
        if (URLValueMap != null && URLValueMap.size() > 0) {
            // Here any type 44 element takes the map keys, without the layout check that
            // createView makes, and each key is removed once it has been used.
            if (element.getDataType() == 44) {
                JSONObject jsonData = new JSONObject();
                try {
                    if (URLValueMap.containsKey("objectId")) {
                        jsonData.put("objectId", URLValueMap.get("objectId"));
                        URLValueMap.remove("objectId");
                    }
                    if (URLValueMap.containsKey("featureId")) {
                        jsonData.put("globalId", URLValueMap.get("featureId"));
                        URLValueMap.remove("featureId");
                    }
                    if (URLValueMap.containsKey("latitude")) {
                        jsonData.put("latitude", URLValueMap.get("latitude"));
                        URLValueMap.remove("latitude");
                    }
                    if (URLValueMap.containsKey("longitude")) {
                        jsonData.put("longitude", URLValueMap.get("longitude"));
                        URLValueMap.remove("longitude");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ZLog.d("PageEditController", "map json data = " + jsonData.toString());
                dataObject = new ZCMap(jsonData.toString());
                saveObject(dataObject, element.getPrimaryKey());
            } else {
                if (URLValueMap.containsKey(element.getPrimaryKey())) {
                    dataObject = URLValueMap.get(element.getPrimaryKey());
                    try {
                        dataObject = URLDecoder.decode(dataObject.toString(), "UTF-8");
                        saveObject(dataObject, element.getPrimaryKey());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    URLValueMap.remove(element.getPrimaryKey());
                } else {
                    dataObject = getDataValue(element.getPrimaryKey());
                }
            }
        } else {
            dataObject = getDataValue(element.getPrimaryKey());
        }


        // Audio rows are disabled when all audio is switched off. Timer rows get their kept
        // ZCTimer as in createView.
        if (view instanceof AudioListViewItem && mShouldDisableAllAudioElements) {
            ((AudioListViewItem) view).disable();
        } else if (view instanceof TimerListViewItem) {
            if (timers.get(element.getPrimaryKey()) != null) {
                dataObject = timers.get(element.getPrimaryKey());
                ((ZCTimer) dataObject).setListViewPosition(pos);
            } else {
                dataObject = new ZCTimer(element.getPrimaryKey());
                ((ZCTimer) dataObject).setListViewPosition(pos);
                ((ZCTimer) dataObject).setActive(false);
                ((ZCTimer) dataObject).setStartTimerOnOpen(false);
            }
            timers.put(element.getPrimaryKey(), (ZCTimer) dataObject);
        }
        // The read-only state is worked out again on every bind, because editing mode or upload
        // status may have changed since the row was created.
        item.setReadOnly(isReadOnly() || !isEditing() || element.getDataType() == 33);
        item.setElementAndDataObject(element, dataObject);
        ZLog.d("PageEditController", "updateView: position: " + pos + " elementId: " + element.getPrimaryKey() + " dataObject: " + dataObject);
    }

    /**
     * The position indexes the display list, and the id found there is looked up in the full
     * element map.
     */
    public ZCElement getItem(int index) {
        ZCElement element = mElementDictionary.get(mDisplayIndexArray.get(index));
        return element;
    }

    public long getItemId(int index) {
        ZCElement element = mElementDictionary.get(mDisplayIndexArray.get(index));
        return element.getPrimaryKey();
    }

    /**
     * Returns -1 for an element that is not displayed.
     */
    private int getPosition(long elementId) {
        return mDisplayIndexArray.indexOf(elementId);
    }

    /**
     * Fixed at 50 because getItemViewType folds every type into the range 0 to 49.
     */
    public int getViewTypeCount() {
        return 50;
    }

    /**
     * The data type is used as the view type, so rows of the same type are recycled into each
     * other. Read-only elements share type 16 with label rows, since both use the label layout.
     * Any type of 50 or above falls back to 1. For example, a read-only type 35 element reports
     * 16.
     */
    public int getItemViewType(int pos) {
        ZCElement element = mElementDictionary.get(mDisplayIndexArray.get(pos));
        int viewType = element.getDataType();
        if (element.isReadOnly()) {
            viewType = 16;
        }
        if (viewType >= 50) {
            viewType = 1;
        }
        ZLog.v("PageEditController", "getItemViewType: pos: " + pos + " type: " + viewType);
        return viewType;
    }

    public View getItemView(int pos) {
        return mViewDictionary.get(pos);
    }

    /**
     * Decides whether a row can be tapped. Types 16, 17, 33 and 44 never can, type 13 cannot while
     * all audio is disabled, and no element flagged read-only or disabled can.
     */
    public boolean isEnabled(int pos) {
        ZCElement element = mElementDictionary.get(mDisplayIndexArray.get(pos));
        switch (element.getDataType()) {
            case 16:
            case 17:
            case 33:
            case 44:
                return false;
            case 13:
                if (mShouldDisableAllAudioElements) {
                    return false;
                }
                break;
        }

        if (element.isReadOnly() || element.isDisabled()) {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds all per-page state from the database. The element, value and view maps and the
     * display list are replaced, each stored value is converted to its in-memory form,
     * unconditional elements are shown, and elements with no value get their dynamic value. It
     * must run before any list method.
     */
    public void loadPageData() {

        // The idling counter is raised for the duration of the load and lowered after the last
        // step.
        PageEditControllerIdlingResource.increase();

        isPageLoaded = false;
        mElementDictionary = ZCElement.getElementsForPage(mPageId);
        mDataValueDictionary = new HashMap<>();
        mViewDictionary = new HashMap<>();
        mDisplayIndexArray = new ArrayList<>(mElementDictionary.size());
        mSectionChangedArray = new ArrayList<>(1);

        // The page is loaded again here only to read its referenceId1 flags.
        ZCPage page = new ZCPage(mPageId);
        page.load();
        String referenceId1 = page.getReferenceId1();
        boolean isNewFromLastRecord = false;
        // With PAGETYPE_NEWFROMLASTRECORD set, every element except subforms takes its value from
        // the page's latest record instead of from this record.
        if (referenceId1 != null) {
            isNewFromLastRecord = referenceId1.indexOf("PAGETYPE_NEWFROMLASTRECORD") != -1;
        }

        Collection<ZCElement> elements = mElementDictionary.values();

        //clear smartTblSearches so that they work as intended
        if (mRecordId == -999) {
            // For the record id -999, each lookup element's script variable is reset to null and
            // the element's dependents are notified, all before any value is loaded.
            for (ZCElement element : elements) {
                element.load();
                if (element.getSmartTblSearch() != null && element.getSmartTblSearch().length() > 0) {
                    try {
                        String searchName = element.getSmartTblSearch();
                        String javascript = "var " + searchName + " = null;";
                        zcFormula.set(javascript);
                        notifyElementsOnDataChange(element.getPrimaryKey());
                    } catch (ZCFormulaException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        for (ZCElement element : elements) {
            element.load();
            long elementId = element.getPrimaryKey();
            String conditionalValue = element.getConditionalValue();
            if (conditionalValue == null || conditionalValue.length() == 0) {
                // Elements without a visibility condition are added to the display list here.
                // Conditional elements are added only by notifyElementsOnDataChange, when their
                // condition evaluates to true.
                setDisplay(true, elementId);
            }
            ZCDataField dataField;

            if (isNewFromLastRecord && element.getDataType() != 18) {
                dataField = ZCDataField.getDataFieldFromLatestRecord(mPageId, elementId);
            } else {
                dataField = ZCDataField.getDataFieldForRecord(mRecordId, elementId);
            }
            Object dataValue = null;
            if (dataField != null) {
                dataField.load();
                dataValue = dataField.getValue();
            }

            // Stored values are converted to the forms the rest of the class uses. A selected
            // location goes into the map value, single choices become option keys, multi-choice
            // flags become a map from key to true, user names become user ids, and stored timers
            // are registered.
            if (element.getDataType() == 44) {
                // Check if there's a selected location
                if (mSelectedLocation != null) {
                    // A location chosen before loading overrides the stored position. An existing
                    // ZCMap keeps its other data; otherwise a new one is made from the location.
                    if (dataValue != null && dataValue instanceof ZCMap) {
                        ((ZCMap) dataValue).setLocation(mSelectedLocation.getLocation());
                    } else {
                        dataValue = new ZCMap(mSelectedLocation.getLocation());
                    }
                }
            } else if (element.getDataType() == 7 || element.getDataType() == 8) {
                // A stored sort order is turned into its option key. When no option list can be
                // loaded, the value is dropped.
                if (dataValue instanceof Integer) {
                    if (element.getOptionList() == null && element.getOptionListId() > 0) {
                        ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
                        element.setOptionList(optionList);
                    }
                    if (element.getOptionList() != null) {
                        dataValue = element.getOptionList().getKeyForSortOrder((Integer) dataValue);
                    } else {
                        dataValue = null;
                    }
                }
            } else if (element.getDataType() == 9) {
                // Each positive flag selects the option at that index: for example [1, 0, 1]
                // selects the keys at sort orders 0 and 2. Without an option list the result is an
                // empty map.
                if (dataValue instanceof Integer[]) {
                    Integer[] values = (Integer[]) dataValue;
                    HashMap<String, Boolean> selections = new HashMap<>();

                    if (element.getOptionList() == null && element.getOptionListId() > 0) {
                        ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
                        element.setOptionList(optionList);
                    }

                    if (element.getOptionList() != null) {
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] > 0) {
                                String key = element.getOptionList().getKeyForSortOrder(i);
                                selections.put(key, true);
                            }
                        }
                    }
                    dataValue = selections;
                }
            } else if (element.getDataType() == 24) {
                if (dataValue instanceof String) {
                    // A user name that is not known (user id 0 or less) clears the value.
                    long userId = ZCUser.getUserIdByUserName((String) dataValue);
                    if (userId > 0) {
                        dataValue = userId;
                    } else {
                        dataValue = null;
                    }
                }
            } else if (element.getDataType() == 41) {
                tempProbeStatus = true;
            } else if (element.getDataType() == 47) {
                if (dataValue != null) {
                    timers.put(element.getPrimaryKey(), (ZCTimer) dataValue);
                }
            }

            //  If there is no dataValue saved to this element, check to see if it has a dynamic value, and use that value if it does
            if (dataValue == null && element.hasDynamicValue()) {
                // Reached only when no value is stored. The substrings set the flags that callers
                // read through isTrackSequence and isDynamicLocation, and at most one of the two
                // is set for each element.
                if (element.getDynamicValue().contains("getNextSequence()")) {
                    mTrackSequence = true;
                } else if (element.getDynamicValue().contains("iformbuilder.location")) {
                    mIsDynamicLocation = true;
                }

                try {
                    dataValue = zcFormula.eval(element.getDynamicValue(), element);

                    // Elements with a notification list are not mirrored here.
                    // notifyElementsOnDataChange, reached from saveObject, mirrors the value of
                    // elements that have dependents.
                    if (element.getNotifyElementList() == null || element.getNotifyElementList().isEmpty()) {
                        createJavascriptObjectForElement(element, dataValue);
                    }
                    saveObject(dataValue, elementId);
                } catch (ZCFormulaException e) {
                    e.printStackTrace();
                }

            } else {
                // An empty value is mirrored too, so scripts do not read the last record's value.
                if (dataValue == null) {
                    createJavascriptObjectForElement(element, null);
                }
                // Null values also reach saveObject, which removes any entry and, in editing mode,
                // clears the option-list jump state.
                saveObject(dataValue, elementId);
            }
        }

        // Reset because the saveObject calls above marked the page dirty, although the user has
        // changed nothing.
        mPageDirty = false;

        isPageLoaded = true;

        PageEditControllerIdlingResource.decrease();
    }

    /**
     * Becomes true once any element's dynamic value mentions iformbuilder.location during
     * loadPageData, and it is never reset.
     */
    public boolean isDynamicLocation() {
        return mIsDynamicLocation;
    }

    /**
     * The central write path for a value. It updates the value map, mirrors the value into script
     * when the dynamic third-party preference is on, updates option-list jump state, notifies
     * dependents and handles subform and lookup elements. Given null, it removes the value
     * instead. It marks the page dirty even when nothing changes.
     */
    public void saveObject(Object dataObject, long elementId) {
        mPageDirty = true;
        ZCElement element = mElementDictionary.get(elementId);
        element.load();
        Context appContext = EMApplication.getInstance().getApplicationContext();
        Boolean isNumberElementJSEnabled = appContext.getResources().getBoolean(R.bool.prefs_number_element_js);

        if (dataObject != null) {
            ZLog.d("PageEditController", "Saving object for element ID: " + elementId + " dataObject: " + dataObject);
            Object oldData = mDataValueDictionary.get(elementId);
            ZLog.d("PageEditController", "Testing class mismatch = " + Boolean.toString(oldData == null || dataObject == null || !dataObject.getClass().equals(oldData.getClass())));
            // A value is stored only when its class differs from the old value's class or equals
            // reports a difference. Maps, bitmaps, timers and BlueTherm objects are always stored,
            // because an object edited in place can still equal the stored one.
            if (oldData == null || dataObject == null || !dataObject.getClass().equals(oldData.getClass())
                    || !dataObject.equals(oldData) || dataObject instanceof Array || dataObject instanceof HashMap
                    // if the data is bitmap, save even if same as old data coz bitmap is local reference type
                    || dataObject instanceof Bitmap || dataObject instanceof Byte[] || dataObject instanceof ZCTimer || dataObject instanceof BlueThermDataScriptableObject
                    ) {
                mDataValueDictionary.put(elementId, dataObject);
                Context context = EMApplication.getInstance().getApplicationContext();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Mirroring at this point depends on the dynamic third-party preference. When the
                // preference is off, mirroring is left to notifyElementsOnDataChange and
                // loadPageData.
                if (sp.getBoolean(context.getString(R.string.prefs_key_new_feature_dynamic_third_party), context.getResources().getBoolean(R.bool.dynamic_third_party))){
                    // notify scriptable environment
                    createJavascriptObjectForElement(element, dataObject);
                }

                // A choice updates its option list's jump index only in editing mode.
                if (isEditing() && element.getOptionListId() != 0) {
                    saveOptionLists(dataObject, elementId);
                }
                // Lookup elements skip this notification and notify after their lookup object has
                // been built below, so dependents read the looked-up values.
                if (element.getSmartTblSearch() == null
                        || element.getSmartTblSearch().length() == 0) {
                    notifyElementsOnDataChange(elementId);
                }
            }

            // When a subform value is saved in editing mode, dependents are notified even if the
            // value did not change, and the page is saved as a draft immediately.
            if (isEditing() && element.getDataType() == 18) {
                notifyElementsOnDataChange(elementId);
                savePageData(true);
            }
            // A lookup element with both a table and a column set rebuilds the script object named
            // after the table. The record whose column matches the new value is found, and each of
            // its fields becomes a property. When no record matches, the object is set to null.
            if (element.getSmartTblSearch() != null
                    && element.getSmartTblSearch().length() > 0
                    && element.getSmartTblSearchCol() != null
                    && element.getSmartTblSearchCol().length() > 0) {
                String searchName = element.getSmartTblSearch();
                StringBuilder query = new StringBuilder();
                query.append("var ")
                        .append(searchName)
                        .append("= new Object();");
                // The table name is also a page name, and the column name is an element name on
                // that page.
                long pageId = ZCPage.getPageIdFromPageName(searchName);
                long elementIdToSearchOn = ZCElement.getElementIdFromElementName(element.getSmartTblSearchCol(), pageId);
                long recordId = ZCDataField.getRecordIdWithLookupData(dataObject, pageId, elementIdToSearchOn);
                if (recordId > 0) {
                    // Every field of the matched record is copied, named after its own element.
                    ZCDataField[] dataFields = ZCDataField.getDataFieldsForRecord(recordId);
                    for (ZCDataField field : dataFields) {
                        field.load();
                        Object value = field.getValue();
                        ZCElement associatedElement = new ZCElement(field.getElementId());
                        associatedElement.load();
                        if (value instanceof Number) {
                            // Numbers keep their fractional part, so 2.75 in the lookup row
                            // reaches the script as 2.75.
                            query.append(searchName)
                                    .append(".")
                                    .append(associatedElement.getName())
                                    .append("=")
                                    .append(value)
                                    .append(";");
                        } else if (value instanceof Date) {
                            // Dates are rebuilt field by field in the device's default time zone.
                            // Calendar months start at 0, as script Date months do, so no
                            // adjustment is needed.
                            Date dateValue = (Date) value;
                            GregorianCalendar calendar = new GregorianCalendar();
                            calendar.setTime(dateValue);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            int second = calendar.get(Calendar.SECOND);
                            query.append(searchName)
                                    .append(".")
                                    .append(associatedElement.getName())
                                    .append("=")
                                    .append("new Date(")
                                    .append(year)
                                    .append(",")
                                    .append(month)
                                    .append(",")
                                    .append(day)
                                    .append(",")
                                    .append(hour)
                                    .append(",")
                                    .append(minute)
                                    .append(",")
                                    .append(second)
                                    .append(");");
                        } else if (value == null) {
                            // A field with no value becomes an empty string, not null.
                            query.append(searchName)
                                    .append(".")
                                    .append(associatedElement.getName())
                                    .append("=")
                                    .append("\"\"")
                                    .append(";");
                        } else if (associatedElement.getDataType() == 9) {
                            // Multi-choice values are joined from their keys: the keys a and b
                            // print as "[a, b]", and cutting the brackets gives "a, b".
                            String optionString = Arrays.toString(((LinkedHashMap<String, String>) value).keySet().toArray());
                            optionString = optionString.substring(1, optionString.length() - 1);
                            query.append(searchName)
                                    .append(".")
                                    .append(associatedElement.getName())
                                    .append("=")
                                    .append("\"")
                                    .append(Util.escapeForJavascript(optionString))
                                    .append("\";");
                        } else if (associatedElement.getDataType() == 11 || associatedElement.getDataType() == 28) {
                            // Image and drawing fields expose only the name of their media file.
                            String imageUrl = field.getMediaFile().getName();
                            query.append(searchName)
                                    .append(".")
                                    .append(associatedElement.getName())
                                    .append("=")
                                    .append("\"")
                                    .append(Util.escapeForJavascript(imageUrl))
                                    .append("\";");
                        } else {
                            query.append(searchName)
                                    .append(".")
                                    .append(associatedElement.getName())
                                    .append("=")
                                    .append("\"")
                                    .append(Util.escapeForJavascript(value.toString()))
                                    .append("\";");
                        }
                    }
                } else {
                    // When no record matches (id 0 or less), the table variable is set to null.
                    query.append(searchName)
                            .append(" = ")
                            .append("null")
                            .append(";");
                }

                try {
                    // The whole script is set in one call, and dependents are notified afterwards.
                    zcFormula.set(query.toString());
                    notifyElementsOnDataChange(elementId);
                } catch (ZCFormulaException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Null removes the value. Dependents are notified only when there was a value to
            // remove.
            ZLog.d("PageEditController", "Unsetting object: " + elementId);
            if (mDataValueDictionary.containsKey(elementId)) {
                mDataValueDictionary.remove(elementId);
                notifyElementsOnDataChange(elementId);
            }
            // In editing mode, clearing a choice also clears its jump index. Once loading has
            // finished, dependents are notified again, which is a second notification when a value
            // was just removed.
            if (isEditing() && (element.getDataType() == 9 || element.getDataType() == 7 || element.getDataType() == 8)) {
                saveOptionLists(null, elementId);
                if (isPageLoaded) {
                    notifyElementsOnDataChange(elementId);
                }
            }
        }
    }

    /**
     * Reports the selected option's sort order to
     * ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList, or reports 0 with the clear
     * flag true when nothing is selected. A key that is not in the list (sort order below 0) sends
     * nothing.
     */
    private void saveOptionLists(Object dataObject, long elementId) {
        ZCElement element = mElementDictionary.get(elementId);
        element.load();
        if (dataObject == null) {
            //clear option list data field
            ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), 0, true);
        } else if (dataObject instanceof String) {
            String optionString = (String) dataObject;
            if (optionString.isEmpty()) {
                //clear option list data field
                ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), 0, true);
            } else {
                if (element.getOptionList() == null && element.getOptionListId() > 0) {
                    ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
                    element.setOptionList(optionList);
                }
                if (element.getOptionList() != null) {
                    int sortOrder = element.getOptionList().getSortOrderForKey(optionString);
                    if (sortOrder >= 0) {
                        ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), sortOrder, false);
                    }
                }
            }
        } else if (dataObject instanceof HashMap) {
            // For a multi-choice map, the highest sort order among the selected keys is sent: keys
            // at sort orders 1 and 4 send 4. An empty map clears. A key mapped to false still
            // counts, because only the key set is read.
            HashMap<String, Boolean> optionsHash = (HashMap<String, Boolean>) dataObject;
            if (optionsHash.size() == 0) {
                //clear option list data field
                ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), 0, true);
            } else {
                if (element.getOptionList() == null && element.getOptionListId() > 0) {
                    ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
                    element.setOptionList(optionList);
                }
                if (element.getOptionList() != null) {
                    int maxSortOrder = -1;
                    {
                        for (String optionString : optionsHash.keySet()) {
                            int sortOrder = element.getOptionList().getSortOrderForKey(optionString);
                            if (sortOrder > maxSortOrder) {
                                maxSortOrder = sortOrder;
                            }
                        }
                        if (maxSortOrder >= 0) {
                            ZCOptionList.findAndSetJumpIndexIfNecessaryForSourceOptionList(element.getOptionListId(), maxSortOrder, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries a change of one element to the elements in its notification list. Nothing happens
     * unless the element has dependents or a client validation, and when that validation fails, no
     * dependent is updated. Each dependent may get a new dynamic value, a change in visibility and
     * a refreshed option selection. The listener is then told to redraw either every row or only
     * the changed positions.
     */
    @SuppressWarnings("unchecked")
    private void notifyElementsOnDataChange(long elementId) {
        ZLog.d("PageEditController", "PageEditController Element " + elementId + " has changed. Notifying dependent elements.");
        ArrayList<Long> changedElementsIdList = new ArrayList<>();

        ZCElement element = mElementDictionary.get(elementId);
        // Ids that are not in this page's element map are ignored.
        if (element == null) {
            return;
        }

        element.load();

        List<Long> dependentElements = element.getNotifyElementList();
        String clientValidation = element.getClientValidation();
        ZLog.d("PageEditController", "PageEditController Dependent elements: " + (dependentElements == null ? null : dependentElements.toString()));

        if ((dependentElements != null && dependentElements.size() != 0) || (clientValidation != null && !clientValidation.isEmpty())) {
            // The current value is mirrored first, so the conditions and dynamic values of
            // dependents read it.
            Object dataObject = mDataValueDictionary.get(elementId);
            // notify scriptable environment
            createJavascriptObjectForElement(element, dataObject);
            Boolean result = true;
            if (clientValidation != null && !clientValidation.isEmpty()) {
                try {
                    // When validation fails and a message is set, the message is run as script. A
                    // false result then skips every dependent below.
                    result = zcFormula.evalBoolean(clientValidation);
                    if (!result && element.getValidationMessage() != null && !element.getValidationMessage().isEmpty()) {
                        zcFormula.eval(element.getValidationMessage());
                    }
                } catch (ZCFormulaException e) {
                    e.printStackTrace();
                }
            }
            boolean changeDetected = false;
            // Dependents are handled in list order. The saveObject calls inside this loop can
            // notify further elements before the loop continues.
            if (dependentElements != null && result) {
                for (int i = 0; i < dependentElements.size(); i++) {
                    long depElementId = dependentElements.get(i);
                    if (depElementId == elementId) {
                        // An element listed in its own notification list is skipped to avoid updating it twice.
                        continue;
                    }
                    ZCElement dependentElement = mElementDictionary.get(depElementId);
                    if (dependentElement == null) {
                        continue;
                    }
                    dependentElement.load();
                    boolean shouldShow = true;

                    // Dependents with a dynamic value have it evaluated again. When the changed
                    // element is type 41, the probe-specific evaluation is used instead, with this
                    // page's path and subform flag.
                    if (dependentElement.hasDynamicValue()) {
                        Object newValue;
                        try {
                            String javascript = dependentElement.getDynamicValue();
                            if (element.getDataType() == 41) {
                                newValue = zcFormula.evalThermProbe(javascript, getParentNamePath(), mIsSubform);
                            } else {
                                newValue = zcFormula.eval(javascript, dependentElement);
                            }
                        } catch (ZCFormulaException e) {
                            e.printStackTrace();
                            newValue = null;
                        }

                        // Empty strings and "ZCNull" clear the dependent element
                        if (newValue instanceof String) {
                            if (((String) newValue).length() == 0 || newValue.equals("ZCNull")) {
                                newValue = null;
                            }
                        }
                        // Null, including the null left by a failed script, clears the dependent's
                        // value. Other results are saved only for the listed kinds; any other
                        // result type leaves the old value in place and the element is not marked
                        // as changed.
                        if (newValue == null) {
                            saveObject(null, depElementId);
                            if (!changedElementsIdList.contains(depElementId)) {
                                changedElementsIdList.add(depElementId);
                            }
                        } else if (newValue instanceof Date
                                || newValue instanceof Number
                                || newValue instanceof ArrayList
                                || newValue instanceof String
                                || newValue instanceof HashMap
                                || newValue instanceof Bitmap
                                || newValue instanceof Boolean
                                ) {
                            saveObject(newValue, depElementId);
                            // Mirrored here only for dependents without a notification list of
                            // their own. notifyElementsOnDataChange mirrors the others when
                            // saveObject notifies them.
                            if (dependentElement.getNotifyElementList() == null || dependentElement.getNotifyElementList().isEmpty()) {
                                createJavascriptObjectForElement(dependentElement, newValue);
                            }
                            if (!changedElementsIdList.contains(depElementId)) {
                                changedElementsIdList.add(depElementId);
                            }
                        }
                    }

                    // A dynamic label needs a redraw even when no value has changed.
                    if (dependentElement.hasDynamicLabel() && !changedElementsIdList.contains(depElementId)) {
                        changedElementsIdList.add(depElementId);
                    }
                    // A condition that throws leaves shouldShow true, so the element is shown.
                    String conditionalValue = dependentElement.getConditionalValue();
                    if (conditionalValue != null && conditionalValue.length() > 0) {
                        try {
                            shouldShow = zcFormula.evalBoolean(conditionalValue);
                        } catch (ZCFormulaException e) {
                            e.printStackTrace();
                        } catch (EvaluatorException e) {
                            e.printStackTrace();
                        }
                    }
                    ZLog.d("PageEditController", "Index=" + i + " isShowing=" + dependentElement.isShowing() + ", shouldShow=" + shouldShow);
                    // A change in visibility moves positions, so it forces a full redraw below
                    // instead of updates by position.
                    if (dependentElement.isShowing() != shouldShow) {
                        setDisplay(shouldShow, depElementId);
                        changeDetected = true;
                    }
                    if (shouldShow) {
                        // Shown choice dependents reload their option list and are always redrawn;
                        // type 7 dependents are also marked as updated.
                        if (dependentElement.getDataType() == 9 || dependentElement.getDataType() == 7
                                || dependentElement.getDataType() == 8) {
                            if (dependentElement.getDataType() == 7) {
                                dependentElement.setIsUpdated(true);
                            }
                            if (!changedElementsIdList.contains(dependentElement.getPrimaryKey())) {
                                changedElementsIdList.add(dependentElement.getPrimaryKey());
                            }

                            // dataObject is the changed element's value, not the dependent's. When
                            // it is null, the dependent's selection is cleared.
                            if (dataObject != null) {
                                ZCOptionList optionList;
                                if (dependentElement.getOptionList() == null) {
                                    dependentElement.initializeOptionList();
                                    optionList = dependentElement.getOptionList();
                                } else {
                                    optionList = dependentElement.getOptionList();
                                    // An existing option list is invalidated and loaded again
                                    // before it is read; a missing one is initialized instead.
                                    optionList.invalidate();
                                    optionList.load();
                                }

                                if (optionList != null) {
                                    String[] availableOptions = optionList.getKeyValueArray();
                                    // A single available option is selected automatically.
                                    if (availableOptions.length == 1) {
                                        if (dependentElement.getDataType() == 9) {
                                            HashMap<String, Boolean> forcedData = new HashMap<>();
                                            forcedData.put(availableOptions[0], true);
                                            saveObject(forcedData, dependentElement.getPrimaryKey());
                                        } else {
                                            saveObject(availableOptions[0], dependentElement.getPrimaryKey());
                                        }
                                    } else {
                                        // With several options, selections that are no longer
                                        // offered are dropped. A multi-choice map loses its
                                        // missing keys and is saved only if a key went, and a
                                        // single choice that is not offered is cleared.
                                        Object selections = mDataValueDictionary.get(dependentElement.getPrimaryKey());
                                        List<String> availableOptionsList = Arrays.asList(availableOptions);
                                        if (dependentElement.getDataType() == 9) {
                                            if (selections instanceof HashMap) {
                                                boolean removed = false;
                                                // The map is copied, so the stored value is not
                                                // changed in place and saveObject receives a new
                                                // object.
                                                HashMap<String, Boolean> selectionsHashMap = new HashMap<>((HashMap<String, Boolean>) selections);
                                                Set<String> selectionsHashMapKeySet = new HashSet<>(selectionsHashMap.keySet());
                                                Iterator<String> it = selectionsHashMapKeySet.iterator();
                                                while (it.hasNext()) {
                                                    String selectionKey = it.next();
                                                    if (!availableOptionsList.contains(selectionKey)) {
                                                        selectionsHashMap.remove(selectionKey);
                                                        removed = true;
                                                    }
                                                }
                                                if (removed) {
                                                    saveObject(selectionsHashMap, dependentElement.getPrimaryKey());
                                                }
                                            }
                                        } else if (selections instanceof String) {
                                            if (!availableOptionsList.contains(selections)) {
                                                saveObject(null, dependentElement.getPrimaryKey());
                                            }
                                        }
                                    }
                                }
                            } else {
                                saveObject(null, dependentElement.getPrimaryKey());
                            }
                        }
                    }
                }
            }
            // A change in visibility triggers one full refresh. Otherwise each changed element's
            // position is refreshed, and an element that is not displayed gives position -1.
            if (mDataChangedListener != null) {
                if (changeDetected) {
                    mDataChangedListener.onDataChanged();
                } else if (!changedElementsIdList.isEmpty()) {
                    for (long changedElementId : changedElementsIdList) {
                        int pos = getPosition(changedElementId);
                        mDataChangedListener.onDataChanged(pos);
                    }
                }
            }
        }
    }

    /**
     * Writes every element's value to the record, creating the record on the first save. It
     * returns the collected validation messages, or null when there are none or the page has no
     * elements. The record stays a draft when there are errors or when isDraft is true.
     */
    public String[] savePageData(boolean isDraft) {
        ZLog.v("PageEditController", "SavingPageData. PageId=" + mPageId);
        //Converting set to array
        ZCElement[] elementArray = mElementDictionary.values().toArray(new ZCElement[mElementDictionary.size()]);
        ArrayList<String> errors = new ArrayList<>();
        if (elementArray.length == 0) {
            return null;
        }

        ZCDataRecord dataRecord;
        boolean isNewRecord = false;
        // A negative record id means the record does not exist yet. It is inserted to get a key,
        // and the controller keeps that key for later saves.
        if (mRecordId < 0) {
            isNewRecord = true;

            dataRecord = new ZCDataRecord(-1L);
            dataRecord.insertIntoDatabase();
            mRecordId = dataRecord.getPrimaryKey();
            dataRecord.setPageId(mPageId);
            dataRecord.setParentId(mParentRecordId);
            dataRecord.setParentElementId(mParentElementId);

            // The creation location comes from LocationHelper. If that fails, the record gets an
            // empty ZCLocation.
            ZCLocation location = new ZCLocation();
            try {
                Location loc = LocationHelper.getInstance().getLocation();
                location.setLocation(loc);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dataRecord.setCreatedLocation(location);
        } else {
            dataRecord = new ZCDataRecord(mRecordId);
        }

        dataRecord.save();
        dataRecord.load();

        Context appContext = EMApplication.getInstance().getApplicationContext();
        Boolean isNumberElementJSEnabled = appContext.getResources().getBoolean(R.bool.prefs_number_element_js);
        Context context = EMApplication.getInstance().getApplicationContext();
        for (int i = 0; i < elementArray.length; i++) {
            ZCElement element = elementArray[i];
            element.load();

            Object dataToSave = null;
            // Timers are read from the timer map rather than the value map, so their latest state
            // is saved.
            if (element.getDataType() == 47) {
                dataToSave = timers.get(element.getPrimaryKey());
            } else {
                dataToSave = mDataValueDictionary.get(element.getPrimaryKey());
            }

            // Required checks apply only to displayed elements, so a hidden required element never
            // fails.
            if (element.isRequired() && mDisplayIndexArray.contains(element.getPrimaryKey())) {
                //checking if its a NaN value passed from a ZCNumber objects toString method
                if ((isNumberElementJSEnabled == true)
                        && (dataToSave != null)
                        && (dataToSave.toString().equals("NaN"))
                ) {
                    dataToSave = null;
                }

                // A value fails the required check when it is missing, a subform value of 0 or
                // less, an empty multi-choice map or an empty string. For example, a required text
                // field holding "" adds its label followed by the element_required text.
                boolean failedRequired = false;
                if (dataToSave == null) {
                    failedRequired = true;
                } else if (element.getDataType() == 18
                        && dataToSave instanceof Number
                        && ((Number) dataToSave).intValue() <= 0) {
                    failedRequired = true;
                } else if (element.getDataType() == 9
                        && dataToSave instanceof HashMap
                        && ((HashMap) dataToSave).size() == 0) {
                    failedRequired = true;
                } else if (dataToSave instanceof String
                        && ((String) dataToSave).length() == 0) {
                    failedRequired = true;
                }
                if (failedRequired) {
                    errors.add(element.getLabel() + context.getString(R.string.element_required));
                }

                // Client validation runs only after the required check has passed. The validation
                // message is itself evaluated as script, and its result is used as the error text;
                // a script exception adds the cause's message instead.
                if (element.getClientValidation() != null && element.getClientValidation().length() > 0 && !failedRequired) {
                    boolean isValid = false;
                    try {
                        isValid = zcFormula.evalBoolean(element.getClientValidation());

                        if (!isValid) {
                            if (element.getValidationMessage() != null && element.getValidationMessage().length() > 0) {
                                errors.add((String) zcFormula.eval(element.getValidationMessage()));
                            } else {
                                errors.add(element.getLabel() + context.getString(R.string.failed_validation));
                            }
                        }
                    } catch (ZCFormulaException e) {
                        e.printStackTrace();
                        if (e.getCause() != null) {
                            errors.add(e.getCause().getMessage());
                        }
                    }
                }
            } else if (element.getClientValidation() != null && element.getClientValidation().length() > 0) {

                // Elements that are not required, or not displayed, are still validated when they
                // have a client validation.
                boolean isValid = false;
                try {
                    isValid = zcFormula.evalBoolean(element.getClientValidation());

                    if (!isValid) {
                        if (element.getValidationMessage() != null && element.getValidationMessage().length() > 0) {
                            errors.add((String) zcFormula.eval(element.getValidationMessage()));
                        } else {
                            errors.add(element.getLabel() + context.getString(R.string.failed_validation));
                        }
                    }
                } catch (ZCFormulaException e) {
                    e.printStackTrace();
                    if (e.getCause() != null) {
                        errors.add(e.getCause().getMessage());
                    }
                }
            }

            // A non-null value updates the existing data field for this record and element, or
            // creates one.
            if (dataToSave != null) {
                ZCDataField dataField = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), element.getPrimaryKey());
                // Create object if none exists
                if (dataField == null) {
                    dataField = new ZCDataField();
                    dataField.insertIntoDatabase();

                    dataField.setPageId(element.getPageId());
                    dataField.setElementId(element.getPrimaryKey());
                    dataField.setRecordId(dataRecord.getPrimaryKey());
                } else {
                    dataField.load();
                }

                //checking if its a NaN value passed from a ZCNumber objects toString method
                if ((dataToSave != null)
                        && (isNumberElementJSEnabled == true)
                        && dataToSave.toString().equals("NaN")
                ) {
                    dataToSave = null;
                }

                dataField.setValue(dataToSave);
                dataField.save();
            } else {
                // A value cleared since the last save is removed from the record.
                ZCDataField cleared = ZCDataField.getDataFieldForRecord(dataRecord.getPrimaryKey(), element.getPrimaryKey());
                if (cleared != null) {
                    cleared.deleteFromDatabase();
                }
            }

            // For a subform element, each child record that is still a draft and did not come from
            // the server adds an "incomplete" error, so the parent stays a draft while a child is
            // unfinished.
            if (element.getDataType() == 18) {
                long subformId = element.getPrimaryKey();
                for (ZCDataRecord subform : ZCDataRecord.getChildDataRecordsForRecord(mRecordId, element.getDataSize(), subformId, false)) {
                    subform.load();
                    if (subform.isDraft() && !subform.isDownloadedFromServer()) {
                        errors.add(element.getLabel() + " incomplete.");
                    }
                }
            }
        }

        // The modified location is replaced on every save; if the lookup fails, it is left empty.
        ZCLocation saveLocation = new ZCLocation();

        try {
            Location loc = LocationHelper.getInstance().getLocation();
            saveLocation.setLocation(loc);
        } catch (Exception e) {

        }

        dataRecord.setModifiedLocation(saveLocation);
        String[] errArry = null;
        // Errors keep the record a draft. An error-free first save of a new record also redraws
        // every row.
        if (errors.size() > 0) {
            dataRecord.setIsDraft(true);
            errArry = new String[errors.size()];
            errors.toArray(errArry);
        } else {
            if (isNewRecord) {
                updateAll();
            }
            dataRecord.setIsDraft(false);
        }

        // A requested draft overrides the outcome, even when the save had no errors.
        if (isDraft) {
            dataRecord.setIsDraft(true);
            mSavedAsDraft = true;
        }

        dataRecord.setIsDownloadedFromServer(false);
        // Only a top-level record stores the script state, as the JSON of the object at this
        // page's path. The constructor replays it when the record is opened again.
        if (mParentRecordId == 0) {
            try {
                String json = (String) zcFormula.eval("JSON.stringify(" + mParentNamePath + ")");
                dataRecord.setJavascriptState(json);
            } catch (ZCFormulaException e) {
                e.printStackTrace();
            }
        }

        dataRecord.save();
        mPageDirty = false;


        return errArry;

    }

    /**
     * Inserts or removes an element in the display list by sort order. Hiding scans backward from
     * the sort order, capped at the last index, for the id. Showing walks backward to the first
     * displayed element with a lower sort order and inserts after it: with displayed sort orders
     * [0, 1, 4], showing sort order 3 starts at index 2, stops at index 1 and inserts at index 2,
     * giving [0, 1, 3, 4]. A request that matches the current state does nothing.
     */
    private void setDisplay(boolean shouldDisplay, long forId) {
        ZLog.d("PageEditController", String.format(Locale.US, "ShouldShow %d %s", forId, Boolean.toString(shouldDisplay)));
        ZCElement element = mElementDictionary.get(forId);
        int sortOrder = element.getSortOrder();
        if (element.isShowing() == shouldDisplay) {
            return;
        }

        if (!shouldDisplay) {
            int i;
            if (sortOrder < mDisplayIndexArray.size()) {
                i = sortOrder;
            } else {
                i = mDisplayIndexArray.size() - 1;
            }
            for (; i >= 0; i--) {
                if (mDisplayIndexArray.get(i) == forId) {
                    mDisplayIndexArray.remove(i);
                    mSectionChangedArray.remove(i);
                    setSectionChanged(i);
                    break;
                }
            }
        } else {
            ZLog.d("PageEditController", String.format(Locale.US, "displayIndexArray count=%d", mDisplayIndexArray.size()));
            int i;
            if (sortOrder < mDisplayIndexArray.size()) {
                i = sortOrder;
            } else {
                i = mDisplayIndexArray.size() - 1;
            }
            for (; i >= 0; i--) {
                ZCElement e = mElementDictionary.get(mDisplayIndexArray.get(i));
                if (e.getSortOrder() < sortOrder) {
                    break;
                }
            }
            // When no lower sort order is found, the loop ends at -1 and the element goes first.
            i++;
            ZLog.v("PageEditController", String.format(Locale.US, "i=%d", i));
            mDisplayIndexArray.add(i, forId);
            // The new entry is added as changed, and setSectionChanged then marks every later
            // entry too.
            mSectionChangedArray.add(i, true);
            setSectionChanged(i);
        }
        element.setIsShowing(shouldDisplay);
        ZLog.d("PageEditController", String.format(Locale.US, "In setDisplay forId=%d, count=%d", forId, mDisplayIndexArray.size()));
    }

    private void setSectionChanged(int forIndex) {
        for (; forIndex < mSectionChangedArray.size(); forIndex++) {
            ZLog.v("PageEditController", String.format(Locale.US, "Setting section %d to YES", forIndex));
            mSectionChangedArray.set(forIndex, true);
        }
    }

    /**
     * Asks the listener for a full redraw, and does nothing when no listener is set.
     */
    public void updateAll() {
        if (mDataChangedListener != null) {
            mDataChangedListener.onDataChanged();
        }
    }

    /**
     * Mirrors an element's value into the script engine twice: as a bare variable named after the
     * element and as a property under this page's path, so scripts can use either. The script form
     * depends on the type. Choice elements get sort orders or a selection bitmask, other values
     * become numbers, strings, dates, objects or the marker 1, and option-list elements also get
     * display value and key variables. Subform elements and BlueTherm values are not mirrored.
     */
    private void createJavascriptObjectForElement(ZCElement element, Object dataObject) {
        element.load();
        boolean localEvaluationVal = true;
        // Subform elements are not exposed to the script environment
        if (element.getDataType() != 18) {
            try {
                String name = element.getName();
                // Types 7, 8 and 9 are handled by sort order in the else branch; all other types
                // are handled by the class of the value.
                if (element.getDataType() != 9 && element.getDataType() != 8 && element.getDataType() != 7) {
                    if (dataObject == null) {
                        zcFormula.set(String.format(Locale.US, "%s=null", name), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=null", getParentNamePath(), element.getName()), localEvaluationVal);
                    } else if (element.getDataType() == 37) {
                        // A location string is parsed field by field: "Latitude:12.5,Longitude:3"
                        // gives latitude Number("12.5") and longitude Number("3"), and each
                        // missing or empty field becomes 0. A value that is not a string is not
                        // mirrored at all.
                        if (dataObject instanceof String) {
                            String locationString = (String) dataObject;

                            zcFormula.set(String.format(Locale.US, "%s=new Object()", name), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), localEvaluationVal);

                            Matcher m = Pattern.compile("Latitude:([^,]*)").matcher(locationString);
                            String jsValue = "0";
                            if (m.find()) {
                                if (m.group(1).length() != 0) {
                                    jsValue = toJavascriptNumber(m.group(1));
                                }
                            }

                            zcFormula.set(String.format(Locale.US, "%s.latitude=%s", name, jsValue), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", getParentNamePath(), element.getName(), jsValue), localEvaluationVal);

                            m = Pattern.compile("Longitude:([^,]*)").matcher(locationString);
                            jsValue = "0";
                            if (m.find()) {
                                if (m.group(1).length() != 0) {
                                    jsValue = toJavascriptNumber(m.group(1));
                                }
                            }
                            zcFormula.set(String.format(Locale.US, "%s.longitude=%s", name, jsValue), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", getParentNamePath(), element.getName(), jsValue), localEvaluationVal);

                            m = Pattern.compile("Altitude:([^,]*)").matcher(locationString);
                            jsValue = "0";
                            if (m.find()) {
                                if (m.group(1).length() != 0) {
                                    jsValue = toJavascriptNumber(m.group(1));
                                }
                            }
                            zcFormula.set(String.format(Locale.US, "%s.altitude=%s", name, jsValue), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.altitude=%s", getParentNamePath(), element.getName(), jsValue), localEvaluationVal);

                            m = Pattern.compile("Speed:([^,]*)").matcher(locationString);
                            jsValue = "0";
                            if (m.find()) {
                                if (m.group(1).length() != 0) {
                                    jsValue = toJavascriptNumber(m.group(1));
                                }
                            }
                            zcFormula.set(String.format(Locale.US, "%s.speed=%s", name, jsValue), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.speed=%s", getParentNamePath(), element.getName(), jsValue), localEvaluationVal);

                            m = Pattern.compile("Accuracy:([^,]*)").matcher(locationString);
                            jsValue = "0";
                            if (m.find()) {
                                if (m.group(1).length() != 0) {
                                    jsValue = toJavascriptNumber(m.group(1));
                                }
                            }
                            zcFormula.set(String.format(Locale.US, "%s.accuracy=%s", name, jsValue), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.accuracy=%s", getParentNamePath(), element.getName(), jsValue), localEvaluationVal);
                        }
                    } else if (element.getDataType() == 47) {
                        // A timer object set from script is read by its first entry only. If
                        // isTimerActive is true, an active timer that starts on open is kept, and
                        // the timer thread is started through mTimerCallbacks. The script side is
                        // then reset with the given active flag and 0 seconds.
                        if (dataObject instanceof NativeObject) {
                            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) ((NativeObject) dataObject).entrySet().iterator().next();
                            if (entry.getKey().equals("isTimerActive")) {
                                if (entry.getValue() instanceof Boolean) {
                                    if ((Boolean) entry.getValue()) {
                                        ZCTimer timer = new ZCTimer(element.getPrimaryKey());
                                        timer.setStartTimerOnOpen(true);
                                        timer.setActive(true);
                                        timers.put(element.getPrimaryKey(), timer);
                                        mTimerCallbacks.startTimerThread();
                                    }
                                }
                            }
                            zcFormula.set(String.format(Locale.US, "%s.%s = new Object();", getParentNamePath(), element.getName()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s = new Object();", element.getName()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.isTimerActive=%s", element.getName(), entry.getValue()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.isTimerActive=%s", getParentNamePath(), element.getName(), entry.getValue()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.timeInSeconds=%f", getParentNamePath(), element.getName(), 0.0), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), 0.0), localEvaluationVal);
                        } else if (dataObject instanceof ZCTimer) {
                            // A stored ZCTimer exposes its start-on-open flag as isTimerActive and
                            // its elapsed seconds as timeInSeconds.
                            zcFormula.set(String.format(Locale.US, "%s.%s = new Object();", getParentNamePath(), element.getName()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s = new Object();", element.getName()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), 0.0), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.isTimerActive=%s", element.getName(), ((ZCTimer) dataObject).getStartTimerOnOpen()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.isTimerActive=%s", getParentNamePath(), element.getName(), ((ZCTimer) dataObject).getStartTimerOnOpen()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), ((ZCTimer) dataObject).getTimeInSeconds()), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s.timeInSeconds=%f", getParentNamePath(), element.getName(), ((ZCTimer) dataObject).getTimeInSeconds()), localEvaluationVal);
                        }
                    } else if (dataObject instanceof String) {
                        if (element.getDataType() == 2) {
                            // Number elements are passed to the script as numbers, not strings
                            String numberValue = toJavascriptNumber((String) dataObject);
                            zcFormula.set(String.format(Locale.US, "%s=%s", name, numberValue), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), numberValue), localEvaluationVal);
                        } else {
                            // Other strings are escaped and quoted.
                            zcFormula.set(String.format(Locale.US, "%s=\"%s\"", name, Util.escapeForJavascript((String) dataObject)), localEvaluationVal);
                            zcFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", getParentNamePath(), element.getName(), Util.escapeForJavascript((String) dataObject)), localEvaluationVal);
                        }
                    } else if (dataObject instanceof Date) {
                        Date dateObject = (Date) dataObject;
                        // Uses the Date's local fields. getYear counts from 1900, hence the
                        // addition, and the month stays 0-based as a script Date expects.
                        zcFormula.set(String.format(Locale.US, "%s=new Date(%d,%d,%d,%d,%d,%d,0)", name, dateObject.getYear() + 1900, dateObject.getMonth(),
                                dateObject.getDate(), dateObject.getHours(), dateObject.getMinutes(),
                                dateObject.getSeconds()), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Date(%d,%d,%d,%d,%d,%d,0)", getParentNamePath(), element.getName(),
                                dateObject.getYear() + 1900, dateObject.getMonth(), dateObject.getDate(), dateObject.getHours(),
                                dateObject.getMinutes(), dateObject.getSeconds()), localEvaluationVal);
                    } else if (dataObject instanceof Number) {
                        zcFormula.set(String.format(Locale.US, "%s=%s", name, dataObject), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%s", getParentNamePath(), element.getName(), dataObject), localEvaluationVal);
                    } else if (dataObject instanceof Boolean) {
                        // Booleans become 1 or 0, not true or false.
                        zcFormula.set(String.format(Locale.US, "%s=%d", name, (((Boolean) dataObject) ? 1 : 0)), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), (((Boolean) dataObject) ? 1 : 0)), localEvaluationVal);
                    } else if (dataObject instanceof Map) {
                        // A map becomes an object with one string property for each non-null
                        // entry, named by the map key as written.
                        zcFormula.set(String.format(Locale.US, "%s=new Object()", name), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), localEvaluationVal);
                        @SuppressWarnings("unchecked")
                        Map<String, String> nameValueHash = (Map<String, String>) dataObject;
                        String key = "";
                        String value = "";
                        Set<Map.Entry<String, String>> set = nameValueHash.entrySet();
                        Iterator<Map.Entry<String, String>> iter = set.iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, String> entry = iter.next();
                            key = entry.getKey();
                            value = entry.getValue();
                            if (value != null) {
                                zcFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", name, key, Util.escapeForJavascript(value)), localEvaluationVal);
                                zcFormula.set(String.format(Locale.US, "%s.%s.%s=\"%s\"", getParentNamePath(), element.getName(), key, Util.escapeForJavascript(value)), localEvaluationVal);
                            }
                        }
                    } else if (dataObject instanceof ZCMap) {
                        // Latitude and longitude are written as quoted strings with six decimals
                        // (the %f default), and objectId and globalId as quoted strings. Each one
                        // is null when absent.
                        zcFormula.set(String.format(Locale.US, "%s=new Object()", name), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", getParentNamePath(), element.getName()), localEvaluationVal);
                        ZCMap mapObject = (ZCMap) dataObject;
                        String latitude = "null";
                        String longitude = "null";
                        Location locationObject = mapObject.getLocation();
                        if (locationObject != null) {
                            latitude = String.format(Locale.US, "\"%f\"", locationObject.getLatitude());
                            longitude = String.format(Locale.US, "\"%f\"", locationObject.getLongitude());
                        }
                        String objectId = "null";
                        if (mapObject.getObjectId() != null) {
                            objectId = "\"" + Util.escapeForJavascript(mapObject.getObjectId()) + "\"";
                        }
                        String globalId = "null";
                        if (mapObject.getGlobalId() != null) {
                            globalId = "\"" + Util.escapeForJavascript(mapObject.getGlobalId()) + "\"";
                        }

                        zcFormula.set(String.format(Locale.US, "%s.latitude=%s", name, latitude), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", getParentNamePath(), element.getName(), latitude), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.longitude=%s", name, longitude), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", getParentNamePath(), element.getName(), longitude), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.objectId=%s", name, objectId), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s.objectId=%s", getParentNamePath(), element.getName(), objectId), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.globalId=%s", name, globalId), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s.globalId=%s", getParentNamePath(), element.getName(), globalId), localEvaluationVal);
                    } else if (dataObject instanceof Bitmap || dataObject instanceof ZCBitmap) {
                        // Bitmaps only mark that a value is present, with 1, as does any other
                        // value not handled above.
                        zcFormula.set(String.format(Locale.US, "%s=1", name), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=1", getParentNamePath(), element.getName()), localEvaluationVal);
                    } else if (dataObject instanceof BlueThermDataScriptableObject) {
                        // BlueTherm values return without mirroring and without the display
                        // variables below.
                        return;
                    } else {
                        zcFormula.set(String.format(Locale.US, "%s=1", name), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=1", getParentNamePath(), element.getName()), localEvaluationVal);
                    }
                } else {
                    // The option list is loaded from its id when the element does not hold one
                    // yet.
                    if (element.getOptionList() == null && element.getOptionListId() > 0) {
                        ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
                        element.setOptionList(optionList);
                    }
                    if (element.getDataType() == 9) {
                        // A multi-choice value becomes a bitmask with the first option as the
                        // highest bit, and the selected keys are also set as an array under
                        // ZCMultiSelections_. With 3 options and the keys at sort orders 0 and 2
                        // selected, the bits 2^2 and 2^0 give 5. With 31 or more options, the mask
                        // is replaced by the option count. A value that is not a map leaves the
                        // mask at 0 and the array empty.
                        int selectionBitmask = 0;
                        StringBuilder jsArray = new StringBuilder("[");

                        if (dataObject instanceof HashMap && element.getOptionList() != null) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Boolean> optionsHash = (HashMap<String, Boolean>) dataObject;
                            for (String option : optionsHash.keySet()) {
                                jsArray.append("\"").append(Util.escapeForJavascript(option)).append("\"").append(",");
                            }
                            // Removes the trailing comma. When no key was added, only the opening
                            // bracket remains and nothing is removed.
                            if (jsArray.lastIndexOf(",") > -1) {
                                jsArray.deleteCharAt(jsArray.toString().length() - 1);
                            }

                            int numberOfOptions = element.getOptionList().size();
                            if (numberOfOptions < 31) {
                                //bitwise comparison
                                for (String optionString : optionsHash.keySet()) {
                                    int sortOrder = element.getOptionList().getSortOrderForKey(optionString);
                                    if (sortOrder >= 0) {
                                        selectionBitmask += Math.pow(2, numberOfOptions - 1 - sortOrder);
                                    }
                                }
                            } else {
                                selectionBitmask = numberOfOptions;
                            }
                        }

                        zcFormula.set(String.format(Locale.US, "%s=%d", name, selectionBitmask), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), selectionBitmask), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.ZCMultiSelections_%s=%s", getParentNamePath(), element.getName(), jsArray.append("]").toString()), localEvaluationVal);
                    } else {
                        // Single choices expose the sort order of the selected key, or -1 when
                        // nothing is selected or the key is not known.
                        int sortOrder = -1;
                        if (dataObject instanceof String && element.getOptionList() != null) {
                            String optionString = (String) dataObject;
                            sortOrder = element.getOptionList().getSortOrderForKey(optionString);
                        }
                        zcFormula.set(String.format(Locale.US, "%s=%d", name, sortOrder), localEvaluationVal);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%d", getParentNamePath(), element.getName(), sortOrder), localEvaluationVal);
                    }
                }
                // Option-list elements also get ZCDisplayValue_ and ZCDisplayKey_ variables, taken
                // from getDisplayData in display form and key form. Both are "" when the value is
                // null.
                if (element.getOptionListId() > 0) {
                    String display;
                    if (dataObject == null) {
                        display = "\"\"";
                    } else {
                        display = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(dataObject)));
                    }

                    String key;
                    if (dataObject == null) {
                        key = "\"\"";
                    } else {
                        key = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(dataObject, true, false, null)));
                    }

                    zcFormula.set(String.format(Locale.US, "ZCDisplayValue_%s = %s", name, display), localEvaluationVal);
                    zcFormula.set(String.format(Locale.US, "%s.ZCDisplayValue_%s = %s", getParentNamePath(), element.getName(), display), localEvaluationVal);
                    zcFormula.set(String.format(Locale.US, "ZCDisplayKey_%s = %s", name, key), localEvaluationVal);
                    zcFormula.set(String.format(Locale.US, "%s.ZCDisplayKey_%s = %s", getParentNamePath(), element.getName(), key), localEvaluationVal);
                }
            } catch (ZCFormulaException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Wraps text in a script Number() call, so "12.5" becomes 12.5, and text that is not a number
     * becomes NaN in the script instead of breaking its syntax.
     */
    private static String toJavascriptNumber(String value) {
        return "Number(\"" + Util.escapeForJavascript(value) + "\")";
    }

    public String getParentNamePath() {
        return mParentNamePath;
    }

    /**
     * Builds an intent for the element's attachment link. Each ${expression} is evaluated as
     * script and replaced by its URL-encoded text; an expression that fails, or gives null or "",
     * stays as written. For example ${name}.pdf, with name giving "a b", becomes a+b.pdf. Local
     * media files open through a FileProvider, valid remote media URLs start a download, and other
     * web URLs open in a viewer.
     */
    public Intent getAttachmentIntent(Context context, ZCElement element) {
        Intent intent = null;
        String url = element.getAttachmentLink();
        // Splitting on ${ leaves each expression at the start of a piece, ending at the first }.
        for (String link : url == null ? new String[0] : url.split("\\$\\{")) {
            int terminator = link.indexOf("}");
            if (terminator != -1) {
                String eval = link.substring(0, terminator);

                try {
                    Object obj = zcFormula.eval(eval);
                    if (obj != null && !obj.equals("")) {
                        String fileName = org.mozilla.javascript.Context.toString(obj);
                        url = url.replace("${" + eval + "}", URLEncoder.encode(fileName, "UTF-8"));
                    }
                } catch (ZCFormulaException e) {
                    Log.e("PageEditController", e.getMessage());
                } catch (UnsupportedEncodingException e) {
                    Log.e("PageEditController", e.getMessage());
                }
            }
        }

        if (url != null) {
            // The extension is the text after the last dot, in lower case. A link without a dot
            // uses the whole link as its extension.
            String fileExtension = url.substring(url.lastIndexOf(".") + 1).toLowerCase();
            switch (fileExtension) {
                case "jpg":
                case "jpeg":
                case "png":
                case "mov":
                case "mp4":
                case "pdf":
                case "html":
                    // Media links are tried as a local file path first.
                    File file = new File(url);
                    if (file.exists()) {
                        intent = createIntentForExistingFile(file, context, fileExtension);
                        mShouldDownloadAttachment = false;
                    } else {
                        if (URLUtil.isValidUrl(url)) {
                            // For a valid remote URL, an empty intent is returned and the download
                            // is requested from the listener. An invalid URL leaves the intent
                            // null.
                            intent = new Intent();
                            mShouldDownloadAttachment = true; // suppresses the invalid URL toast while downloading
                            mDownloadMediaListener.shouldDownloadMedia(url, element.getReferenceId1(), element.getPrimaryKey());
                        }
                    }
                    break;
                default:
                    if (url.startsWith("www") && Patterns.WEB_URL.matcher(url).matches()) {
                        url = "http://" + url;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    } else if (Patterns.WEB_URL.matcher(url).matches()) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    mShouldDownloadAttachment = false;
                    break;
            }
        }
        return intent;
    }

    private Intent createIntentForExistingFile(File file, Context context, String fileExtension) {
        Intent intent;
        Uri fileUri = FileProvider.getUriForFile(context, Constants.PROVIDER_AUTHORITY, file);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (fileExtension) {
            case "jpeg":
            case "jpg":
            case "png":
                intent.setDataAndType(fileUri, "image/*");
                break;
            default:
                intent.setData(fileUri);
        }

        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    public long getPageId() {
        return mPageId;
    }

    public long getRecordId() {
        return mRecordId;
    }

    /**
     * Stores a BlueTherm reading on the element recorded by createView and refreshes that row.
     * createView must have built the type 41 row first, because the element id is null until then.
     */
    public void saveTempData(Object dataObject) {
        saveObject(dataObject, btConnectionElementId);
        if (mDataChangedListener != null) {
            mDataChangedListener.onDataChanged(btConnectionElementPosition);
        }

    }

    public int getTempPosition() {
        return btConnectionElementPosition;
    }

    /**
     * Entries keyed by element id are saved immediately and taken out of the map. The map
     * element's string keys stay for createView and updateView. The map is the caller's object.
     */
    public void setURLValueMap(HashMap<Object, String> value) {
        URLValueMap = value;

        // Iterates over a copy of the key set, so entries can be removed during the loop.
        for (Object key : new ArrayList<>(URLValueMap.keySet())) {
            if (key instanceof Long) {
                saveObject(getURLValue((Long) key, URLValueMap.remove(key)), (Long) key);
            }
        }
    }

    /**
     * A link value as its element keeps it: URL-decoded, so "a%20b" and "a+b" both give "a b",
     * and a number for number, range and counter elements (text that is no number stays text).
     */
    private Object getURLValue(long elementId, String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ZCElement element = mElementDictionary.get(elementId);
        element.load();
        // "12" becomes 12.0 here.
        if (element.getDataType() == 2 || element.getDataType() == 10 || element.getDataType() == 46) {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns the list the controller appends to, not a copy.
     */
    public ArrayList<Integer> getAudioElementPositions() {
        return mAudioElementPositions;
    }

    public void setPermissionsCallback(PermissionsNeededCallback callback) {
        mCallback = callback;
    }

    /**
     * Read by isEnabled and updateView. Rows already bound do not change until they are bound
     * again.
     */
    public void setShouldDisableAllAudioElements(boolean shouldDisable) {
        mShouldDisableAllAudioElements = shouldDisable;
    }

    public boolean shouldDisableAllAudioElements() {
        return mShouldDisableAllAudioElements;
    }

    public boolean shouldDownloadAttachment() {
        return mShouldDownloadAttachment;
    }

    /**
     * Returns the map itself, not a copy, so changes made by callers affect what savePageData
     * stores.
     */
    public HashMap<Long, ZCTimer> getTimers() {
        return timers;
    }

    /**
     * Returns a copy, so callers can iterate over it while the timer map changes.
     */
    public List<ZCTimer> getTimersList() {
        return new ArrayList<>(timers.values());
    }

    /**
     * True when no timer is active, which includes the case where there are no timers.
     */
    public boolean allTimersAreStopped() {
        boolean allTimersAreStopped = true;
        for (ZCTimer timer : getTimersList()) {
            if (timer.isActive()) {
                allTimersAreStopped = false;
            }
        }
        return allTimersAreStopped;
    }

    public TimerCallbacks getTimerCallbacks() {
        return mTimerCallbacks;
    }

    public boolean isSubform() {
        return mIsSubform;
    }

    /**
     * Set by the caller. It is used when a type 41 change evaluates its dependents again.
     */
    public void setIsSubform(boolean isSubform) {
        mIsSubform = isSubform;
    }

    /**
     * Set by loadPageData when a dynamic value calls getNextSequence().
     */
    public boolean isTrackSequence() {
        return mTrackSequence;
    }

    /**
     * Becomes true once savePageData has been called with isDraft true, and this class never
     * resets it.
     */
    public boolean isSavedAsDraft() {
        return mSavedAsDraft;
    }

    /**
     * Implemented by the owner of the list: the form without arguments redraws everything, and the
     * index form redraws one list position.
     */
    public interface DataChangedListener {
        void onDataChanged();

        void onDataChanged(int index);
    }

    /**
     * Filled by getItemEditIntent and read through getEditingInfo. Each call overwrites all three
     * fields.
     */
    static public class EditingInfo {
        public Object dataObject;
        public ZCElement element;
        public PageEditController controller;
    }

}
