/*
 * Signs a user into Firebase with a Google credential and, on first sign-in, creates their
 * Firestore profile and a zero wallet balance before reporting success. The caller's Compose state
 * holders are updated in place: loading is set for the whole call, the error is cleared up front
 * and set on any exception, and the permission dialog flag is raised only on success.
 */
package com.sytetor.companion.ui.screens.auth

import androidx.compose.runtime.MutableState
import com.sytetor.companion.utils.IdGenerator
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun signInWithGoogle(
    auth: FirebaseAuth,
    credential: AuthCredential,
    firestore: FirebaseFirestore,
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showPermissionDialog: MutableState<Boolean>
) {
    isLoading.value = true
    errorMessage.value = null
    try {
        val authResult = auth.signInWithCredential(credential).await()
        val user = authResult.user
        if (user != null) {
            val userDoc = firestore.collection("USERS").document(user.uid).get().await()
            // A missing USERS document marks a first sign-in; existing users skip this block, so
            // their stored ID and balance are not overwritten by set.
            if (!userDoc.exists()) {
                IdGenerator.initializeCounters(firestore)
                val bymeId = IdGenerator.generateBymeId(firestore, false)
                firestore.collection("USERS").document(user.uid).set(
                    mapOf(
                        "byME_ID" to bymeId,
                        "displayName" to (user.displayName ?: "User"),
                        "email" to user.email,
                        "isChannel" to false,
                        "createdAt" to System.currentTimeMillis()
                    )
                ).await()
                firestore
                    .collection("USERS")
                    .document(user.uid)
                    .collection("wallet")
                    .document("balance")
                    .set(mapOf("balance" to 0.0))
                    .await()
            }
        }
        // Also reached when authResult.user is null, so success is reported without any profile
        // check.
        showPermissionDialog.value = true
        onLoginSuccess()
    } catch (e: Exception) {
        errorMessage.value = "Google sign-in failed: ${e.message}"
    } finally {
        // Runs on both paths so the loading flag is cleared even after a failure.
        isLoading.value = false
    }
}
