/*
 * Holds one device's settings and status: an array of per-sensor settings plus device-wide fields
 * such as intervals, dates, battery level and display unit. Setters are synchronized; most getters
 * are not, and getSnapshot takes a deep copy under the same lock so readers can work from a
 * consistent view. Every per-sensor accessor checks its index through checkSensorIndex. The
 * constructor creates two sensor slots; setMaxSensorCount followed by trimSensors cuts the array
 * down to the device's real count.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/*package*/ class DeviceState {

    private String manufacturerName;
    private String firmwareVersion;
    private SensorSettings[] sensors;
    private boolean auditEnabled;
    private int measurementInterval;
    private long sampleCount;
    private Date startDate;
    private Date broadcastDate;
    private Date settingsDate;

    private Device.Unit temperatureDisplayUnit;
    private int transmissionInterval;
    /**
     * Stays 0 until setMaxSensorCount is called; trimSensors sizes the sensor array from this
     * value.
     */
    private int maxSensorCount = 0;
    private int sequence;
    private int rawBatteryLevel;

    DeviceState() {
        // Two default slots exist from the start, so per-sensor setters work before the real
        // sensor count is known.
        sensors = new SensorSettings[2];
        for (int i = 0; i < 2; i++) {
            sensors[i] = new SensorSettings();
        }
        auditEnabled = false;
        temperatureDisplayUnit = Device.Unit.CELSIUS;
        measurementInterval = 0;
        rawBatteryLevel = 0;
        sampleCount = 0;
        transmissionInterval = 0;
        // The epoch is used as a placeholder so the date getters and the copy constructor have a
        // non-null Date to work with until a setter replaces it.
        startDate = new Date(0);
        broadcastDate = new Date(0);
        settingsDate = new Date(0);
        manufacturerName = "";
        firmwareVersion = "";
    }

    /**
     * Builds new SensorSettings objects and clones the dates, so a snapshot shares no mutable Date
     * or settings object with the live state.
     */
    private DeviceState(DeviceState other) {
        sensors = new SensorSettings[other.sensors.length];
        for (int i = 0; i < other.sensors.length; i++) {
            sensors[i] = new SensorSettings(other.sensors[i]);
        }
        this.auditEnabled = other.auditEnabled;
        this.temperatureDisplayUnit = other.temperatureDisplayUnit;
        this.measurementInterval = other.measurementInterval;
        this.sampleCount = other.sampleCount;
        this.startDate = (Date) other.startDate.clone();
        this.transmissionInterval = other.transmissionInterval;
        this.manufacturerName = new String(other.manufacturerName);
        this.firmwareVersion = new String(other.firmwareVersion);
        this.rawBatteryLevel = other.rawBatteryLevel;
        this.broadcastDate = (Date) other.broadcastDate.clone();
        this.settingsDate = (Date) other.settingsDate.clone();
        this.maxSensorCount = other.maxSensorCount;
    }

    /**
     * Throws IllegalStateException when the array is empty, for example after trimSensors with a
     * maximum of 0. Throws IndexOutOfBoundsException at or past the end. A negative index passes
     * this check and fails at the array access instead.
     */
    private void checkSensorIndex(int index) {
        if (sensors == null || sensors.length == 0) {
            throw new IllegalStateException("Sensor access requested before sensor info has been initialised");
        } else if (index >= sensors.length) {
            throw new IndexOutOfBoundsException(String.format("Sensor access requested for index %d. Max index is %d", index, sensors.length - 1));
        }
    }

    public synchronized void setSensorHighAlarmEnabled(int index, boolean enabled) {
        checkSensorIndex(index);
        sensors[index].setHighAlarmEnabled(enabled);
    }

    public boolean isSensorHighAlarmEnabled(int index) {
        checkSensorIndex(index);
        return sensors[index].isHighAlarmEnabled();
    }

    public synchronized void setSensorLowAlarmEnabled(int index, boolean enabled) {
        checkSensorIndex(index);
        sensors[index].setLowAlarmEnabled(enabled);
    }

    public boolean isSensorLowAlarmEnabled(int index) {
        checkSensorIndex(index);
        return sensors[index].isLowAlarmEnabled();
    }

    public synchronized void setSensorHighLimit(int index, float level) {
        checkSensorIndex(index);
        sensors[index].setHighLimit(level);
    }

    public float getSensorHighLimit(int index) {
        checkSensorIndex(index);
        return sensors[index].getHighLimit();
    }

    public synchronized void setSensorLowLimit(int index, float level) {
        checkSensorIndex(index);
        sensors[index].setLowLimit(level);
    }

    public float getSensorLowLimit(int index) {
        checkSensorIndex(index);
        return sensors[index].getLowLimit();
    }

    public synchronized void setSensorName(int index, String sensorName) {
        checkSensorIndex(index);
        // An empty name becomes a 1-based default, so index 0 gets "Sensor 1". A null name throws
        // NullPointerException at equals.
        if (sensorName.equals("")) sensors[index].setName("Sensor " + (index + 1));
        else
            sensors[index].setName(sensorName);
    }

    public String getSensorName(int index) {
        checkSensorIndex(index);
        return sensors[index].getName();
    }

    public synchronized void setSensorAlarmDelay(int index, long alarmDelay) {
        checkSensorIndex(index);
        sensors[index].setAlarmDelay(alarmDelay);
    }

    public long getSensorAlarmDelay(int index) {
        checkSensorIndex(index);
        return sensors[index].getAlarmDelay();
    }

    public synchronized void setSensorTrimDate(int index, Date trimDate) {
        checkSensorIndex(index);
        sensors[index].setTrimDate(trimDate);
    }

    public synchronized void setSensorTrimValue(int index, float trimValue) {
        checkSensorIndex(index);
        sensors[index].setTrimValue(trimValue);
    }

    public synchronized void setSensorEnabled(int index, boolean enabled) {
        checkSensorIndex(index);
        sensors[index].setEnabled(enabled);
    }

    public synchronized void setSensorType(int index, Sensor.Type sensorType) {
        checkSensorIndex(index);
        sensors[index].setType(sensorType);
    }

    public synchronized void setManufacturerName(String name) {
        manufacturerName = name;
    }

    public synchronized void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public synchronized void setRawBatteryLevel(int rawBatteryLevel) {
        this.rawBatteryLevel = rawBatteryLevel;
    }

    public synchronized void setBroadcastUpdate(Date broadcastDate) {
        this.broadcastDate = broadcastDate;
    }

    public synchronized void setSettingsUpdate(Date settingsDate) {
        this.settingsDate = settingsDate;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public int getRawBatteryLevel() {
        return rawBatteryLevel;
    }

    public long getBroadcastUpdate() {
        // A null date gives 0 instead of throwing.
        return broadcastDate != null ? broadcastDate.getTime() : 0L;
    }

    public long getSettingsUpdate() {
        return settingsDate != null ? settingsDate.getTime() : 0L;
    }

    public long getNextTransmission() {
        if (broadcastDate != null) {
            // The interval is in seconds and converted to milliseconds: a broadcast at time T with
            // a 60-second interval gives T + 60000. The multiplication is done in int before
            // widening to long, so intervals above about 2.1 million seconds overflow.
            return broadcastDate.getTime() + (transmissionInterval * 1000);
        } else
            return 0L;
    }

    public Sensor.Type getSensorType(int index) {
        checkSensorIndex(index);
        return sensors[index].getType();
    }

    public Readings.SensorReading getLastSavedReading(int index) {
        checkSensorIndex(index);
        return sensors[index].getLastSavedReading();
    }

    /**
     * Synchronized, so no setter can run in the middle of the copy.
     */
    public synchronized DeviceState getSnapshot() {
        return new DeviceState(this);
    }

    public boolean isSensorEnabled(int row) {
        checkSensorIndex(row);
        return sensors[row].isEnabled();
    }

    protected void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public synchronized void setAuditEnabled(boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }

    public boolean isAuditEnabled() {
        return this.auditEnabled;
    }

    public synchronized void setTemperatureDisplayUnit(Device.Unit temperatureDisplayUnit) {
        this.temperatureDisplayUnit = temperatureDisplayUnit;
    }

    public Device.Unit getTemperatureDisplayUnit() {
        return temperatureDisplayUnit;
    }

    public synchronized void setLastSample(int row, Readings.SensorReading reading) {
        checkSensorIndex(row);
        sensors[row].setLastSample(reading);
    }

    public synchronized void setMeasurementInterval(int measurementInterval) {
        this.measurementInterval = measurementInterval;
    }

    public int getMeasurementInterval() {
        return measurementInterval;
    }

    public synchronized void setSampleCount(long sampleCount) {
        this.sampleCount = sampleCount;
    }

    public synchronized void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public synchronized void setTransmissionInterval(int transmissionInterval) {
        this.transmissionInterval = transmissionInterval;
    }

    public int getTransmissionInterval() {
        return transmissionInterval;
    }

    public int getMaxSensorCount() {
        return maxSensorCount;
    }

    /**
     * Changing this does not resize the sensor array; trimSensors must be called afterwards.
     */
    public void setMaxSensorCount(int maxSensorCount) {
        this.maxSensorCount = maxSensorCount;
    }

    void trimSensors() {
        // Keeps the first getMaxSensorCount() entries and drops the rest. If the maximum is larger
        // than the current array, this throws ArrayIndexOutOfBoundsException. A maximum of 0
        // leaves an empty array, which checkSensorIndex then rejects.
        SensorSettings[] tmpSensors = new SensorSettings[getMaxSensorCount()];
        for (int i = 0; i < getMaxSensorCount(); i++) {
            tmpSensors[i] = sensors[i];
        }
        sensors = tmpSensors;
    }
}
