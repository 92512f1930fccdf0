// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The documents of a collection at one moment; every one counts as added. */
public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : documents) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        return changes;
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }

    public int size() {
        return documents.size();
    }
}
