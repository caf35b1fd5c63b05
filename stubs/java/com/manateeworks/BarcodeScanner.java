// Stand-in for the Manatee Works barcode scanner SDK's com.manateeworks.BarcodeScanner. There is no decoder:
// a code is handed in with setNextResult and is read from the next camera frame while its type is active.
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class BarcodeScanner {
    private static final Map<Integer, Integer> sMinLengths = new HashMap<Integer, Integer>();
    private static int sActiveCodes;
    private static int sResultType;
    private static int sNextType;
    private static byte[] sNextBytes;

    /** Stand-in hook for a host or test: the code that is in front of the camera from now on, until it is read. */
    public static synchronized void setNextResult(int type, byte[] bytes) {
        sNextType = type;
        sNextBytes = bytes;
    }

    /** The stand-in holds no licence data, so no key registers (-1); scanning does not depend on it. */
    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    public static int MWBsetScanningRect(int codeMask, Rect rect) {
        return 0;
    }

    public static synchronized int MWBsetActiveCodes(int codeMask) {
        sActiveCodes = codeMask;
        return 0;
    }

    public static int MWBsetDirection(int direction) {
        return 0;
    }

    public static int MWBsetLevel(int level) {
        return 0;
    }

    public static synchronized int MWBsetResultType(int resultType) {
        sResultType = resultType;
        return 0;
    }

    public static synchronized int MWBgetResultType() {
        return sResultType;
    }

    public static synchronized int MWBsetMinLength(int codeMask, int minLength) {
        sMinLengths.put(codeMask, minLength);
        return 0;
    }

    public static int MWBsetFlags(int codeMask, int flags) {
        return 0;
    }

    /**
     * Reads the handed-in code if its type is active and it is long enough for that type; returns the buffer
     * MWResults reads (count, then type, image width, image height, length and bytes of each result), or null.
     */
    public static synchronized byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        if (sNextBytes == null || (sNextType & sActiveCodes) == 0) {
            return null;
        }
        Integer minLength = sMinLengths.get(sNextType);
        if (minLength != null && sNextBytes.length < minLength) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(20 + sNextBytes.length);
        buffer.putInt(1).putInt(sNextType).putInt(width).putInt(height).putInt(sNextBytes.length).put(sNextBytes);
        sNextBytes = null;
        return buffer.array();
    }

    public static class MWResult {
        public int type;
        public byte[] bytes;
        /** Always null: the stand-in does not locate codes in the image. */
        public MWLocation locationPoints;
        public int imageWidth;
        public int imageHeight;

        public static class MWLocation {
            public PointF[] points;
        }
    }

    public static class MWResults {
        public int count;
        private final MWResult[] mResults;

        public MWResults(byte[] buffer) {
            ByteBuffer in = ByteBuffer.wrap(buffer);
            count = in.getInt();
            mResults = new MWResult[count];
            for (int i = 0; i < count; i++) {
                MWResult result = new MWResult();
                result.type = in.getInt();
                result.imageWidth = in.getInt();
                result.imageHeight = in.getInt();
                result.bytes = new byte[in.getInt()];
                in.get(result.bytes);
                mResults[i] = result;
            }
        }

        public MWResult getResult(int index) {
            return mResults[index];
        }
    }
}
