// Stand-in for the Firebase Auth SDK (a sign-in service, not served by any registry reachable
// here): accounts live in memory for the process; it refuses bad input with its own messages.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> usersByIdToken = new HashMap<>();
    private FirebaseUser currentUser;

    /**
     * Always returns the one in-memory instance here. The Firebase Auth SDK instead throws
     * IllegalStateException when no default FirebaseApp is initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return refuse("The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return refuse("The password must be at least 6 characters long.");
        }
        String key = email.trim().toLowerCase();
        if (usersByEmail.containsKey(key)) {
            return refuse("That address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(newUid(), email.trim(), null);
        usersByEmail.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return refuse("The email address is badly formatted.");
        }
        String key = email.trim().toLowerCase();
        FirebaseUser user = usersByEmail.get(key);
        if (user == null) {
            return refuse("There is no user record for this identifier.");
        }
        if (!passwords.get(key).equals(password)) {
            return refuse("The password is invalid.");
        }
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            return refuse("The supplied credential is malformed.");
        }
        // Any non-empty id token signs in here, reusing the user first made for that token. The
        // SDK has its server verify the token instead.
        FirebaseUser user = usersByIdToken.get(credential.idToken);
        if (user == null) {
            user = new FirebaseUser(newUid(), null, null);
            usersByIdToken.put(credential.idToken, user);
        }
        return signedIn(user);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        // Tasks come back already complete, unlike the SDK's.
        return Tasks.forResult(new AuthResult(user));
    }

    private static Task<AuthResult> refuse(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
