/*
 * Holds one temperature-probe reading as a Rhino host object, so scripts read and write its fields
 * through annotated getters and setters, and createJson later turns the same fields into JSON.
 * Temperatures are stored as raw floats and are only turned into text by Util.formatTempReading
 * each time they are read, so the getters, createJson and the unit-suffixed keys all share one
 * formatting. getProperties returns the same nine key names that createJson writes. The object
 * name set by the script constructor becomes the single top-level key of that JSON.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import android.util.Log;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class BlueThermDataScriptableObject extends ScriptableObject {

    public static final String CLASS_NAME = "BlueThermDataScriptableObject";

    /**
     * Key names used inside the nested data object that createJson builds; getProperties lists
     * exactly these nine.
     */
    public static final String CELSIUS = "celsius";
    public static final String CELSIUS_W_UNIT = "celsiusWithUnit";
    public static final String FAHRENHEIT = "fahrenheit";
    public static final String FAHRENHEIT_W_UNIT = "fahrenheitWithUnit";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DATE_OF_CAPTURE = "dateOfCapture";
    public static final String BATTERY_LEVEL = "batteryLevel";
    public static final String TEMP_SETTING = "tempSetting";

    /**
     * Appended after the formatted reading, leading space included, so a formatted value r is
     * written as r, then a space, then the unit symbol under the keys ending in WithUnit.
     */
    public static final String CELSIUS_UNIT = " ℃";
    public static final String FAHRENHEIT_UNIT = " ℉";

    private static final long serialVersionUID = 234234213042340L;
    private static final String TAG = "BlueThermDataScriptObj";

    /**
     * Name given by the script constructor; createJson nests every reading under it and toString
     * returns it.
     */
    private String mObjectName;
    private float mCelsius;
    private float mFahrenheit;
    private String mDate;
    private String mDeviceName;
    private String mModelNumber;
    private int mBatteryLevel;
    private String mTempSetting;

    /**
     * Rhino invokes this annotated method when a script constructs the object; it only records the
     * name, so every reading keeps its Java default of zero or null until a setter runs.
     */
    @JSConstructor
    public void BlueThermDataScriptableObject(String name) {
        mObjectName = name;
    }

    public static String[] getProperties() {
        return new String[]{
                CELSIUS,
                CELSIUS_W_UNIT,
                FAHRENHEIT,
                FAHRENHEIT_W_UNIT,
                MODEL_NUMBER,
                DEVICE_NAME,
                DATE_OF_CAPTURE,
                BATTERY_LEVEL,
                TEMP_SETTING
        };
    }

    @JSGetter
    public String getObjectName() {
        return mObjectName;
    }

    @JSGetter
    public String getCelsius() {
        // Returns formatted text rather than the stored float, so scripts and createJson both see
        // the reading as a string.
        return Util.formatTempReading(EMApplication.getInstance()
                .getApplicationContext(), mCelsius);
    }

    @JSSetter
    public void setCelsius(float celsius) {
        this.mCelsius = celsius;
    }

    @JSGetter
    public String getFahrenheit() {
        return Util.formatTempReading(EMApplication.getInstance()
                .getApplicationContext(), mFahrenheit);
    }

    @JSSetter
    public void setFahrenheit(float fahrenheit) {
        this.mFahrenheit = fahrenheit;
    }

    @JSGetter
    public String getDeviceName() {
        return mDeviceName;
    }

    @JSSetter
    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    @JSGetter
    public String getModelNumber() {
        return mModelNumber;
    }

    @JSSetter
    public void setModelNumber(String modelNumber) {
        this.mModelNumber = modelNumber;
    }

    @JSGetter
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @JSSetter
    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    @JSGetter
    public String getDate() {
        return mDate;
    }

    @JSSetter
    public void setDate(String date) {
        this.mDate = date;
    }

    @JSGetter
    public String getTempSetting() {
        return mTempSetting;
    }

    @JSSetter
    public void setTempSetting(String tempSetting) {
        this.mTempSetting = tempSetting;
    }

    @Override
    public String getClassName() {
        return CLASS_NAME;
    }

    @Override
    public String toString() {
        return mObjectName;
    }

    /**
     * Builds {objectName: {key: value, ...}} from the current fields. org.json drops a key whose
     * value is null, so an unset model, device, date or setting leaves no entry, while the battery
     * level always appears because it is an int. On a JSONException the error is logged and the
     * root is returned empty, because the data is attached only in the last step.
     */
    public JSONObject createJson() {
        JSONObject jsonRoot = new JSONObject();
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(CELSIUS, getCelsius());
            // Reads the same field as the line above, so the plain value and the value with its
            // unit always match.
            jsonData.put(CELSIUS_W_UNIT, (getCelsius() + CELSIUS_UNIT));
            jsonData.put(FAHRENHEIT, getFahrenheit());
            jsonData.put(FAHRENHEIT_W_UNIT, (getFahrenheit() + FAHRENHEIT_UNIT));
            jsonData.put(MODEL_NUMBER, mModelNumber);
            jsonData.put(DEVICE_NAME, mDeviceName);
            jsonData.put(BATTERY_LEVEL, mBatteryLevel);
            jsonData.put(DATE_OF_CAPTURE, mDate);
            jsonData.put(TEMP_SETTING, mTempSetting);
            jsonRoot.put(mObjectName, jsonData);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return jsonRoot;
    }
}
