// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract boolean isEmailVerified();

    public abstract com.google.android.gms.tasks.Task<Void> sendEmailVerification();

    /** Null: the only user here signs in anonymously and has no profile. */
    public String getDisplayName() {
        return null;
    }

    public android.net.Uri getPhotoUrl() {
        return null;
    }
}
