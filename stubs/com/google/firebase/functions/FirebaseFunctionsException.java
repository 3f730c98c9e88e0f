// Stand-in for the Cloud Functions SDK's FirebaseFunctionsException (see FirebaseFunctions.java).
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    public FirebaseFunctionsException(String message) {
        super(message);
    }
}
