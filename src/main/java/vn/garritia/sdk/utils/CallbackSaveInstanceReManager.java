/*
 * Static holder for one CallbackSaveInstanceRe, separate from the CallbackSaveInstance slot;
 * getCallback returns null until set or after clearCallback.
 */
package vn.garritia.sdk.utils;

public class CallbackSaveInstanceReManager {
    private static CallbackSaveInstanceRe callback;

    public static void setCallback(CallbackSaveInstanceRe cb) {
        callback = cb;
    }

    public static CallbackSaveInstanceRe getCallback() {
        return callback;
    }

    public static void clearCallback() {
        callback = null;
    }
}
