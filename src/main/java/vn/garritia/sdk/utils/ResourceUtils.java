/*
 * Supplies branding images: a circular bordered avatar loaded through Glide, and logo drawable ids
 * chosen from the company_code preference.
 */
package vn.garritia.sdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;

public class ResourceUtils {
    public static void setAvatar(Context context, ImageView imageView) {
        // Loads the app icon, or the fallback drawable, cropped to a circle with a green border of
        // width 2.
        Glide.with(context)
                .load(getDefaultAvatar(context))
                .transform(new CropCircleWithBorderTransformation(
                        2,
                        ContextCompat.getColor(context, R.color.green)
                ))
                .into(imageView);
    }

    public static int getCompanyIcon() {
        String code = VS.Companion.getInstance().getPref().getString("company_code", "");
        Log.d("VIHUB", "check getCompanyIcon =" + code);

        // Matching is case-insensitive, so "ths" also matches; any other value, including the
        // empty default when company_code is unset, selects the rgs logo.
        if ("THS".equalsIgnoreCase(code)) {
            return R.drawable.ico_logo_ths;
        } else {
            return R.drawable.ico_logo_rgs;
        }

    }

    public static int getCompanyIconVer() {
        String code = VS.Companion.getInstance().getPref().getString("company_code", "");

        // Same selection rule as getCompanyIcon, but returns the _ver drawables and writes no log
        // line.
        if ("THS".equalsIgnoreCase(code)) {
            return R.drawable.logo_ths_ver;
        } else {
            return R.drawable.logo_rgs_ver;
        }

    }

    private static Drawable getDefaultAvatar(Context context) {
        // Uses the host app's own icon; if that lookup throws, falls back to avatar_bg.
        try {
            return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        } catch (Exception e) {
            return ContextCompat.getDrawable(context, R.drawable.avatar_bg);
        }
    }
}
