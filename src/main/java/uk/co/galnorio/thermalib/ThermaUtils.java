/*
 * Static helpers for device-tagged logging, string null and emptiness checks, byte-range
 * comparison, and readable names for the transport codes DeviceManager logs.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

class ThermaUtils {

    public static String nullSafeString(Object value) {
        return (value == null) ? "<null>" : value.toString();
    }

    static void logTiming(Device d, String msg) {
        log("TIMING", d.getDeviceName(), msg);
    }

    private static void log(String tag, String devname, String msg) {
        Log.d(tag, devname + ":" + msg);
    }

    /**
     * Counts matching bytes and stops at a mismatch or either buffer's end, so true needs len
     * equal bytes. Example: {1,2,3} from offset 1 against {2,3} from 0 with len 2 gives true, but
     * len 3 runs past the buffers' ends and gives false; len 0 is always true.
     */
    static boolean regionMatches(byte[] thisbuff, int thisoff, byte[] otherbuff, int otheroff, int len) {
        int i = 0;
        while ((i < len) && (thisoff < thisbuff.length) && (otheroff < otherbuff.length) && (thisbuff[thisoff] == otherbuff[otheroff])) {
            ++i;
            ++thisoff;
            ++otheroff;
        }
        return (i == len);
    }

    static boolean isNotEmpty(String s) {
        return ((s != null) && (s.length() > 0));
    }

    @SuppressWarnings("unused")
    static void logUnimplemented(Device d, String method) {
        String srcname = (d == null) ? "No associated device" : "Device: " + d.getDeviceName();
        Log.d("UNIMPLEMENTED", String.format("Call to method %s: unimplemented - %s", method, srcname));
    }

    static String transportName(int transport) {

        switch (transport) {
            case 2:
                return "Cloud Service";
            case 1:
                return "Bluetooth LE";
            case 128:
                return "Simulated";
            default:
                return "Unknown Transport";
        }
    }
}
