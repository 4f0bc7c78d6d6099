/*
 * Static helpers for dp and pixel conversion, dialog width, keyboard and system-bar handling,
 * stored preference values, the app version and URL checks. Several methods read shared state
 * through VS.Companion.getInstance(): its context supplies display metrics and configuration, and
 * its preferences supply tracking fields or have personal-info keys removed. The rest work only on
 * what the caller passes: a date string, an Activity, a Window, a Context or a URL. No method
 * keeps state of its own, so they can be called in any order.
 */
package vn.garritia.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.AppsFlyerSource;

public class Utils {

    /**
     * Sends one custom event, af_content_view, whose only value is the given name under
     * af_content_type.
     */
    public static void logContentViewEvent(String name) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_content_type", name);
        VS.Companion.doAFCustomTracking("af_content_view", eventValues);
    }

    // birthDate is expected as dd/MM/yyyy
    public static boolean isAgePlus(String birthDate, int ageToCompare) {
        // Null or empty input returns false without parsing. Example: "05/03/2010" becomes
        // "2010-03-05", the ISO form LocalDate.parse needs. Period.between counts only whole
        // years, so the result turns true on the birthday itself. Day and month must be two digits
        // and there must be three slash-separated parts; otherwise the parse or the array index
        // throws.
        boolean isAgeValid = false;
        if (birthDate != null && !birthDate.isEmpty()) {
            String[] parts = birthDate.split("/");
            String formattedDateStr = parts[2] + "-" + parts[1] + "-" + parts[0];

            LocalDate birthday = LocalDate.parse(formattedDateStr);
            Period agePeriod = Period.between(birthday, LocalDate.now());
            int age = agePeriod.getYears();

            isAgeValid = age >= ageToCompare;
        }
        return isAgeValid;
    }

    public static int pxToDp(int px) {
        DisplayMetrics metrics = VS.Companion.getInstance().getContext().getResources().getDisplayMetrics();
        // The cast truncates: 100 px at density 2.625 is 38.09, giving 38 dp.
        return (int) (px / metrics.density);
    }

    public static int dpToPx(int dp) {
        DisplayMetrics metrics = VS.Companion.getInstance().getContext().getResources().getDisplayMetrics();
        // Truncates as well: 10 dp at density 2.625 gives 26 px, where ViewUtils.dpToPx rounds
        // instead.
        return (int)(dp * metrics.density);
    }

    public static int getScreenWidthDp() {
        // Reads the current configuration, so the value follows orientation changes.
        return VS.Companion.getInstance().getContext().getResources().getConfiguration().screenWidthDp;
    }
    public static int getWidthDpFitDevices() {
        // Width bands: up to 320 gives 280, 321 to 360 gives 320, 361 to 411 leaves a 44 dp margin
        // (393 gives 349), and above 411 is capped at 380. The branches cover every int, so the
        // starting 280 is always overwritten.
        int screenWidthDp = getScreenWidthDp();
        int widthDp = 280;
        if (screenWidthDp <= 320) {
            widthDp = 280;
        } else if (screenWidthDp > 320 && screenWidthDp <= 360 ) {
            widthDp = 320;
        } else if (screenWidthDp > 360 && screenWidthDp <= 411 ) {
            widthDp = screenWidthDp - 44;
        } else if (screenWidthDp > 411 ) {
            widthDp = 380;
        }
        return widthDp;
    }
    public static void hideKeyboard(Activity activity) {
        View currentView = activity.getCurrentFocus();
        // When nothing has focus, a new View is made only so there is a view to take a window
        // token from.
        if (currentView == null) {
            currentView = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    public static AppsFlyerSource getAppsFlyerData() {
        PreferenceUtils preferenceUtils = VS.Companion.getInstance().getPref();
        // Defaults apply when nothing is stored: status "Organic", empty media source and
        // campaign.
        String afStatus = preferenceUtils.getString("key_af_status", "Organic");
        String mediaSource = preferenceUtils.getString("key_media_source", "");
        String campaign = preferenceUtils.getString("key_campaign", "");

        // Each call builds a new object from the values just read.
        AppsFlyerSource appsFlyerSource = new AppsFlyerSource();
        appsFlyerSource.af_status = afStatus;
        appsFlyerSource.media_source = mediaSource;
        appsFlyerSource.campaign = campaign;
        return appsFlyerSource;
    }

    public static void removeUserInfoKey() {
        // Removes exactly these five personal-info keys; other preferences are kept.
        PreferenceUtils preferenceUtils = VS.Companion.getInstance().getPref();
        preferenceUtils.remove("fullname_info");
        preferenceUtils.remove("dob_info");
        preferenceUtils.remove("address_info");
        preferenceUtils.remove("phone_info");
        preferenceUtils.remove("id_info");
    }

    public static void fitWindow(Window window) {
        // From API 28, content may extend into the display-cutout area along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, content is drawn behind the system bars, both bars are hidden, and a
            // swipe shows them only briefly. Below API 30 the view flags give the same
            // immersive-sticky full-screen layout.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public static String getInfoSdk() {
        try {
            // Returns the fixed string "v1.2.2-b.2601121".
            String version = "v"+"1.2.2";
            String build = "-b."+2601121;
            return version + build;
        } catch (Exception e) {
            e.printStackTrace();
            return "v0.0.0";
        }
    }

    public static String getVersionName(Context context) {
        try {
            String version;
            // API 33 and later need the PackageInfoFlags overload; older versions take the int
            // flags. A null context, or a package lookup that throws NameNotFoundException, yields
            // "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                version = context != null ? context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName : "unknown";
            } else {
                version = context != null ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName : "unknown";
            }
            return version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "unknown";
    }

    public static boolean isUrlOpenExternalBrowser(String url) {
        try {
            // A string without a scheme, such as "example.org/path", parses with a null host and
            // so returns false.
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (host == null) {
                return false;
            }
            // Normalize host to lowercase
            host = host.toLowerCase();
            // Matching is by substring of the lowercased host, so subdomains of the listed hosts
            // also return true.
            if (host.contains("facebook.com") || host.contains("fb.com")
                || host.contains("tiktok.com") || host.contains("x.com")
                || host.contains("youtube.com") || host.contains("discord.gg") || host.contains("discord.com")) {
                return true;
            }

        } catch (Exception e) {
            // Invalid URL: not opened externally
            e.printStackTrace();
        }
        // Reached for any other host and after a parse exception.
        return false;
    }
}
