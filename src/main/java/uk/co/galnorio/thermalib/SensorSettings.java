/*
 * Mutable holder of one sensor's alarm flags and limits, name, alarm delay, trim, enabled flag,
 * type and last reading. The copy constructor makes a copy that is independent except for the
 * shared reading.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * Settings and last sample of one sensor, as held by DeviceState.
 */
class SensorSettings {

    private boolean highAlarmEnabled;
    private boolean lowAlarmEnabled;
    private float highLimit;
    private float lowLimit;
    /**
     * A fresh instance returns an empty name and the unknown type, never null; trimDate and
     * lastSample start as null.
     */
    private String name = "";
    private long alarmDelay;
    private Date trimDate;
    private float trimValue;
    private boolean enabled;
    private Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
    private Readings.SensorReading lastSample;

    SensorSettings() {
    }

    SensorSettings(SensorSettings other) {
        highAlarmEnabled = other.highAlarmEnabled;
        lowAlarmEnabled = other.lowAlarmEnabled;
        highLimit = other.highLimit;
        lowLimit = other.lowLimit;
        name = other.name;
        alarmDelay = other.alarmDelay;
        // Date is mutable, so it is cloned; otherwise changing the copy's date would also change
        // the original's.
        trimDate = (other.trimDate == null) ? null : (Date) other.trimDate.clone();
        trimValue = other.trimValue;
        enabled = other.enabled;
        type = other.type;
        // The reading is shared rather than copied; SensorReading has only final fields, so
        // neither side can change it.
        lastSample = other.lastSample;
    }

    void setHighAlarmEnabled(boolean b) { highAlarmEnabled = b; }
    boolean isHighAlarmEnabled() { return highAlarmEnabled; }
    void setLowAlarmEnabled(boolean b) { lowAlarmEnabled = b; }
    boolean isLowAlarmEnabled() { return lowAlarmEnabled; }
    void setHighLimit(float f) { highLimit = f; }
    float getHighLimit() { return highLimit; }
    void setLowLimit(float f) { lowLimit = f; }
    float getLowLimit() { return lowLimit; }
    void setName(String s) { name = s; }
    String getName() { return name; }
    void setAlarmDelay(long d) { alarmDelay = d; }
    long getAlarmDelay() { return alarmDelay; }
    /**
     * Stores the caller's Date as it is, so later changes the caller makes to that Date show up
     * here.
     */
    void setTrimDate(Date d) { trimDate = d; }
    void setTrimValue(float f) { trimValue = f; }
    void setEnabled(boolean b) { enabled = b; }
    boolean isEnabled() { return enabled; }
    void setType(Sensor.Type t) { type = t; }
    Sensor.Type getType() { return type; }
    void setLastSample(Readings.SensorReading r) { lastSample = r; }
    Readings.SensorReading getLastSavedReading() { return lastSample; }
}
