// Stand-in for Firebase (not served here; cloud mirroring is issue [13/16]): only the members the app calls, in memory.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;
    private DocumentReference reference;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this(data);
        this.reference = reference;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean contains(String field) {
        return data.containsKey(field);
    }

    public String getString(String field) {
        return (String) data.get(field);
    }

    public Long getLong(String field) {
        Object value = data.get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Date getDate(String field) {
        return (Date) data.get(field);
    }

    /** Copies each field into the public field of the same name. */
    public <T> T toObject(Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (data.containsKey(field.getName())) field.set(object, data.get(field.getName()));
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return null;
        }
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
