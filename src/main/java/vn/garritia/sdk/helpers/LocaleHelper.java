/*
 * Switches the app language and remembers it. setLocale sets the process default locale, saves the
 * language code in private preferences and returns a context whose resources use that locale.
 * getLang reads the saved code back and defaults to en.
 */
package vn.garritia.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {
    public static String LanguagePrefs = "LanguagePrefs";

    public static String VIETNAMESE = "vi";
    public static String ENGLISH = "en";

    public static String THAILAND = "th";

    public static String CHINESE = "zh";
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        saveLang(context, language);

        // Only the returned context is built from the new configuration, so callers should take
        // resources from it to get the chosen language.
        return updateResources(context, locale);
    }

    private static Context updateResources(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    public static void saveLang(Context context, String lang) {
        SharedPreferences pref = context.getSharedPreferences(LocaleHelper.LanguagePrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("language_setting", lang);
        // apply writes to disk asynchronously, but a getLang call right after still sees the value
        // through the in-memory preferences.
        editor.apply();
    }

    public static String getLang(Context context){
        return context.getSharedPreferences(LocaleHelper.LanguagePrefs, Context.MODE_PRIVATE).getString("language_setting", ENGLISH);
    }

}
