/*
 * Follows a record's subform from the record editor. A draft inspection record gets one item
 * record under its Items element, and tapping the record's row opens the editor. Tapping the Items
 * row there opens a records screen for subform page 102. The test checks that list and that the
 * sync action is hidden. It also checks that duplicating an item raises the count the parent
 * editor holds for element 1018.
 */
package com.dalledor.apps.iform.core.records;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.widget.PageEditController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.dalledor.apps.iform.core.records.RecordsScreen.INSPECTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A record's subform records, opened from its row in the record editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SubformRecordsTest {

    @Test
    public void subformRecordsListAndDuplicateUnderTheEditedRecord() throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        // item saves the subform record with parent element 1018 under the new record, with
        // quantity 3 and no condition.
        RecordsScreen.item(RecordsScreen.record(true, 0, "Depot"), "Hose reel", 3);
        PagesActivity records = RecordsScreen.open(forms, INSPECTION);
        ((RecyclerView) RecordsScreen.row(records, 1).findViewById(R.id.rv_data_fields)).getChildAt(1).performClick();
        PageEditActivity editor = (PageEditActivity) StandIns.nextActivity();
        ListView fields = editor.findViewById(R.id.page_edit_list);
        View items = fields.findViewWithTag("Items");
        fields.performItemClick(items, fields.getPositionForView(items), 0);
        PagesActivity subform = (PagesActivity) StandIns.nextActivity();

        assertEquals(102, subform.getIntent().getLongExtra("PageId", 0));
        // The subform header holds only labels, and the missing condition shows as an empty last
        // field.
        assertArrayEquals(new String[]{"Item|Quantity|Condition", "Hose reel|3|"}, RecordsScreen.rows(subform));
        assertFalse(shadowOf(subform).getOptionsMenu().findItem(R.id.activity_page_list_action_sync).isVisible());

        RecordsScreen.longPress(subform, 1, "Duplicate");
        assertArrayEquals(new String[]{"Item|Quantity|Condition", "Hose reel|3|", "Hose reel|3|"},
                RecordsScreen.rows(subform));
        PageEditController parent = PageEditController.getEditingInfo().controller;
        // After the duplicate, the editing parent record's value for element 1018, the element
        // that RecordsScreen.item saves items under, must count both item records.
        assertEquals(2, ((Number) parent.getDataValue(1018)).intValue());
    }
}
