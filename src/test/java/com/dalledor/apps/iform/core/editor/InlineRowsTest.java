/*
 * Checks the rows edited in place on the work order editor: the Signed off check box, the Priority
 * choice and the Effort slider. Values set there are saved and read back from the database, are
 * shown again when the record is reopened, and a cleared choice is removed. The second test checks
 * the Priority choice against the High priority fields count and the Task picklist. That picklist
 * offers only the options whose condition holds, read from its screen by taskOptions.
 */
package com.dalledor.apps.iform.core.editor;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalledor.apps.iform.core.editor.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rows edited in place (checkbox, choice, range) and the option lists that follow a choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class InlineRowsTest {

    /**
     * The Priority row's options are its option_list children in order; in these tests index 1 is
     * stored as "medium" and index 2 is High.
     */
    private static CompoundButton choice(Activity edit, int option) {
        return (CompoundButton) ((ViewGroup) row(edit, "Priority").findViewById(R.id.option_list)).getChildAt(option);
    }

    /** Labels the Task picklist offers; the picklist is left with Back. */
    private static List<String> taskOptions(Activity edit) throws Exception {
        Activity picklist = tap(edit, "Task");
        ViewGroup items = picklist.findViewById(R.id.rv_list_select);
        // The picklist's list holds no child views until it is measured and laid out, so it is
        // given a 1080 by 2000 pixel frame first.
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1080, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            labels.add(((TextView) items.getChildAt(i).findViewById(R.id.tv_picklist_label)).getText().toString());
        }
        // Back finishes the picklist, and returnTo passes its result to the editor, leaving the
        // editor ready for the next step.
        picklist.onBackPressed();
        returnTo(edit, picklist);
        return labels;
    }

    /** Inline values are saved, shown again on reopening, and a choice cleared later is removed. */
    @Test
    public void inlineValuesAreSavedShownAgainAndClearable() throws Exception {
        PagesActivity pages = openWorkOrders();
        PageEditActivity edit = editor();
        String customer = "Inline " + System.nanoTime();
        type(edit, "Customer", customer);
        row(edit, "Signed off").findViewById(R.id.element_check_box).performClick();
        choice(edit, 1).performClick();
        View slider = row(edit, "Effort").findViewById(R.id.element_seekbar);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at 70% of the slider's width move it; the value this gives is
        // checked below as "7".
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.7f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, slider.getWidth() * 0.7f, 5, 0));
        assertTrue(menu(edit, R.id.page_edit_action_save));
        returnTo(pages, edit);

        String recordId = recordWith(1401, customer);
        // ifnull reads the text column and falls back to the number column, so check box, choice
        // and range can all be compared as strings.
        String sql = "SELECT ifnull(VALUE_TXT, VALUE_NUM) FROM ZCDataField WHERE RECORD_ID=? AND ELEMENT_ID=?";
        assertEquals(Arrays.asList("1", "medium", "7"),
                Arrays.asList(query(sql, recordId, 1412), query(sql, recordId, 1408), query(sql, recordId, 1413)));
        PageEditActivity again = openRecord(pages, customer);
        assertTrue(((CompoundButton) row(again, "Signed off").findViewById(R.id.element_check_box)).isChecked());
        assertTrue(choice(again, 1).isChecked());
        assertEquals("7", ((TextView) row(again, "Effort").findViewById(R.id.element_seekvalue)).getText().toString());

        // The reopened complete record is changed only after the Edit action.
        menu(again, R.id.page_edit_action_edit);
        // Tapping the already chosen option clears it, so after the save the Priority field row is
        // gone and the query returns null.
        choice(again, 1).performClick();
        assertTrue(menu(again, R.id.page_edit_action_save));
        assertNull(query(sql, recordId, 1408));
    }

    /** Choosing High is counted by option.count, and the Task list keeps only the options whose condition holds. */
    @Test
    public void choiceIsCountedAndNarrowsTheDependentList() throws Exception {
        openWorkOrders();
        PageEditActivity edit = editor();
        // Choosing High raises the count to 1 and leaves Emergency call-out as the only Task
        // option, which the Task row takes as its value.
        choice(edit, 2).performClick();
        assertEquals("1", shown(edit, "High priority fields"));
        assertEquals("Emergency call-out", shown(edit, "Task"));
        assertEquals(Arrays.asList("Emergency call-out"), taskOptions(edit));
        // Switching to the first option drops the count back to 0 and offers the other two tasks
        // instead.
        choice(edit, 0).performClick();
        assertEquals("0", shown(edit, "High priority fields"));
        assertEquals(Arrays.asList("Routine visit", "Survey"), taskOptions(edit));
    }
}
