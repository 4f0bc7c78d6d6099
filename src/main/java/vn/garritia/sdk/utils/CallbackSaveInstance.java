package vn.garritia.sdk.utils;

import android.os.Bundle;

/**
 * A callback interface for handling instance state saving and restoration.
 * This interface provides methods to save and restore instance state data.
 */
public interface CallbackSaveInstance {
    /**
     * Keys written here must match the keys read in onRestoreInstance.
     */
    void onSaveInstance(Bundle outState);

    void onRestoreInstance(Bundle savedInstanceState);
}
