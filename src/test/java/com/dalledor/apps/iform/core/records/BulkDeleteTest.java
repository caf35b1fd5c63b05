/*
 * Tests bulk delete from the records screen's bottom-bar button, with records seeded through
 * RecordsScreen. Each test opens the delete dialog fragment, checks which controls show, and goes
 * through confirm, which ticks the confirmation box and presses Delete. Results are checked both
 * in the list and in the database. With a row ticked, the choice group is hidden. With nothing
 * ticked, Delete stays disabled until a choice is made and confirmed.
 */
package com.dalledor.apps.iform.core.records;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.data.ZCDataRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.dalledor.apps.iform.core.records.RecordsScreen.INSPECTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Deleting records in bulk from the bottom bar's delete button. */
@RunWith(RobolectricTestRunner.class)
public class BulkDeleteTest {

    /**
     * Seeds two records, ticks the first row, deletes, then checks that both the list and the
     * database for INSPECTION are empty.
     */
    @Test
    public void allTickedRecordsAreDeleted() throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        RecordsScreen.record(true, 0, "Shed A");
        RecordsScreen.record(false, 100, "Shed B");
        PagesActivity pages = RecordsScreen.open(forms, INSPECTION);

        ((CheckBox) RecordsScreen.row(pages, 0).findViewById(R.id.cb_record_item)).setChecked(true);
        AlertDialog dialog = deleteDialog(pages);
        // With a row ticked, the dialog hides the delete choices.
        assertFalse(dialog.findViewById(R.id.rg_delete_choices).isShown());
        confirm(dialog);

        assertEquals(0, RecordsScreen.sites(pages).length);
        assertEquals(0, ZCDataRecord.getDataRecordsForPage(INSPECTION).length);
        pages.findViewById(R.id.bab_action_delete).performClick();
        // Once nothing is left, pressing delete only shows a toast instead of the dialog.
        assertEquals(pages.getString(R.string.no_records_to_delete), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Nothing is ticked: the drafts choice plus confirmation removes Barn A, seeded with true, and
     * keeps Barn B.
     */
    @Test
    public void withNothingTickedOnlyAConfirmedChoiceDeletes() throws Exception {
        FormsActivity forms = RecordsScreen.signIn();
        RecordsScreen.record(true, 0, "Barn A");
        RecordsScreen.record(false, 0, "Barn B");
        PagesActivity pages = RecordsScreen.open(forms, INSPECTION);

        AlertDialog dialog = deleteDialog(pages);
        // Delete is disabled and the confirmation box is hidden until a choice is clicked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(dialog.findViewById(R.id.cb_delete_confirm).isShown());
        dialog.findViewById(R.id.rb_delete_drafts).performClick();
        confirm(dialog);

        assertArrayEquals(new String[]{"Barn B"}, RecordsScreen.sites(pages));
        assertEquals(1, ZCDataRecord.getDataRecordsForPage(INSPECTION).length);
    }

    /**
     * Clicks delete and returns the dialog of the fragment tagged "delete_record_dialog_fragment".
     */
    private static AlertDialog deleteDialog(PagesActivity pages) {
        pages.findViewById(R.id.bab_action_delete).performClick();
        // Idling lets the fragment transaction commit, so the tag lookup finds the fragment.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) pages.getSupportFragmentManager()
                .findFragmentByTag("delete_record_dialog_fragment");
        return (AlertDialog) fragment.getDialog();
    }

    /** Ticks the confirmation box, which enables Delete, and presses Delete. */
    private static void confirm(AlertDialog dialog) {
        ((CheckBox) dialog.findViewById(R.id.cb_delete_confirm)).setChecked(true);
        // Delete is enabled only once the confirmation box is ticked.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the deletion and the list refresh finish before the caller's
        // assertions run.
        ShadowLooper.idleMainLooper();
    }
}
