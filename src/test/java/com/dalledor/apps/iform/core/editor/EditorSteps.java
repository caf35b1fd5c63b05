package com.dalledor.apps.iform.core.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** What a user does in the record editor, step by step; the work order form (105) is bob's. */
final class EditorSteps {
    private EditorSteps() {
    }

    /** Signs in as bob and opens the work order records list (an empty list has started a new record). */
    static PagesActivity openWorkOrders() throws Exception {
        return (PagesActivity) StandIns.openForm(StandIns.signIn("bob", "bob-pass"), 105);
    }

    static PageEditActivity editor() throws Exception {
        // The empty list starts the new record once its load has run.
        StandIns.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (PageEditActivity) StandIns.nextActivity();
    }

    /** The row of an element by its label; null while the element is hidden. */
    static View row(Activity edit, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) edit.findViewById(R.id.page_edit_list)).findViewWithTag(label);
    }

    static String shown(Activity edit, String label) {
        return ((TextView) row(edit, label).findViewById(R.id.element_details)).getText().toString();
    }

    /** Taps a row and returns the screen it opened, or null. */
    static Activity tap(Activity edit, String label) throws Exception {
        ListView list = edit.findViewById(R.id.page_edit_list);
        View row = row(edit, label);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started earlier (each screen started without the splash screen starts it)
        }
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        return StandIns.nextActivity();
    }

    /** Opens the row's text editor, types and presses the keyboard's Done. */
    static void type(Activity edit, String label, String text) throws Exception {
        Activity editor = tap(edit, label);
        EditText field = editor.findViewById(R.id.edit_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        returnTo(edit, editor);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a menu action; true when the editor closed. */
    static boolean menu(Activity edit, int itemId) {
        shadowOf(edit).clickMenuItem(itemId);
        return edit.isFinishing();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Opens a record from the records list by tapping a cell showing the text. */
    static PageEditActivity openRecord(PagesActivity pages, String text) throws Exception {
        View list = pages.findViewById(R.id.rv_pages_activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        View cell = find(list, text);
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        return editor();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first column of a query on the app's database, or null. */
    static String query(String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        try (Cursor c = EMApplication.getDatabase().rawQuery(sql, params)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The record (id) holding a text value for the element. */
    static String recordWith(long elementId, String text) {
        return query("SELECT RECORD_ID FROM ZCDataField WHERE ELEMENT_ID=? AND VALUE_TXT=?", elementId, text);
    }
}
