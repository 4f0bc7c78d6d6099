/*
 * Keeps the time of the latest session start or end in private preferences. On every session start
 * after the first, it logs an af_re_engage event through VS.Companion.doAFCustomTracking.
 */
package vn.garritia.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.VS;

public class ReturnLoggingHelper {

    private static final String PREF_NAME = "GameReturnLogger";
    private static final String LAST_SESSION_TIME = "last_session_time";

    private final SharedPreferences preferences;

    public ReturnLoggingHelper(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void onSessionStart() {
        long currentTime = System.currentTimeMillis();

        long lastSessionTime = preferences.getLong(LAST_SESSION_TIME, 0);

        // Only zero, meaning no time has been saved yet, skips the event; the length of the
        // absence is not checked.
        if (lastSessionTime > 0) {
            logReEngageEvent();
        }

        preferences.edit().putLong(LAST_SESSION_TIME, currentTime).apply();
    }

    public void onSessionEnd() {
        preferences.edit().putLong(LAST_SESSION_TIME, System.currentTimeMillis()).apply();
    }

    private void logReEngageEvent() {
        Map<String, Object> eventValues = new HashMap<>();
        // The event carries no values.
        VS.Companion.doAFCustomTracking("af_re_engage", eventValues);
    }
}
