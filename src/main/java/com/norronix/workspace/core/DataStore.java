package com.norronix.workspace.core;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Objects kept as Gson JSON in the app's "DB_KEYS" preferences.
 */
public class DataStore {

    private static final String PREFS = "DB_KEYS";
    private static final Gson gson = new Gson();

    /**
     * Returns null when nothing is stored under the key.
     */
    public static <T> T load(Context context, String key, Type type) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        if (json == null) return null;
        return gson.fromJson(json, type);
    }

    public static void save(Context context, String key, Object value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, gson.toJson(value)).apply();
    }
}
