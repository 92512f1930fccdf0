// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    final FirebaseDatabase database;
    final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(null, null, null);
        this.database = database;
        this.path = path;
    }

    /**
     * A name containing slashes becomes one key here, while Firebase splits it into a path.
     */
    public DatabaseReference child(String name) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = name;
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        synchronized (database.root) {
            // Keys here come from a zero-padded counter, unlike Firebase's time-based keys with
            // random characters.
            return child(String.format("-%019d", ++database.lastPushId));
        }
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Query orderByChild(String key) {
        return new Query(this, key, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        synchronized (database.root) {
            if (path.length == 0)
                throw new IllegalArgumentException("the root is not written");
            Map<String, Object> parent = (Map<String, Object>) parent().find(true);
            // Null is kept as a key holding null, unlike Firebase, where writing null removes the
            // location.
            parent.put(getKey(), value == ServerValue.TIMESTAMP ? (Object) System.currentTimeMillis() : DataSnapshot.copy(value));
        }
        listener.onComplete(null, this);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    public void updateChildren(Map<String, Object> values, CompletionListener listener) {
        for (Map.Entry<String, Object> entry : values.entrySet()) child(entry.getKey()).setValue(entry.getValue(), (error, ref) -> { });
        listener.onComplete(null, this);
    }

    public void removeValue() {
        removeValue((error, ref) -> { });
    }

    public void removeValue(CompletionListener listener) {
        synchronized (database.root) {
            Object parent = path.length == 0 ? null : parent().find(false);
            if (parent instanceof Map)
                ((Map<?, ?>) parent).remove(getKey());
        }
        listener.onComplete(null, this);
    }

    private DatabaseReference parent() {
        return new DatabaseReference(database, Arrays.copyOf(path, path.length - 1));
    }

    /** The value at this location, or null; with create, missing maps on the way are made. */
    Object find(boolean create) {
        Object node = database.root;
        for (String name : path) {
            if (!(node instanceof Map))
                return null;
            Map<String, Object> map = (Map<String, Object>) node;
            node = map.get(name);
            if (node == null && create) {
                node = new LinkedHashMap<String, Object>();
                map.put(name, node);
            }
        }
        return node;
    }
}
