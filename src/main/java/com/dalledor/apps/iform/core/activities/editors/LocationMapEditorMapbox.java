/*
 * Lets the user capture a location for a form element: it shows the position in seven text fields
 * and on a Mapbox map, then writes it back as a text block. onCreate checks the fine-location
 * permission. It then restores state from the bundle, or parses the stored data object, and loads
 * the map only when a network is connected. Device fixes arrive through onLocationChange and user
 * long-presses through onMapLongClick, and both display through updateLocation, which fills the
 * fields and moves the camera and marker. saveToDataObject reads the text fields back out in the
 * same key/value layout that parseLocationString accepts. onResume and onPause register and
 * release the location listener.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.LocationChangedListener;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Besides its own lifecycle, the activity is the map-ready, long-press, alert-dialog and
 * location-update callback, so all of that state lives in the fields below.
 */
public class LocationMapEditorMapbox extends EditorBase
        implements MapboxMap.OnMapLongClickListener, OnMapReadyCallback, AlertDialogCallback, LocationChangedListener {

    private TextView mLocationLatTxt;
    private TextView mLocationLongTxt;
    private TextView mLocationAltTxt;
    private TextView mLocationSpdTxt;
    private TextView mLocationAccTxt;
    private TextView mLocationProvTxt;
    private TextView mLocationTimeTxt;
    private ProgressBar mProgressBar;
    private Button mRefreshButton;
    private Marker mMapMarker;
    private MapboxMap mMapboxMap;
    private MapView mMapView;

    /**
     * Most recent device fix as delivered to onLocationChange; the locate and refresh buttons read
     * it.
     */
    private Location mLocation;
    /**
     * Location currently shown, which can differ from mLocation after a long-press or a restored
     * data value. It is the one saved into the instance-state bundle.
     */
    private Location mCurrentLocation;
    private ImageView mCurrentLocationButton;
    private ImageView mBaseMapButton;
    private String mCurrentMapStyle;

    /**
     * True when the shown location came from the stored data object. On the first device fix, that
     * value is kept instead of being replaced.
     */
    private boolean mUpdatedFromDataObject;
    /**
     * Only the first device fix updates the display; later fixes are just stored until the user
     * presses refresh.
     */
    private boolean mReceivedFirstUpdate = false;

    private Handler mHandler = new Handler();
    /**
     * Posted by updateLocation one second after each display update, ending the refresh's busy
     * state.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshButton.setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected int getLayoutResourceId() { return R.layout.editor_locationmap_mapbox; }

    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        //nothing to do here
    }

    @Override
    protected void saveToDataObject() {
        // Uses the field texts as they are, so the numbers keep the six-decimal Locale.US form.
        // Vertical accuracy is always written as zero, and parseLocationString has no branch for
        // that key, so it is dropped on reload.
        _dataObject = "Latitude:" + mLocationLatTxt.getText().toString()+",\n"+
                "Longitude:" + mLocationLongTxt.getText().toString()+",\n"+
                "Altitude:" + mLocationAltTxt.getText().toString()+",\n"+
                "Speed:" + mLocationSpdTxt.getText().toString()+",\n"+
                "Accuracy:" + mLocationAccTxt.getText().toString()+",\n"+
                "Vertical Accuracy:0.000000,\n"+
                "Provider:" + mLocationProvTxt.getText().toString()+",\n"+
                "Time:" + mLocationTimeTxt.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog only informs the user; setup continues whether or not location services are
        // on.
        if (!LocationHelper.isLocationEnabled(this))
            showLocationEnableDialog();

        mProgressBar = (ProgressBar)findViewById(R.id.pg_location);
        // Stays visible until the first fix, a parsed data object or a refresh completes.
        mProgressBar.setVisibility(View.VISIBLE);

        mLocationLatTxt = (TextView)findViewById(R.id.locationLatTxt);
        mLocationLongTxt = (TextView)findViewById(R.id.locationLongTxt);
        mLocationAltTxt = (TextView)findViewById(R.id.locationAltTxt);
        mLocationSpdTxt = (TextView)findViewById(R.id.locationSpdTxt);
        mLocationAccTxt = (TextView)findViewById(R.id.locationAccTxt);
        mLocationProvTxt = (TextView)findViewById(R.id.locationProvTxt);
        mLocationTimeTxt = (TextView)findViewById(R.id.locationTimeTxt);

        mRefreshButton = (Button)findViewById(R.id.locationRefreshButton);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh shows the latest device fix even if the displayed value came
                // from stored data. If no fix has arrived yet, updateLocation does nothing.
                mUpdatedFromDataObject = false;
                mProgressBar.setVisibility(View.VISIBLE);
                mRefreshButton.setEnabled(false);
                mCurrentLocation = mLocation;
                updateLocation(mCurrentLocation);
            }
        });

        mCurrentLocationButton = (ImageView) findViewById(R.id.loc_map_locate_button);
        mCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moveCamera(mLocation);
                }
            });

        final List<String> baseMaps = new ArrayList<>();
        baseMaps.add("mapbox://styles/mapbox/light-v9");
        baseMaps.add("mapbox://styles/mapbox/streets-v10");
        baseMaps.add("mapbox://styles/mapbox/satellite-streets-v10");
        mBaseMapButton = (ImageView) findViewById(R.id.loc_map_basemap_button);
        mBaseMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles through the three styles. If the current style is not in the list, or is
                // still null because the map is not ready, indexOf gives -1 and the next index is
                // 0. From the last entry it wraps back to 0.
                int currentIndex = baseMaps.indexOf(mCurrentMapStyle);
                int newIndex;
                if (currentIndex == baseMaps.size() - 1)
                    newIndex = 0;
                else
                    newIndex = currentIndex + 1;

                mCurrentMapStyle = baseMaps.get(newIndex);
                // Stored so onMapReady reapplies the same style the next time the editor opens.
                PreferenceManager.getDefaultSharedPreferences(LocationMapEditorMapbox.this)
                        .edit()
                        .putString("mapbox_map_style", mCurrentMapStyle)
                        .apply();

                if (mMapboxMap != null)
                    mMapboxMap.setStyle(mCurrentMapStyle);
            }
        });

        mMapView = (MapView) findViewById(R.id.mabbox_mapview);
        // The SDK requires the MapView to receive every activity lifecycle call, starting with
        // onCreate here and continuing in the overrides at the end.
        mMapView.onCreate(savedInstanceState);

        boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermission) {
            // Request code 3 must match the case in onRequestPermissionsResult, which repeats the
            // rest of this setup once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {

            if (savedInstanceState != null) {
                mUpdatedFromDataObject = savedInstanceState.getBoolean("should_update_from_data");
                mReceivedFirstUpdate = savedInstanceState.getBoolean("received_first_update");
                // The bundle holds mCurrentLocation under this key, so both fields restart from
                // the location that was shown.
                mLocation = savedInstanceState.getParcelable("location");
                mCurrentLocation = mLocation;
                updateLocation(mCurrentLocation);
            } else {
                // Returns false when there is no data object or it has no usable time. Then the
                // display waits for the first device fix.
                mUpdatedFromDataObject = parseLocationString(_dataObject);
                if (mUpdatedFromDataObject) {
                    updateLocation(mCurrentLocation);
                    // The progress bar is hidden at once, instead of waiting for the runnable,
                    // since the stored value is final until refreshed.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
            if (isNetworkAvailable())
                mMapView.getMapAsync(this);
            else {
                // Without a network, the map container is replaced by a text message and
                // getMapAsync is never called. mMapboxMap then stays null, so camera, marker and
                // style calls are skipped.
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
                frameLayout.removeAllViews();
                TextView nomapsTxt = new TextView(this);
                nomapsTxt.setText("Map not available while offline");
                frameLayout.addView(nomapsTxt);

            }
        }
    }

    private void updateLocation(Location location) {
        // A null location leaves every field, the camera and the busy state untouched.
        if (location != null) {
            // This pattern must stay identical to the one in parseLocationString so saved times
            // parse back.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
            mLocationTimeTxt.setText(sdf.format(location.getTime()));
            // Locale.US forces a '.' decimal separator, which Double.valueOf needs when the text
            // is parsed again. For example, 37.5 is written as "37.500000".
            mLocationLatTxt.setText(String.format(Locale.US, "%f", location.getLatitude()));
            mLocationLongTxt.setText(String.format(Locale.US, "%f", location.getLongitude()));
            mLocationAltTxt.setText(String.format(Locale.US, "%f", location.getAltitude()));
            mLocationSpdTxt.setText(String.format(Locale.US, "%f", location.getSpeed()));
            mLocationAccTxt.setText(String.format(Locale.US, "%f", location.getAccuracy()));
            mLocationProvTxt.setText(location.getProvider());

            moveCamera(location);

            if (mMapboxMap != null && isNetworkAvailable()) {
                LatLng newPos = new LatLng(location.getLatitude(), location.getLongitude());
                // The marker is created once and then only moved. onMapLongClick clears the map,
                // so it assigns a new marker there.
                if (mMapMarker == null)
                    mMapMarker = mMapboxMap.addMarker(new MarkerOptions().position(newPos));
                else
                    mMapMarker.setPosition(newPos);
            }
            // Re-enables refresh one second after each display update.
            mHandler.postDelayed(mRunnable, 1000);
        }
    }


    /**
     * Does nothing before the map is ready. It animates over 800 ms to street-level zoom 18 with
     * the map kept flat.
     */
    private void moveCamera(Location location) {
        if (mMapboxMap != null && location != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude())) // Sets the new camera position
                    .zoom(18)
                    .tilt(0)
                    .build(); // Creates a CameraPosition from the builder

            mMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 800);
        }
    }

    private boolean parseLocationString(Object dataObject) {
        boolean hasUpdated = false;
        if (dataObject != null) {
            // The entries are split on ",\n" and each one only at its first ':' or '=', so a time
            // value keeps its own colons. Keys are matched without regard to case; unknown keys
            // and entries without a separator are skipped.
            String data = (String) dataObject;
            Location location = new Location("");

            String[] components = data.split(",\n");
            for(String component : components) {
                String[] keyValue = component.split("[:=]", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if (key.equalsIgnoreCase("Latitude")) {
                        location.setLatitude(Double.valueOf(value));
                    } else if (key.equalsIgnoreCase("Longitude")) {
                        location.setLongitude(Double.valueOf(value));
                    } else if (key.equalsIgnoreCase("Altitude")) {
                        location.setAltitude(Double.valueOf(value));
                    } else if (key.equalsIgnoreCase("Speed")) {
                        location.setSpeed(Float.valueOf(value));
                    } else if (key.equalsIgnoreCase("Accuracy")) {
                        location.setAccuracy(Float.valueOf(value));
                    } else if (key.equalsIgnoreCase("Provider")) {
                        location.setProvider(value);
                    } else if (key.equalsIgnoreCase("Time")) {
                        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
                        try {
                            // A value that does not match the pattern, such as the empty text
                            // saved before any fix, is logged and leaves the time at 0.
                            location.setTime(sdf.parse(value).getTime());
                        } catch (ParseException e) {
                            Log.e("LocationEditorMapbox", e.getMessage());
                        }

                    }
                }
            }

            // Success depends only on a nonzero time. Parsed coordinates without a valid time are
            // discarded, and both location fields stay unchanged.
            if (location.getTime() != 0) {
                hasUpdated = true;
            }

            if (hasUpdated) {
                mCurrentLocation = location;
                mLocation = location;
            }
        }
        return hasUpdated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every path returns true, so the menu event is always consumed.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.activity_element_editor_action_done) {
            // Done only saves once all seven fields hold text. Otherwise the tap is ignored
            // without feedback.
            if (hasALocationUpdated()) {
                onSaveClick(null);
                return true;
            }
        }
        return true;
    }

    public boolean hasALocationUpdated() {
        // updateLocation sets all seven fields together, but a location with an empty provider
        // still leaves one field blank and blocks saving.
        return mLocationLatTxt.getText().toString().length() > 0 &&
                mLocationLongTxt.getText().toString().length() > 0 &&
                mLocationAltTxt.getText().toString().length() > 0 &&
                mLocationSpdTxt.getText().toString().length() > 0 &&
                mLocationAccTxt.getText().toString().length() > 0 &&
                mLocationProvTxt.getText().toString().length() > 0 &&
                mLocationTimeTxt.getText().toString().length() > 0;
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mMapboxMap = mapboxMap;
        mMapboxMap.addOnMapLongClickListener(this);

        mCurrentMapStyle = PreferenceManager.getDefaultSharedPreferences(this).getString("mapbox_map_style", "");
        // With no saved preference, the map's default style is recorded, so the first base-map tap
        // moves on from it.
        if (mCurrentMapStyle.equals("")) {
            mCurrentMapStyle = mMapboxMap.getStyleUrl();
        } else
            mMapboxMap.setStyle(mCurrentMapStyle);

        LocationComponent locationComponent = mMapboxMap.getLocationComponent();
        // Shows the device position on the map, separately from the marker used for the chosen
        // location.
        locationComponent.activateLocationComponent(this);
        locationComponent.setLocationComponentEnabled(true);

        // A location displayed before the map existed got no marker or camera move, so it is shown
        // again now that both are possible.
        if (mUpdatedFromDataObject)
            updateLocation(mCurrentLocation);
        else if (mLocation != null)
            updateLocation(mLocation);
    }

    @Override
    public void onMapLongClick(LatLng point) {
        // Long-press editing only applies when the element's first reference id has this exact
        // value; otherwise the press is ignored.
        if ("LOCATION_CHANGE_ENABLED".equals(_element.getReferenceId1())) {
            long time = System.currentTimeMillis();

            // Removes every annotation, including the old marker, before adding the new one.
            mMapboxMap.clear();
            mMapMarker = mMapboxMap.addMarker(new MarkerOptions().position(point));

            // Speed and accuracy are zero and the time is now, so parseLocationString will accept
            // this value after saving. mLocation is not changed, so the locate button still goes
            // to the device fix.
            Location location = new Location("user generated");
            location.setLatitude(point.getLatitude());
            location.setLongitude(point.getLongitude());
            location.setSpeed(0);
            location.setAccuracy(0);
            location.setTime(time);
            mCurrentLocation = location;
            updateLocation(location);
        }
    }

    @Override
    public void onLocationChange(Location location) {
        // The first fix after start-up either shows it or shows the stored data value. Later fixes
        // are only remembered.
        if (!mReceivedFirstUpdate) {
            if (mLocation != null && mUpdatedFromDataObject) {
                updateLocation(mLocation);
                mCurrentLocation = mLocation;
            } else {
                updateLocation(location);
                mCurrentLocation = location;
            }
            mProgressBar.setVisibility(View.INVISIBLE);
            mReceivedFirstUpdate = true;
        }
        // Updated on every fix, so refresh and the locate button always use the newest device
        // position.
        mLocation = location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // savedInstanceState is not available here, so the data object is parsed again.
                // updateLocation is a no-op if parsing failed and no fix has arrived.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //permission granted
                    mUpdatedFromDataObject = parseLocationString(_dataObject);
                    updateLocation(mLocation);
                    if (isNetworkAvailable())
                        mMapView.getMapAsync(this);
                    else {
                        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
                        frameLayout.removeAllViews();
                        TextView nomapsTxt = new TextView(this);
                        nomapsTxt.setText("Map not available while offline");
                        frameLayout.addView(nomapsTxt);
                    }
                } else {
                    // Without the permission, the editor closes instead of showing an empty map.
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    private void showLocationEnableDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        // The message offers only OK. The tag must match the lookup in onAlertDialogOk.
        args.putBoolean("show_cancel_button_key", false);
        args.putString("alert_fragment_message_key", getString(R.string.map_enable_location));
        alertDialog.setArguments(args);
        alertDialog.show(getSupportFragmentManager(), "alert_dialog_fragment");
    }

    @Override
    public void onAlertDialogOk() {
        AlertDialogFragment dialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        // Restarts the idle timeout timer inherited from EditorBase once the dialog is dismissed.
        mIdleTimeoutTimer.startTimer();
    }

    @Override
    public void onAlertDialogCancel() {}

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts only an active, connected network. This check decides whether the map is loaded
        // at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Pairs with onResume, so location updates stop while the editor is not in the foreground.
        LocationHelper.getInstance().removeLocationChangeListener();
        LocationHelper.getInstance().stopUpdatingLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationHelper.getInstance().setLocationChangeListener(this);
        // Registering the listener before locate lets the first fix reach onLocationChange.
        LocationHelper.getInstance().locate(true);
        mMapView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        // Saves the shown location, not the latest device fix, and onCreate restores it into both
        // fields.
        outState.putParcelable("location", mCurrentLocation);
        outState.putBoolean("received_first_update", mReceivedFirstUpdate);
        outState.putBoolean("should_update_from_data", mUpdatedFromDataObject);
    }

}
