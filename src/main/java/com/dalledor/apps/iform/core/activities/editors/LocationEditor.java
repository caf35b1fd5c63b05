/*
 * Shows one location fix in text fields and stores it in the editor's data object as "Key:value"
 * entries joined by ",\n". When the layout is inflated, the fields are filled from
 * LocationHelper's current fix if there is no data object, or else by parsing the stored string.
 * The refresh button reads the helper's fix again. saveToDataObject writes exactly the format that
 * updateLocationFromDataObject reads back, so the two must change together.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.annotation.SuppressLint;
import android.location.Location;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.LocationHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationEditor extends EditorBase {
    private TextView _editDescription;
    private TextView mLocationLatTxt;
    private TextView mLocationLongTxt;
    private TextView mLocationAltTxt;
    private TextView mLocationSpdTxt;
    private TextView mLocationAccTxt;
    private TextView mLocationProvTxt;
    private TextView mLocationTimeTxt;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_location;
    }
    @Override
    protected void onLayoutInflated(ViewStub stub, View inflated) {
        // These views must be bound before either update method runs below, because both write
        // straight into them.
        mLocationLatTxt = (TextView) findViewById(R.id.locationLatTxt);
        mLocationLongTxt = (TextView) findViewById(R.id.locationLongTxt);
        mLocationAltTxt = (TextView) findViewById(R.id.locationAltTxt);
        mLocationSpdTxt = (TextView) findViewById(R.id.locationSpdTxt);
        mLocationAccTxt = (TextView) findViewById(R.id.locationAccTxt);
        mLocationProvTxt = (TextView) findViewById(R.id.locationProvTxt);
        mLocationTimeTxt = (TextView) findViewById(R.id.locationTimeTxt);

        _editDescription = (TextView) findViewById(R.id.element_description);
        if (elementDescription != null)
            _editDescription.setText(elementDescription);

        // A null data object means there is no saved value yet, so a live fix is shown. Otherwise
        // the saved text is shown unchanged.
        if (_dataObject == null)
            updateLocation();
        else
            updateLocationFromDataObject();

        Button btnRefreshLocation = (Button) findViewById(R.id.locationRefreshButton);
        btnRefreshLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLocation();
            }
        });
    }


    @SuppressLint("DefaultLocale")
    @Override
    protected void saveToDataObject() {
        // Key order and the ",\n" separator must match the parser's split. For example, a latitude
        // field showing "12.500000" becomes the entry "Latitude:12.500000".
        _dataObject =
                "Latitude:" + mLocationLatTxt.getText().toString() + ",\n" +
                        "Longitude:" + mLocationLongTxt.getText().toString() + ",\n" +
                        "Altitude:" + mLocationAltTxt.getText().toString() + ",\n" +
                        "Speed:" + mLocationSpdTxt.getText().toString() + ",\n" +
                        "Accuracy:" + mLocationAccTxt.getText().toString() + ",\n" +
                        "Provider:" + mLocationProvTxt.getText().toString() + ",\n" +
                        "Time:" + mLocationTimeTxt.getText().toString();
    }

    /**
     * Updates the location values from the current location of LocationHelper.  Only updates
     * the UI if a location is returned.
     */
    @SuppressLint("DefaultLocale")
    private void updateLocation() {

        try {
            Location location = LocationHelper.getInstance().getLocation();

            // When the helper has no fix, every field keeps its previous text and the helper calls
            // below are skipped.
            if (location != null) {

                // Locale.US keeps a period as the decimal separator on any device, and %f always
                // gives six decimals, so 12.5 becomes "12.500000".
                mLocationLatTxt.setText(String.format(Locale.US, "%f", location.getLatitude()));
                mLocationLongTxt.setText(String.format(Locale.US, "%f", location.getLongitude()));
                mLocationAltTxt.setText(String.format(Locale.US, "%f", location.getAltitude()));
                mLocationSpdTxt.setText(String.format(Locale.US, "%f", location.getSpeed()));
                mLocationAccTxt.setText(String.format(Locale.US, "%f", location.getAccuracy()));

                mLocationProvTxt.setText(location.getProvider());

                // The pattern yields month/day/year, a 24-hour time containing colons, and a zone
                // name. Those colons are why the parser splits each entry only once.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "MM/dd/yyyy HH:mm:ss z", Locale.US);
                mLocationTimeTxt.setText(sdf.format(location.getTime()));

                // This runs only after a fix was displayed, so a missing fix leaves the helper's
                // update state as it was.
                LocationHelper.getInstance().stopUpdatingLocation();
                LocationHelper.getInstance().locate(false);
            }
        } catch (Exception ex) {
        }
    }

    private void updateLocationFromDataObject() {
        // Each piece is one "Key:value" entry written by saveToDataObject.
        String[] lineSplit = ((String) _dataObject).split(",\n");
        for (int i = 0; i < lineSplit.length; i++) {
            String split = lineSplit[i];
            //Only want to parse into two tokens because time may also contain the colon char
            String[] keyVal = split.split("[:=]", 2);
            // Entries with no ':' or '=' give a single token and are skipped. For "Time:12:30",
            // the key is "Time" and the value is "12:30".
            if (keyVal.length == 2) {
                String key = keyVal[0];
                String val = keyVal[1];

                // Keys match case-insensitively, unknown keys are ignored, and a repeated key
                // overwrites the earlier value.
                if (key.equalsIgnoreCase("Latitude"))
                    mLocationLatTxt.setText(val);
                else if (key.equalsIgnoreCase("Longitude"))
                    mLocationLongTxt.setText(val);
                else if (key.equalsIgnoreCase("Altitude"))
                    mLocationAltTxt.setText(val);
                else if (key.equalsIgnoreCase("Speed"))
                    mLocationSpdTxt.setText(val);
                else if (key.equalsIgnoreCase("Accuracy"))
                    mLocationAccTxt.setText(val);
                else if (key.equalsIgnoreCase("Provider"))
                    mLocationProvTxt.setText(val);
                else if (key.equalsIgnoreCase("Time"))
                    mLocationTimeTxt.setText(val);
            }
        }
    }
}
