/*
 * Base class for devices that keeps each device's connection state, readiness flag, sensor list,
 * transport type, identifier and signal strength, and reports changes as local broadcasts. Every
 * broadcast helper builds an Intent for an action string, adds the device identifier, and passes
 * it to sendIntent, which adds a timestamp and sends it through LocalBroadcastManager using the
 * stored context. Readiness depends on the connection: setReady raises it only while CONNECTED,
 * and isReady clears it whenever the state is anything else. Subclasses supply createSensor and
 * getMaxSensorCount, which syncSensors and getSensor use to size and bound the sensor list.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class AbstractDevice implements Device {

    private final Context context;

    /**
     * Starts as UNKNOWN; setConnectionState broadcasts only when the new value differs from this
     * one.
     */
    private ConnectionState connectionState = ConnectionState.UNKNOWN;
    private List<Sensor> sensors = new ArrayList<>();
    private int transportType = 0;
    private String identifier;
    /**
     * Holds Integer.MIN_VALUE until a subclass calls setRssi, so callers can tell that no value
     * has been stored yet.
     */
    private int rssi = Integer.MIN_VALUE;

    /**
     * Read through isReady and written through setReady, which together keep it false whenever the
     * device is not CONNECTED.
     */
    private boolean ready = false;

    protected AbstractDevice(Context context, String identifier, int transportType) {
        this.context = context;
        this.transportType = transportType;
        this.identifier = identifier;
    }

    protected AbstractDevice(Context context, String identifier, int transportType, ConnectionState connectionState){
        this(context, identifier, transportType);
        this.connectionState = connectionState;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isConnected() {
        return this.connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public boolean isReady() {
        // Clearing the flag here means a device that drops and reconnects must call setReady(true)
        // again before it reports ready, and that call triggers a new ready broadcast.
        if(connectionState != ConnectionState.CONNECTED) ready = false;
        return ready;
    }

    @Override
    public void requestConnection() throws ThermaLibException {
        // The base version only records the call through Diagnostics.logUnimplemented; subclasses
        // override it to do real work.
        logEvent("requestConnection");
    }

    @Override
    public void requestDisconnection() {
        logEvent("requestDisconnection");
    }

    void setReady(boolean ready) {
        // Broadcasts only on a false-to-true change while CONNECTED. A repeated setReady(true)
        // sends nothing, and setReady(true) while not connected leaves the flag false.
        if (ready && !this.ready && connectionState == ConnectionState.CONNECTED) {
            this.ready = true;
            broadcastDataReady();
        } else if (!ready) {
            this.ready = false;
        }
    }

    protected Context getContext() {
        return this.context;
    }

    void setConnectionState(ConnectionState newConnectionState, long ts) {
        ConnectionState previousState = this.connectionState;
        this.connectionState = newConnectionState;
        // Setting the same state twice sends no broadcast, so listeners see one event per real
        // transition.
        if (previousState != this.connectionState) {
            broadcastAction("uk.co.galnorio.thermalib.dcnxchng", ts);
        }
    }

    protected void reportUnsupported(String msg, long ts) {
        // The state change is broadcast before the message, so listeners see UNSUPPORTED before
        // they get the text. No state broadcast is sent if the device was already UNSUPPORTED.
        setConnectionState(ConnectionState.UNSUPPORTED, ts);
        broadcastMessage("uk.co.galnorio.thermalib.dmsg", "uk.co.galnorio.thermalib.dmsgcontent", msg, ts);
    }

    protected final void addSensor(Sensor sensor) {
        sensors.add(sensor);
    }

    /**
     * Adjusts the list to exactly getMaxSensorCount entries. The local list is the same object as
     * the field, so its size grows as sensors are added. Example: size 1 and max 3 adds
     * createSensor(1) and createSensor(2); size 4 and max 2 removes index 3, then index 2.
     */
    protected final void syncSensors() {
        final List<Sensor> sensors = getSensors();
        final int max = getMaxSensorCount();
        for(int i = 0; i < max; i++){
            if(i >= sensors.size()){
                addSensor(createSensor(i));
            }
        }
        // Read after the growth loop, so it includes any sensors just added.
        final int sensorCount = sensors.size();
        for(int i = sensorCount; i > max; i--){
            sensors.remove(i -1);
        }
    }

    protected void sendUpdate(long ts) {
        broadcastAction("uk.co.galnorio.thermalib.dupd", ts);
    }

    /**
     * Uses the caller's timestamp and the sensor's own index, so the sensor must be non-null.
     */
    protected void broadcastCacheUpdate(Sensor sensor, byte updateType, int count, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.cacheup");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.sensindex", sensor.getIndex());
        intent.putExtra("uk.co.galnorio.thermalib.uptype", updateType);
        intent.putExtra("uk.co.galnorio.thermalib.upcount", count);
        sendIntent(intent, timestamp);
    }

    /**
     * The timestamp is the current time, not one from the caller. The system message extra is
     * added only when sysMsg is non-null.
     */
    protected void broadcastDisconnection(String sysMsg, ThermaLib.ClientCallbacks.DeviceDisconnectionReason ddr) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.unxdscn");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.ddr", ddr);
        if(sysMsg != null) intent.putExtra("uk.co.galnorio.thermalib.sysmsg", sysMsg);
        sendIntent(intent, System.currentTimeMillis());
    }

    /**
     * The usrReq flag lets listeners tell a refresh the user asked for from any other refresh.
     */
    protected void broadcastRefreshComplete(boolean usrReq) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drfrcmplt");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.usrref", usrReq);
        long timestamp = System.currentTimeMillis();
        sendIntent(intent, timestamp);
    }

    protected void broadcastRssi(int rssi, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drssi");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.drssival", rssi);
        sendIntent(intent, timestamp);
    }

    protected void broadcastBattery(int level, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dbat");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dbatlev", level);
        sendIntent(intent, timestamp);
    }

    protected void broadcastNotification(int type, byte[] payload, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dnot");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dnotid", type);
        intent.putExtra("uk.co.galnorio.thermalib.dnotpyld", payload);
        sendIntent(intent, timestamp);
    }

    protected void broadcastDataReady() {
        broadcastAction("uk.co.galnorio.thermalib.drdy", System.currentTimeMillis());
    }

    /**
     * Prefixes the name with "Device." so the logged event names the interface method that was
     * called.
     */
    void logEvent(String event) {
        Diagnostics.logUnimplemented(this, "Device." + event);
    }

    private void broadcastAction(String action, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        sendIntent(intent, timestamp);
    }

    private void broadcastMessage(String action, String key, String message, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", getIdentifier());
        intent.putExtra(key, message);
        sendIntent(intent, timestamp);
    }

    /**
     * Every broadcast from this class goes through here, so each one carries the timestamp extra
     * and stays within the app's local broadcast manager.
     */
    private void sendIntent(Intent intent, long timestamp) {
        intent.putExtra("uk.co.galnorio.thermalib.tmstmp", timestamp);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Called by syncSensors with each missing index from the current size up to
     * getMaxSensorCount() - 1.
     */
    protected abstract Sensor createSensor(int sensorIndex);

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public final Sensor getSensor(int sensorIndex) {
        // Checks against both the list size and getMaxSensorCount, so it returns null for a
        // negative index, for an index the list hasn't been filled up to yet, or for one beyond
        // the current maximum.
        if(sensorIndex >= 0 && sensorIndex < sensors.size() && sensorIndex < getMaxSensorCount()) {
            return sensors.get(sensorIndex);
        } else return null;
    }

    public abstract int getMaxSensorCount();

    @Override
    public int getTransportType() {
        return transportType;
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Returns null in the base class.
     */
    protected HashMap<Sensor, Object> sensorData() {
        return null;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this device's
     * sensors.
     */
    public final List<Sensor> getSensors() {
        return this.sensors;
    }

    @Override
    public boolean equals(Object o) {
        boolean res = this == o;
        // Equal only when the runtime classes match and both transport type and identifier match.
        // hashCode uses the identifier alone, which stays consistent because equal devices share
        // an identifier. Both methods require a non-null identifier.
        if(!res && o != null && o.getClass() == getClass()) {
            Device d = (Device) o;
            res = (this.getTransportType() == d.getTransportType() && this.getIdentifier().equals(d.getIdentifier()));
        }
        return res;
    }

    @Override
    public int hashCode() {
        return this.getIdentifier().hashCode();
    }
}
