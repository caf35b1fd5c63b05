/*
 * Edits a location shown both as text fields and as a marker on a Google map, saving it in the
 * same "Key:value" string format as the plain location editor. onCreate picks the starting data
 * from saved instance state, the stored data object, or LocationHelper's current fix. Filling the
 * fields and attaching the map wait for the fine-location permission, either directly in onCreate
 * or later in onRequestPermissionsResult. While resumed, the activity listens to LocationHelper,
 * but a location change is applied only after the refresh button has disabled itself. The fields
 * mLocation and mShouldUpdateMapFromDataObject decide what onMapReady plots, and both survive
 * recreation through the saved state.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.LocationChangedListener;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationMapEditor extends EditorBase implements OnMapReadyCallback, LocationChangedListener {
    /**
     * Only this one permission is checked in onCreate; the request itself builds its own array
     * with the same permission.
     */
    private static final String[] PERMISSIONS = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};

    private Activity mContext;
    /**
     * True while the shown values come from the stored data rather than a live fix. onMapReady
     * uses it to choose between a plotted point and a default view, and any applied live fix
     * clears it.
     */
    private boolean mShouldUpdateMapFromDataObject;
    private Marker mMapMarker;

    private ProgressBar mProgressBar;
    private TextView mLocationLatTxt;
    private TextView mLocationLongTxt;
    private TextView mLocationAltTxt;
    private TextView mLocationSpdTxt;
    private TextView mLocationAccTxt;
    private TextView mLocationProvTxt;
    private TextView mLocationTimeTxt;
    private Button mRefreshButton;
    private SupportMapFragment mSupportMapFragment;
    private GoogleMap googleMapInstance;
    /**
     * The fix the screen currently reflects. It is saved and restored across recreation and used
     * for the map marker and camera.
     */
    private Location mLocation;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_locationmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        //Initialize ProgressBar
        mProgressBar = findViewById(R.id.pg_location);
        // The spinner stays visible until a fix is displayed, stored data is shown, or the
        // permission is found missing.
        mProgressBar.setVisibility(View.VISIBLE);

        //Initialize Location TextViews.
        mLocationLatTxt = findViewById(R.id.locationLatTxt);
        mLocationLongTxt = findViewById(R.id.locationLongTxt);
        mLocationAltTxt = findViewById(R.id.locationAltTxt);
        mLocationSpdTxt = findViewById(R.id.locationSpdTxt);
        mLocationAccTxt = findViewById(R.id.locationAccTxt);
        mLocationProvTxt = findViewById(R.id.locationProvTxt);
        mLocationTimeTxt = findViewById(R.id.locationTimeTxt);

        mRefreshButton = (Button) findViewById(R.id.locationRefreshButton);
        // Refresh does not query the helper directly. Disabling the button arms onLocationChange,
        // which applies the next fix and turns the button back on.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the button is disabled, the next location change refreshes the fields
                mShouldUpdateMapFromDataObject = false;

                mProgressBar.setVisibility(View.VISIBLE);
                mRefreshButton.setEnabled(false);
            }
        });

        mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.loc_googlemap);

        // Restored state comes first, so recreating the activity keeps the shown fix instead of
        // reading a new one. The keys must match onSaveInstanceState.
        if (savedInstanceState != null) {
            mShouldUpdateMapFromDataObject = savedInstanceState.getBoolean("should_update_from_data");
            mLocation = savedInstanceState.getParcelable("location");
        } else
        {
            // A non-null, non-empty data object means an existing value is being edited. For
            // example, "" counts as nothing stored and starts from the live fix.
            mShouldUpdateMapFromDataObject = _dataObject != null && !_dataObject.equals("");
            mLocation = LocationHelper.getInstance().getLocation();
        }

        // check if location is enabled in Settings->Location
        if (!LocationHelper.isLocationEnabled(this))
            showEnableLocationDialog();

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            // Request code 3 must match the case in onRequestPermissionsResult. Until that result
            // arrives, the fields stay empty and no map is attached.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            if (!mShouldUpdateMapFromDataObject)
                updateLocation(mLocation);
            else
                updateLocationFromDataObject();

            // The map is attached only with an active network. Offline, the map frame's children
            // are replaced by a plain text message.
            if (isNetworkAvailable()) {
                //Attach Google Map
                mSupportMapFragment.getMapAsync(LocationMapEditor.this);
            } else {
                FrameLayout map_frame = (FrameLayout) findViewById(R.id.frameLayout);
                map_frame.removeAllViews();

                TextView map_not_available = new TextView(this);
                map_not_available.setText("Map not available while offline");
                map_frame.addView(map_not_available);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The grant branch repeats onCreate's granted path. Any other request code is ignored.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!mShouldUpdateMapFromDataObject)
                        updateLocation(mLocation);
                    else
                        updateLocationFromDataObject();

                    if (isNetworkAvailable()) {
                        //Initialize Google Map
                        mSupportMapFragment.getMapAsync(LocationMapEditor.this);
                    } else {
                        FrameLayout map_frame = (FrameLayout) findViewById(R.id.frameLayout);
                        map_frame.removeAllViews();

                        TextView map_not_available = new TextView(this);
                        map_not_available.setText("Map not available while offline");
                        map_frame.addView(map_not_available);
                    }
                } else {
                    // Denying the permission closes the editor without saving anything.
                    Toast.makeText(LocationMapEditor.this,
                            R.string.permissions_denied,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("should_update_from_data", mShouldUpdateMapFromDataObject);
        // Location is Parcelable, so the whole fix round-trips through the Bundle.
        outState.putParcelable("location", mLocation);
    }

    @Override
    protected void saveToDataObject() {
        // Same layout as the plain location editor plus a fixed "Vertical Accuracy" entry. The
        // parser below matches no such key, so that entry is dropped when read back.
        _dataObject = "Latitude:" + mLocationLatTxt.getText().toString() + ",\n" +
                "Longitude:" + mLocationLongTxt.getText().toString() + ",\n" +
                "Altitude:" + mLocationAltTxt.getText().toString() + ",\n" +
                "Speed:" + mLocationSpdTxt.getText().toString() + ",\n" +
                "Accuracy:" + mLocationAccTxt.getText().toString() + ",\n" +
                "Vertical Accuracy:" + "0.000000" + ",\n" +
                "Provider:" + mLocationProvTxt.getText().toString() + ",\n" +
                "Time:" + mLocationTimeTxt.getText().toString();
    }

    private void updateLocation(Location _location) {
        // mLocation is assigned before the null check, so a null argument clears the stored fix
        // while leaving the fields and map unchanged.
        mLocation = _location;

        try {
            if (mLocation != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "MM/dd/yyyy HH:mm:ss z", Locale.US);
                Date lastLocationUpdate = new Date();
                // If this round-trip parse throws, the catch below logs it and none of the fields
                // are updated.
                lastLocationUpdate = sdf.parse(sdf.format(mLocation.getTime()));

                mLocationTimeTxt.setText(sdf.format(mLocation.getTime()));
                mLocationLatTxt.setText(String.format(Locale.US, "%f", mLocation.getLatitude()));
                mLocationLongTxt.setText(String.format(Locale.US, "%f", mLocation.getLongitude()));
                mLocationAltTxt.setText(String.format(Locale.US, "%f", mLocation.getAltitude()));
                mLocationSpdTxt.setText(String.format(Locale.US, "%f", mLocation.getSpeed()));
                mLocationAccTxt.setText(String.format(Locale.US, "%f", mLocation.getAccuracy()));
                mLocationProvTxt.setText(mLocation.getProvider());

                // The marker is redrawn only after onMapReady has stored the map and while online.
                // clear() removes the previous marker first, so at most one remains.
                if(googleMapInstance != null && isNetworkAvailable()) {
                    googleMapInstance.clear();
                    LatLng position = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                    mMapMarker = googleMapInstance.addMarker(new MarkerOptions().position(position));

                    changeMapPosition(position);
                }

                // Once a live fix is shown, onMapReady will centre on mLocation at zoom 18 instead
                // of treating it as stored data.
                mShouldUpdateMapFromDataObject = false;

                mProgressBar.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    private void updateLocationFromDataObject() {

        //Hide ProgressBar
        mProgressBar.setVisibility(View.INVISIBLE);

        try {
            // The data object is assumed to be a String; any cast or parse failure lands in the
            // catch and is only logged.
            String[] lineSplit = ((String) _dataObject).split(",\n");

            for (int i = 0; i < lineSplit.length; i++) {

                //Only want to parse into two tokens because time may also contain the colon char
                String[] keyVal = lineSplit[i].split("[:=]", 2);

                if (keyVal.length == 2) {
                    String key = keyVal[0];
                    String val = keyVal[1];

                    if (key.equalsIgnoreCase("Latitude")) {
                        mLocationLatTxt.setText(val);
                    } else if (key.equalsIgnoreCase("Longitude")) {
                        mLocationLongTxt.setText(val);
                    } else if (key.equalsIgnoreCase("Altitude")) {
                        mLocationAltTxt.setText(val);
                    } else if (key.equalsIgnoreCase("Speed")) {
                        mLocationSpdTxt.setText(val);
                    } else if (key.equalsIgnoreCase("Accuracy")) {
                        mLocationAccTxt.setText(val);
                    } else if (key.equalsIgnoreCase("Provider")) {
                        mLocationProvTxt.setText(val);
                    } else if (key.equalsIgnoreCase("Time")) {
                        mLocationTimeTxt.setText(val);
                    }
                }
            }

            // The rebuilt Location takes no time value, because the Time field is neither checked
            // here nor copied into it.
            if (!(mLocationLatTxt.getText().equals("") ||
                    mLocationLongTxt.getText().equals("") ||
                    mLocationAltTxt.getText().equals("") ||
                    mLocationSpdTxt.getText().equals("") ||
                    mLocationAccTxt.getText().equals("") ||
                    mLocationProvTxt.getText().equals(""))){

                // mLocation is replaced before parsing. If a field is not numeric, for example
                // "abc", the exception leaves a partly filled Location and the flag unchanged.
                mLocation = new Location("");

                mLocation.setLatitude(Double.valueOf(mLocationLatTxt.getText().toString()));
                mLocation.setLongitude(Double.valueOf(mLocationLongTxt.getText().toString()));
                mLocation.setAltitude(Double.valueOf(mLocationAltTxt.getText().toString()));
                mLocation.setSpeed(Float.valueOf(mLocationSpdTxt.getText().toString()));
                mLocation.setAccuracy(Float.valueOf(mLocationAccTxt.getText().toString()));
                mLocation.setProvider(mLocationProvTxt.getText().toString());

                // Tells onMapReady to place the marker at this stored point.
                mShouldUpdateMapFromDataObject = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMapInstance = googleMap;
        // The map is only requested from the branches where permission was granted, which the
        // my-location layer needs.
        googleMapInstance.setMyLocationEnabled(true);

        googleMapInstance.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        googleMapInstance.getUiSettings().setMapToolbarEnabled(true);
        googleMapInstance.getUiSettings().setMyLocationButtonEnabled(false);

        //Map the point or center the camera
        if (mShouldUpdateMapFromDataObject && mLocation != null)
        {
            // A stored point gets a single marker and the zoom-18 camera used elsewhere.
            googleMapInstance.clear();

            LatLng position = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            mMapMarker = googleMapInstance.addMarker(new MarkerOptions().position(position));

            changeMapPosition(position);

        } else {
            // With no fix, the camera uses this fixed point at zoom 3.3. With a fix, it moves to
            // the fix at zoom 18. A marker is added in either case.
            LatLng latLng = new LatLng(37.09024, -95.712891);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 3.3F);

            if (mLocation != null) {

                latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18);
            }

            mMapMarker = googleMapInstance.addMarker(new MarkerOptions().position(latLng));

            googleMapInstance.animateCamera(cameraUpdate);
        }
    }

    //Change the Map's zoom level and center
    private void changeMapPosition(LatLng latLng) {
        // Zoom 18 is the close-up level used by every camera move to a real fix.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18);
        googleMapInstance.animateCamera(cameraUpdate);
    }

    /**
     * Takes a View so it can serve as a click handler. It overwrites mLocation with the helper's
     * fix but moves only the camera, leaving the fields and marker as they were.
     */
    public void onCurrentLocationClick(View view) {

        mLocation = LocationHelper.getInstance().getLocation();
        if (mLocation == null) {
            return;
        }

        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 18);
        googleMapInstance.animateCamera(cameraUpdate);

    }

    public void onBasemapClick(View view) {
        // Normal switches to satellite; satellite or any other type switches to normal.
        if (googleMapInstance.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            googleMapInstance.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            googleMapInstance.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    private void showEnableLocationDialog() {
        AlertDialog.Builder enableLocationDialog = new AlertDialog.Builder(this);

        enableLocationDialog.setMessage(getText(R.string.map_enable_location));
        enableLocationDialog.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        enableLocationDialog.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;

        return false;
    }

    /**
     * Left empty because this editor binds its views in onCreate.
     */
    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered only while resumed. onPause removes it and stops updates, so
        // no location callbacks arrive in the background.
        LocationHelper.getInstance().setLocationChangeListener(this);

        LocationHelper.getInstance().locate(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationHelper.getInstance().removeLocationChangeListener();
        LocationHelper.getInstance().stopUpdatingLocation();
    }

    @Override
    public void onLocationChange(Location location) {
        // A disabled button means a refresh is pending. Only the first fix after a press is
        // applied, so live updates never overwrite shown values on their own.
        if (!mRefreshButton.isEnabled()) {
            updateLocation(location);
            mRefreshButton.setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
