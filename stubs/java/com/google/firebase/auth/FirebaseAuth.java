// Stand-in for Firebase Auth (a sign-in service): a Google credential signs in only while the
// Google sign-in stand-in has the account that the credential came from.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignInAccount.getSignedIn();
        if (account == null || credential.idToken == null || !credential.idToken.equals(account.getIdToken())) {
            // A plain Exception, where Firebase fails with
            // FirebaseAuthInvalidCredentialsException.
            return new Task<>(null, new Exception("The credential is not valid"));
        }
        currentUser = new FirebaseUser(account.getId());
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
        return new Task<>(new AuthResult(currentUser), null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        // Called at once on the caller's thread; Firebase posts this first call to the main
        // thread.
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }
}
