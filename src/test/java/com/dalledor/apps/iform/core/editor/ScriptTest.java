package com.dalledor.apps.iform.core.editor;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.data.ZCFormula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.StubServer;

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work order's page script, its saved state, a script request to the server and the sequence counter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ScriptTest {

    /** The page script's function computes the total; the page object is saved with the record and restored on reopening. */
    @Test
    public void pageScriptRunsAndItsStateIsSavedAndRestored() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String customer = "Script " + System.nanoTime();
        type(edit, "Customer", customer);
        type(edit, "Hours", "2");
        type(edit, "Rate", "3.5");
        assertEquals("7", shown(edit, "Total"));
        String job = shown(edit, "Job number");
        assertTrue(menu(edit, R.id.page_edit_action_save));
        returnTo(pages, edit);
        String state = query("SELECT JAVASCRIPT_STATE FROM ZCDataRecord WHERE ID=?", recordWith(1401, customer));
        assertTrue(state, state.contains("\"job\":" + job) && state.contains("\"total\":7"));

        // "job" is set only by the job number's formula, which a stored value does not re-run.
        ZCFormula.getInstance().eval("work_order.job = 0");
        openRecord(pages, customer);
        assertEquals(Double.valueOf(job), ZCFormula.getInstance().eval("work_order.job"));
    }

    /** A formula's XMLHttpRequest fetches the site note from the server, line breaks kept. */
    @Test
    public void scriptRequestFetchesFromTheServer() throws Exception {
        openWorkOrders();
        assertEquals("Gate code at reception\nKeys at the desk", shown(editor(), "Site note"));
    }

    /** Sequence numbers handed to saved records are kept, so a later start of the script engine goes on from them. */
    @Test
    public void sequenceGoesOnAfterTheEngineStartsAgain() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        int job = Integer.parseInt(shown(edit, "Job number"));
        String customer = "Sequence " + System.nanoTime();
        type(edit, "Customer", customer);
        assertTrue(menu(edit, R.id.page_edit_action_save));
        returnTo(pages, edit);
        // A sync ends by setting up the script engine's user variables again, the counter among them.
        shadowOf(pages).clickMenuItem(R.id.activity_page_list_action_sync);
        StubServer server = StandIns.startServer();
        StandIns.idleUntil(() -> server.records().toString().contains(customer));
        StandIns.idleUntil(() -> pages.getSupportFragmentManager().findFragmentByTag("sync_dialog_fragment") == null);
        pages.findViewById(R.id.fab_pages_activity).performClick();
        assertEquals(String.valueOf(job + 1), shown(editor(), "Job number"));
    }
}
