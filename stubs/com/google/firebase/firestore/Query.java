// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** The documents of a collection whose field equals a value. */
public class Query {
    private final CollectionReference collection;
    private final String field;
    private final Object value;

    Query(CollectionReference collection, String field, Object value) {
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (DocumentSnapshot document : collection.snapshot().getDocuments()) {
            Object fieldValue = document.getData() == null ? null : document.getData().get(field);
            if (value == null ? fieldValue == null : value.equals(fieldValue)) documents.add(document);
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
