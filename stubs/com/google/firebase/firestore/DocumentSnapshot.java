// Stand-in for Firebase Firestore: one document as read from the in-memory database of
// FirebaseFirestore (a copy; a missing document has no data).
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> dades;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> dades) {
        this.ref = ref;
        this.dades = dades;
    }

    public String getId() {
        return ref.getId();
    }

    public boolean exists() {
        return dades != null;
    }

    /** null when the document does not exist. */
    public Map<String, Object> getData() {
        return dades;
    }

    /**
     * A new T with each public field set from the field of the same name; numbers are converted
     * to the field's type. null when the document does not exist.
     */
    public <T> T toObject(Class<T> classe) {
        if (dades == null) return null;
        try {
            T obj = classe.newInstance();
            for (Field f : classe.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !dades.containsKey(f.getName())) continue;
                Object v = dades.get(f.getName());
                Class<?> t = f.getType();
                if (v instanceof Number) {
                    Number n = (Number) v;
                    if (t == int.class || t == Integer.class) v = n.intValue();
                    else if (t == long.class || t == Long.class) v = n.longValue();
                    else if (t == double.class || t == Double.class) v = n.doubleValue();
                    else if (t == float.class || t == Float.class) v = n.floatValue();
                }
                if (v != null && t == String.class) v = v.toString();
                if (v != null || !t.isPrimitive()) f.set(obj, v);
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object to " + classe.getName(), e);
        }
    }
}
