/*
 * Asks a device display helper, loaded by name through the context's class loader, whether feature
 * 1 is supported; any failure yields false.
 */
package com.selvilia.moonlit;

import android.content.Context;

import java.lang.reflect.Method;

public class SmartisanNotchUtils {
    private static final String TAG = "NotchTool";

    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ownerClass = cl.loadClass("smartisanos.api.DisplayUtilsSmt");
            Method method = ownerClass.getMethod("isFeatureSupport", int.class);
            // invoke ignores its first argument when the method is static; otherwise this call
            // throws and the result is false.
            ret = (Boolean)method.invoke(method, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The context is never read, so every device and orientation gets the same value.
     */
    public static int getNotchHeight(Context context) {
        // Fixed notch height
        return 82;
    }
}
