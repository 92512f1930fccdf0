// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

public final class ServerValue {
    /** Stored as the time of the write. */
    public static final Object TIMESTAMP = new Object();
}
