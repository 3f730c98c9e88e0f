/*
 * Fills a lazy list with one card per detected user, reading the current list from shared state.
 * Each card gets three callbacks built for its user: opening the profile through navigation,
 * connecting through Cloud Functions, and removing through Firestore. The remove callback also
 * receives the shared list state itself, not just the user.
 */
package com.sytetor.companion.ui.screens.scan

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CoroutineScope

internal class ScanScreenLazyColumnContent(
    private val detectedUsers: MutableState<List<DetectedUser>>,
    private val navController: NavController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val functions: FirebaseFunctions,
    private val db: FirebaseFirestore
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        with(lazyListScope) {
            // Keys must be unique: two users sharing a userId make Compose throw. Keying by id
            // also keeps each card's state with its user when items shift.
            items(
                items = detectedUsers.value,
                key = UserIdKey
            ) { detectedUser ->
                DetectedUserCard(
                    detectedUser = detectedUser,
                    onOpenProfile = openDetectedUser(navController, detectedUser),
                    onConnect = connectDetectedUser(scope, context, functions, detectedUser),
                    onRemove = removeDetectedUser(scope, context, db, detectedUser, detectedUsers)
                )
            }
        }
    }
}
