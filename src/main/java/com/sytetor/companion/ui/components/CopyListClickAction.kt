/*
 * Bundles everything one copy needs into a no-argument function object so it can act as a click
 * handler. Each call picks the user at the selected index and starts copyListToUser in the given
 * scope.
 */
package com.sytetor.companion.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyListClickAction(
    private val sortedUsers: List<DetectedUser>,
    private val scope: CoroutineScope,
    private val selectedUserIndex: MutableState<Int>,
    private val currentUserId: String,
    private val db: FirebaseFirestore,
    private val userLatitude: Double?,
    private val userLongitude: Double?,
    private val context: Context,
    private val isCopying: MutableState<Boolean>,
    private val copySuccess: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        // The user is read before launching, so a later change of selection does not alter this
        // click's target.
        val user = sortedUsers[selectedUserIndex.value]
        scope.launch {
            copyListToUser(user, currentUserId, db, userLatitude, userLongitude, context, isCopying, copySuccess)
        }
    }
}
