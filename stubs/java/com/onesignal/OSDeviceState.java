package com.onesignal;

/**
 * Stand-in for OneSignal 4's com.onesignal.OSDeviceState (not served): the device's user id, the one
 * member the SDK reads.
 */
public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
