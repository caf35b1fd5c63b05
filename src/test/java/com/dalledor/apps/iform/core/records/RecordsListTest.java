/*
 * Checks the inspection form's records screen. It covers how rows and their status icons appear
 * for records in different states, and which intents the add button and a tapped row send to the
 * editor. It also checks that a pull-to-refresh syncs records to the server. Records are written
 * straight into the database through RecordsScreen before the screen opens, so its first load
 * lists them. The status helper reports which drawable resource a row's status icon was created
 * from.
 */
package com.dalledor.apps.iform.core.records;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.data.ZCDataRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static com.dalledor.apps.iform.core.records.RecordsScreen.INSPECTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records of a form as listed, handed to the editor, and synced by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class RecordsListTest {

    @Test
    public void listsDraftCompleteUploadedAndAssignedRecords() throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        // record(false, 0, ...) saves a complete record that is not yet uploaded; markDownloaded
        // then flags it as downloaded from the server, which gives the assigned case.
        RecordsScreen.markDownloaded(RecordsScreen.record(false, 0, "Assigned yard"));
        RecordsScreen.record(true, 0, "Draft yard");
        RecordsScreen.record(false, 0, "Complete yard");
        RecordsScreen.record(false, 100, "Uploaded yard");
        PagesActivity pages = RecordsScreen.open(forms, INSPECTION);

        // Row 0 is the header: the form's instructions, then the field labels. Each record row
        // starts with an empty first field, followed by the site name and the status.
        assertArrayEquals(new String[]{"Walk the site, then fill in each section.|Site name|Status", "|Assigned yard|OK",
                "|Draft yard|OK", "|Complete yard|OK", "|Uploaded yard|OK"}, RecordsScreen.rows(pages));
        // The icons follow the rows in save order for rows 1 to 4: downloaded, draft, waiting,
        // done.
        int[] icons = {R.drawable.record_download, R.drawable.record_draft, R.drawable.record_wait, R.drawable.record_done};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], status(pages, i + 1));
        }
    }

    @Test
    public void newAndTappedRecordsHandOnToTheEditor() throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        long id = RecordsScreen.record(true, 0, "Gate 2");
        PagesActivity pages = RecordsScreen.open(forms, INSPECTION);

        // The floating button asks the editor for a new record with request code 0. Tapping a
        // row's second field then opens that record for editing with request code 1.
        pages.findViewById(R.id.fab_pages_activity).performClick();
        ShadowActivity.IntentForResult add = shadowOf(pages).getNextStartedActivityForResult();
        ((RecyclerView) RecordsScreen.row(pages, 1).findViewById(R.id.rv_data_fields)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(pages).getNextStartedActivityForResult();

        assertEquals(PageEditActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(0, add.requestCode);
        assertEquals(-999, add.intent.getLongExtra("RecordId", 0));
        assertEquals(INSPECTION, add.intent.getLongExtra("PageId", 0));
        assertEquals("inspection", add.intent.getStringExtra("ParentNamePath"));
        assertEquals(1, edit.requestCode);
        assertEquals(id, edit.intent.getLongExtra("RecordId", 0));
        // Position is the record's index among the records: 0 for the first record, even though it
        // sits in row 1 below the header.
        assertEquals(0, edit.intent.getIntExtra("Position", -1));
    }

    @Test
    public void swipeDownSyncsTheRecords() throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        // A site name unique to this run lets the final check find this record among whatever the
        // server already holds.
        String site = "Swipe yard " + System.nanoTime();
        RecordsScreen.record(false, 0, site);
        PagesActivity pages = RecordsScreen.open(forms, INSPECTION);

        // The pull ends in an animation that calls the screen's refresh listener; the host draws no frames to
        // run it, so the listener is called as that animation's end does.
        SwipeRefreshLayout swipe = pages.findViewById(R.id.swipe_refresh_record_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The server is checked only once row 1 shows the done icon, which is the condition this
        // waits on.
        StandIns.idleUntil(() -> status(pages, 1) == R.drawable.record_done);

        assertTrue(StandIns.startServer().records().toString().contains(site));
    }

    /**
     * Positions count the header as 0. The value returned is the drawable resource id the icon
     * came from, so it is compared with R.drawable ids.
     */
    private static int status(PagesActivity pages, int position) {
        ImageView status = RecordsScreen.row(pages, position).findViewById(R.id.record_list_item_record_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
