// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
