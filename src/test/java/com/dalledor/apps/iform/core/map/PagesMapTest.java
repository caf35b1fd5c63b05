package com.dalledor.apps.iform.core.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.StandIns;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.widget.PageEditController;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records on a map (J-MAP-1) and the location priority order (J-MAP-2), from the forms screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesMapTest {
    // Seed: "Lake shore" holds a location element value and a created location, "East quarry" only a location value.
    private static final String LAKE_SHORE = "51.5074,-0.1278";
    private static final String LAKE_SHORE_CREATED = "51.5014,-0.1419";
    private static final String EAST_QUARRY = "51.752,-1.2577";

    @Test
    public void formsGridMapClustersRecordsAndOpensTheChosenOneAtANewLocation() throws Exception {
        // "Site visits" has a map element: its tile opens the map, and a picked record is relocated.
        MapFragment map = (MapFragment) openForm("noah", "noah-pass", "Site visits");
        StandIns.idleUntil(() -> markers(map).size() == 1);
        MapMarkerDialog dialog = tapMapCentre(map);
        assertEquals("Found 2 records", ((TextView) dialog.findViewById(R.id.map_callout_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.map_callout_list);
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_locator).getVisibility());

        // The user drags the map to the new place, then confirms it with the tick.
        map.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.46, -2.6), 10f));
        shadowOf(map).clickMenuItem(R.id.activity_page_map_action_select);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(list.getAdapter().getItemId(1), intent.getLongExtra("RecordId", -1));
        PageEditController controller = ReflectionHelpers.getField(StandIns.nextActivity(), "mController");
        ZCMap value = (ZCMap) controller.getDataValue(1502);
        assertEquals(51.46, value.getLocation().getLatitude(), 1e-6);
        assertEquals(-2.6, value.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void recordsListMapPlacesMarkersByTheLocationPriorityOrder() throws Exception {
        openForm("mia", "mia-pass", "Site inspection").findViewById(R.id.bab_action_map).performClick();
        MapFragment map = (MapFragment) StandIns.nextActivity();
        StandIns.idleUntil(() -> markers(map).size() == 2);
        assertTrue(markers(map).contains(LAKE_SHORE) && markers(map).contains(EAST_QUARRY));

        shadowOf(map).clickMenuItem(R.id.activity_page_map_action_priority);
        shadowOf(Looper.getMainLooper()).idle();
        MapPriorityDialog dialog = (MapPriorityDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.map_favor_list);
        int created = 0;
        while (!list.getAdapter().getItem(created).toString().equals("Created location")) {
            created++;
        }
        // Long press on the row, drag it above the first row, lift.
        View from = list.getChildAt(created);
        View to = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, 10, to.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, 10, to.getTop() + 5, 0));
        assertEquals("Created location", list.getAdapter().getItem(0).toString());
        dialog.findViewById(R.id.map_dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // First location only: Lake shore moves to its created location; East quarry has none, so no marker.
        List<String> markers = markers(map);
        assertTrue(markers.contains(LAKE_SHORE_CREATED));
        assertFalse(markers.contains(LAKE_SHORE) || markers.contains(EAST_QUARRY) || markers.contains("0.0,0.0"));
    }

    /** Signs in with record download on, as the settings screen sets it, and taps a form's tile. */
    private static Activity openForm(String user, String password, String form) throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("downloadRecords", true).commit();
        GridView grid = StandIns.signIn(user, password).findViewById(R.id.form_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.form_name)).getText().toString().equals(form)) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
            }
        }
        return StandIns.nextActivity();
    }

    /** The markers the map stand-in holds, as "lat,lng". */
    private static List<String> markers(MapFragment map) {
        List<String> out = new ArrayList<>();
        if (map.googleMap != null) {
            for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map.googleMap, "mMarkers")) {
                out.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
            }
        }
        return out;
    }

    /** Taps the middle of the map, where the camera has centred the first marker. */
    private static MapMarkerDialog tapMapCentre(MapFragment map) {
        View view = map.getSupportFragmentManager().findFragmentById(R.id.pages_map).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f,
                view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return (MapMarkerDialog) ShadowDialog.getLatestDialog();
    }
}
