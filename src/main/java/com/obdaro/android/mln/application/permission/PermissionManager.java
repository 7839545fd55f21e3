package com.obdaro.android.mln.application.permission;

/**
 * Asks the user for a runtime permission and reports the answer to a listener.
 */
public interface PermissionManager {

    enum Permission {
        LOCATION;

        public enum Status {
            GRANTED,
            DENIED
        }
    }

    interface OnPermissionStatusListener {
        void onPermissionStatus(Permission permission, Permission.Status status);
    }

    /** Whether a request made for this listener is still waiting for the user's answer. */
    boolean isRequesting(OnPermissionStatusListener listener);

    /**
     * The listener gets GRANTED or DENIED; an implementation may answer at once when the
     * permission is already held.
     */
    void requestPermission(Permission permission, OnPermissionStatusListener listener);
}
