// Stand-in for Firebase (not served here; cloud mirroring is issue [13/16]): only the members the app calls, in memory.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
