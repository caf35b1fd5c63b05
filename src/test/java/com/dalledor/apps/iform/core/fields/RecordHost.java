package com.dalledor.apps.iform.core.fields;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.widget.PageEditController;
import com.dalledor.apps.iform.core.widget.PagesController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens a new record of the seed's inspection form as a user does, taps its rows and returns from editors. */
final class RecordHost {
    static final long INSPECTION = 101;
    private static Intent sEditIntent;
    private static Activity sPages;

    private RecordHost() {
    }

    /** Signs in as alice, taps the form, then the records list's add button; returns the record editor. */
    static PageEditActivity openNewRecord() throws Exception {
        // A user taps the screen, so the window is in touch mode (lists keep no keyboard selection).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The user has ticked "Download records" in the settings, so records and lookup records come down.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("downloadRecords", true).commit();
        Activity pages = StandIns.openForm(StandIns.signIn("alice", "alice-pass"), INSPECTION);
        sPages = pages;
        // An empty records list opens a new record by itself; otherwise the user taps the add button.
        PageEditActivity page = nextRecordEditor();
        if (page == null) {
            pages.findViewById(R.id.fab_pages_activity).performClick();
            page = nextRecordEditor();
        }
        return page;
    }

    /** Saves the record as a draft from the menu, then opens it again from the records list. */
    static PageEditActivity saveAndReopen(PageEditActivity page) {
        shadowOf(page).clickMenuItem(R.id.page_edit_action_save_draft);
        assertTrue(page.isFinishing());
        shadowOf(sPages).receiveResult(shadowOf(sPages).peekNextStartedActivityForResult().intent,
                shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        PagesController list = ReflectionHelpers.getField(sPages, "mController");
        int pos = 0;
        while (list.getItemId(pos) != controller(page).getRecordId()) {
            pos++;
        }
        RecyclerView records = sPages.findViewById(R.id.rv_pages_activity);
        // Row 0 of the records list is its header.
        RecyclerView fields = records.findViewHolderForAdapterPosition(pos + 1).itemView.findViewById(R.id.rv_data_fields);
        fields.getChildAt(0).performClick();
        return nextRecordEditor();
    }

    /** The record editor the app started, passing over requests to the system (permissions, location). */
    private static PageEditActivity nextRecordEditor() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PageEditActivity.class.getName())) {
                return Robolectric.buildActivity(PageEditActivity.class, next).setup().get();
            }
        }
        return null;
    }

    static PageEditController controller(PageEditActivity page) {
        return ReflectionHelpers.getField(page, "mController");
    }

    static Object value(PageEditActivity page, long elementId) {
        return controller(page).getDataValue(elementId);
    }

    /** The row of an element as the record editor's list shows it. */
    static View row(PageEditActivity page, long elementId) {
        ListView list = page.findViewById(R.id.page_edit_list);
        int pos = position(page, elementId);
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String details(PageEditActivity page, long elementId) {
        return ((TextView) row(page, elementId).findViewById(R.id.element_details)).getText().toString();
    }

    /** Taps an element's row and returns the editor it starts (null if none). */
    static Activity tap(PageEditActivity page, long elementId) throws Exception {
        ListView list = page.findViewById(R.id.page_edit_list);
        View row = row(page, elementId);
        list.performItemClick(row, position(page, elementId), elementId);
        sEditIntent = shadowOf(page).peekNextStartedActivity();
        return StandIns.nextActivity();
    }

    /** The editor has closed: hands its result to the record editor, as Android does. */
    static void back(PageEditActivity page, Activity editor) {
        assertTrue(editor.isFinishing());
        shadowOf(page).receiveResult(sEditIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the editor's Done and hands its result to the record editor. */
    static void done(PageEditActivity page, Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);
        back(page, editor);
    }

    /** Taps the row of SelectableListEditor's list that shows the label. */
    static void choose(Activity editor, String label) {
        RecyclerView list = editor.findViewById(R.id.rv_list_select);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.tv_picklist_label) != null
                    ? row.findViewById(R.id.tv_picklist_label) : row.findViewById(R.id.tv_multiselect_label);
            if (text.getText().toString().equals(label)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static int position(PageEditActivity page, long elementId) {
        PageEditController controller = controller(page);
        for (int i = 0; i < controller.getCount(); i++) {
            if (controller.getItemId(i) == elementId) {
                return i;
            }
        }
        throw new AssertionError("no row for element " + elementId);
    }
}
