// Stand-in for Firebase (not served here; cloud mirroring is issue [13/16]): only the members the app calls, in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Sign-in starts signed out; the app has no sign-in screen in the build yet, so only a test signs in. */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser = null;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in as a new user with a random id. */
    public Task<AuthResult> signInAnonymously() {
        final String uid = UUID.randomUUID().toString().replace("-", "");
        currentUser = new FirebaseUser() {
            @Override
            public String getUid() {
                return uid;
            }

            @Override
            public boolean isEmailVerified() {
                return false;
            }

            /** An anonymous user has no e-mail address to verify. */
            @Override
            public Task<Void> sendEmailVerification() {
                return Tasks.forException(new IllegalStateException("an anonymous user has no e-mail address"));
            }
        };
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }

    /** No one signs in here, so the state never changes and listeners are not called. */
    public void addAuthStateListener(AuthStateListener listener) {
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
