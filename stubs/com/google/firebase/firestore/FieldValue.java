// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import java.util.Date;

/** In memory the server time is the time of the write. */
public final class FieldValue {
    public static Object serverTimestamp() {
        return new Date();
    }
}
