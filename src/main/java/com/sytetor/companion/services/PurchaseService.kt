/*
 * Records track acquisitions for the buyer in Firestore and sends paid ones through the
 * "executePurchase" callable Cloud Function. processPurchase is the entry point. For a track
 * priced exactly 0.0 it commits an owned-key document, a carrylist entry and an optional wishlist
 * delete in one WriteBatch. For a paid track it first awaits the function's success flag and only
 * then batches the carrylist write and wishlist delete. Failures whose message contains
 * "Insufficient" trigger a read of the buyer's wallet_balance to build InsufficientFunds, and the
 * two wishlist queries read the same USERS/{uid}/wishlist subcollection that purchases delete
 * from.
 */
package com.sytetor.companion.services

import com.sytetor.companion.data.models.Track
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await

/**
 * PurchaseService - Handles track purchases on Android
 *
 * Features:
 * - Process purchases via Firebase Cloud Functions
 * - Handle free tracks (immediate unlock)
 * - Add to carrylist after purchase
 * - Remove from wishlist upon purchase
 * - Insufficient funds handling
 *
 * Architecture:
 * 1. Calls Cloud Function for the paid transaction
 * 2. Adds to carrylist (Firestore)
 * 3. Removes from wishlist if applicable
 */
class PurchaseService {

    /**
     * These instances are fetched once per PurchaseService; auth is used only to supply the
     * default uid arguments, which are evaluated at each call.
     */
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance()

    /**
     * Process a track purchase
     */
    suspend fun processPurchase(
        track: Track,
        buyerId: String = auth.currentUser?.uid ?: "",
        fromWishlist: Boolean = false,
        sellerId: String? = null
    ): PurchaseResult {
        // buyerId falls back to "" when no user is signed in, so this check stops before any
        // Firestore path is built with an empty document id.
        if (buyerId.isEmpty()) {
            return PurchaseResult.Error("User not logged in")
        }

        return try {
            // Free tracks: Unlock immediately (no payment)
            if (track.price == 0.0) {
                val batch = firestore.batch()

                // Record owned key
                val ownedKeyRef = firestore.collection("USERS")
                    .document(buyerId)
                    .collection("owned_keys")
                    .document()

                // original_artist_uid falls back to sellerId when the track has no artistId, and a
                // missing type is recorded as "single".
                val ownedKeyData = hashMapOf(
                    "key_id" to ownedKeyRef.id,
                    "title" to track.title,
                    "artist_name" to track.artistName,
                    "cover_url" to track.imageURL,
                    "audio_url" to track.audioURL,
                    "item_type" to (track.type ?: "single"),
                    "price_cents" to 0,
                    "original_artist_uid" to (track.artistId ?: sellerId),
                    "label_uid" to null,
                    "acquired_type" to "free",
                    "acquired_at" to FieldValue.serverTimestamp(),
                    "purchased_from_uid" to sellerId,
                    "can_sell" to true,
                    "track_refs" to (track.tracks ?: emptyList<Any>())
                )
                batch.set(ownedKeyRef, ownedKeyData)

                // Add to carrylist
                addToCarrylist(batch, buyerId, track, sellerId, isFree = true)

                // Remove from wishlist
                if (fromWishlist) {
                    removeFromWishlist(batch, buyerId, track.trackId)
                }

                // A failed commit throws into the catch block below, which reports Error unless
                // the message mentions "Insufficient".
                batch.commit().await()

                // Free acquisitions return no transaction id.
                PurchaseResult.Success(track.trackId)
            } else {
                // Paid tracks: Call Cloud Function for the transaction
                val keyData = hashMapOf(
                    "title" to track.title,
                    "keyRef" to "",
                    "priceCents" to (track.price * 100).toInt(),
                    "artistUid" to (track.artistId ?: sellerId),
                    "artistName" to track.artistName,
                    "labelUid" to null,
                    "labelName" to null,
                    "coverUrl" to track.imageURL,
                    "audioUrl" to track.audioURL,
                    "trackRefs" to (track.tracks ?: emptyList<Any>())
                )

                // sellerId is sent as "" when null, and keyData is nested as a map; its priceCents
                // truncates price * 100 to an Int, e.g. 2.5 becomes 250.
                val purchaseData = hashMapOf(
                    "keyId" to track.trackId,
                    "sellerId" to (sellerId ?: ""),
                    "itemType" to (track.type ?: "single"),
                    "keyData" to keyData
                )

                // The call suspends until the function answers; network or function errors are
                // thrown and handled by the outer catch.
                val functionResult = functions
                    .getHttpsCallable("executePurchase")
                    .call(purchaseData)
                    .await()

                // If the returned data is not a map, the safe cast yields null, the success check
                // below fails and the error branch reports "Purchase failed".
                @Suppress("UNCHECKED_CAST")
                val result = functionResult.data as? Map<String, Any>

                // Only a Boolean true counts; a missing or non-Boolean success value takes the
                // failure branch.
                if (result?.get("success") == true) {
                    // A missing or non-String transactionId becomes "".
                    val transactionId = result["transactionId"] as? String ?: ""

                    // Purchase succeeded - add to carrylist
                    val batch = firestore.batch()

                    // Add to carrylist
                    addToCarrylist(batch, buyerId, track, sellerId, isFree = false)

                    // Remove from wishlist
                    if (fromWishlist) {
                        removeFromWishlist(batch, buyerId, track.trackId)
                    }

                    // The carrylist and wishlist changes are written only after the function
                    // reports success; an exception from this commit lands in the outer catch.
                    batch.commit().await()

                    PurchaseResult.Success(track.trackId, transactionId)
                } else {
                    // Check for insufficient balance
                    val errorMessage = result?.get("error") as? String ?: "Purchase failed"

                    // Case-insensitive substring match on the function's error text.
                    if (errorMessage.contains("Insufficient", ignoreCase = true)) {
                        // Fetch current balance
                        val userDoc = firestore.collection("USERS")
                            .document(buyerId)
                            .get()
                            .await()

                        // wallet_balance is read as integer cents and divided by 100, e.g. 1250
                        // gives 12.5; a missing field gives 0.0.
                        val currentBalance = (userDoc.getLong("wallet_balance") ?: 0L) / 100.0
                        PurchaseResult.InsufficientFunds(track.price, currentBalance)
                    } else {
                        PurchaseResult.Error(errorMessage)
                    }
                }
            }
        } catch (e: Exception) {
            // Check if it's an insufficient funds error
            val errorMessage = e.message ?: "Purchase failed"
            // The same "Insufficient" check is applied to thrown exceptions such as errors raised
            // by the callable.
            if (errorMessage.contains("Insufficient", ignoreCase = true)) {
                // Fetch current balance; fall back to the plain error if that fails
                try {
                    // If the balance read itself fails, the original error message is returned
                    // instead of InsufficientFunds.
                    val userDoc = firestore.collection("USERS")
                        .document(buyerId)
                        .get()
                        .await()

                    val currentBalance = (userDoc.getLong("wallet_balance") ?: 0L) / 100.0
                    PurchaseResult.InsufficientFunds(track.price, currentBalance)
                } catch (fetchError: Exception) {
                    PurchaseResult.Error(errorMessage)
                }
            } else {
                PurchaseResult.Error(errorMessage)
            }
        }
    }

