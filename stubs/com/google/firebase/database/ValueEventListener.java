// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
