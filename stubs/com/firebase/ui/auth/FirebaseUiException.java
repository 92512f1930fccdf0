// Stand-in for FirebaseUI Auth (sign-in services are not rebuilt here): only the members the app calls.
// Sign-in starts signed out; no screen signs anyone in, so no sign-in result carries a user.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
