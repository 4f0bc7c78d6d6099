/*
 * Declares a one-method callback that hands back a single string.
 */
package vn.garritia.sdk.ui.listener;

/**
 * Passes a result string between UserProfileActivity and UserProfileFragment.
 */
public interface UserProfileFragmentCallback {
    void onTaskComplete(String field);
}
