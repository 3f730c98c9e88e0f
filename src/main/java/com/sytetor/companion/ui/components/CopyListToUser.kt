/*
 * Runs one copy and reflects it in the button's two states and a toast: busy is set and the old
 * outcome cleared, the copy is awaited, then success and a message are derived from the counts.
 */
package com.sytetor.companion.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Thin UI handler around [copyCarrylistToUser] — branches on result to build a
 * toast message and update [copySuccess]/[isCopying].
 */
internal suspend fun copyListToUser(
    user: DetectedUser,
    currentUserId: String,
    db: FirebaseFirestore,
    userLatitude: Double?,
    userLongitude: Double?,
    context: Context,
    isCopying: MutableState<Boolean>,
    copySuccess: MutableState<Boolean?>
) {
    isCopying.value = true
    copySuccess.value = null

    try {
        val result = copyCarrylistToUser(user, currentUserId, db, userLatitude, userLongitude)
        // A successful copy of zero items counts as not successful, so the check icon never shows
        // for nothing copied.
        copySuccess.value = result.success && result.copiedCount > 0

        // Show appropriate message based on result
        val message = when {
            !result.success -> "Copy failed"
            // For example, 0 copied and 3 skipped gives "3 free items available at venue only",
            // while 2 copied and 3 skipped falls to the next case.
            result.copiedCount == 0 && result.freeSkipped > 0 ->
                "${result.freeSkipped} free items available at venue only"
            result.freeSkipped > 0 ->
                "Copied ${result.copiedCount} items! (${result.freeSkipped} free items skipped - go to venue)"
            result.copiedCount > 0 ->
                "Copied ${result.copiedCount} items!"
            else ->
                "Already have all items"
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        copySuccess.value = false
        Toast.makeText(context, "Copy failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }

    // Reached after both the normal and the caught-exception path, which clears the spinner.
    isCopying.value = false
}
