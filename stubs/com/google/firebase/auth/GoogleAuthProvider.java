// Stand-in for the Firebase Auth SDK's GoogleAuthProvider (see FirebaseAuth.java).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
