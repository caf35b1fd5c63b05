/*
 * Runs sync from the forms screen and checks its effects on the server's records, on the local
 * database and on the screen. Records are written straight to the database with newInspection and
 * setField as completed page-101 records, then synced from the menu, from a pull-to-refresh, or on
 * activity start. awaitSync waits until the activity's private sync handler is cleared, and each
 * check comes after that wait. serverRecordWith finds an uploaded record by its site name, which
 * gets a System.nanoTime suffix so names stay unique across tests.
 */
package com.dalledor.apps.iform.core.forms;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.server.ServerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync from the forms screen against the server stand-in: upload, download, cancel, notification. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** A completed inspection record, as the record editor saves it. */
    private static ZCDataRecord newInspection(String siteName, String inspector) {
        // Inserted first so the record has a primary key before its fields point at it;
        // setIsDraft(false) marks it completed so sync uploads it.
        ZCDataRecord record = new ZCDataRecord(-1L);
        record.insertIntoDatabase();
        record.setPageId(101);
        record.setModifiedDate(new Date());
        record.setIsDraft(false);
        record.save();
        // Element 1001 holds the site name and 1005 the inspector; a null inspector is stored as a
        // null value.
        setField(record, 1001, siteName);
        setField(record, 1005, inspector);
        return record;
    }

    /**
     * The page id is always set to 101, so this helper only suits inspection records.
     */
    private static void setField(ZCDataRecord record, long elementId, String value) {
        ZCDataField field = ZCDataField.getDataFieldForRecord(record.getPrimaryKey(), elementId);
        if (field == null) {
            field = new ZCDataField();
            field.insertIntoDatabase();
            field.setPageId(101);
            field.setElementId(elementId);
            field.setRecordId(record.getPrimaryKey());
        } else {
            // An existing field is loaded first so save starts from its stored row and only the
            // value changes.
            field.load();
        }
        field.setValue(value);
        field.save();
    }

    private static Map<String, Object> serverRecordWith(String siteName) throws Exception {
        // Returns the first server record that has any field whose VALUE equals siteName, or null
        // when none does.
        for (Map<String, Object> record : StandIns.startServer().records()) {
            for (Object field : (List<?>) record.get("FIELDS")) {
                if (siteName.equals(((Map<?, ?>) field).get("VALUE"))) {
                    return record;
                }
            }
        }
        return null;
    }

    private static void awaitSync(FormsActivity forms) throws InterruptedException {
        // The sync handler field turning null is the test's sign that the sync finished.
        StandIns.idleUntil(() -> ReflectionHelpers.getField(forms, "mSyncHandler") == null);
    }

    private static void swipe(FormsActivity forms) {
        SwipeRefreshLayout swipe = forms.findViewById(R.id.swipe__refresh_forms_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    @Test
    public void menuSyncUploadsANewRecordAndSwipeSyncUploadsItsChange() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        String site = "Quarry " + System.nanoTime();
        ZCDataRecord record = newInspection(site, null);
        // A draft's photo that came from the server stays there when another record goes up.
        ZCDataRecord draft = newInspection("Draft " + site, null);
        draft.setIsDraft(true);
        draft.save();
        // Raw inserts give the draft a field of type 3 and a blob row that holds only a download
        // URL on the server's host, linked by the row id insert returns.
        ContentValues photo = new ContentValues();
        photo.put("RECORD_ID", draft.getPrimaryKey());
        photo.put("FIELD_TYPE", 3);
        ContentValues link = new ContentValues();
        link.put("DATA_FIELD_ID", EMApplication.getWriteableDatabase().insert("ZCDataField", null, photo));
        String photoUrl = "https://" + ServerProxy.getInstance().getServerName() + "/exzact/files/site.png";
        link.put("DOWNLOAD_URL", photoUrl);
        EMApplication.getWriteableDatabase().insert("ZCDataFieldBlob", null, link);
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync);
        awaitSync(forms);
        // The file behind the draft's URL still answers 200 after the other record's upload.
        assertEquals(200, ((HttpURLConnection) new URL(photoUrl).openConnection()).getResponseCode());
        Map<String, Object> sent = serverRecordWith(site);
        assertNotNull(sent);
        record.load();
        // 100 is the status a record has after a successful upload.
        assertEquals(100, record.getUploadStatus());

        setField(record, 1001, site + " east");
        // Resetting the status to 0 marks the edited record for upload again.
        record.setUploadStatus(0);
        record.save();
        swipe(forms);
        awaitSync(forms);
        // The same SERVER_ID means the change updated the existing server record instead of adding
        // one.
        assertEquals(sent.get("SERVER_ID"), serverRecordWith(site + " east").get("SERVER_ID"));
    }

    @Test
    public void syncOnStartDownloadsAFormTheDeviceLacks() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        // Removing page 104 locally leaves the device without one of alice's forms, which the
        // start-up sync then fetches.
        EMApplication.getWriteableDatabase().delete("ZCPage", "ID=?", new String[] {"104"});
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class).setup().get();
        awaitSync(forms);
        // The sync report counts the single form it had to download.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Downloaded 1 form\n"));
        // The grid is back to the two tiles alice has.
        assertEquals(2, ((android.widget.GridView) forms.findViewById(R.id.form_grid)).getAdapter().getCount());
    }

    @Test
    public void assignedRecordComesDownAndItsAssignmentIsRemovedWhenDownloadRecordsIsOn() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        PreferenceManager.getDefaultSharedPreferences(forms).edit()
                .putBoolean("downloadRecords", true).putBoolean("deleteOnUpload", true).commit();
        String site = "Depot " + System.nanoTime();
        // The record names alice as inspector, so after upload it comes back to her as an assigned
        // record.
        newInspection(site, "alice");
        swipe(forms);
        awaitSync(forms);
        int serverId = (Integer) serverRecordWith(site).get("SERVER_ID");
        // Maps the server id, for page 101, back to the local primary key of the downloaded copy.
        ZCDataRecord local = new ZCDataRecord(ZCDataRecord.getRecordIdWithServerId(serverId, 101));
        local.load();
        assertTrue(local.isDownloadedFromServer());
        ZCDataField siteName = local.getDataField(1001);
        siteName.load();
        assertEquals(site, siteName.getValue());
        // The two counts for page 103 are summed, so the check holds however its records split
        // between the latest modified date and older ones.
        assertEquals(3, ZCDataRecord.getLookupRecordCountLatestModifiedDate(103)
                + ZCDataRecord.getLookupRecordCountOlderThanLatestModifiedDate(103));
        // No assignment header on the server still points at the uploaded record.
        for (Object entry : ServerProxy.getInstance().getHeaderForUser()) {
            assertFalse(String.valueOf(serverId).equals(((Map<?, ?>) entry).get("SERVER_RECORD_ID")));
        }
    }

    @Test
    public void backOnTheProgressDialogCancelsTheSync() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Back on the progress dialog is the cancel path; the test then waits for the sync to wind
        // down.
        progress.onBackPressed();
        awaitSync(forms);
        assertFalse(progress.isShowing());
        // After a cancelled sync the report comes as a dialog fragment under this tag.
        assertNotNull(forms.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment"));
    }

    @Test
    public void syncInTheBackgroundShowsProgressThenFinishedNotification() throws Exception {
        StandIns.signIn("alice", "alice-pass");
        ActivityController<FormsActivity> controller = Robolectric.buildActivity(FormsActivity.class).setup();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits out the start-up sync first so the menu tap starts a new sync.
        awaitSync(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.activity_form_list_action_sync);
        // Pausing puts the screen in the background, where progress moves to a notification.
        controller.pause();
        assertEquals("Synchronizing", shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentTitle());
        awaitSync(controller.get());
        Notification done = manager.getActiveNotifications()[0].getNotification();
        assertEquals("Synchronization finished.", shadowOf(done).getContentText());
        // The tap intent must be immutable and must reopen FormsActivity.
        assertTrue(shadowOf(done.contentIntent).isImmutable());
        assertEquals(FormsActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // Resuming the screen removes the finished notification.
        controller.resume();
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
