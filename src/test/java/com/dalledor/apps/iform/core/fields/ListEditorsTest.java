/*
 * Exercises the list-based editors: a single-choice pick list, a multi-select, a user picker, a
 * lookup picker and a downloaded-file picker. Each test taps the element's row and picks rows by
 * their visible label. It then checks the stored key or id against what the row shows. A single
 * pick closes those editors by itself, so those tests call back, while the multi-select, user and
 * file pickers are confirmed with done.
 */
package com.dalledor.apps.iform.core.fields;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.data.ZCFormula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choices from option lists, users, lookup records and downloaded files. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorsTest {

    @Test
    public void pickListSavesTheOptionKeyOnTap() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1004);
        RecordHost.choose(editor, "Medium");
        RecordHost.back(page, editor);
        // The record keeps the option key, medium, while the row shows the label, Medium.
        assertEquals("medium", RecordHost.value(page, 1004));
        assertEquals("Medium", RecordHost.details(page, 1004));
    }

    @Test
    public void multiSelectSavesTheTickedKeysOnDone() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1003);
        // A width above zero shows the Done action is laid out, since the multi-select needs it to
        // confirm.
        assertTrue(editor.findViewById(R.id.activity_element_editor_action_done).getWidth() > 0);
        RecordHost.choose(editor, "Fire");
        RecordHost.choose(editor, "Chemical");
        RecordHost.choose(editor, "Fall");
        // Tapping Fall a second time unticks it, so only fire and chemical are expected, each
        // mapped to true.
        RecordHost.choose(editor, "Fall");
        RecordHost.done(page, editor);
        HashMap<Object, Object> expected = new HashMap<>();
        expected.put("fire", true);
        expected.put("chemical", true);
        assertEquals(expected, RecordHost.value(page, 1003));

        // A choice further down than the screen shows stays chosen when the list opens again.
        editor = RecordHost.tap(page, 1003);
        RecyclerView list = editor.findViewById(R.id.rv_list_select);
        // Scrolls to the last option so that Asbestos, below the first screen, gets a row view
        // that choose can find.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        RecordHost.choose(editor, "Asbestos");
        RecordHost.done(page, editor);
        editor = RecordHost.tap(page, 1003);
        RecordHost.choose(editor, "Noise");
        // Reopening and confirming with Noise must keep both earlier picks, Asbestos included, so
        // the map grows to four keys.
        RecordHost.done(page, editor);
        expected.put("asbestos", true);
        expected.put("noise", true);
        assertEquals(expected, RecordHost.value(page, 1003));
    }

    @Test
    public void assignToAUserAfterClearingAnotherChoice() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1005);
        RecordHost.choose(editor, "alice");
        // The second tap on alice clears that choice before bob is picked.
        RecordHost.choose(editor, "alice");
        RecordHost.choose(editor, "bob");
        RecordHost.done(page, editor);
        // The record stores the user's numeric id as a Long, 8 for bob, while the row shows the
        // name.
        assertEquals(8L, RecordHost.value(page, 1005));
        assertEquals("bob", RecordHost.details(page, 1005));
    }

    @Test
    public void lookupChoiceFillsTheLookupRecordForFormulas() throws Exception {
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1017);
        RecordHost.choose(editor, "Generator B");
        RecordHost.back(page, editor);
        assertEquals("Generator B", RecordHost.value(page, 1017));
        // Choosing the lookup record also makes its fields available to formulas, so
        // equipment.serial evaluates to that record's G-200.
        assertEquals("G-200", ZCFormula.getInstance().eval("equipment.serial"));
    }

    @Test
    public void fileUploadOffersDownloadedFiles() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns false when the folder already exists, so either result is accepted.
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        Files.write(new File(downloads, "report.pdf").toPath(), "%PDF-1.4".getBytes());
        Files.write(new File(downloads, "notes.xyz").toPath(), "x".getBytes());
        File csv = Files.write(new File(downloads, "sites.csv").toPath(), "a,b".getBytes()).toFile();
        // Dating the CSV a minute back gives the files distinct modification times.
        assertTrue(csv.setLastModified(System.currentTimeMillis() - 60_000));
        PageEditActivity page = RecordHost.openNewRecord();
        Activity editor = RecordHost.tap(page, 1027);
        ListView files = editor.findViewById(R.id.picklist);
        shadowOf(Looper.getMainLooper()).idle();
        // Of the three files written, the list offers two, and the first row must be report.pdf.
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(files.getChildAt(0), 0, 0);
        RecordHost.done(page, editor);
        assertEquals("report.pdf", RecordHost.value(page, 1027));
    }
}
