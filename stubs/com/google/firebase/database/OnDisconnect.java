// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

/** The in-memory tree never disconnects, so what is queued here never runs. */
public class OnDisconnect {
    public void removeValue() {
    }
}
