// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

/** In memory every write is applied at once, so nothing is ever pending. */
public class SnapshotMetadata {
    public boolean hasPendingWrites() {
        return false;
    }
}
