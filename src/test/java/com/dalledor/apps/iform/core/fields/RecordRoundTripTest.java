/*
 * Fills elements of several kinds through their editors and inline controls. It then saves the
 * record as a draft, reopens it from the records list, and checks what the reopened rows show.
 * Every value is set on the first PageEditActivity, while saveAndReopen returns a new one, so
 * every assertion goes through reopened.
 */
package com.dalledor.apps.iform.core.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Values of each stored kind (text, date, key map, user id, flag, timer) survive saving the record and opening it again. */
@RunWith(RobolectricTestRunner.class)
public class RecordRoundTripTest {

    @Test
    public void editorValuesSurviveSavingAndReopening() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1015);
        ((EditText) editor.findViewById(R.id.edit_phone)).setText("5551234567");
        RecordHost.done(page, editor);

        editor = RecordHost.tap(page, 1006);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March, since Calendar months start at zero, and the row shows 3/5/24.
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecordHost.back(page, editor);

        editor = RecordHost.tap(page, 1003);
        RecordHost.choose(editor, "Fire");
        // The reopened row lists the ticked labels joined by a comma and a space.
        RecordHost.choose(editor, "Noise");
        RecordHost.done(page, editor);

        editor = RecordHost.tap(page, 1005);
        RecordHost.choose(editor, "bob");
        RecordHost.done(page, editor);

        RecordHost.row(page, 1009).findViewById(R.id.element_check_box).performClick();
        RecordHost.row(page, 1022).findViewById(R.id.startTimer).performClick();
        // Two seconds of looper time give the timer 000:02.000 after reopening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecordHost.row(page, 1022).findViewById(R.id.stopTimer).performClick();

        PageEditActivity reopened = RecordHost.saveAndReopen(page);
        assertEquals("(555) 123-4567", RecordHost.details(reopened, 1015));
        assertEquals("3/5/24", RecordHost.details(reopened, 1006));
        assertEquals("Fire, Noise", RecordHost.details(reopened, 1003));
        assertEquals("bob", RecordHost.details(reopened, 1005));
        assertTrue(((CheckBox) RecordHost.row(reopened, 1009).findViewById(R.id.element_check_box)).isChecked());
        assertEquals("000:02.000", RecordHost.details(reopened, 1022));
    }
}
