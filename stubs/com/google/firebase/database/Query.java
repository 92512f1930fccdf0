// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

/** The children of a location, optionally only those whose child orderKey holds a given number. */
public class Query {
    final DatabaseReference ref;
    final String orderKey;
    final Object equalValue;

    Query(DatabaseReference ref, String orderKey, Object equalValue) {
        this.ref = ref == null ? (DatabaseReference) this : ref;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    public Query equalTo(double value) {
        return new Query(ref, orderKey, value);
    }

    public Query equalTo(String value) {
        return new Query(ref, orderKey, value);
    }

    /** Listeners are not kept: each is called once, with the value as it is now. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        addListenerForSingleValueEvent(listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) listener.onChildAdded(child, null);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
    }

    public void removeEventListener(ChildEventListener listener) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value;
        synchronized (ref.database.root) {
            value = DataSnapshot.copy(ref.find(false));
            if (equalValue != null && value instanceof Map) {
                Map<String, Object> matching = new LinkedHashMap<>();
                for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                    Object field = child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderKey) : null;
                    if (field instanceof Number && equalValue instanceof Double ? ((Number) field).doubleValue() == (Double) equalValue : equalValue.equals(field))
                        matching.put(child.getKey(), child.getValue());
                }
                value = matching.isEmpty() ? null : matching;
            }
        }
        listener.onDataChange(new DataSnapshot(ref, value));
    }
}
