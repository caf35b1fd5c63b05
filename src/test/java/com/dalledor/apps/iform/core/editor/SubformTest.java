/*
 * Checks the work order's Parts subform. While the parent is being edited, Parts opens the child
 * records list, whose empty state starts a new child record; a second child is added with the FAB.
 * Deleting one child by long press must leave the Parts count and the script's parts array with
 * one item. The remaining child must be stored under the parent record, and once the parent is
 * complete, Parts opens nothing.
 */
package com.dalledor.apps.iform.core.editor;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.records.RecordsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The work order's Parts subform (the inspection items page). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SubformTest {

    /** While editing, Parts opens the child list and child records; a deleted one leaves the count and the script array; a complete record's Parts opens nothing. */
    @Test
    public void childRecordIsAddedAndCounted() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String customer = "Parts " + System.nanoTime();
        type(edit, "Customer", customer);
        // Tapping Parts while editing opens the child records list, which starts a child editor
        // because it is empty.
        PagesActivity children = (PagesActivity) tap(edit, "Parts");
        PageEditActivity child = editor();
        type(child, "Item", "Ladder");
        assertTrue(menu(child, R.id.page_edit_action_save));
        returnTo(children, child);
        children.findViewById(R.id.fab_pages_activity).performClick();
        PageEditActivity second = editor();
        type(second, "Item", "Hard hats");
        assertTrue(menu(second, R.id.page_edit_action_save));
        returnTo(children, second);
        // Long-presses the row whose text is "Ladder||" and picks Delete from its menu.
        RecordsScreen.longPress(children, Arrays.asList(RecordsScreen.rows(children)).indexOf("Ladder||"), "Delete");
        children.onBackPressed();
        // Handing the child list's result back makes the parent refresh the Parts count and the
        // script array.
        returnTo(edit, children);
        assertEquals("1", shown(edit, "Parts"));
        assertEquals("Hard hats", ZCFormula.getInstance().eval("work_order.parts[0].item"));
        assertTrue(menu(edit, R.id.page_edit_action_save));
        returnTo(pages, edit);
        String parent = recordWith(1401, customer);
        // Element 1101 is the child's Item field; the surviving child's PARENT_ID must be the
        // parent record's id.
        assertEquals(parent, query("SELECT PARENT_ID FROM ZCDataRecord WHERE ID=?", recordWith(1101, "Hard hats")));

        PageEditActivity again = openRecord(pages, customer);
        // The parent is saved complete, so on reopening Parts starts no screen.
        assertNull(tap(again, "Parts"));
    }
}
