// Stand-in for the Manatee Works SDK's com.manateeworks.CameraManager. There is no camera here: while the
// preview runs, blank grayscale frames of the preview size go to the frame handler every 200 ms.
package com.manateeworks;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraManager {
    private static final int FRAME_INTERVAL_MS = 200;
    private static final int FOCUS_INTERVAL_MS = 1000;
    private static final int MAX_ZOOM = 400;

    public static boolean USE_FRONT_CAMERA;

    private static CameraManager sInstance;
    private static int sPreviewWidth = 640;
    private static int sPreviewHeight = 480;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mOpen;
    private boolean mPreviewing;
    private boolean mTorch;
    private int mZoom = 100;
    private int mWidth;
    private int mHeight;
    private Handler mFrameHandler;
    private int mFrameMessage;
    private byte[] mFrame;

    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            if (mPreviewing && mFrameHandler != null) {
                Message.obtain(mFrameHandler, mFrameMessage, mWidth, mHeight, mFrame).sendToTarget();
                mMainHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
    }

    public static CameraManager get() {
        return sInstance;
    }

    public static void setDesiredPreviewSize(int width, int height) {
        sPreviewWidth = width;
        sPreviewHeight = height;
    }

    /**
     * Holder and orientation are ignored and no camera opens, so this never throws; the size is
     * the one last set by setDesiredPreviewSize, or 640 x 480.
     */
    public void openDriver(SurfaceHolder holder, boolean portrait) throws IOException {
        mWidth = sPreviewWidth;
        mHeight = sPreviewHeight;
        mOpen = true;
    }

    public void closeDriver() {
        stopPreview();
        mOpen = false;
        mTorch = false;
    }

    public void startPreview() {
        if (mOpen && !mPreviewing) {
            mFrame = new byte[mWidth * mHeight];
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        mPreviewing = false;
        mFrameHandler = null;
        mMainHandler.removeCallbacks(mFrameTask);
    }

    /** Frames go to the handler as message {@code message} (arg1 width, arg2 height, obj the bytes) until stopPreview. */
    public void requestPreviewFrame(Handler handler, int message) {
        if (mPreviewing) {
            mFrameHandler = handler;
            mFrameMessage = message;
            mMainHandler.removeCallbacks(mFrameTask);
            mMainHandler.post(mFrameTask);
        }
    }

    /** Focusing takes a while; the handler hears of it then, if the preview still runs. */
    public void requestAutoFocus(final Handler handler, final int message) {
        if (mPreviewing) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPreviewing) {
                        handler.sendEmptyMessage(message);
                    }
                }
            }, FOCUS_INTERVAL_MS);
        }
    }

    /**
     * Any open driver reports a torch, and setTorch only records it; no light is switched.
     */
    public boolean isTorchAvailable() {
        return mOpen;
    }

    public void setTorch(boolean on) {
        mTorch = mOpen && on;
    }

    /**
     * Clamped to 100..400 and only stored; frames do not change with the zoom.
     */
    public void setZoom(int zoom) {
        mZoom = Math.max(100, Math.min(zoom, MAX_ZOOM));
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public void updateCameraOrientation(int rotation) {
    }

    public Point getCurrentResolution() {
        return mOpen ? new Point(mWidth, mHeight) : null;
    }
}
