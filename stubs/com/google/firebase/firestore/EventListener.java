// Stand-in for the Firestore SDK's EventListener (see FirebaseFirestore.java).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
