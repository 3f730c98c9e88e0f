package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlin.math.pow

class BLEService : Service() {

    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    companion object {
        private const val TAG = "BLEService"
    }

    
    // Load user's carrylist with type detection
    private suspend fun loadUserCarrylistWithTypes(userId: String): List<TrackMatch> {
        // Any failure, such as a network or permission error, returns an empty list, so callers
        // can't tell a failed read from an empty carrylist.
        return try {
            // Documents without data are dropped. For EPs and albums, trackCount comes from
            // totalTracks, then the tracks array size, then 1.
            val tracks = firestore.collection("USERS")
                .document(userId)
                .collection("carrylist")
                .get()
                .await()
                .documents
                .mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null

                    // Try explicit type field first, fall back to auto-detection
                    val type = (data["type"] as? String) ?: detectMusicType(data)

                    // For albums/EPs, try totalTracks field first, then infer from tracks array
                    val trackCount = if (type == "ep" || type == "album") {
                        (data["totalTracks"] as? Long)?.toInt()
                            ?: (data["tracks"] as? List<*>)?.size
                            ?: 1
                    } else 1

                    // Defaults fill missing fields: price 50.0, genre "All", and channelId falls
                    // back to the carrylist owner.
                    TrackMatch(
                        trackId = doc.id,
                        title = data["title"] as? String ?: "Unknown",
                        artist = (data["artist"] as? String) ?: (data["artistName"] as? String) ?: "Unknown",
                        type = type,
                        trackCount = trackCount,
                        tracks = if (type == "ep" || type == "album") {
                            data["tracks"] as? List<Map<String, Any>>
                        } else null,
                        imageURL = data["imageURL"] as? String,
                        audioURL = data["audioURL"] as? String,
                        price = (data["price"] as? Number)?.toDouble() ?: 50.0,
                        genre = data["genre"] as? String ?: "All",
                        channelId = data["channelId"] as? String ?: userId,
                        channelName = data["channelName"] as? String
                    )
                }

            tracks
        } catch (e: Exception) {
            Log.e(TAG, "Error loading carrylist for user $userId", e)
            emptyList()
        }
    }
    
    // Check wishlist status for tracks
    private suspend fun checkWishlistStatus(
        tracks: List<TrackMatch>,
        currentUserId: String
    ): List<TrackMatch> {
        
        // Neither read is caught here, so a failed fetch propagates to the caller.
        val wishlistSnapshot = firestore.collection("USERS")
            .document(currentUserId)
            .collection("wishlist")
            .get()
            .await()
        
        // A set keeps each contains() lookup constant-time across all tracks.
        val wishlistTrackIDs = wishlistSnapshot.documents.map { it.id }.toSet()
        
        val carrylistSnapshot = firestore.collection("USERS")
            .document(currentUserId)
            .collection("carrylist")
            .get()
            .await()
        
        val carrylistTrackIDs = carrylistSnapshot.documents.map { it.id }.toSet()
        
        return tracks.map { track ->
            track.copy(
                isInWishlist = wishlistTrackIDs.contains(track.trackId),
                isInCarrylist = carrylistTrackIDs.contains(track.trackId)
            )
        }
    }
    
    // Calculate distance from RSSI (rough estimate)
    private fun calculateDistance(rssi: Int): Double {
        val txPower = -59  // Calibrated RSSI at 1 meter
        // Log-distance path-loss model with exponent 2 (free space): -59 gives 1 m, and -69 gives
        // 10^(10/20) ≈ 3.16 m. Every 6 dB weaker roughly doubles the distance.
        return 10.0.pow((txPower - rssi) / (10 * 2.0))
    }
    
    // Log detection to Firebase
    private suspend fun logDetectionToFirebase(userId: String, detectedBy: String) {
        try {
            // serverTimestamp() is filled in by the server, not the device clock.
            val detectionData = hashMapOf(
                "detectedUserId" to userId,
                "detectorUserId" to detectedBy,
                "method" to "ble",
                "timestamp" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
                "deviceInfo" to hashMapOf(
                    "model" to android.os.Build.MODEL,
                    "os" to "Android ${android.os.Build.VERSION.RELEASE}"
                )
            )
            
            // Stored under the detector's document, not the detected user's.
            firestore.collection("USERS")
                .document(detectedBy)
                .collection("detections")
                .add(detectionData)
                .await()
            
        } catch (e: Exception) {
            // Errors are swallowed, so the caller never learns the write failed.
            Log.e(TAG, "Error logging detection", e)
        }
    }
}
