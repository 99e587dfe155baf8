/*
 * Stand-in for the Play licensing library's PreferenceObfuscator (see LicenseChecker.java in this
 * folder): SharedPreferences whose values are stored through an Obfuscator. Writes are kept until
 * commit().
 */
package com.google.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {
    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private SharedPreferences.Editor editor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        preferences = sp;
        obfuscator = o;
    }

    public void putString(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, obfuscator.obfuscate(value, key));
        }
    }

    /**
     * defValue when the key is absent or its value was not written by this obfuscator.
     */
    public String getString(String key, String defValue) {
        String value = obfuscator.unobfuscate(preferences.getString(key, null), key);
        return value == null ? defValue : value;
    }

    public void commit() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
