// Stand-in for Firebase (not served here; cloud mirroring is issue [13/16]): only the members the app calls, in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore store;
    final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(store, path + "/" + name);
    }

    /** Writes the fields; with merge they are added to the stored ones, otherwise they replace them. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (store.documents) {
            Map<String, Object> fields = options.merge ? store.documents.get(path) : null;
            fields = fields == null ? new HashMap<>() : fields;
            fields.putAll(data);
            store.documents.put(path, fields);
        }
        return new Task<>(null, null);
    }
}
