package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Saves the app's language in the default preferences and applies it to contexts. Every context
 * wrapped here is remembered (weakly), so a new language also reaches the screens already open.
 */
public class LocaleHelper {

    private static final String KEY_LANGUAGE = "selected_language";

    /** Resources of contexts handed out by wrapContext/setLanguage that are still in use. */
    private static final Map<Resources, Boolean> openResources =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Applies the saved language to a base context (an activity's, before it is attached).
     */
    public static Context wrapContext(Context context) {
        return applyLanguage(context, getSavedLanguage(context));
    }

    public static String getSavedLanguage(Context context) {
        return getPreferences(context).getString(KEY_LANGUAGE, Languages.ENGLISH);
    }

    /**
     * Same value as getSavedLanguage.
     */
    public static String getLanguage(Context context) {
        return getSavedLanguage(context);
    }

    /**
     * Saves the language, updates the Resources of the open screens and of the application to it,
     * and returns a context in that language.
     */
    public static Context setLanguage(Context context, String language) {
        getPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        synchronized (openResources) {
            for (Resources resources : openResources.keySet()) {
                updateResources(resources, locale);
            }
        }
        updateResources(context.getApplicationContext().getResources(), locale);
        return applyLanguage(context, language);
    }

    private static Context applyLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context localized = context.createConfigurationContext(configuration);
        openResources.put(localized.getResources(), Boolean.TRUE);
        return localized;
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }
}
