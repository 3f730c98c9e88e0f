package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class BLEService : Service() {

    // Firebase/Firestore for hybrid discovery
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    private suspend fun broadcastPresenceToFirebase() {
        val currentUser = auth.currentUser ?: return
        // The presence document ID equals the auth uid, and the scan below treats the document ID
        // as the user ID.
        val currentUserId = currentUser.uid ?: return

        try {
            // Fetch the latest display name from Firestore
            val userDoc = firestore.collection("USERS")
                .document(currentUserId)
                .get()
                .await()

            val dbShopName = userDoc.getString("username") ?: userDoc.getString("displayName") ?: "User"
            // The username field is tried first, then displayName, then the literal "User", so the
            // shopName written below is never null.
            Log.d(TAG, "📡 Broadcasting presence: displayName=$dbShopName")

            // Broadcast user presence
            val presenceData = hashMapOf<String, Any>(
                "userId" to currentUserId,
                "shopName" to dbShopName,
                "lastSeen" to FieldValue.serverTimestamp(),
                "platform" to "android",
                "appVersion" to "1.0.0"
            )

            // Add show context
            currentShowInfo?.let { show ->
                presenceData["showId"] = show.showId
                presenceData["showName"] = show.showName
                presenceData["atShow"] = true
            }

            // Store in active_users collection
            firestore.collection("active_users")
                .document(currentUserId)
                .set(presenceData, SetOptions.merge())
                .await()

            // Merge only overwrites the fields in presenceData, so show fields written by an
            // earlier call stay in the document when currentShowInfo is null.
            Log.d(TAG, "📡 Firebase presence broadcasted")

        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting presence to Firebase", e)
        }
    }

    /**
     * Scan Firebase active_users collection
     */
    private suspend fun scanFirebaseActiveUsers(): List<NearbyUser> {
        val currentUser = auth.currentUser ?: return emptyList()
        val currentUserId = currentUser.uid ?: return emptyList()
        val firebaseUsers = mutableListOf<NearbyUser>()

        // Exceptions stop the loop, and the users gathered before the failure are still returned.
        try {
            // Get users active in the last 10 minutes
            val cutoffTime = Timestamp(Date(System.currentTimeMillis() - 10 * 60 * 1000))

            // This keeps only documents whose lastSeen is later than now minus 600000 ms (10
            // minutes). A user must re-broadcast within that window to stay visible.
            val activeUsers = firestore.collection("active_users")
                .whereGreaterThan("lastSeen", cutoffTime)
                .get()
                .await()

            Log.d(TAG, "📡 Found ${activeUsers.size()} active Firebase users")

            // Each user found here is also recorded as a detection and has its carrylist
            // auto-synced, so a scan has Firestore side effects as well as returning the list.
            for (doc in activeUsers.documents) {
                val userId = doc.id
                if (userId == currentUserId) continue // Skip self

                val shopName = doc.getString("shopName") ?: "Unknown"
                val platform = doc.getString("platform") ?: "unknown"
                val isAtShow = doc.getBoolean("atShow") ?: false
                val showId = doc.getString("showId")
                val showName = doc.getString("showName")

                // Skip if we already discovered this user via BLE
                val shortUserId = userId.takeLast(6)
                // BLE beacons are keyed by the last six characters of a user ID, so a Firestore
                // user whose ID ends the same way as a detected beacon is skipped here.
                if (detectedBeacons.containsKey(shortUserId)) {
                    continue
                }

                // Load their carrylist
                val carrylist = loadUserCarrylistWithTypes(userId)
                val enrichedCarrylist = checkWishlistStatus(carrylist, currentUserId)

                // Convert to NearbyUser format (Firebase discovery doesn't have RSSI/distance)
                val nearbyUser = NearbyUser(
                    userId,
                    userId,
                    shopName,
                    -80, // Unknown for Firebase discovery
                    100.0, // Default for internet discovery
                    false, // Channel-to-channel not available via Firebase
                    enrichedCarrylist,
                    showId,
                    showName,
                    shopName,
                    isAtShow
                )

                firebaseUsers.add(nearbyUser)

                // Record the detection
                storeDetectionWithMetadata(userId, currentUserId, shopName, false, showId, showName)

                // Auto-sync their carrylist
                autoSyncCarrylist(userId, shopName, isAtShow, showId)

                Log.d(TAG, "📡 Found Firebase user: $shopName (${platform}) - saved to detected")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error scanning Firebase active_users", e)
        }

        return firebaseUsers
    }

    /**
     * Clear presence from Firebase
     */
    private suspend fun clearFirebasePresence() {
        try {
            val currentUser = auth.currentUser ?: return
            val currentUserId = currentUser.uid ?: return

            // This deletes the whole presence document, show fields included, unlike the merge
            // write above.
            firestore.collection("active_users")
                .document(currentUserId)
                .delete()
                .await()

            Log.d(TAG, "📡 Firebase presence cleared")

        } catch (e: Exception) {
            Log.e(TAG, "Error clearing Firebase presence", e)
        }
    }



    companion object {
        private const val TAG = "BLEService"
    }

    // Detected beacons tracker
    private val detectedBeacons: MutableMap<String, BeaconInfo> = ConcurrentHashMap()

    // Current show info
    private var currentShowInfo: CurrentShowInfo? = null

}
