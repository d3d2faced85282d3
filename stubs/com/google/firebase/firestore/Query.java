// Stand-in for Firebase Firestore: a read of a collection of the in-memory database of
// FirebaseFirestore, optionally kept to the documents whose field equals a value.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class Query {
    final FirebaseFirestore db;
    final String path;
    private final String camp;
    private final Object valor;

    Query(FirebaseFirestore db, String path, String camp, Object valor) {
        this.db = db;
        this.path = path;
        this.camp = camp;
        this.valor = valor;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(db, path, field, FirebaseFirestore.copia(value));
    }

    /** The documents in id order. */
    public Task<QuerySnapshot> get() {
        return db.llegir(new CollectionReference(db, path), camp, valor);
    }
}
