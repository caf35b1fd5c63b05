/*
 * Drives the feature survey form as bob, from its map screen to a saved draft, and checks that a
 * chosen position reaches both the record editor and the database. The steps must run in order:
 * the map object has to exist before its markers can be awaited, and the markers have to exist
 * before a tap can open the marker dialog. Picking a record in that dialog, moving the camera and
 * pressing select opens the record editor. The map feature row's text and the saved field are then
 * read through RecordHost.
 */
package com.dalledor.apps.iform.core.media;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.PagesMapActivity;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.map.MapMarkerDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the map, dialogs and activities are host-side shadows driven by
 * direct calls and looper idling.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFeatureTest {
    /**
     * Page id of the feature survey form that bob opens.
     */
    private static final long SURVEY = 107;
    /**
     * Element id of the map feature; it is used both to find its row and to read its saved field.
     */
    private static final long MAP_FEATURE = 1602;

    /** A record placed on the form's map shows the chosen position in its map feature row and stores it. */
    @Test
    public void chosenPositionFillsTheMapFeature() throws Exception {
        // The preference is committed before the form opens, so the screen reads it when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("downloadRecords", true).commit();
        PagesMapActivity map = (PagesMapActivity) RecordHost.openForm(RecordHost.BOB, SURVEY);
        // The activity's googleMap field is filled asynchronously; reading it before this wait
        // would give null.
        StandIns.idleUntil(() -> ReflectionHelpers.getField(map, "googleMap") != null);
        GoogleMap googleMap = ReflectionHelpers.getField(map, "googleMap");
        // Waits until the map's marker list is non-empty, so the centre tap below has markers to
        // open a dialog for.
        StandIns.idleUntil(() -> !((List<?>) ReflectionHelpers.getField(googleMap, "mMarkers")).isEmpty());
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.pages_map).getView();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP with the same time and point at the view's centre form a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MapMarkerDialog);
        ListView records = ShadowDialog.getLatestDialog().findViewById(R.id.map_callout_list);
        // Clicks the item at position 1; the child view, position and adapter id all refer to that
        // same item.
        records.performItemClick(records.getChildAt(1), 1, records.getAdapter().getItemId(1));

        // The user pans the map to the feature's new place and confirms it.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5033, -0.1196), 17));
        // Select takes the camera target set just above, 51.5033 and -0.1196, which the assertions
        // below expect.
        shadowOf(map).clickMenuItem(R.id.activity_page_map_action_select);
        PageEditActivity page = (PageEditActivity) StandIns.nextActivity();

        String row = ((TextView) RecordHost.row(page, MAP_FEATURE).findViewById(R.id.element_details)).getText().toString();
        // The row text is the failure message; the row must show the record label H-7 and both
        // coordinates.
        assertTrue(row, row.contains("H-7") && row.contains("51.5033") && row.contains("-0.1196"));
        ZCDataField field = RecordHost.saveDraft(page, MAP_FEATURE);
        // The saved field must carry type code 6 and a ZCMap value whose latitude matches within
        // 1e-6.
        assertEquals(6, field.getFieldType());
        assertEquals(51.5033, ((ZCMap) field.getValue()).getLocation().getLatitude(), 1e-6);
    }
}
