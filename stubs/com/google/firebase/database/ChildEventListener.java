// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
