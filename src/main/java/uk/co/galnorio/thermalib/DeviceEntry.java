package uk.co.galnorio.thermalib;

/**
 * A device listed by the cloud service.
 */
class DeviceEntry {

    final String serialNumber;
    final String friendlyName;

    DeviceEntry(String serialNumber, String friendlyName) {
        this.serialNumber = serialNumber;
        this.friendlyName = friendlyName;
    }
}
