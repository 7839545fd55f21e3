/*
 * Requests the location permission for one listener at a time. If fine or coarse location is
 * already granted, the listener hears GRANTED at once. Otherwise the listener becomes the pending
 * one, the request is recorded in Persistence, and both permissions are asked for. The answer in
 * onRequestPermissionsResult goes to the pending listener once, and the listener is then cleared.
 * A second request before the answer replaces the pending listener, so the first one gets no
 * status.
 */
package com.obdaro.android.mln.application.permission;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.AppStateManager;

/**
 * Activity that asks for the location permission on behalf of a listener and tells it the
 * answer. A permission already granted is reported at once without asking.
 */
public abstract class LocationPermissionActivity extends CrossSubscribableActivity implements PermissionManager {

    /**
     * Identifies this class's request in onRequestPermissionsResult; results with other codes are
     * ignored here.
     */
    private static final int REQUEST_LOCATION = 0x10c;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private OnPermissionStatusListener pendingListener;

    @Override
    public boolean isRequesting(OnPermissionStatusListener listener) {
        // Compares by identity, so only the exact listener object passed to requestPermission
        // counts as requesting.
        return pendingListener != null && pendingListener == listener;
    }

    @Override
    public void requestPermission(Permission permission, OnPermissionStatusListener listener) {
        if (hasPermission()) {
            listener.onPermissionStatus(permission, Permission.Status.GRANTED);
            return;
        }
        // Overwrites any listener still waiting from an earlier request.
        pendingListener = listener;
        Persistence.setLocationPermissionRequested(AppStateManager.INSTANCE.getSharedPreferences(this));
        ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
    }

    private boolean hasPermission() {
        for (String permission : LOCATION_PERMISSIONS) {
            // Either permission is enough; coarse location alone counts as granted.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        final OnPermissionStatusListener listener = pendingListener;
        // Cleared before the callback, so a listener that requests again from inside
        // onPermissionStatus installs a fresh pending request.
        pendingListener = null;
        if (listener == null) {
            return;
        }
        // Granted if any result is granted. An empty results array, which the platform gives for
        // an interrupted request, reports DENIED.
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        listener.onPermissionStatus(Permission.LOCATION,
                granted ? Permission.Status.GRANTED : Permission.Status.DENIED);
    }
}
