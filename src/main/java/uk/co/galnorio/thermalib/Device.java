/*
 * Public view of a thermometer: its identity, battery, connection state and sensors, plus requests
 * to connect or disconnect and to choose the display unit for each generic sensor type.
 */
package uk.co.galnorio.thermalib;

/**
 * A thermometer reached over one transport. Events about it are delivered to the registered
 * ThermaLib.ClientCallbacks.
 */
public interface Device {

    enum ConnectionState { UNKNOWN, DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, UNSUPPORTED }

    /**
     * getDesc gives the readable label, for example "Fahrenheit" for FAHRENHEIT.
     */
    enum Unit {
        CELSIUS("Celsius"), FAHRENHEIT("Fahrenheit"), UNKNOWN("Unknown");

        private final String desc;

        Unit(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    String getDeviceName();

    String getModelNumber();

    int getBatteryLevel();

    ConnectionState getConnectionState();

    boolean isConnected();

    boolean isReady();

    void requestConnection() throws ThermaLibException;

    void requestDisconnection();

    String getIdentifier();

    Sensor getSensor(int index);

    int getTransportType();

    void setDisplayedUnitForGenericSensorType(Sensor.GenericType type, Unit unit);
}
