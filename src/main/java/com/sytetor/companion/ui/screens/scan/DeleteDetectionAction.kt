/*
 * Turns deletion of one detected user's record into a click callback: each call launches a
 * coroutine that runs deleteDetection for user.userId and then reloads the shared list.
 */
package com.sytetor.companion.ui.screens.scan

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteDetectionAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val db: FirebaseFirestore,
    private val user: DetectedUser,
    private val detectedUsers: MutableState<List<DetectedUser>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            deleteDetection(context, db, user.userId)
            // The reload is issued only after deleteDetection returns, and only its list argument
            // is used.
            loadDetectedUsers(db) { users, _ -> detectedUsers.value = users }
        }
    }
}
