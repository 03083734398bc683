// Stand-in for Google sign-in (a sign-in service): the signed-in account. No account is signed
// in unless a test's own call sets one.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private static GoogleSignInAccount signedIn;

    private final String id;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    /** Stand-in only: the account the next sign-in returns. */
    public static void signIn(GoogleSignInAccount account) {
        signedIn = account;
    }

    public static void signOut() {
        signedIn = null;
    }

    /** Stand-in only: the account signed in, or null. */
    public static GoogleSignInAccount getSignedIn() {
        return signedIn;
    }

    public String getId() {
        return id;
    }

    /**
     * Always "token-" plus the id, whereas Google's gives null unless requestIdToken was used.
     */
    public String getIdToken() {
        return "token-" + id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