    /**
     * Add track to carrylist
     */
    private fun addToCarrylist(
        batch: WriteBatch,
        userId: String,
        track: Track,
        sellerId: String?,
        isFree: Boolean
    ) {
        // The carrylist document id is the trackId, so acquiring the same track again overwrites
        // the earlier entry through set.
        val carrylistRef = firestore.collection("USERS")
            .document(userId)
            .collection("carrylist")
            .document(track.trackId)

        // source tells free and paid acquisitions apart; purchasedAt uses the device clock in
        // milliseconds while addedToCarrylist uses the server timestamp, and channelId falls back
        // to sellerId.
        val carrylistData = hashMapOf(
            "trackId" to track.trackId,
            "title" to track.title,
            "artistName" to track.artistName,
            "artistId" to track.artistId,
            "type" to track.type,
            "totalTracks" to track.totalTracks,
            "tracks" to track.tracks,
            "imageURL" to track.imageURL,
            "audioURL" to track.audioURL,
            "genre" to track.genre,
            "duration" to track.duration,
            "isrc" to track.isrc,
            "price" to track.price,
            "status" to "active",
            "owned" to true,
            "addedToCarrylist" to FieldValue.serverTimestamp(),
            "source" to if (isFree) "free-detection" else "nearby-purchase",
            "purchasedFrom" to sellerId,
            "purchasedAt" to System.currentTimeMillis(),
            "channelId" to (track.channelId ?: sellerId),
            "channelName" to track.channelName
        )

        batch.set(carrylistRef, carrylistData)
    }

    /**
     * Remove track from wishlist
     */
    private fun removeFromWishlist(batch: WriteBatch, userId: String, trackId: String) {
        val wishlistRef = firestore.collection("USERS")
            .document(userId)
            .collection("wishlist")
            .document(trackId)

        // The delete is queued in the caller's batch and takes effect only when that batch
        // commits; deleting a wishlist document that does not exist does not fail the batch.
        batch.delete(wishlistRef)
    }

    /**
     * Check if track is in wishlist
     */
    suspend fun isInWishlist(trackId: String, userId: String = auth.currentUser?.uid ?: ""): Boolean {
        // Without a user id there is nothing to query, so the answer is false.
        if (userId.isEmpty()) return false

        return try {
            val snapshot = firestore.collection("USERS")
                .document(userId)
                .collection("wishlist")
                .document(trackId)
                .get()
                .await()

            snapshot.exists()
        } catch (e: Exception) {
            // Any read error is reported as false, the same as the track being absent.
            false
        }
    }

    /**
     * Get all wishlist track IDs
     */
    suspend fun getWishlistTrackIds(userId: String = auth.currentUser?.uid ?: ""): List<String> {
        if (userId.isEmpty()) return emptyList()

        return try {
            val snapshot = firestore.collection("USERS")
                .document(userId)
                .collection("wishlist")
                .get()
                .await()

            // Wishlist documents are keyed by trackId, the same id removeFromWishlist deletes, so
            // these ids are track ids.
            snapshot.documents.map { it.id }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
