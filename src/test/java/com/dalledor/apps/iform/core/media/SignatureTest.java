/*
 * Draws one stroke on form 101's signature pad as alice, accepts it, and checks that the bitmap
 * held by the controller and the saved one both match the pad's size.
 */
package com.dalledor.apps.iform.core.media;

import android.graphics.Bitmap;
import android.view.View;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.editors.SignatureEditor;
import com.dalledor.apps.iform.core.data.ZCDataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    /**
     * Element id of the signature row.
     */
    private static final long SIGNATURE = 1013;

    /** A signature drawn by touch is accepted and stored with the record as a picture. */
    @Test
    public void signatureIsStoredWithTheRecord() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.ALICE, 101);
        SignatureEditor editor = (SignatureEditor) RecordHost.tapRow(page, SIGNATURE);
        View pad = editor.findViewById(R.id.signature_surface);
        RecordHost.stroke(pad, 20, 20, 200, 60);
        // strokesOn counts "Path [" entries in the shadow bitmap's description, so one stroke must
        // give exactly 1.
        assertEquals(1, RecordHost.strokesOn(pad));
        editor.findViewById(R.id.accept_button).performClick();

        assertTrue(editor.isFinishing());
        // Before saving, the accepted bitmap is held as the controller's value for the element.
        assertEquals(pad.getWidth(), ((Bitmap) RecordHost.controller(page).getDataValue(SIGNATURE)).getWidth());
        ZCDataField field = RecordHost.saveDraft(page, SIGNATURE);
        // Signature and sketch fields are both saved with type code 3.
        assertEquals(3, field.getFieldType());
        assertEquals(pad.getHeight(), ((Bitmap) field.getValue()).getHeight());
    }
}
