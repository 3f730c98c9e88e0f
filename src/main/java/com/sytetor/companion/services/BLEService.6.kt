package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class BLEService : Service() {
    private val firestore = FirebaseFirestore.getInstance()

    /**
     * Store detection with full metadata from Firestore
     */
    private suspend fun storeDetectionWithMetadata(
        sourceUserId: String,
        currentUserId: String,
        shopName: String?,
        isChannel: Boolean,
        showId: String?,
        showName: String?
    ) {
        try {
            // Fetch full user/channel profile from Firestore
            val profile = firestore.collection("USERS")
                .document(sourceUserId)
                .get()
                .await()
            // A missing profile gives an empty map, so every lookup below falls back.
            val data = profile.data ?: emptyMap<String, Any>()

            val sourceType = when {
                isChannel -> "channel"
                data["roles.seller"] == true -> "seller"
                else -> "user"
            }

            val displayName = data["username"] as? String
                ?: data["displayName"] as? String
                ?: shopName

            // Keys are tried in this order. If none holds a String, the last six characters of
            // sourceUserId are used, or the whole id if it is shorter.
            val byMeId = data["byME_ID"] as? String
                ?: data["byme_ID"] as? String
                ?: data["bymeId"] as? String
                ?: sourceUserId.takeLast(6) // Fallback

            // Merge keeps fields not listed here. totalDetections goes up by one on each call, and
            // both timestamps are set to server time on each call.
            val detectionData = hashMapOf(
                "sourceUserId" to sourceUserId,
                "sourceShopName" to displayName,
                "sourceDisplayName" to displayName,
                "sourceBymeId" to byMeId,
                "sourceType" to sourceType,
                "detectedAt" to FieldValue.serverTimestamp(),
                "lastDetected" to FieldValue.serverTimestamp(),
                "detectedPlatform" to "android",
                "detectedMethod" to if (showId != null) "at-show" else "ble-proximity",
                "detectedShowId" to showId,
                "detectedShowTitle" to showName,
                "totalDetections" to FieldValue.increment(1L)
            )

            // Store in detected collection
            firestore.collection("USERS")
                .document(currentUserId)
                .collection("detected")
                .document(sourceUserId)
                .set(detectionData, SetOptions.merge())
                .await()

            Log.d("BLEService", "📍 Stored detection: $shopName ($sourceType)")
        } catch (e: Exception) {
            // Failures are only logged and never reach the caller.
            Log.e("BLEService", "Error storing detection metadata", e)
        }
    }
}
