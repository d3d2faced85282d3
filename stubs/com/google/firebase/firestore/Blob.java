// Stand-in for Firebase Firestore: an immutable byte array stored as a field value.
package com.google.firebase.firestore;

public class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes.clone());
    }
}
