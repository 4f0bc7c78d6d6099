package vn.garritia.sdk.utils;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * A utility class that provides helper methods for DialogFragment management.
 * This class offers functionality to dismiss all dialog fragments in an activity
 * and its child fragments, ensuring proper cleanup of dialog resources.
 */
public class DialogUtils {
    /**
     * Dismisses all dialog fragments associated with an activity and its child fragments.
     * This method handles cleanup by:
     * 1. Getting the activity's FragmentManager
     * 2. Recursively iterating through all fragments and their child fragments
     * 3. Dismissing any DialogFragment instances found
     * 4. Removing the dismissed dialog fragments from the FragmentManager
     * 5. Executing any pending transactions
     * 
     * @param activity The activity containing the dialogs to dismiss
     */
    public static void dismissAllDialogs(Activity activity) {
        if (activity == null) return;
        // Throws ClassCastException if the activity is not a FragmentActivity.
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        dismissAllDialogsInManager(fragmentManager);
    }

    private static void dismissAllDialogsInManager(FragmentManager fragmentManager) {
        if (fragmentManager == null) return;
        // Walks a copy, so the queued removals don't change the list being iterated.
        for (Fragment fragment : new ArrayList<>(fragmentManager.getFragments())) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
                // Removes the fragment as well as dismissing it, so it does not stay attached in
                // this manager. State loss is allowed, so this works after onSaveInstanceState.
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            if (fragment != null && fragment.getChildFragmentManager() != null) {
                // Descends into every fragment, so dialogs nested at any depth are reached.
                dismissAllDialogsInManager(fragment.getChildFragmentManager());
            }
        }
        // Runs the queued removals now, so the dialogs are gone when this returns.
        fragmentManager.executePendingTransactions();
    }
}
