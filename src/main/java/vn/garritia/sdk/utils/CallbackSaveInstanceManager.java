/*
 * Keeps one CallbackSaveInstance in a static slot; setCallback replaces it, clearCallback nulls
 * it, so getCallback may return null.
 */
package vn.garritia.sdk.utils;

public class CallbackSaveInstanceManager {
    private static CallbackSaveInstance callback;

    public static void setCallback(CallbackSaveInstance cb) {
        callback = cb;
    }

    public static CallbackSaveInstance getCallback() {
        return callback;
    }

    public static void clearCallback() {
        callback = null;
    }
}
