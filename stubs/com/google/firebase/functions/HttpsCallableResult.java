// Stand-in for the Cloud Functions SDK's HttpsCallableResult (see FirebaseFunctions.java).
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
