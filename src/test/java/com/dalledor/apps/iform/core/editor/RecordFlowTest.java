package com.dalledor.apps.iform.core.editor;

import androidx.test.espresso.idling.CountingIdlingResource;

import com.dalledor.apps.iform.core.PageEditControllerIdlingResource;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stub.server.StubServer;

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening, saving and leaving records: records list → editor → database → server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class RecordFlowTest {

    /** The empty list opens a new record; saved complete it is stored, listed and sent by a sync; the FAB opens the next. */
    @Test
    public void newRecordSavedCompleteIsStoredListedAndUploaded() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String customer = "Acme " + System.nanoTime();
        type(edit, "Customer", customer);
        type(edit, "Hours", "6");
        // menu is true only when the editor closed, which a complete save with a customer does.
        assertTrue(menu(edit, R.id.page_edit_action_save));
        // The list receives the editor's result, as it would on Android.
        returnTo(pages, edit);

        String recordId = recordWith(1401, customer);
        // IS_DRAFT is "0" for a complete save and "1" for a draft.
        assertEquals("0", query("SELECT IS_DRAFT FROM ZCDataRecord WHERE ID=?", recordId));
        assertEquals("6", query("SELECT VALUE_NUM FROM ZCDataField WHERE RECORD_ID=? AND ELEMENT_ID=1402", recordId));
        // A complete record reopens read-only, so tapping Hours opens no screen and nextActivity
        // returns null.
        assertNull(tap(openRecord(pages, customer), "Hours"));

        shadowOf(pages).clickMenuItem(R.id.activity_page_list_action_sync);
        // startServer returns the instance signIn already started, so records() holds what this
        // sync uploaded.
        StubServer server = StandIns.startServer();
        // The upload runs in the background; idleUntil keeps the main looper running until the
        // customer reaches the server.
        StandIns.idleUntil(() -> server.records().toString().contains(customer));
        for (Map<String, Object> record : server.records()) {
            if (record.toString().contains(customer)) {
                assertTrue(record.get("FIELDS").toString().contains("ELEMENT_ID=1402, VALUE=6"));
            }
        }
        pages.findViewById(R.id.fab_pages_activity).performClick();
        // The editor opened by the FAB carries RecordId -999; reading 0 would mean the extra was
        // not set.
        assertEquals(-999, editor().getIntent().getLongExtra("RecordId", 0));
    }

    /** A draft keeps its values without the required field and reopens editable with them loaded. */
    @Test
    public void draftReopensEditableWithItsValues() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String note = "Draft " + System.nanoTime();
        type(edit, "Hours", "9.5");
        type(edit, "Overtime reason", note);
        // The draft saves and the editor closes even though the required Customer is still empty.
        assertTrue(menu(edit, R.id.page_edit_action_save_draft));
        returnTo(pages, edit);
        // 1405 is the Overtime reason element, shown because the hours pass 8.
        assertEquals("1", query("SELECT IS_DRAFT FROM ZCDataRecord WHERE ID=?", recordWith(1405, note)));

        // With no customer, the record is found by the cell showing its hours.
        PageEditActivity again = openRecord(pages, "9.5");
        assertEquals("9.5", shown(again, "Hours"));
        assertEquals(note, shown(again, "Overtime reason"));
        // The Save action is offered, so the draft reopened editable.
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.page_edit_action_save).isVisible());
        CountingIdlingResource loading = ReflectionHelpers.getStaticField(PageEditControllerIdlingResource.class, "sCountingIdlingResource");
        // The counting resource is idle only once every load the editor counted has ended.
        assertTrue(loading.isIdleNow());
    }

    /** Back from a new record keeps nothing, and the list it opened from closes with it. */
    @Test
    public void backFromNewRecordKeepsNothing() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String customer = "Dropped " + System.nanoTime();
        type(edit, "Customer", customer);
        // Back on a new record with a typed customer must end the editor without saving.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        returnTo(pages, edit);
        assertNull(recordWith(1401, customer));
        // The list opened straight into this new record because it was empty, so it closes as
        // well.
        assertTrue(pages.isFinishing());
    }
}
