package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (not served):
 * logEvent records each event in getEvents() and prints it while collection is enabled (the
 * default); nothing is sent anywhere.
 */
public final class FirebaseAnalytics {

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<Event> events = new CopyOnWriteArrayList<>();
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub, unlike Firebase Analytics, which uses it to set itself
     * up on the first call.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Kept only in memory here; Firebase Analytics keeps this setting across app sessions.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        System.out.println("[FirebaseAnalytics] collection enabled=" + enabled);
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Event event = new Event(name, params == null ? null : new Bundle(params));
        events.add(event);
        System.out.println("[FirebaseAnalytics] logEvent " + event);
    }

    /** Every event logged so far, oldest first; clear it to start over. */
    public List<Event> getEvents() {
        return events;
    }
}
