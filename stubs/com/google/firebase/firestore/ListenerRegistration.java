// Stand-in for the Firestore SDK's ListenerRegistration (see FirebaseFirestore.java).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
