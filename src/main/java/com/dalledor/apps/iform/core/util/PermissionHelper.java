/*
 * Builder-style helper: set the activity, the permissions and a callback, then call
 * checkPermission. If every permission is already granted, onGranted runs at once. Otherwise only
 * the missing ones are requested and onRequest fires, with the answer going to the activity's
 * onRequestPermissionsResult.
 */
package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks runtime permissions and asks for the ones not yet granted (request code 0).
 */
public class PermissionHelper {

    public interface PermissionCheckCallback {
        void onRequest();

        void onGranted();
    }

    private Activity mActivity;
    /**
     * Starts empty, so calling checkPermission without setPermissions finds nothing missing and
     * reports granted.
     */
    private String[] mPermissions = new String[0];
    private PermissionCheckCallback mCallback;

    /**
     * Must be set before isPermissionGrant or checkPermission, since both use it.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public boolean isPermissionGrant(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public PermissionHelper setPermissions(String[] permissions) {
        mPermissions = permissions;
        return this;
    }

    public PermissionHelper setCallback(PermissionCheckCallback callback) {
        mCallback = callback;
        return this;
    }

    public void checkPermission() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (!isPermissionGrant(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (mCallback != null) {
                mCallback.onGranted();
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), 0);
            // onRequest fires right after the request is sent, before the user answers.
            if (mCallback != null) {
                mCallback.onRequest();
            }
        }
    }
}
