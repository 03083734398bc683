/*
 * Switches the app's language. The one-argument form reads the saved code and delegates. The
 * two-argument form records it in App.language, changes the JVM default locale and returns a new
 * context built from a copy of the current configuration.
 */
package com.vellalor.mobilelocationapp.util;

import android.content.Context;
import android.content.res.Configuration;

import com.vellalor.mobilelocationapp.ui.App;

import java.util.Locale;

/**
 * Applies the language saved under pref_lang_is ("ar" or "en"), with its layout direction, to a
 * context, and makes it the default locale.
 */
public class LocaleHelper {

    public static Context setLocale(Context context) {
        return setLocale(context, PrefsUtils.getString(context, "pref_lang_is"));
    }

    public static Context setLocale(Context context, String language) {
        // With no saved language, the context comes back unchanged and no global state moves.
        if (language == null) {
            return context;
        }
        App.language = language;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
