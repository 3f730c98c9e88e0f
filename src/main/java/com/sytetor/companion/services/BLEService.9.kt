package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class BLEService : Service() {
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    companion object {
        private const val TAG = "BLEService"
    }

    /**
     * Add track to user's wishlist in Firestore
     */
    suspend fun addToWishlist(track: TrackMatch, fromUserId: String?) {
        val user = auth.currentUser ?: return
        val userId = user.uid ?: return

        try {
            val wishlistData = hashMapOf<String, Any?>(
                "trackId" to track.trackId,
                "title" to track.title,
                "artist" to track.artist,
                "artistName" to track.artist,
                "type" to track.type,
                "totalTracks" to track.totalTracks
            )

            // Add optional fields if present
            track.tracks?.let { wishlistData["tracks"] = it }
            track.imageURL?.let { wishlistData["imageURL"] = it }
            track.audioURL?.let { wishlistData["audioURL"] = it }

            // Add pricing and commerce fields
            wishlistData["price"] = track.price
            wishlistData["genre"] = track.genre
            wishlistData["channelId"] = track.channelId ?: fromUserId
            track.channelName?.let { wishlistData["channelName"] = it }

            wishlistData["addedToWishlist"] = FieldValue.serverTimestamp()
            wishlistData["source"] = "ble_detection"
            wishlistData["detectedFromUser"] = fromUserId

            firestore.collection("USERS")
                .document(userId)
                .collection("wishlist")
                .document(track.trackId)
                .set(wishlistData)
                .await()

            Log.d(TAG, "Added ${track.type} to wishlist: ${track.title}")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding to wishlist", e)
            throw e
        }
    }

    /**
     * Remove track from wishlist
     */
    suspend fun removeFromWishlist(trackId: String) {
        val user = auth.currentUser ?: return
        val userId = user.uid ?: return

        try {
            firestore.collection("USERS")
                .document(userId)
                .collection("wishlist")
                .document(trackId)
                .delete()
                .await()
        } catch (e: Exception) {
            Log.e(TAG, "Error removing from wishlist", e)
        }
    }

    /**
     * Add FREE track to user's owned_keys
     *
     * @param track: TrackMatch to add
     * @param sourceUserId: UID of user who shared it (optional)
     */
    suspend fun autoAddFreeTrackToOwnedKeys(track: TrackMatch, sourceUserId: String? = null) {
        val user = auth.currentUser ?: return
        val userId = user.uid ?: return

        // Only process if price is 0 (FREE)
        if (track.price > 0.0) {
            return  // Not free, ignore
        }

        try {
            val ownedKeyData = hashMapOf<String, Any?>(
                "key_id" to track.trackId,
                "title" to track.title,
                "artist_name" to track.artist,
                "artistName" to track.artist,
                "type" to track.type,
                "vault_type" to track.type,
                "totalTracks" to track.totalTracks,

                // Pricing info
                "price_cents" to 0,
                "is_free" to true,

                // Acquisition method
                "obtained_method" to "free",
                "obtained_at" to FieldValue.serverTimestamp(),
                "can_resell" to true
            )

            // Add optional fields
            track.tracks?.let { ownedKeyData["tracks"] = it }
            track.imageURL?.let { ownedKeyData["imageURL"] = it }
            track.audioURL?.let { ownedKeyData["audioURL"] = it }

            // Add commerce fields
            ownedKeyData["genre"] = track.genre
            ownedKeyData["channelId"] = track.channelId ?: (sourceUserId ?: userId)
            track.channelName?.let { ownedKeyData["channelName"] = it }

            // Record who shared it
            sourceUserId?.let {
                ownedKeyData["obtained_from"] = it
                ownedKeyData["original_artist_uid"] = track.channelId ?: it
            }

            firestore.collection("USERS")
                .document(userId)
                .collection("owned_keys")
                .document(track.trackId)
                .set(ownedKeyData)
                .await()

            Log.d(TAG, "✅ Free ${track.type} added to owned_keys: ${track.title}")

        } catch (e: Exception) {
            Log.e(TAG, "Error adding free track to owned_keys", e)
        }
    }

}
