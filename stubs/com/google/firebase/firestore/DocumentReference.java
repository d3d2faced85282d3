// Stand-in for Firebase Firestore: a document path of the in-memory database of FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return db.llegir(this);
    }

    /** Replaces the whole document with the given map of fields. */
    public Task<Void> set(Object data) {
        return db.escriure(path, (Map<String, Object>) data);
    }

    public Task<Void> delete() {
        return db.escriure(path, null);
    }
}
