/*
 * Looks up a string resource in the language code stored under Constant.PREF_LANG_CODE, or in the
 * device's language when no code is stored.
 */
package com.ElsaNex.SmartCounter.LanguagePicker;

import android.content.Context;
import android.content.res.Configuration;

import com.ElsaNex.SmartCounter.Constant;

import java.util.Locale;

/**
 * Strings in the language chosen in the menu (Constant.PREF_LANG_CODE), else the device's.
 */
public class LocalizationHelper {

    public static String getLocalizedString(Context context, int resId) {
        String code = context.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE)
                .getString(Constant.PREF_LANG_CODE, "");
        if (code.isEmpty()) {
            return context.getString(resId);
        }
        // The configuration is copied and a separate context is built from it, so the app's own
        // resources keep their locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(code));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
