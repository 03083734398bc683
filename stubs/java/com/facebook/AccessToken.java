// Stand-in for the Facebook SDK (a sign-in service): the token of the Facebook account that a
// test's own call signed in, with its profile; none otherwise.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private static AccessToken current;

    private final JSONObject profile;

    /** Stand-in only: a token for the account with this profile (id, first_name, last_name, email). */
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // Just stores the token, whereas the SDK's setter also caches it and broadcasts the
        // change.
        current = token;
    }

    JSONObject getProfile() {
        return profile;
    }
}
