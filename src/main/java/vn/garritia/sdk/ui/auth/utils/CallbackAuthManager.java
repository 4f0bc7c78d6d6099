/*
 * Keeps one AuthContainerListener in a static field so separate screens can reach it; setCallback
 * replaces any earlier one, and getCallback returns null until one is set or after clearCallback.
 */
package vn.garritia.sdk.ui.auth.utils;

import androidx.annotation.NonNull;

import vn.garritia.sdk.ui.auth.listener.AuthContainerListener;

public class CallbackAuthManager {
    private static AuthContainerListener callback;

    public static void setCallback(@NonNull AuthContainerListener callback) {
        CallbackAuthManager.callback = callback;
    }

    public static AuthContainerListener getCallback() {
        return callback;
    }

    public static void clearCallback() {
        callback = null;
    }
}
