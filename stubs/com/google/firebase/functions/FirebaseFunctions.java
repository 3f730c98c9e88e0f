// Stand-in for the Cloud Functions SDK (not served by any registry reachable here): a callable
// runs the app's own backend (Backend.java) on the Firestore stand-in, in this process.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
