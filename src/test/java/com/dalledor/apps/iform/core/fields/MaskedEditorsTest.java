/*
 * Covers editors that format typed digits by a mask or build an address from parts, and that
 * reject input that is too short. A refusal is shown by clicking Done directly: the editor stays
 * open, a toast appears, and the record's value is unchanged. Correcting the fields in the same
 * editor and calling RecordHost.done then saves the formatted text.
 */
package com.dalledor.apps.iform.core.fields;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Phone, SSN and ZIP code typed against the element's mask, and email; a short entry is refused. */
@RunWith(RobolectricTestRunner.class)
public class MaskedEditorsTest {

    @Test
    public void phoneIsFormattedByItsMaskAndAShortNumberIsRefused() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1015);
        EditText phone = editor.findViewById(R.id.edit_phone);
        phone.setText("55512");
        // The menu item is clicked directly, not through done, because back asserts that the
        // editor is finishing.
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.msg_invalid_phone), ShadowToast.getTextOfLatestToast());
        // A refused entry leaves the value null.
        assertNull(RecordHost.value(page, 1015));

        phone.setText("5551234567");
        ((EditText) editor.findViewById(R.id.edit_country)).setText("1");
        ((EditText) editor.findViewById(R.id.edit_extension)).setText("22");
        RecordHost.done(page, editor);
        // The ten digits, country code 1 and extension 22 are joined by the mask into 1 (555)
        // 123-4567 ext. 22.
        assertEquals("1 (555) 123-4567 ext. 22", RecordHost.value(page, 1015));
    }

    @Test
    public void ssn() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1023);
        ((EditText) editor.findViewById(R.id.edit_ssn)).setText("123456789");
        RecordHost.done(page, editor);
        // Nine digits are saved as 123-45-6789.
        assertEquals("123-45-6789", RecordHost.value(page, 1023));
    }

    @Test
    public void zipCodeWithAddOnAndAShortAddOnIsRefused() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1024);
        ((EditText) editor.findViewById(R.id.edit_zipcode)).setText("02139");
        EditText addOn = editor.findViewById(R.id.edit_zipaddon);
        // A two-digit add-on is refused even though the five-digit ZIP is complete. Four digits
        // give 02139-4307.
        addOn.setText("43");
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.msg_invalid_zipcode), ShadowToast.getTextOfLatestToast());
        addOn.setText("4307");
        RecordHost.done(page, editor);
        assertEquals("02139-4307", RecordHost.value(page, 1024));
    }

    @Test
    public void emailDomainChosenFromTheOptionList() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1016);
        shadowOf(Looper.getMainLooper()).idle();
        // The domain field is still empty once the queued work has run.
        assertEquals("", ((EditText) editor.findViewById(R.id.edit_email_domain_name)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_email_short_name)).setText("sam");
        Spinner domains = editor.findViewById(R.id.edit_email_domain_selector);
        // Picks the third domain in the list. The spinner reports the selection through the main
        // looper, so the queue is drained before Done.
        domains.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecordHost.done(page, editor);
        assertEquals("sam@contractor.example", RecordHost.value(page, 1016));
        assertEquals("sam@contractor.example", RecordHost.details(page, 1016));
    }
}
