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

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The work order's Parts subform (the inspection items page). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SubformTest {

    /** J23: while editing, Parts opens the child list and a child record; the count comes back to the row; a complete record's Parts opens nothing. */
    @Test
    public void childRecordIsAddedAndCounted() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String customer = "Parts " + System.nanoTime();
        type(edit, "Customer", customer);
        PagesActivity children = (PagesActivity) tap(edit, "Parts");
        PageEditActivity child = editor();
        type(child, "Item", "Ladder");
        assertTrue(menu(child, R.id.page_edit_action_save));
        returnTo(children, child);
        children.onBackPressed();
        returnTo(edit, children);
        assertEquals("1", shown(edit, "Parts"));
        assertEquals("Ladder", ZCFormula.getInstance().eval("work_order.parts[0].item"));
        assertTrue(menu(edit, R.id.page_edit_action_save));
        returnTo(pages, edit);
        String parent = recordWith(1401, customer);
        assertEquals(parent, query("SELECT PARENT_ID FROM ZCDataRecord WHERE ID=?", recordWith(1101, "Ladder")));

        PageEditActivity again = openRecord(pages, customer);
        assertNull(tap(again, "Parts"));
    }
}
