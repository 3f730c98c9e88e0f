// Stand-in for the Firebase Auth SDK's FirebaseAuthException (see FirebaseAuth.java).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
