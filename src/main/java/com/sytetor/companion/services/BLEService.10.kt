package com.sytetor.companion.services

import android.app.Service
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class BLEService : Service() {

    // Firebase
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    // Service scope for long-running operations
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Show timer states
    private val _activeShows = MutableStateFlow<List<ShowTimer>>(emptyList())

    // MediaPlayer for Tada sound
    private var tadaPlayer: MediaPlayer? = null
    private var showMonitorJob: Job? = null

    private fun startShowMonitoring() {
        showMonitorJob = serviceScope.launch {
            while (isActive) {
                try {
                    val user = auth.currentUser
                    if (user != null) {
                        val userDoc = firestore.collection("USERS").document(user.uid).get().await()
                        val attendingShows = userDoc.get("attendingShows") as? List<String> ?: emptyList()

                        val timers = mutableListOf<ShowTimer>()
                        attendingShows.forEach { showId ->
                            val showDoc = firestore.collection("shows").document(showId).get().await()
                            if (showDoc.exists()) {
                                val startTime = showDoc.getTimestamp("startTime")?.toDate()?.time ?: 0L
                                // A show with no duration is treated as 60 minutes.
                                val duration = showDoc.getLong("duration")?.toInt() ?: 60
                                // Duration is in minutes. For example, 90 gives 5,400,000 ms. A
                                // missing startTime counts from epoch zero, so that show is
                                // handled as ended on its first pass.
                                val endTime = startTime + (duration * 60 * 1000)
                                val now = System.currentTimeMillis()

                                if (now >= endTime) {
                                    handleShowEnd(showId, user.uid)
                                } else {
                                    val remainingMs = endTime - now
                                    // Integer division truncates, so 59,999 ms left gives 0
                                    // minutes.
                                    val remainingMinutes = (remainingMs / 1000 / 60).toInt()
                                    timers.add(
                                            ShowTimer(
                                                    showId,
                                                    showDoc.getString("artistName") ?: "Artist",
                                                    showDoc.getString("venueName") ?: "Venue",
                                                    remainingMinutes,
                                                    endTime
                                            )
                                    )

                                    // Prepare Tada for show end (1 minute warning)
                                    if (remainingMinutes == 0 && remainingMs < 60000 && remainingMs > 55000) {
                                        // The 55 to 60 second window is as wide as the 5-second
                                        // poll, so this usually fires on only one pass per show.
                                        prepareShowEndNotification(showId)
                                    }
                                }
                            }
                        }
                        // The whole list is replaced each pass, so ended shows drop out.
                        _activeShows.value = timers
                    }
                } catch (e: Exception) {
                    Log.e("BLEService", "Error monitoring shows", e)
                }
                // The delay sits outside the try, so a failing pass still waits before retrying.
                // It is also where cancellation takes effect.
                kotlinx.coroutines.delay(5000) // Check every 5 seconds
            }
        }
    }

    private fun stopShowMonitoring() {
        showMonitorJob?.cancel()
    }

    private fun prepareShowEndNotification(showId: String) {
        try {
            tadaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                        AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                )
            }
        } catch (e: Exception) {
            Log.e("BLEService", "Error preparing tada sound", e)
        }
    }

    /**
     * Errors are caught here so one failing show does not stop the loop over the remaining shows.
     */
    private suspend fun handleShowEnd(showId: String, userId: String) {
        try {
            // Play Tada sound
            tadaPlayer?.start()

            // Move purchased items to carrylist
            movePurchasedToCarrylistWithStructure(showId, userId)

            Log.d("BLEService", "Show $showId ended - items moved to carrylist")
        } catch (e: Exception) {
            Log.e("BLEService", "Error handling show end", e)
        }
    }

    private suspend fun movePurchasedToCarrylistWithStructure(showId: String, userId: String) {
        val purchasedItems =
                firestore
                        .collection("USERS")
                        .document(userId)
                        .collection("purchasedItems")
                        .whereEqualTo("showId", showId)
                        .get()
                        .await()

        // The batch makes the copy and the delete land together: either every item moves or none
        // does.
        val batch = firestore.batch()

        purchasedItems.documents.forEach { doc ->
            val data = doc.data ?: return@forEach

            // Prepare data with structure for carrylist
            val carrylistData =
                    hashMapOf(*data.map { it.key to it.value }.toTypedArray()).apply {
                        put("status", "active")
                        put("addedToCarrylist", FieldValue.serverTimestamp())
                        // Expiry uses the device clock, unlike the server timestamp above. 42 days
                        // is 3,628,800,000 ms, so the Long literal keeps it from overflowing Int.
                        put("expiresAt", System.currentTimeMillis() + (42L * 24 * 60 * 60 * 1000)) // 42 days

                        // Ensure type field exists
                        if (!containsKey("type")) {
                            // This only runs when "type" is absent, so the result comes from
                            // "trackType", the track count or the mix fields.
                            put("type", detectMusicType(this))
                        }

                        // Remove unlock time
                        remove("unlocksAt")
                    }

            // Add to carrylist subcollection
            val carrylistRef =
                    firestore
                            .collection("USERS")
                            .document(userId)
                            .collection("carrylist")
                            .document(doc.id)

            // Reusing the purchased item's id means a repeated move overwrites the carrylist entry
            // instead of duplicating it.
            batch.set(carrylistRef, carrylistData)
            batch.delete(doc.reference)
        }

        batch.commit().await()
    }

    private fun detectMusicType(data: Map<String, Any>): String {
        // Try to determine if it's a single, EP, album, or mix
        val tracks = data["tracks"] as? List<*>
        return when {
            // A non-String value here throws ClassCastException. handleShowEnd catches it and
            // leaves the batch uncommitted.
            data["trackType"] != null -> data["trackType"] as String
            data["type"] != null -> (data["type"] as String)
            // Six or more tracks count as an album, and one to five as an EP.
            !tracks.isNullOrEmpty() -> if (tracks.size >= 6) "album" else "ep"
            data.containsKey("mixName") || data.containsKey("mixedBy") -> "mix"
            else -> "single"
        }
    }
}
