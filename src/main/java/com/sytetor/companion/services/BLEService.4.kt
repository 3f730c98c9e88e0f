package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

class BLEService : Service() {

    companion object {
        private const val TAG = "BLEService"
    }

    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    private val _nearbyUsers = MutableStateFlow<List<NearbyUser>>(emptyList())

    // Beacon tracking
    private val detectedBeacons = mutableMapOf<String, BeaconInfo>()
    private val detectionHistory = mutableMapOf<String, DetectedUserHistory>()
    private val _detectionHistory = MutableStateFlow<List<DetectedUserHistory>>(emptyList())

    private suspend fun processDetectedBeacons() {
        val currentUser = auth.currentUser ?: return
        val currentUserId = currentUser.uid ?: return

        val nearbyUsersList = mutableListOf<NearbyUser>()

        // Get nearby users from Firebase presence
        val firebaseNearbyUsers = scanFirebaseActiveUsers()
        nearbyUsersList.addAll(firebaseNearbyUsers)

        // Broadcast our own presence to Firebase
        broadcastPresenceToFirebase()

        if (detectedBeacons.isEmpty() && firebaseNearbyUsers.isEmpty()) return

        for ((uidSuffix, beaconInfo) in detectedBeacons) {
            try {
                // Find user by UID suffix
                val usersQuery = firestore.collection("USERS").get().await()
                val matchingUser = usersQuery.documents.find { doc ->
                    doc.id.endsWith(uidSuffix) || doc.id.takeLast(6) == uidSuffix
                }

                if (matchingUser == null) {
                    Log.w(TAG, "No user found with UID ending in: $uidSuffix")
                    continue
                }

                val userId = matchingUser.id

                // Skip if this is our own user ID
                if (userId == currentUserId) {
                    Log.d(TAG, "⏭️ Skipping self-detection for $userId")
                    continue
                }

                // Get shop information
                val profileDoc = firestore.collection("USERS").document(userId)
                    .collection("profile").document("shop").get().await()

                val shopName = profileDoc.getString("shopName") ?: matchingUser.getString("shopName") ?: matchingUser.getString("username") ?: matchingUser.getString("displayName") ?: "Shop ${userId.takeLast(6)}"
                val isChannel = matchingUser.getBoolean("isChannel") ?: false

                // Calculate distance
                val distance = calculateDistance(beaconInfo.rssi)

                // Get show information if available; the show is only kept when its document exists
                var showId: String? = null
                var showName: String? = null
                var isLive = false
                if (beaconInfo.showId != null) {
                    try {
                        val showDoc = firestore.collection("shows").document(beaconInfo.showId!!).get().await()
                        if (showDoc.exists()) {
                            showId = beaconInfo.showId
                            showName = showDoc.getString("title")
                            isLive = showDoc.getString("status") == "live"
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading show info", e)
                    }
                }

                // Load the remote user's carrylist
                val remoteTracks = loadUserCarrylistWithTypes(userId)
                
                // Check wishlist status for the tracks
                val tracksWithGazStatus = checkWishlistStatus(remoteTracks, currentUserId)

                // Get byME_ID
                val bymeId = matchingUser.getString("byME_ID") ?:
                matchingUser.getString("byme_ID") ?:
                matchingUser.getString("bymeId") ?:
                userId.takeLast(6)

                // Create nearby user object
                val nearbyUser = NearbyUser(
                    userId = bymeId,
                    uid = userId,
                    shopName = shopName,
                    rssi = beaconInfo.rssi,
                    distance = distance,
                    isChannel = isChannel,
                    commonTracks = tracksWithGazStatus,
                    currentShowId = showId,
                    currentShowName = showName,
                    displayName = shopName,
                    isLive = isLive
                )

                nearbyUsersList.add(nearbyUser)

                // Save to detection history
                detectionHistory[userId] = DetectedUserHistory(
                    userId = bymeId,
                    uid = userId,
                    shopName = shopName,
                    isChannel = isChannel,
                    commonTracks = remoteTracks.size,
                    timestamp = System.currentTimeMillis(),
                    showId = showId
                )

                // Store detection with metadata
                storeDetectionWithMetadata(
                    userId,
                    currentUserId,
                    shopName,
                    isChannel,
                    showId,
                    showName
                )

                // Auto-sync; counts as a channel at a show only for a channel at a live show
                autoSyncCarrylist(userId, shopName, isChannel && isLive, showId)

                Log.d(TAG, "✅ Detected: $shopName${if (isLive) " at $showName" else ""}")

            } catch (e: Exception) {
                Log.e(TAG, "Error processing beacon $uidSuffix", e)
            }
        }

        // Publish the results
        _nearbyUsers.value = nearbyUsersList
        _detectionHistory.value = detectionHistory.values.toList()

    }

}
