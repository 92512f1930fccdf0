// Stand-in for Firebase Storage (not served here): only the members the app calls; files kept in memory by path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    final Map<String, byte[]> files = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }
}
