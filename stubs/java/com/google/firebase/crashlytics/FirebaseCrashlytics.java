package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics (not
 * served): keeps and prints whether collection is enabled; no crash is reported anywhere.
 */
public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Starts false in this stub; Crashlytics has collection on by default.
     */
    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        System.out.println("[FirebaseCrashlytics] collection enabled=" + enabled);
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
