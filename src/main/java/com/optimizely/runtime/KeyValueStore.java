/*
 * Typed reads and writes by string key. Writes and remove return a boolean, and every read except
 * getFlag, hasKey and getStringOrNull takes a fallback value.
 */
package com.optimizely.runtime;

/**
 * A store of typed values by key; SharedPrefsUserStore keeps them in shared preferences.
 */
public interface KeyValueStore {

    int getInt(String key, int defaultValue);

    String getString(String key, String defaultValue);

    boolean hasKey(String key);

    boolean getBoolean(String key, boolean defaultValue);

    boolean getFlag(String key);

    boolean putInt(String key, int value);

    boolean putString(String key, String value);

    boolean putBoolean(String key, boolean value);

    String getStringOrNull(String key);

    boolean remove(String key);
}
