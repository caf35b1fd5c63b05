/*
 * Types into the text editor's field for single-line, multi-line and number elements, then checks
 * the stored value and the row's details. The single-line test finishes the editor with the
 * keyboard's Done action instead of the menu. The number test also reopens the editor under a
 * comma-decimal locale, to check that the stored double is shown and saved unchanged.
 */
package com.dalledor.apps.iform.core.fields;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Text, multi-line text and number, typed in TextEditor and saved into the record. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorsTest {

    @Test
    public void singleLineTextSavesOnKeyboardDone() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1001);
        EditText text = editor.findViewById(R.id.edit_text);
        text.setText("East gate");
        // The keyboard Done action alone saves and finishes the editor, which back then requires.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RecordHost.back(page, editor);
        assertEquals("East gate", RecordHost.value(page, 1001));
        assertEquals("East gate", RecordHost.details(page, 1001));
    }

    @Test
    public void multiLineText() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1014);
        EditText text = editor.findViewById(R.id.edit_text);
        text.setText("Gate A open\nGate B locked");
        RecordHost.done(page, editor);
        // Line breaks are kept in the stored string.
        assertEquals("Gate A open\nGate B locked", RecordHost.value(page, 1014));
    }

    @Test
    public void numberIsSavedAsDouble() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1010);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("12.5");
        RecordHost.done(page, editor);
        // The number is stored as the Double 12.5, not as the typed text.
        assertEquals(12.5, RecordHost.value(page, 1010));
        assertEquals("12.5", RecordHost.details(page, 1010));

        // Where the decimal separator is a comma, the editor still shows and keeps the stored number.
        Locale before = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally to keep later tests on
        // the previous locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            editor = RecordHost.tap(page, 1010);
            assertEquals("12.5", ((EditText) editor.findViewById(R.id.edit_text)).getText().toString());
            RecordHost.done(page, editor);
            assertEquals(12.5, RecordHost.value(page, 1010));
        } finally {
            Locale.setDefault(before);
        }
    }
}
