/*
 * Runs a full-screen camera barcode scanner editor. onCreate builds a symbology mask from the
 * element's comma-separated widget type and configures the scanner library. onResume then either
 * reuses the preview surface or waits for surfaceChanged before initCamera opens the camera and
 * requests the first frame and auto focus. Frames arrive as messages on decodeHandler, and each is
 * scanned on a worker thread that posts success or failure back. A success stops scanning, stores
 * the text and calls onSaveClick. The volatile state field and the lock-guarded activeThreads
 * counter are shared between the UI thread and the decode threads.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.BarcodeScanner.MWResult;
import com.manateeworks.BarcodeScanner.MWResults;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.DriverLicenseParser;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The class is its own Handler callback, surface callback and click listener, so camera messages,
 * surface lifecycle events and button taps are all handled in this activity on the UI thread.
 */
public class ManateeScannerEditor extends EditorBase implements Handler.Callback,
        SurfaceHolder.Callback, View.OnClickListener {

    private enum OverlayMode {
        OM_IMAGE, OM_MWOVERLAY, OM_NONE
    }

    /**
     * STOPPED blocks new decode threads and makes running ones discard their results;
     * restartPreviewAndDecode is the only place that moves from STOPPED to PREVIEW.
     */
    private enum State {
        STOPPED, PREVIEW, DECODING
    }

    /**
     * OM_IMAGE shows the image overlay in onCreate, while OM_MWOVERLAY adds the library overlay in
     * onResume and removes it in stopCameraService.
     */
    public static final OverlayMode OVERLAY_MODE = OverlayMode.OM_MWOVERLAY;

    /**
     * Of these rectangles, only RECT_FULL_1D and RECT_FULL_2D are passed to MWBsetScanningRect in
     * onCreate.
     */
    public static final Rect RECT_LANDSCAPE_1D = new Rect(3, 20, 94, 60);
    public static final Rect RECT_LANDSCAPE_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_PORTRAIT_1D = new Rect(20, 3, 60, 94);
    public static final Rect RECT_PORTRAIT_2D = new Rect(20, 5, 60, 90);
    public static final Rect RECT_FULL_1D = new Rect(3, 3, 94, 94);
    public static final Rect RECT_FULL_2D = new Rect(20, 5, 60, 90);

    /**
     * Caps concurrent decode threads in decode(); a frame that arrives while this many are running
     * is dropped, so a device with 4 processors runs at most 4 scans at once.
     */
    public static int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    private Handler decodeHandler;
    /**
     * Volatile because decode threads read it and set it to STOPPED while the UI thread also
     * changes it.
     */
    volatile State state = State.STOPPED;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    private ImageButton aboutButton;
    private boolean flashStatus = false;
    /**
     * Cycles through 0, 1 and 2, which map to zoom 100, firstZoom and secondZoom; it persists
     * across initCamera so the chosen zoom is reapplied after the camera reopens.
     */
    private int zoomLevel = 0;
    /**
     * These defaults hold only while the camera's max zoom is at least 300; initCamera lowers both
     * otherwise.
     */
    private int firstZoom = 150;
    private int secondZoom = 300;

    private Boolean surfaceChanged = false;
    /**
     * Guarded by synchronized on this activity, in decode() and in the decode thread.
     */
    private int activeThreads = 0;

    /**
     * Stays empty until a decode succeeds; saveToDataObject parses whatever it holds.
     */
    private String scannedResult = "";

    public Handler getHandler() {
        return decodeHandler;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.editor_manatee_scanner;
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            );
        }

        surfaceChanged = false;

        // init manatee
        String key = this.getResources().getStringArray(R.array.manatee_key_list)[0];

        // scan type name -> code mask
        Map<String, Integer> map = new HashMap<String, Integer>();

        // Every mask is a distinct power of two, so the masks for several scan types can be OR'd
        // into one barCodeType without overlapping.
        map.put("MSI", 8192);
        map.put("11", 4096);
        map.put("25", 256);
        map.put("39", 8);
        map.put("128", 32);
        map.put("AZTEC", 128);
        map.put("DM", 2);
        map.put("EANUPC", 16);
        map.put("PDF", 64);
        map.put("QR", 1);
        map.put("CODABAR", 1024);
        map.put("DATABAR", 4);

        // Names in this set get the 2D scanning rect; every other recognised name gets the 1D
        // rect.
        Set<String> _2DCodes = new HashSet<String>();
        _2DCodes.add("AZTEC");
        _2DCodes.add("DM");
        _2DCodes.add("QR");

        // widget type holds a comma separated list of scan types
        String widgetType = _element.getWidgetType();
        // For "QR,EANUPC" the loop ORs 1 and 16 into 17; names absent from the map, including ones
        // with stray spaces like " QR", are silently skipped.
        String[] scanTypes = widgetType.split(",");

        int barCodeType = 0;

        for (String type : scanTypes) {
            // This branch differs from the next only in its log text and in always using the 1D
            // rect; both register the SDK again for each recognised type.
            if (type.equals("EANUPC")) {
                ZLog.d("ManateeScannerEditor", "Setting up scan type: " + type
                        + " without username/license key");
                int value = map.get(type);
                BarcodeScanner.MWBregisterSDK(key, this);
                BarcodeScanner.MWBsetScanningRect(value, RECT_FULL_1D);
                barCodeType |= value;

            } else if (map.containsKey(type)) {
                ZLog.d("ManateeScannerEditor", "Setting up scan type: " + type);
                int value = map.get(type);
                BarcodeScanner.MWBregisterSDK(key, this);
                BarcodeScanner.MWBsetScanningRect(value,
                        _2DCodes.contains(type) ? RECT_FULL_2D : RECT_FULL_1D);
                barCodeType |= value;
            }
        }

        /*
         * Set image overlay
         */
        if (OVERLAY_MODE == OverlayMode.OM_IMAGE) {
            ImageView overlay = (ImageView) findViewById(R.id.imageOverlay);
            overlay.setVisibility(View.VISIBLE);
        }

        // If no name in the widget type matched, barCodeType is still 0 when it is set as the
        // active code mask.
        BarcodeScanner.MWBsetActiveCodes(barCodeType);
        BarcodeScanner.MWBsetDirection(3);
        BarcodeScanner.MWBsetLevel(_element.getDataSize());
        BarcodeScanner.MWBsetResultType(2);

        // These minimum lengths use the same masks as the map entries "25", "MSI", "39", "CODABAR"
        // and "11".
        BarcodeScanner.MWBsetMinLength(256, 5);
        BarcodeScanner.MWBsetMinLength(8192, 5);
        BarcodeScanner.MWBsetMinLength(8, 1);
        BarcodeScanner.MWBsetMinLength(1024, 5);
        BarcodeScanner.MWBsetMinLength(4096, 5);

        // Must run before any CameraManager.get() call, the first of which comes in onResume.
        CameraManager.init(getApplication());

        // Created on the UI thread, so every message posted to it, including those from decode
        // threads, is handled by handleMessage there.
        decodeHandler = new Handler(this);
        hasSurface = false;

        state = State.STOPPED;

        zoomButton = (ImageButton) findViewById(R.id.zoomButton);
        zoomButton.setOnClickListener(this);

        aboutButton = (ImageButton) findViewById(R.id.manatee_about_button);
        aboutButton.setOnClickListener(this);

        // flashLight - button
        flashButton = (ImageButton) findViewById(R.id.manatee_flash_button);
        flashButton.setOnClickListener(this);
    }

    @Override
    protected void onLayoutInflated(ViewStub stub, View view) {
    }

    @Override
    protected void saveToDataObject() {
        // A null result from the parser means the text was not recognised, so the whole scan is
        // stored under the single key "raw".
        HashMap<String, String> map = DriverLicenseParser.parse(scannedResult);

        if (map != null) {
            this._dataObject = map;
        } else {
            HashMap<String, String> rawMap = new HashMap<String, String>();
            // Only line breaks are stripped, so "A\r\nB" is stored as "AB".
            rawMap.put("raw", scannedResult.replaceAll("[\r\n]+", ""));
            this._dataObject = rawMap;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.manatee_about_button) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(getString(R.string.manatee_title_about));
            builder.setMessage(getString(R.string.manatee_msg_about));
            builder.setIcon(R.drawable.manatee_icon);
            builder.setNegativeButton(R.string.button_ok, null);
            builder.show();
        } else if (v.getId() == R.id.manatee_flash_button) {

            // When no torch is available, the tap is ignored and the icon does not change.
            if (CameraManager.get().isTorchAvailable()) {
                if (flashStatus) {
                    CameraManager.get().setTorch(false);
                    flashButton.setImageResource(R.drawable.flash_button_off);
                    flashStatus = false;
                } else {
                    CameraManager.get().setTorch(true);
                    flashButton.setImageResource(R.drawable.flash_button_on);
                    flashStatus = true;
                }
            }

        } else if (v.getId() == R.id.zoomButton) {
            // Each tap moves the level from 0 to 1 to 2 and then back to 0.
            zoomLevel++;
            if (zoomLevel > 2) {
                zoomLevel = 0;
            }

            switch (zoomLevel) {
                case 0:
                    CameraManager.get().setZoom(100);
                    break;
                case 1:
                    CameraManager.get().setZoom(firstZoom);
                    break;
                case 2:
                    CameraManager.get().setZoom(secondZoom);
                    break;
            }

        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 2 carries a preview frame with width in arg1 and height in arg2. Message 1 asks
        // for auto focus again only while previewing, so focus repeats until scanning stops.
        // Message 8 carries a result, and 16 is only logged.
        switch (msg.what) {
            case 2:
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                break;
            case 4:
                ZLog.d("ManateeScannerEditor", "Manatee restart preview");
                restartPreviewAndDecode();
                break;
            case 1:
                ZLog.d("ManateeScannerEditor", "Manatee auto focus");
                if (state == State.PREVIEW || state == State.DECODING) {
                    CameraManager.get().requestAutoFocus(decodeHandler, 1);
                }
                break;
            case 8:
                ZLog.d("ManateeScannerEditor", "Manatee decode succeed");
                state = State.STOPPED;
                handleDecode((MWResult) msg.obj);
                break;
            case 16:
                ZLog.d("ManateeScannerEditor", "Manatee decode failed");
                break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Releases any camera still open from a previous session before it is reopened below.
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();

        if (OVERLAY_MODE == OverlayMode.OM_MWOVERLAY) {
            MWOverlay.addOverlay(this, surfaceView);
        }
        ZLog.d("ManateeScannerEditor", ("hasSurfaced = " + hasSurface));
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists and its callbacks won't be called, so init the camera here.
            initCamera();

        } else {
            // Install the callback and wait for surfaceChanged() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // The buffer type is set alongside the callback so the surface is ready when
            // surfaceChanged calls initCamera.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also called from onDestroy and onBackPressed, so stopCameraService can run several times
        // for one session.
        stopCameraService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCameraService();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopCameraService();
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // The camera is told the new display rotation before the base class handles the
        // configuration change.
        CameraManager.get().updateCameraOrientation(rotation);
        super.onConfigurationChanged(newConfig);

    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ZLog.d("ManateeScannerEditor", "hasSurface value changes to true");
        // Only records that the surface exists; the camera is started from surfaceChanged, which
        // follows creation.
        if (!hasSurface) {
            hasSurface = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ZLog.d("ManateeScannerEditor", "Start camera");
        // Runs on every surface change, so initCamera can run more than once while the surface
        // lives.
        initCamera();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the hardware focus and camera keys
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void decode(final byte[] data, final int width, final int height) {

        // The check and the increment happen under one lock, so two frames arriving together can't
        // both pass the thread cap.
        synchronized (this) {
            if (activeThreads >= MAX_THREADS || state == State.STOPPED) {
                return;
            }
            activeThreads++;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The scan runs on this worker thread, which keeps the UI thread free to take
                // further frames and messages.
                final byte[] res = BarcodeScanner.MWBscanGrayscaleImage(data, width, height);

                // If scanning stopped during the scan, for example on pause or after another
                // thread's success, the result is discarded but the counter is still decremented.
                if (state == State.STOPPED) {
                    synchronized (ManateeScannerEditor.this) {
                        activeThreads--;
                    }
                    return;
                }

                MWResult mwResult = null;
                // A result is parsed only in result type 2, and only the first of possibly several
                // results is kept.
                if (res != null && BarcodeScanner.MWBgetResultType() == 2) {
                    MWResults mwResults = new MWResults(res);
                    if (mwResults.count > 0) {
                        mwResult = mwResults.getResult(0);
                    }
                }

                if (mwResult != null) {
                    // Setting STOPPED here, before the message is handled, makes other running
                    // threads discard their own results.
                    state = State.STOPPED;
                    Message message = Message.obtain(getHandler(), 8, mwResult);
                    message.arg1 = mwResult.type;
                    message.sendToTarget();

                } else {
                    Message m = Message.obtain(getHandler(), 16);
                    m.sendToTarget();
                }
                synchronized (ManateeScannerEditor.this) {
                    activeThreads--;
                }
            }
        }).start();
    }

    private void restartPreviewAndDecode() {
        // Only acts from STOPPED, so repeated calls don't request a frame and auto focus twice.
        if (state == State.STOPPED) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(getHandler(), 2);
            CameraManager.get().requestAutoFocus(getHandler(), 1);
        }
    }

    public void handleDecode(MWResult mwResult) {

        byte[] data = null;

        if (mwResult != null && mwResult.bytes != null) {
            data = mwResult.bytes;
        }

        String tempText = "";
        try {
            tempText = new String(data, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            tempText = "";
            for (int i = 0; i < data.length; i++) {
                tempText += (char) data[i];
            }
            e.printStackTrace();
        }

        // Only a non-negative type leads to saving; a null result gives -1.
        int format = mwResult == null ? -1 : mwResult.type;

        // The location is drawn only when the camera reports a current resolution.
        if (mwResult.locationPoints != null && CameraManager.get().getCurrentResolution() != null) {

            MWOverlay.showLocation(mwResult.locationPoints.points, mwResult.imageWidth,
                    mwResult.imageHeight);
        }

        if (format >= 0) {
            scannedResult = tempText;

            // scannedResult is assigned first so it is set when onSaveClick runs.
            onSaveClick(findViewById(getLayoutResourceId()));

            CameraManager.get().stopPreview();
            CameraManager.get().closeDriver();

            state = State.STOPPED;
        }

    }

    private void initCamera() {
        try {
            CameraManager.setDesiredPreviewSize(800, 480);
            CameraManager.get().openDriver(surfaceHolder,
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

            // If maxZoom is 200, secondZoom becomes 200 and firstZoom (200-100)/2+100 = 150; if it
            // is below 100, the zoom button is hidden.
            int maxZoom = CameraManager.get().getMaxZoom();
            if (maxZoom < 100) {
                zoomButton.setVisibility(View.GONE);
            } else {
                zoomButton.setVisibility(View.VISIBLE);

                if (maxZoom < 300) {
                    secondZoom = maxZoom;
                    firstZoom = ((maxZoom - 100) / 2) + 100;
                }
            }

        } catch (IOException ioe) {
            // On failure a dialog is shown and the method returns without starting the preview or
            // decoding.
            displayFrameworkBugMessageAndExit(ioe.getMessage());
            return;
        } catch (RuntimeException e) {
            displayFrameworkBugMessageAndExit(e.getMessage());
            return;
        }

        // The torch state is reset to match the freshly opened camera.
        flashStatus = false;
        flashButton.setImageResource(R.drawable.flash_button_off);

        // Reapplies the saved zoomLevel after a 300 ms delay on the UI thread's looper.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                switch (zoomLevel) {
                    case 0:
                        CameraManager.get().setZoom(100);
                        break;
                    case 1:
                        CameraManager.get().setZoom(firstZoom);
                        break;
                    case 2:
                        CameraManager.get().setZoom(secondZoom);
                        break;
                }
            }
        }, 300);

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Queries the front or back camera depending on USE_FRONT_CAMERA; a sensor orientation of
        // 270 sets a scanner flag.
        android.hardware.Camera.getCameraInfo(CameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK, info);

        if (info.orientation == 270) {
            BarcodeScanner.MWBsetFlags(0, 8);
        }

        // The preview starts first, then restartPreviewAndDecode requests the first frame and auto
        // focus.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    private void stopCameraService() {
        if (OVERLAY_MODE == OverlayMode.OM_MWOVERLAY) {
            MWOverlay.removeOverlay();
        }
        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();
        // Setting STOPPED here makes any in-flight decode thread discard its result.
        state = State.STOPPED;
        flashStatus = false;
    }

    /**
     * Tapping OK on the dialog finishes the activity, because the scanner can't work without a
     * camera.
     */
    private void displayFrameworkBugMessageAndExit(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.camera_framework_error) + msg);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}
