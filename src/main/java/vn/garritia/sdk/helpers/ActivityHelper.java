/*
 * Static registry of open SDK activities; every method synchronizes on the class, so calls from
 * different threads do not interleave.
 */
package vn.garritia.sdk.helpers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK screens that are open so they can all be closed at once (close button, logout,
 * language change). Each addActivity is paired with a removeActivity in the caller's teardown; an
 * activity added twice (activity and its fragment) stays listed until both have removed it.
 */
public class ActivityHelper {
    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        // List.remove takes out only the first equal entry; removing an activity that was never
        // added does nothing.
        activities.remove(activity);
    }

    /**
     * Finishes every registered activity that is not already finishing and empties the list.
     */
    public static synchronized void finishAllActivities() {
        // Loops over a copy, so a removeActivity reached during finish() on the same thread (the
        // lock is reentrant) cannot disturb the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Entries that were null or already finishing are dropped as well, and later
        // removeActivity calls for them do nothing.
        activities.clear();
    }
}
