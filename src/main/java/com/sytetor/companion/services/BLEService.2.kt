package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

class BLEService : Service() {

    // Firebase
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    // Detected users
    private val _nearbyUsers = MutableStateFlow<List<NearbyUser>>(emptyList())

    // Detection history
    private val detectionHistory = mutableMapOf<String, DetectedUserHistory>()
    private val _detectionHistory = MutableStateFlow<List<DetectedUserHistory>>(emptyList())

    /**
     * Auto-detect channel at music show using GPS proximity
     */
    private suspend fun autoDetectChannelAtShow(showId: String, showName: String, channelId: String) {
        // With no signed-in user, nothing is loaded, shown or stored, and nothing is logged.
        val currentUserId = auth.currentUser?.uid ?: return
        
        // Don't detect yourself
        if (channelId == currentUserId) {
            Log.d("BLEService", "🎤 Skipping self-detection at own show")
            return
        }
        
        try {
            Log.d("BLEService", "🎤 GPS Auto-detecting channel at show: $showName")
            
            // Load channel data from Firebase
            val channelDoc = firestore.collection("USERS")
                .document(channelId)
                .get()
                .await()
            
            val profileDoc = firestore.collection("USERS")
                .document(channelId)
                .collection("profile")
                .document("shop")
                .get()
                .await()
            
            // The shop profile document is preferred over the user document. If no name field is
            // present anywhere, "Artist" is used.
            val shopName = profileDoc.getString("shopName") 
                ?: channelDoc.getString("shopName")
                ?: channelDoc.getString("displayName")
                ?: channelDoc.getString("username")
                ?: "Artist"
            
            // A missing isChannel field is treated as a channel, which fits this show-based
            // detection path.
            val isChannel = channelDoc.getBoolean("isChannel") ?: true
            val profileImageURL = profileDoc.getString("profileImageURL") 
                ?: channelDoc.getString("profileImageURL")
            
            val heroURL = profileDoc.getString("heroURL") 
                ?: channelDoc.getString("heroURL")
            
            // Load channel's show carrylist
            val showTracks = loadChannelShowCarrylist(channelId, showId)
            
            // Check which tracks current user already has in wishlist
            val tracksWithWishlistStatus = checkWishlistStatus(showTracks, currentUserId)
            
            Log.d("BLEService", "🎤 Channel $shopName has ${tracksWithWishlistStatus.size} tracks for this show")
            
            // Create NearbyUser for the channel with show info
            val gpsDetectedChannel = NearbyUser(
                id = channelId,
                identifier = channelId,
                displayName = shopName,
                rssi = 0, // No BLE signal - GPS detection
                distance = 0.0,
                isChannel = isChannel,
                tracks = tracksWithWishlistStatus,
                showId = showId,
                showName = showName,
                shopName = shopName,
                isEventDetection = true
            )
            
            // Add to detected users
            val currentUsers = _nearbyUsers.value.toMutableList()
            // Replacing rather than appending keeps one entry per channel id, so a repeat
            // detection moves the channel back to the top instead of duplicating it.
            currentUsers.removeAll { it.id == channelId } // Remove existing if present
            currentUsers.add(0, gpsDetectedChannel) // Add at top
            _nearbyUsers.value = currentUsers
            
            // Add to detection history
            detectionHistory[channelId] = DetectedUserHistory(
                id = channelId,
                name = channelId,
                shopName = shopName,
                isChannel = isChannel,
                tracks = tracksWithWishlistStatus.size,
                detectedAt = System.currentTimeMillis(),
                showId = showId,
                profileImageURL = profileImageURL,
                heroURL = heroURL,
                displayName = shopName,
                signalStrength = 0,
                distance = 0.0
            )
            // The map is keyed by channel id, so re-detecting a channel overwrites its entry but
            // keeps its original insertion position in the published list.
            _detectionHistory.value = detectionHistory.values.toList()
            
            // Store to Firebase
            storeGPSShowDetection(
                detectedChannelId = channelId,
                detectorUserId = currentUserId,
                channelName = shopName,
                isChannel = isChannel,
                showId = showId,
                showName = showName,
                trackCount = tracksWithWishlistStatus.size,
                channelImageUrl = profileImageURL
            )
            
            Log.d("BLEService", "🎤 ✅ GPS Auto-detected channel: $shopName at $showName with ${tracksWithWishlistStatus.size} tracks")
            
        } catch (e: Exception) {
            Log.e("BLEService", "🎤 Error auto-detecting channel at show", e)
        }
    }
    
    /**
     * Load channel's show carrylist
     * Searches: USERS/{channelId}/on_device, tracks, carrylist
     */
    private suspend fun loadChannelShowCarrylist(channelId: String, showId: String): List<TrackMatch> {
        val allTracks = mutableListOf<TrackMatch>()
        val seenTrackIds = mutableSetOf<String>()
        
        try {
            // PRIMARY: Load from on_device
            val onDeviceSnapshot = firestore.collection("USERS")
                .document(channelId)
                .collection("on_device")
                .get()
                .await()

            android.util.Log.d("BLEService", "🎤 Channel on_device has ${onDeviceSnapshot.size()} tracks")

            for (doc in onDeviceSnapshot.documents) {
                // A document id already taken from an earlier collection is skipped, so on_device
                // wins over tracks, and tracks wins over carrylist. An id is only marked as seen
                // after it parses, so an unparseable copy can still be filled from a later
                // collection.
                if (doc.id !in seenTrackIds) {
                    val track = parseTrackDocument(doc, channelId)
                    if (track != null) {
                        allTracks.add(track)
                        seenTrackIds.add(doc.id)
                    }
                }
            }

            // Also load from tracks
            val tracksSnapshot = firestore.collection("USERS")
                .document(channelId)
                .collection("tracks")
                .get()
                .await()

            android.util.Log.d("BLEService", "🎤 Channel tracks has ${tracksSnapshot.size()} tracks")

            for (doc in tracksSnapshot.documents) {
                if (doc.id !in seenTrackIds) {
                    val track = parseTrackDocument(doc, channelId)
                    if (track != null) {
                        allTracks.add(track)
                        seenTrackIds.add(doc.id)
                    }
                }
            }

            // Also load from carrylist
            val carrylistSnapshot = firestore.collection("USERS")
                .document(channelId)
                .collection("carrylist")
                .get()
                .await()

            android.util.Log.d("BLEService", "🎤 Channel carrylist has ${carrylistSnapshot.size()} tracks")

            for (doc in carrylistSnapshot.documents) {
                if (doc.id !in seenTrackIds) {
                    val track = parseTrackDocument(doc, channelId)
                    if (track != null) {
                        allTracks.add(track)
                        seenTrackIds.add(doc.id)
                    }
                }
            }

            android.util.Log.d("BLEService", "🎤 Total channel tracks loaded: ${allTracks.size}")

        } catch (e: Exception) {
            android.util.Log.e("BLEService", "🎤 Error loading channel music", e)
            // Any failed read in any of the three collections drops tracks already gathered from
            // the others, so the result is all or nothing.
            return emptyList()
        }
        
        return allTracks
    }

}
