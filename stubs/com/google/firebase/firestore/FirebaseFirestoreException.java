// Stand-in for the Firestore SDK's FirebaseFirestoreException (see FirebaseFirestore.java).
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code { NOT_FOUND }

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
    }
}
