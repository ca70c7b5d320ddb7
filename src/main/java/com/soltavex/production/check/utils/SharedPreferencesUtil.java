package com.soltavex.production.check.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (account, token, chosen customer, firmware file...) in one SharedPreferences file.
 */
public class SharedPreferencesUtil {

    private static SharedPreferencesUtil sp;
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        preferences = context.getSharedPreferences("production_check", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        sp = new SharedPreferencesUtil(context.getApplicationContext());
    }

    public static SharedPreferencesUtil getSp() {
        return sp;
    }

    /**
     * Stores a String, Integer, Long, Float or Boolean under its own type; anything else as its text.
     */
    public void putSP(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * The text stored under key, "" when there is none.
     */
    public String getSP(String key) {
        Object value = preferences.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public long getSP_Long(String key) {
        return preferences.getLong(key, 0L);
    }

    public void removeSP(String key) {
        preferences.edit().remove(key).apply();
    }
}
