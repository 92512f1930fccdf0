// Stand-in for Firebase (not served here; cloud mirroring is issue [13/16]): only the members the app calls, in memory.
package com.google.firebase.firestore;

public class CollectionReference {
    final FirebaseFirestore store;
    final String path;

    CollectionReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, path + "/" + id);
    }
}
