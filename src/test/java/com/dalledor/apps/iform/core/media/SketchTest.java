/*
 * Draws a stroke on form 106's sketch surface as bob, switches to red through the colour dialog,
 * draws a second stroke, and saves the sketch. It checks the stroke count, the current paint
 * colour, and that the saved bitmap has the surface's width.
 */
package com.dalledor.apps.iform.core.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.editors.DrawingEditor;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.widget.DrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SketchTest {
    /**
     * Element id of the sketch row on form 106.
     */
    private static final long SKETCH = 1701;

    /** A stroke, red chosen in the colour dialog, a second stroke in red: the sketch is stored with the record. */
    @Test
    public void sketchWithTwoColoursIsStoredWithTheRecord() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord(RecordHost.BOB, 106);
        DrawingEditor editor = (DrawingEditor) RecordHost.tapRow(page, SKETCH);
        View surface = editor.findViewById(R.id.drawing_surface);
        // A horizontal stroke at y = 20; the second stroke below is at y = 100.
        RecordHost.stroke(surface, 20, 20, 200, 20);

        editor.findViewById(R.id.drawing_paint_button).performClick();
        ViewGroup picker = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The swatch and OK clicks below reach views by child index in the picker's content tree,
        // so any change to the picker layout's view order breaks them.
        ViewGroup root = (ViewGroup) picker.getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(4).performClick(); // the red swatch
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick(); // OK
        RecordHost.stroke(surface, 20, 100, 200, 100);
        // One path is counted per stroke call, whatever its colour.
        assertEquals(2, RecordHost.strokesOn(surface));
        // After OK, the surface's paint colour must be red.
        assertEquals(Color.RED, ((DrawingView) surface).getPaintColor());
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);

        ZCDataField field = RecordHost.saveDraft(page, SKETCH);
        // Saved with the same type code as a signature.
        assertEquals(3, field.getFieldType());
        assertEquals(surface.getWidth(), ((Bitmap) field.getValue()).getWidth());
    }
}
