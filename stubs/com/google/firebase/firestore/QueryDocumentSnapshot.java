// Stand-in for Firebase Firestore: a document of a collection read (it always exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference ref, Map<String, Object> dades) {
        super(ref, dades);
    }
}
