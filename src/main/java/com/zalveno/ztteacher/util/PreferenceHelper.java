/*
 * Wraps one private SharedPreferences file, config_preferences, and keeps a single Editor for the
 * helper's lifetime. Every put writes one value and commits at once, returning commit()'s result,
 * so each write finishes on the calling thread. Gets read straight from the preferences and return
 * the default when the key is absent. The overloads pick the stored type from the argument type.
 */
package com.zalveno.ztteacher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences的帮助类
 */
public class PreferenceHelper {
    private static final String PREF_NAME = "config_preferences";
    private static final int PREF_MODE = Context.MODE_PRIVATE;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, PREF_MODE);
        editor = prefs.edit();
    }

    public boolean putString(String key, String value){
        editor.putString(key,value);
        return editor.commit();
    }

    public boolean putInt(String key, int value){
        editor.putInt(key,value);
        return editor.commit();
    }

    public boolean putBoolean(String key,boolean value){
        editor.putBoolean(key,value);
        return editor.commit();
    }

    /**
     * Reading a key stored under another type, e.g. an int read through getString, makes
     * SharedPreferences throw ClassCastException rather than return the default.
     */
    public String getString(String key,String defValue){
        return prefs.getString(key,defValue);
    }

    public boolean getBoolean(String key,boolean defValue){
        return prefs.getBoolean(key,defValue);
    }

    public int getInt(String key,int defValue){
        return prefs.getInt(key,defValue);
    }

    // The same put/get under the short names the screens call.
    public boolean put(String key, String value) { return putString(key, value); }
    public boolean put(String key, int value) { return putInt(key, value); }
    public String get(String key, String defValue) { return getString(key, defValue); }
    public int get(String key, int defValue) { return getInt(key, defValue); }
    public String getValue(String key, String defValue) { return getString(key, defValue); }
    public int getValue(String key, int defValue) { return getInt(key, defValue); }
}
