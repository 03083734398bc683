/*
 * Implements KeyValueStore over the private SharedPreferences file OptimizelyUserData. Every
 * method throws NullPointerException on a null key before touching prefs. Reads return the given
 * default for an absent key. Each write opens a new editor and commits it synchronously, returning
 * whether the commit succeeded.
 */
package com.optimizely.runtime;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUserStore implements KeyValueStore {

    /**
     * The no-argument constructor leaves this null, so it has to be assigned before any method is
     * called.
     */
    SharedPreferences prefs;

    protected SharedPrefsUserStore() {}

    SharedPrefsUserStore(Context context) {
        // MODE_PRIVATE limits access to the calling app.
        this.prefs = context.getSharedPreferences("OptimizelyUserData", Context.MODE_PRIVATE);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        return prefs.getString(key, defaultValue);
    }

    @Override
    public boolean hasKey(String key) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        return prefs.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public boolean getFlag(String key) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        // An absent key reads as false.
        return getBoolean(key, false);
    }

    @Override
    public boolean putInt(String key, int value) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        // commit writes on the calling thread and returns false if the write fails.
        return prefs.edit().putInt(key, value).commit();
    }

    @Override
    public boolean putString(String key, String value) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        // A null value removes the key, as SharedPreferences treats putString with null as a
        // removal.
        return prefs.edit().putString(key, value).commit();
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        return prefs.edit().putBoolean(key, value).commit();
    }

    @Override
    public String getStringOrNull(String key) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        // Returns null when the key is absent.
        return getString(key, null);
    }

    @Override
    public boolean remove(String key) {
        if (key == null) {
            throw new NullPointerException("Null keys are not permitted");
        }
        // Returns the commit result, not whether the key existed.
        return prefs.edit().remove(key).commit();
    }
}
