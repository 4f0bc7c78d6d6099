/*
 * Declares the same two Bundle hooks as CallbackSaveInstance, as a separate type.
 */
package vn.garritia.sdk.utils;

import android.os.Bundle;

public interface CallbackSaveInstanceRe {
    void onSaveInstance(Bundle outState);

    void onRestoreInstance(Bundle savedInstanceState);
}
