// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

    /** Stores the fields under a new random id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", ""));
        document.set(data);
        return Tasks.forResult(document);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /** Hands the listener the collection as it is now; later writes are not pushed. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        listener.onEvent(snapshot(), null);
        return () -> { };
    }

    /** The documents whose field holds the value. */
    public Query whereEqualTo(String field, Object value) {
        return new Query(this, field, value);
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (store.documents) {
            for (Map.Entry<String, Map<String, Object>> entry : store.documents.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) == -1) {
                    documents.add(new DocumentSnapshot(new DocumentReference(store, key), new HashMap<>(entry.getValue())));
                }
            }
        }
        return new QuerySnapshot(documents);
    }
}
