// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/** Documents are kept in a map from their path to their fields. */
public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
