// Stand-in for FirebaseUI Auth (sign-in services are not rebuilt here): only the members the app calls.
// Sign-in starts signed out; no screen signs anyone in, so no sign-in result carries a user.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final String email;
    private final FirebaseUiException error;

    private IdpResponse(String email, FirebaseUiException error) {
        this.email = email;
        this.error = error;
    }

    /** Null when the sign-in screen returned no result. */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra("email");
        return new IdpResponse(email, email == null ? new FirebaseUiException(0) : null);
    }

    public String getEmail() {
        return email;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
