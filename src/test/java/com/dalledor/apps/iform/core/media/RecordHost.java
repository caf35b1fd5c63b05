package com.dalledor.apps.iform.core.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.widget.PageEditController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** What a user does around an element editor: signs in, opens a new record of a form, taps rows, saves. */
final class RecordHost {
    private RecordHost() {
    }

    static final String[] ALICE = {"alice", "alice-pass"};
    /** bob fills in the site media (106) and feature survey (107) forms. */
    static final String[] BOB = {"bob", "bob-pass"};

    /** Signs in, taps the form, then the records list's add button (an empty list opens a new record itself). */
    static PageEditActivity openNewRecord(String[] user, long pageId) throws Exception {
        Activity records = openForm(user, pageId);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started == null || started.getComponent() == null) {
            records.findViewById(R.id.fab_pages_activity).performClick();
        }
        return (PageEditActivity) StandIns.nextActivity();
    }

    /** Signs in and taps the form on the forms screen; returns the screen it opens. */
    static Activity openForm(String[] user, long pageId) throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // A new process holds no location helper of an earlier test's app.
        ReflectionHelpers.setStaticField(LocationHelper.class, "_instance", null);
        return StandIns.openForm(StandIns.signIn(user[0], user[1]), pageId);
    }

    static PageEditController controller(PageEditActivity page) {
        return ReflectionHelpers.getField(page, "mController");
    }

    /** The element's row as the record editor's list shows it. */
    static View row(PageEditActivity page, long elementId) {
        ListView list = page.findViewById(R.id.page_edit_list);
        int pos = position(page, elementId);
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Taps the element's row and returns the editor it started. */
    static Activity tapRow(PageEditActivity page, long elementId) throws Exception {
        ListView list = page.findViewById(R.id.page_edit_list);
        list.performItemClick(row(page, elementId), position(page, elementId), elementId);
        return StandIns.nextActivity();
    }

    private static int position(PageEditActivity page, long elementId) {
        PageEditController controller = controller(page);
        for (int i = 0; i < controller.getCount(); i++) {
            if (controller.getItemId(i) == elementId) {
                return i;
            }
        }
        throw new AssertionError("no row for element " + elementId);
    }

    /** The intent started for a result with this action (a camera, a gallery), as the system hands it on. */
    static Intent startedFor(Activity activity, String action) {
        for (ShadowActivity.IntentForResult s; (s = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(s.intent.getAction())) {
                return s.intent;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }

    /** A finger stroke from (x1, y1) to (x2, y2). */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Strokes drawn on a sketch or signature surface. The host draws no pixels (Robolectric's plain graphics, the
     * mode that runs on every platform here), but its bitmap keeps a record of each path drawn onto it.
     */
    static int strokesOn(View surface) {
        String drawn = shadowOf((Bitmap) ReflectionHelpers.getField(surface, "mBitmap")).getDescription();
        return drawn.split("Path \\[", -1).length - 1;
    }

    /** Saves the record as a draft and reads the element's field back from the database. */
    static ZCDataField saveDraft(PageEditActivity page, long elementId) {
        shadowOf(page).clickMenuItem(R.id.page_edit_action_save_draft);
        ZCDataField field = ZCDataField.getDataFieldForRecord(recordId(page), elementId);
        field.load();
        return field;
    }

    /** Opens the saved record again, as the records list does. */
    static PageEditActivity reopen(PageEditActivity page) {
        Intent intent = new Intent(page, PageEditActivity.class).putExtra("RecordId", recordId(page))
                .putExtra("PageId", controller(page).getPage().getPrimaryKey())
                .putExtra("ParentNamePath", controller(page).getPage().getName());
        return Robolectric.buildActivity(PageEditActivity.class, intent).setup().get();
    }

    private static long recordId(PageEditActivity page) {
        return ReflectionHelpers.getField(controller(page), "mRecordId");
    }
}
