// Stand-in for the Manatee Works SDK's com.manateeworks.MWOverlay: keeps the preview it covers and the last
// code location it was asked to show; nothing is drawn.
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.view.SurfaceView;

public class MWOverlay {
    private static SurfaceView sPreview;
    private static PointF[] sLocation;

    public static void addOverlay(Context context, SurfaceView preview) {
        sPreview = preview;
        sLocation = null;
    }

    public static void showLocation(PointF[] points, int imageWidth, int imageHeight) {
        if (sPreview != null) {
            sLocation = points;
        }
    }

    public static void removeOverlay() {
        sPreview = null;
        sLocation = null;
    }
}
