package com.optimizely.runtime;

import android.content.Context;

public class UserDataStoreFactory {

    /**
     * Returns the user data store used to persist user-specific data.
     * @param context context used to open the store
     * @return KeyValueStore providing read and write access to user data
     */
    public static KeyValueStore create(Context context) {
        // Each call builds a new store over the same OptimizelyUserData preferences file.
        return new SharedPrefsUserStore(context);
    }
}
