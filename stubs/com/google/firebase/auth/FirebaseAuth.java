// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sign-in starts signed out; only a test signs in (answering the sign-in screen). Listeners hear each change. */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser = null;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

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
        notifyListeners();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }
}
