package com.dalledor.apps.iform.core.records;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCLocation;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The records screen as the user reaches it (forms grid → a form), and records saved as the editor saves them. */
public final class RecordsScreen {
    static final long INSPECTION = 101;

    private RecordsScreen() {
    }

    /**
     * Signs in as alice and turns auto sync off, so records made here stay as they are until a sync is asked for.
     */
    static FormsActivity signIn() throws Exception {
        FormsActivity forms = StandIns.signIn("alice", "alice-pass");
        PreferenceManager.getDefaultSharedPreferences(forms).edit().putBoolean("autoSync", false).commit();
        return forms;
    }

    /** A top-level record of the inspection form with a site name and status "ok". */
    static long record(boolean draft, int uploadStatus, String site) {
        long id = save(INSPECTION, 0, draft, uploadStatus);
        field(INSPECTION, id, 1001, site);
        field(INSPECTION, id, 1002, "ok");
        return id;
    }

    /** A record of the inspection items subform under a record's "Items" element. */
    static long item(long parentId, String item, int quantity) {
        long id = save(102, parentId, false, 0);
        field(102, id, 1101, item);
        field(102, id, 1102, quantity);
        return id;
    }

    static void markDownloaded(long recordId) {
        ZCDataRecord record = new ZCDataRecord(recordId);
        record.load();
        record.setIsDownloadedFromServer(true);
        record.save();
    }

    private static long save(long pageId, long parentId, boolean draft, int uploadStatus) {
        ZCDataRecord record = new ZCDataRecord(-1);
        record.insertIntoDatabase();
        record.setPageId(pageId);
        record.setParentId(parentId);
        record.setParentElementId(parentId == 0 ? 0 : 1018);
        record.setCreatedLocation(new ZCLocation());
        record.setIsDraft(draft);
        record.setUploadStatus(uploadStatus);
        record.save();
        return record.getPrimaryKey();
    }

    private static void field(long pageId, long recordId, long elementId, Object value) {
        ZCDataField field = new ZCDataField(-1);
        field.insertIntoDatabase();
        field.setPageId(pageId);
        field.setRecordId(recordId);
        field.setElementId(elementId);
        field.setValue(value);
        field.save();
    }

    /** Taps the form's tile in the forms grid and returns the records screen it opens. */
    static PagesActivity open(FormsActivity forms, long pageId) throws Exception {
        return (PagesActivity) StandIns.openForm(forms, pageId);
    }

    /** The shown rows (header first), each as its field texts joined by "|". */
    public static String[] rows(PagesActivity pages) {
        RecyclerView list = pages.findViewById(R.id.rv_pages_activity);
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            RecyclerView fields = list.getChildAt(i).findViewById(R.id.rv_data_fields);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < fields.getChildCount(); j++) {
                text.append(j > 0 ? "|" : "").append(((TextView) fields.getChildAt(j)).getText());
            }
            rows[i] = text.toString();
        }
        return rows;
    }

    /** The second field (the site name on the inspection form) of each record row. */
    static String[] sites(PagesActivity pages) {
        String[] rows = rows(pages);
        String[] sites = new String[rows.length - 1];
        for (int i = 1; i < rows.length; i++) {
            sites[i - 1] = rows[i].split("\\|")[1];
        }
        return sites;
    }

    static View row(PagesActivity pages, int position) {
        rows(pages);
        return ((RecyclerView) pages.findViewById(R.id.rv_pages_activity)).getChildAt(position);
    }

    /** Long-presses a record row's site name and picks an item of the menu shown. */
    public static void longPress(PagesActivity pages, int position, String item) {
        RecyclerView fields = row(pages, position).findViewById(R.id.rv_data_fields);
        fields.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            View view = items.getAdapter().getView(i, null, items);
            if (item.contentEquals(((TextView) view.findViewById(android.R.id.title)).getText())) {
                items.performItemClick(view, i, items.getAdapter().getItemId(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
