/*
 * Base activity for map screens that switches between a read mode and a location-selection mode.
 * Subclasses supply the layout, which onCreate sets, and the read-mode title. changeMapViewState
 * updates the mode and then refreshes the action bar title, the map locator's visibility and the
 * menu, where the select item is shown only in select mode. Back and the select action both return
 * to read mode, and Back leaves the screen only when it is already in read mode.
 */
package com.dalledor.apps.iform.core.map;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity;
import com.dalledor.apps.iform.core.util.Util;

import java.util.HashMap;

public abstract class MapFragment extends IdleTimeoutActivity {

    protected GoogleMap googleMap = null;

    public static enum MapViewState {
        READ,
        SELECT_LOCATION;
    }

    protected MapViewState mMapViewState = MapViewState.READ;

    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.getLayoutResourceId());
    }

    protected void refreshActionBar() {
        String title = "";

        // Read mode uses the subclass title and select mode shows a fixed prompt; because the enum
        // has only these two values, the empty default is always replaced.
        if (this.mMapViewState == MapViewState.READ) {
            title = this.getActionBarTitle();
        } else if (this.mMapViewState == MapViewState.SELECT_LOCATION) {
            title = this.getString(R.string.activity_page_map_action_select_description);
        }

        Util.prepareSupportActionBar(this, title, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Maps the select item id to the tick icon for Util.prepareActionBarMenuItems. A menu
        // without the select item is left as it is.
        HashMap<Integer, Integer> iconResources = new HashMap<Integer, Integer>();
        iconResources.put(R.id.activity_page_map_action_select, R.drawable.action_bar_tick);
        Util.prepareActionBarMenuItems(this, menu, iconResources);

        MenuItem item = menu.findItem(R.id.activity_page_map_action_select);

        if (item != null) {
            item.setVisible(this.mMapViewState == MapViewState.SELECT_LOCATION);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        if (id == R.id.activity_page_map_action_select) {
            this.onSelectLocation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void changeMapViewState(MapViewState mapViewState) {
        // Returning early for the current state skips redundant action bar and menu refreshes.
        if (this.mMapViewState == mapViewState) {
            return;
        }

        this.mMapViewState = mapViewState;
        this.refreshActionBar();

        View mapLocator = this.findViewById(R.id.map_locator);

        if (mapLocator != null) {
            // INVISIBLE rather than GONE keeps the locator's space in the layout when it is
            // hidden.
            mapLocator.setVisibility(this.mMapViewState == MapViewState.SELECT_LOCATION ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.getSupportActionBar() != null) {
            // Invalidating the menu makes onPrepareOptionsMenu run again, so the select item's
            // visibility follows the new state.
            this.getSupportActionBar().invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.mMapViewState != MapViewState.READ) {
            this.changeMapViewState(MapViewState.READ);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The base handling of the select action only leaves select mode, and being protected, it can
     * be overridden.
     */
    protected void onSelectLocation() {
        this.changeMapViewState(MapViewState.READ);
    }

    protected abstract String getActionBarTitle();

}
