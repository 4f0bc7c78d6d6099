/*
 * Detects a display cutout and measures it by calling WindowInsets.getDisplayCutout and the
 * cutout's safe-inset getters through reflection rather than direct calls. Both methods cast the
 * context to Activity and read the decor view's root insets. Any exception ends in the default
 * result, false or 0. The two methods repeat the same lookup steps and do not call each other.
 */
package com.selvilia.moonlit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class SamsungNotchUtils {
    /**
     * 判断是否是刘海屏。
     *
     */
    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            // A context that is not an Activity throws ClassCastException here, and the catch
            // turns that into false.
            Window window = ((Activity)context).getWindow();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                return ret;
            }
            final Class<?> windowInsetCls = WindowInsets.class;
            // If WindowInsets has no such method, the lookup throws and the catch returns false.
            final Method getDisplayCutout = windowInsetCls.getDeclaredMethod("getDisplayCutout");
            Object cutout = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View rootView = window.getDecorView();
                // getRootWindowInsets is null while the view is detached, and invoking an instance
                // method on null throws, so the result is false.
                WindowInsets windowInsets = rootView.getRootWindowInsets();
                cutout = getDisplayCutout.invoke(windowInsets);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                cutout = getDisplayCutout.invoke(null);
            }

            // Any non-null cutout counts as a notch, whatever its size.
            if (cutout != null) ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取刘海屏区域
     */
    public static int getNotchHeight(Context context) {
        // Slots are left, top, right and bottom; for example, top 96 with left 0 returns 96.
        int[] ret = new int[]{0, 0, 0, 0};
        try {
            Window window = ((Activity)context).getWindow();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                return 0;
            }
            final Class<?> windowInsetCls = WindowInsets.class;
            final Method getDisplayCutout = windowInsetCls.getDeclaredMethod("getDisplayCutout");
            Object cutout = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View rootView = window.getDecorView();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    final WindowInsets windowInsets = rootView.getRootWindowInsets();
                    cutout = getDisplayCutout.invoke(windowInsets);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                cutout = getDisplayCutout.invoke(null);
            }

            if (cutout == null) {
                return 0;
            }

            final Class<?> displayCutoutCls = cutout.getClass();
            final Method getSafeInsetTop = displayCutoutCls.getDeclaredMethod("getSafeInsetTop");
            // Each getter is found on the cutout's runtime class and its boxed Integer is unboxed
            // by the cast; if one throws, later slots stay 0.
            ret[1] = (int)getSafeInsetTop.invoke(cutout);

            final Method getSafeInsetBottom = displayCutoutCls.getDeclaredMethod("getSafeInsetBottom");
            ret[3] = (int)getSafeInsetBottom.invoke(cutout);

            final Method getSafeInsetLeft = displayCutoutCls.getDeclaredMethod("getSafeInsetLeft");
            ret[0] = (int)getSafeInsetLeft.invoke(cutout);

            final Method getSafeInsetRight = displayCutoutCls.getDeclaredMethod("getSafeInsetRight");
            ret[2] = (int)getSafeInsetRight.invoke(cutout);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The notch is at the top in portrait and at the left in landscape: the larger of those
        // two safe insets is its height
        return Math.max(ret[0], ret[1]);
    }
}
