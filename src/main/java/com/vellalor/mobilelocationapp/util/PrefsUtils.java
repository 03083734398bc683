/*
 * Thin wrappers over the app's default SharedPreferences file, plus Gson storage of a Location
 * under "last_location". Writes go through apply, which saves in the background, except remove,
 * which calls commit and blocks until written; reads give null or false for an absent key.
 */
package com.vellalor.mobilelocationapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * SharedPreferences helpers
 */
public class PrefsUtils {
    public static String savedUserKey = "saved_app_user";
    public static String googleTokenKey = "google_saved_token";

    /**
     * Returns null when the key is absent; otherwise Gson builds a Location from the JSON that
     * saveLastLocation wrote.
     */
    public static Location getLastLocation(Context context) {

        Location locationModel = null;
        if (PrefsUtils.contains(context, "last_location")) {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = prefs.getString("last_location", null);
            if (!(json == null)) {
                locationModel = gson.fromJson(json, Location.class);
            }

        }
        return locationModel;

    }

    /**
     * A null location is stored as the JSON text "null", which getLastLocation finds present but
     * Gson turns back into null.
     */
    public static void saveLastLocation(Context context, Location location) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(location);
        prefs.edit().putString("last_location", json).apply();
    }


    public static void putString(Context context, String key, String value) {
         PreferenceManager
                .getDefaultSharedPreferences(context).edit().putString(key, value).apply();

    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager
                .getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();

    }

    /**
     * Same test as SmsUtils.hasPreference on the same default file.
     */
    public static boolean contains(Context context, String key) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(key)) {
            return true;
        }
        return false;
    }

    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);

    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);

    }

    /**
     * commit writes synchronously, so the key is already gone from storage when this returns.
     */
    public static void remove(Context context, String key) {
         PreferenceManager
                .getDefaultSharedPreferences(context).edit().remove(key).commit();


    }
}
