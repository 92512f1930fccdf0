// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore store;
    final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference getParent() {
        return new CollectionReference(store, path.substring(0, path.lastIndexOf('/')));
    }

    public Task<Void> delete() {
        synchronized (store.documents) {
            store.documents.remove(path);
        }
        return Tasks.forResult(null);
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
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (store.documents) {
            store.documents.put(path, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    /** A copy of the stored fields, or a snapshot that doesn't exist. */
    public Task<DocumentSnapshot> get() {
        synchronized (store.documents) {
            Map<String, Object> fields = store.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(fields == null ? null : new HashMap<>(fields)));
        }
    }
}
