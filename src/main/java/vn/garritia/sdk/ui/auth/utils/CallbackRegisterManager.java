/*
 * Shares a single CallbackRegister through a static field: each setCallback overwrites the
 * previous one, and getCallback yields null before any set or after clearCallback.
 */
package vn.garritia.sdk.ui.auth.utils;

import androidx.annotation.NonNull;

import vn.garritia.sdk.ui.auth.listener.CallbackRegister;

public class CallbackRegisterManager {
    private static CallbackRegister callback;

    public static void setCallback(@NonNull CallbackRegister callback) {
        CallbackRegisterManager.callback = callback;
    }

    public static CallbackRegister getCallback() {
        return callback;
    }

    public static void clearCallback() {
        callback = null;
    }
}
