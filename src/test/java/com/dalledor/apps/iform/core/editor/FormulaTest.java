package com.dalledor.apps.iform.core.editor;

import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The work order's formula, condition, dynamic label and checks as values are typed in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class FormulaTest {

    /** Total = hours × rate follows each change, the label shows it, overtime appears past 8 hours; the next record starts afresh. */
    @Test
    public void formulaLabelAndConditionFollowTypedValues() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        assertNull(row(edit, "Overtime reason"));
        type(edit, "Hours", "10");
        assertNotNull(row(edit, "Overtime reason"));
        type(edit, "Rate", "7.5");
        assertEquals("75", shown(edit, "Total"));
        type(edit, "Hours", "4");
        assertEquals("30", shown(edit, "Total"));
        assertEquals("Amount due: 30", ((TextView) row(edit, "Amount due").findViewById(R.id.element_label)).getText().toString());
        assertNull(row(edit, "Overtime reason"));

        assertTrue(menu(edit, R.id.page_edit_action_save_draft));
        returnTo(pages, edit);
        pages.findViewById(R.id.fab_pages_activity).performClick();
        assertEquals("0", shown(editor(), "Total"));
    }

    /** A complete save lacking the required customer and failing the hours check is refused with both messages and kept as a draft. */
    @Test
    public void completeSaveIsRefusedWithTheFormsMessages() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        type(edit, "Hours", "30");
        assertFalse(menu(edit, R.id.page_edit_action_save));
        String message = dialogMessage();
        assertTrue(message, message.contains("Customer is required."));
        assertTrue(message, message.contains("Hours cannot pass 24, got 30"));
        assertEquals("1", query("SELECT IS_DRAFT FROM ZCDataRecord WHERE ID=(SELECT MAX(RECORD_ID) FROM ZCDataField WHERE ELEMENT_ID=1402)"));

        type(edit, "Hours", "8");
        type(edit, "Customer", "Checked " + System.nanoTime());
        assertTrue(menu(edit, R.id.page_edit_action_save));
        returnTo(pages, edit);
    }
}
