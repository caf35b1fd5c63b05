/*
 * Covers three upkeep paths of the forms screen: the database index upgrade prompt, forms flagged
 * as broken, and view links that open a record editor. Link tests go through openLink, which hands
 * an ACTION_VIEW intent to SplashActivity and follows every activity started after it to the last
 * one, which must be a PageEditActivity. savedValue reads a saved element value back from the
 * database through the editor's private controller and record id. Before opening a link, earlier
 * started activities are drained so only the link's chain is followed.
 */
package com.dalledor.apps.iform.core.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.SplashActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Index upgrade prompt, broken forms and links into a form. */
@RunWith(RobolectricTestRunner.class)
public class FormsUpkeepTest {

    /** Forgets activities started so far (a restored screen starts the splash when the process has not run it). */
    private static void forgetStartedActivities() {
        // Each call to getNextStartedActivity removes one queued intent, so the loop empties the
        // queue and stops at the first null.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
    }

    /**
     * Returns null when no dialog has been shown and throws ClassCastException if the latest one
     * is not an AlertDialog.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okOnTheSyncReportOffersTheIndexUpgradeAndRunsIt() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        // A database made before the indexes; the prompt comes once per user in a process.
        EMApplication.getWriteableDatabase().delete("ZCVersion", "TYPE=?", new String[] {"DATABASE_INDEX_VERSION"});
        // Clearing the remembered username makes FormsActivity treat alice as not yet checked in
        // this process.
        ReflectionHelpers.setStaticField(FormsActivity.class, "sLastDatabaseIndexCheckUsername", "");
        // The latest alert at this point is the sync report shown after sign-in; its positive
        // button leads on to the upgrade prompt.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idleUntil(() -> "Database upgrade".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        // On the upgrade prompt the negative button is the one that starts the upgrade, and the
        // next alert reports that it finished.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIns.idleUntil(() -> "The database was upgraded.".equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        assertTrue(EMApplication.getDatabaseHelper().isDatabaseIndexUpdated());
    }

    @Test
    public void formWithAMissingOptionListIsFlaggedAndWillNotOpen() throws Exception {
        FormsActivity first = StandIns.signIn("alice", "alice-pass");
        // commit writes synchronously, so the activity built below already sees the validation
        // switched on.
        PreferenceManager.getDefaultSharedPreferences(first).edit().putBoolean("validateFormStructure", true).commit();
        // An option list whose download did not finish.
        EMApplication.getWriteableDatabase().execSQL("UPDATE ZCOptionList SET STRUCTURE_STATUS=-2 WHERE OPTION_LIST_ID=?", new Object[] {201});
        // A fresh FormsActivity runs the structure check on start; the signed-in one would not see
        // the changed option list.
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class).setup().get();
        // The sync handler field turning null is taken as the end of the start-up sync, after
        // which the report alert exists.
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms, "mSyncHandler") == null);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("Some forms have an invalid structure."));
        assertEquals(View.VISIBLE, forms.findViewById(R.id.form_invalid_textview).getVisibility());
        GridView grid = forms.findViewById(R.id.form_grid);
        // Builds the first tile straight from the adapter, so no layout pass is needed to inspect
        // its cover.
        View inspection = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, inspection.findViewById(R.id.form_missing_cover).getVisibility());
        // Drains earlier starts so that the null from nextActivity below proves the tap started
        // nothing.
        forgetStartedActivities();
        shadowOf(grid).performItemClick(0);
        assertEquals("inspection is broken and cannot be opened. Sync to repair it.", ShadowToast.getTextOfLatestToast());
        assertNull(StandIns.nextActivity());
    }

    @Test
    public void linkInTheLaunchIntentOpensTheRecordInTheEditor() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        ZCDataRecord record = new ZCDataRecord(-1L);
        // The record is inserted first and then given its fields; save writes them back.
        record.insertIntoDatabase();
        record.setPageId(101);
        // The server id matches the link's recordid, which is how the link finds this local
        // record.
        record.setServerId(777001);
        // 100 is the upload status SyncTest reads after a successful upload, so the record counts
        // as already on the server.
        record.setUploadStatus(100);
        record.setModifiedDate(new Date());
        record.save();
        Activity editor = openLink("iformcore://?pageid=101&action=edit&recordid=777001&Site_Name=Gate+B");
        // The link's recordid 777001 is resolved to the local primary key before the editor is
        // started.
        assertEquals(record.getPrimaryKey(), editor.getIntent().getLongExtra("RecordId", 0));
        // The intent keeps the link's values with lower-cased keys and still undecoded:
        // "Site_Name=Gate+B" arrives as "site_name" -> "Gate+B".
        assertEquals("Gate+B", ((Map<?, ?>) editor.getIntent().getSerializableExtra("URLValue")).get("site_name"));
    }

    @Test
    public void linkValuesAreSavedDecodedAndNumbersAsNumbers() throws Exception {
        StandIns.signIn("bob", "bob-pass");
        // Page 105's customer, hours and effort parameters land in elements 1401, 1402 and 1413.
        PageEditActivity editor = openLink("iformcore://?pageid=105&action=new&customer=Pier+9+Chandlery&hours=4&effort=7");
        // Saving the draft writes the values to the database, where savedValue reads them.
        shadowOf(editor).clickMenuItem(R.id.page_edit_action_save_draft);
        // On save "Pier+9+Chandlery" is decoded to spaces, and the numeric text "4" and "7" is
        // stored as the doubles 4.0 and 7.0.
        assertEquals("Pier 9 Chandlery", savedValue(editor, 1401));
        assertEquals(4.0, savedValue(editor, 1402));
        assertEquals(7.0, savedValue(editor, 1413));
    }

    @Test
    public void linkFillsTheMapFeatureFromTheFeatureKeys() throws Exception {
        StandIns.signIn("bob", "bob-pass");
        // "%20" in feature_name decodes to a space, giving "Valve 12"; the remaining keys fill one
        // map value in element 1602.
        PageEditActivity editor = openLink("iformcore://?pageid=107&action=new&feature_name=Valve%2012"
                + "&objectId=V-12&featureId=7f3c&latitude=51.5101&longitude=-0.1340");
        shadowOf(editor).clickMenuItem(R.id.page_edit_action_save_draft);
        assertEquals("Valve 12", savedValue(editor, 1601));
        ZCMap feature = (ZCMap) savedValue(editor, 1602);
        // objectId becomes the feature's object id and featureId its global id.
        assertEquals("V-12", feature.getObjectId());
        assertEquals("7f3c", feature.getGlobalId());
        assertEquals(-0.1340, feature.getLocation().getLongitude(), 1e-9);
    }

    /** Hands the link to the splash screen as the system does and follows each screen it starts to the editor. */
    private static PageEditActivity openLink(String uri) throws Exception {
        // Targets SplashActivity directly, as the launcher would for a view intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        forgetStartedActivities();
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        Activity editor = null;
        // Keeps the last activity started in the chain; the loop ends when nextActivity returns
        // null.
        for (Activity next = StandIns.nextActivity(); next != null; next = StandIns.nextActivity()) {
            editor = next;
        }
        assertTrue(editor instanceof PageEditActivity);
        return (PageEditActivity) editor;
    }

    /**
     * The editor's private controller and its record id say which record the draft was saved to.
     */
    private static Object savedValue(PageEditActivity editor, long elementId) {
        Object controller = ReflectionHelpers.getField(editor, "mController");
        ZCDataField field = ZCDataField.getDataFieldForRecord(ReflectionHelpers.getField(controller, "mRecordId"), elementId);
        // getDataFieldForRecord can return null when no field exists, so an element the link did
        // not fill fails here with a NullPointerException.
        field.load();
        return field.getValue();
    }
}
