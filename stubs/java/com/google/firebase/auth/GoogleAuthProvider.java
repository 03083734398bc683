// Stand-in for Firebase Auth (a sign-in service).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is dropped here; Firebase keeps it in the credential.
        return new AuthCredential(idToken);
    }
}
