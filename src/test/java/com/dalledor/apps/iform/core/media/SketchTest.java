package com.dalledor.apps.iform.core.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.editors.DrawingEditor;
import com.dalledor.apps.iform.core.data.ZCDataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchTest {
    private static final long SKETCH = 1040;

    /** J25: a stroke in black, red chosen in the colour dialog, a second stroke: both are stored with the record. */
    @Test
    public void sketchWithTwoColoursIsStoredWithTheRecord() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        DrawingEditor editor = (DrawingEditor) RecordHost.tapRow(page, SKETCH);
        View surface = editor.findViewById(R.id.drawing_surface);
        RecordHost.stroke(surface, 20, 20, 200, 20);

        editor.findViewById(R.id.drawing_paint_button).performClick();
        ViewGroup picker = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) picker.getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(4).performClick(); // the red swatch
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick(); // OK
        RecordHost.stroke(surface, 20, 100, 200, 100);
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);

        ZCDataField field = RecordHost.saveDraft(page, SKETCH);
        assertEquals(3, field.getFieldType());
        Bitmap stored = (Bitmap) field.getValue();
        assertEquals(Color.BLACK, stored.getPixel(110, 20));
        assertEquals(Color.RED, stored.getPixel(110, 100));
        assertEquals(Color.WHITE, stored.getPixel(110, 60));
    }
}
