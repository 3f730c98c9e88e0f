/*
 * Builds, without running it, the click handler for a show card. Upcoming shows only get a short
 * toast and no navigation. Any other show starts a coroutine that records, under the signed-in
 * user, that they viewed this artist's show. It then at once navigates to that artist's carrylist
 * route, without waiting for the coroutine. Signed-out users, and users opening their own show,
 * skip the record but still navigate.
 */
package com.sytetor.companion.ui.screens.shows

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ShowClickAction(
    show: Show,
    scope: CoroutineScope,
    navController: NavController,
    context: Context,
    db: FirebaseFirestore,
): () -> Unit = {
    // ═══════════════════════════════════════════════════════════
    // 🎯 NAVIGATION FOR SHOWS
    // ═══════════════════════════════════════════════════════════

    when {
        // Case 1: Show is UPCOMING (hasn't started yet) - Can't open carrylist yet
        show.isUpcoming -> {
            // Show message that carrylist will be available when show starts
            scope.launch {
                Toast.makeText(
                    context,
                    "Carrylist available when show starts",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Case 2: Otherwise - store detection and open the carrylist
        else -> {
            scope.launch {
                try {
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // A missing user leaves this null, which skips the write below.
                    val currentUserId = currentUser?.uid

                    // Store detection unless the user is viewing their own show
                    if (currentUserId != null && show.artistId != currentUserId) {
                        // The document is keyed by artistId, so views of any of that artist's
                        // shows update one document. It is written with merge, so fields not
                        // listed here keep their values. Both timestamps take the server time on
                        // every click, and totalDetections rises by one each time, e.g. from 3 to
                        // 4.
                        val detectionData = hashMapOf(
                            "sourceUserId" to show.artistId,
                            "sourceShopName" to show.artistName,
                            "sourceDisplayName" to show.artistName,
                            "sourceType" to "channel",
                            "detectedAt" to FieldValue.serverTimestamp(),
                            "lastDetected" to FieldValue.serverTimestamp(),
                            "detectedPlatform" to "android",
                            "detectedMethod" to "show-view",
                            "detectedShowId" to show.showId,
                            "detectedShowTitle" to show.title,
                            "isAtShow" to show.isLive,  // true if live
                            "totalDetections" to FieldValue.increment(1)
                        )

                        // Store in: USERS/{currentUserId}/detected/{showArtistId}
                        db.collection("USERS")
                            .document(currentUserId)
                            .collection("detected")
                            .document(show.artistId)
                            .set(detectionData, SetOptions.merge())

                        Log.d("Shows", "✅ Stored detection for ${show.artistName}")
                    }
                } catch (e: Exception) {
                    // Only exceptions thrown while building or starting the write land here. They
                    // are logged, and navigation still runs because it sits outside the coroutine.
                    Log.e("Shows", "Error storing detection", e)
                }
            }

            // Navigate to carrylist
            navController.navigate("carrylist_user/${show.artistId}")
        }
    }
}
