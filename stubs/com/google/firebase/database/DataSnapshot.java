// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    private DatabaseReference ref;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    DataSnapshot(DatabaseReference ref, Object value) {
        this(ref.getKey(), value);
        this.ref = ref;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet())
                children.add(ref == null ? new DataSnapshot(child.getKey(), child.getValue()) : new DataSnapshot(ref.child(child.getKey()), child.getValue()));
        }
        return children;
    }

    /** The value, or an object of the class made with its no-argument constructor, its public fields set by name. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value))
            return (T) value;
        if (!(value instanceof Map))
            throw new DatabaseException("can't convert " + value + " to " + type.getName());
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                Object fieldValue = ((Map<?, ?>) value).get(field.getName());
                if (fieldValue == null || Modifier.isStatic(field.getModifiers()))
                    continue;
                Class<?> fieldType = field.getType();
                if (fieldValue instanceof Number && (fieldType == int.class || fieldType == Integer.class))
                    fieldValue = ((Number) fieldValue).intValue();
                else if (fieldValue instanceof Number && (fieldType == long.class || fieldType == Long.class))
                    fieldValue = ((Number) fieldValue).longValue();
                field.set(object, fieldValue);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("can't make " + type.getName() + ": " + e);
        }
    }

    /** Maps are copied, so that stored and handed-out values don't share state. */
    static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        return copy;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
