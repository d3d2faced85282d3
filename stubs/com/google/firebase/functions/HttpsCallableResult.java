// Stand-in for Firebase Functions: the result of a callable function (never produced here, since
// every call fails).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
