/*
 * Keeps the default SharedPreferences in a static field and reads booleans from it. initDB must
 * run before getDB; until then the field is null.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StorageUtil {

    private static SharedPreferences sPreferences = null;

    public static void initDB(Context context) {
        sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getDB(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }
}
