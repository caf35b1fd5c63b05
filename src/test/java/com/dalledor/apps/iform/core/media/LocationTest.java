/*
 * Checks the location row (element 1020) of alice's page-101 record with each of the two map
 * editors the Mapbox preference chooses between. openRecord grants fine location, sets the
 * preference and opens a new record; saveFixAndReopen feeds one GPS reading through the
 * LocationManager shadow, confirms it, and checks the stored text, the script value, the saved
 * draft and the editor shown again after reopening. The Google Maps editor needs Refresh tapped
 * before it takes a reading, the Mapbox one does not.
 */
package com.dalledor.apps.iform.core.media;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;
import com.dalledor.apps.iform.core.activities.editors.LocationMapEditor;
import com.dalledor.apps.iform.core.activities.editors.LocationMapEditorMapbox;
import com.dalledor.apps.iform.core.data.ZCFormula;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Element id of the location row on page 101.
     */
    private static final long LOCATION = 1020;

    /** A fix from the platform's location service is saved as the record's text and shown again on reopening. */
    @Test
    public void fixIsSavedAndShownAgain() throws Exception {
        PageEditActivity page = openRecord(false);
        // Tapping the row starts the editor the preference chose.
        Activity editor = RecordHost.tapRow(page, LOCATION);
        assertTrue(editor instanceof LocationMapEditor);
        // The Google Maps editor takes a live fix once Refresh is tapped.
        editor.findViewById(R.id.locationRefreshButton).performClick();
        saveFixAndReopen(page, editor);
    }

    /** The preference chooses the Mapbox editor, which takes the first live fix by itself. */
    @Test
    public void mapboxEditorSavesTheFix() throws Exception {
        PageEditActivity page = openRecord(true);
        Activity editor = RecordHost.tapRow(page, LOCATION);
        assertTrue(editor instanceof LocationMapEditorMapbox);
        saveFixAndReopen(page, editor);
    }

    private static PageEditActivity openRecord(boolean mapbox) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The preference key comes from a string resource; commit makes the choice visible before
        // the record opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefs_key_new_feature_mapbox), mapbox).commit();
        return RecordHost.openNewRecord(RecordHost.ALICE, 101);
    }

    private static void saveFixAndReopen(PageEditActivity page, Activity editor) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        fix.setAltitude(15);
        fix.setAccuracy(5);
        fix.setTime(1709649000000L);
        // Queued main-thread work runs first so the editor is listening when the reading arrives.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Done writes the reading back to the record's location element.
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);

        String value = (String) RecordHost.controller(page).getDataValue(LOCATION);
        // Each number is written with six decimals: 51.5074 becomes "51.507400", -0.1278
        // "-0.127800", altitude 15 "15.000000". Only this prefix is checked, so later lines of the
        // text may vary.
        assertTrue(value, value.startsWith("Latitude:51.507400,\nLongitude:-0.127800,\nAltitude:15.000000,\n"));
        // Scripts see the live fix too.
        assertEquals(51.5074, ((Number) ZCFormula.getInstance().eval("iformbuilder.location.latitude")).doubleValue(), 1e-6);
        // The draft stores the same text the controller held.
        assertEquals(value, RecordHost.saveDraft(page, LOCATION).getValue());

        Activity reopened = RecordHost.tapRow(RecordHost.reopen(page), LOCATION);
        assertEquals("51.507400", ((TextView) reopened.findViewById(R.id.locationLatTxt)).getText().toString());
        // GPS_PROVIDER is "gps", so the provider shown is the one the reading came from.
        assertEquals("gps", ((TextView) reopened.findViewById(R.id.locationProvTxt)).getText().toString());
    }
}
