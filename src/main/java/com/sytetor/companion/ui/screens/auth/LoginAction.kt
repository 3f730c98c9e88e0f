/*
 * Runs email/password sign-up or sign-in in a coroutine, reading the form fields and writing the
 * loading, error and dialog flags through shared Compose MutableState holders. On sign-up it
 * awaits, in order, account creation, a USERS profile document and a wallet document. Both paths
 * then raise the permission dialog flag and call onLoginSuccess, and any exception becomes a short
 * message.
 */
package com.sytetor.companion.ui.screens.auth

import androidx.compose.runtime.MutableState
import com.sytetor.companion.utils.IdGenerator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Implements the function type () -> Unit, so an instance can be passed directly as a click
 * handler; each call launches a separate coroutine in scope.
 */
internal class LoginAction(
    private val scope: CoroutineScope,
    private val auth: FirebaseAuth,
    private val firestore: FirebaseFirestore,
    private val onLoginSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isSignUp: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val isChannel: MutableState<Boolean>,
    private val displayName: MutableState<String>,
    private val showPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isLoading.value = true
            errorMessage.value = null
            try {
                if (this@LoginAction.isSignUp.value) {
                    val result = auth.createUserWithEmailAndPassword(email.value, password.value).await()
                    result.user?.let { user ->
                        // Initialize ID counters
                        IdGenerator.initializeCounters(firestore)
                        // Called after the counter setup above, with the isChannel flag passed in.
                        val bymeId = IdGenerator.generateBymeId(firestore, isChannel.value)
                        val name = displayName.value
                        // The profile is keyed by the auth uid, and a blank display name falls
                        // back to the text before @, so name@domain gives name.
                        firestore.collection("USERS")
                            .document(user.uid)
                            .set(
                                mapOf(
                                    "byME_ID" to bymeId,
                                    "displayName" to name.ifBlank { email.value.substringBefore("@") },
                                    "email" to email.value,
                                    "isChannel" to isChannel.value,
                                    "createdAt" to System.currentTimeMillis()
                                )
                            ).await()
                        // The wallet document starts at 0.0 and is written only after the profile
                        // write completes.
                        firestore.collection("USERS")
                            .document(user.uid)
                            .collection("wallet")
                            .document("balance")
                            .set(mapOf("balance" to 0.0))
                            .await()
                    }
                } else {
                    auth.signInWithEmailAndPassword(email.value, password.value).await()
                }
                // If result.user is null, both writes are skipped but this line is still reached.
                showPermissionDialog.value = true
                onLoginSuccess()
            } catch (e: Exception) {
                // The checks are case-sensitive and the first match wins, so a message containing
                // both "already" and "email" reports a duplicate account.
                errorMessage.value = when {
                    e.message?.contains("already") == true -> "Email already registered"
                    e.message?.contains("email") == true -> "Invalid email address"
                    e.message?.contains("password") == true -> "Invalid password"
                    e.message?.contains("user") == true -> "User not found"
                    else -> e.message ?: "Authentication failed"
                }
            } finally {
                // This runs after both success and failure, so the button never stays stuck on its
                // spinner.
                isLoading.value = false
            }
        }
    }
}
