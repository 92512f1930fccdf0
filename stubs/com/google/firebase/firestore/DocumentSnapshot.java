// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;
    private DocumentReference reference;

    /**
     * The reference stays null, so getId throws here, unlike Firebase, where every snapshot has
     * its id.
     */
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

    /** Copies each field into the public field of the same name; the maps in a list become its element type. */
    public <T> T toObject(Class<T> type) {
        return toObject(data, type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (!data.containsKey(field.getName())) continue;
                Object value = data.get(field.getName());
                if (value instanceof List && field.getGenericType() instanceof ParameterizedType) {
                    Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    List<Object> list = new ArrayList<>();
                    for (Object item : (List<?>) value) {
                        list.add(item instanceof Map && element instanceof Class ? toObject((Map<String, Object>) item, (Class<?>) element) : item);
                    }
                    value = list;
                }
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // Any failure, such as a map in a field of a class type, gives null here, unlike
            // Firebase, which converts the map or throws.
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
