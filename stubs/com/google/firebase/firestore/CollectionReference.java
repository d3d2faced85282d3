// Stand-in for Firebase Firestore: a collection path of the in-memory database of FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.Random;

public class CollectionReference {
    private static final String LLETRES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    final FirebaseFirestore db;
    final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    /** The documents in id order. */
    public Task<QuerySnapshot> get() {
        return db.llegir(this);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    /** Writes a new document with a generated 20-character id. */
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(LLETRES.charAt(random.nextInt(LLETRES.length())));
        final DocumentReference ref = document(id.toString());
        return ref.set(data).continueWith(new Continuation<Void, DocumentReference>() {
            @Override
            public DocumentReference then(Task<Void> task) {
                return ref;
            }
        });
    }
}
