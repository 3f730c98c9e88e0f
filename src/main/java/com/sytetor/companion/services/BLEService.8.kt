package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class BLEService : Service() {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * AUTO-SYNC CARRYLIST
     * ✅ At a show: takes the items with this showId, or the full carrylist if there are none
     * ✅ Otherwise: prefers sourceType: "user" items, then owned items, then the full carrylist
     * ✅ MARKS "detectedFrom" with source user ID
     * ✅ SKIPS items already detected from the same source
     * ✅ TRANSFERS free items automatically
     * ✅ CHECKS wishlist for matches
     */
    private suspend fun autoSyncCarrylistLegacy(
        sourceUserId: String,
        sourceShopName: String,
        isChannelAtShow: Boolean,
        currentShowId: String?
    ) {
        val currentUserId = auth.currentUser?.uid
            ?: return

        try {
            Log.d("BLEService", "🔄 [LEGACY] Auto-syncing carrylist from \"$sourceShopName\" ($sourceUserId)...")

            // 1. Get THEIR carrylist - FILTER by sourceType and show
            val carrylistRef = firestore
                .collection("USERS")
                .document(sourceUserId)
                .collection("carrylist")

            var theirCarrylistSnap = if (isChannelAtShow && currentShowId != null) {
                // ✅ CHANNEL AT SHOW: Get ALL items with this showId
                Log.d("BLEService", "   🎤 Channel at show - trying showId: $currentShowId")
                carrylistRef
                    .whereEqualTo("showId", currentShowId)
                    .get()
                    .await()
                .let { result ->
                    // If showId filter finds nothing, fall back to full carrylist
                    if (result.isEmpty) {
                        Log.d("BLEService", "   ⚠️ No show-specific items, getting full carrylist...")
                        carrylistRef.get().await()
                    } else result
                }
            } else {
                // ✅ PROXIMITY DETECTION: Prefer sourceType == "user" items
                Log.d("BLEService", "   📡 Proximity detection - filtering sourceType != 'channel'")
                carrylistRef
                    .whereEqualTo("sourceType", "user")
                    .get()
                    .await()
                .let { result ->
                    // If no "user" items found, fall back to owned items
                    if (result.isEmpty) {
                        Log.d("BLEService", "   ⚠️ No sourceType='user' items, trying owned items...")
                        carrylistRef
                            .whereEqualTo("owned", true)
                            .get()
                            .await()
                    } else result
                }.let { result ->
                    // Final fallback: get entire carrylist
                    if (result.isEmpty) {
                        carrylistRef.get().await()
                    } else result
                }
            }

            val theirItemCount = theirCarrylistSnap.size()
            Log.d("BLEService", "   📦 They have $theirItemCount items in carrylist (filtered)")

            if (theirCarrylistSnap.isEmpty) {
                Log.d("BLEService", "   ⏭️ No carrylist items to sync")
                return
            }

            // 2. Get THEIR USER profile (for artist attribution)
            val sourceUserDoc = firestore
                .collection("USERS")
                .document(sourceUserId)
                .get()
                .await()

            val sourceUserData = sourceUserDoc.data ?: emptyMap<String, Any>()

            // 3. Get CURRENT USER's wishlist (for matching)
            val wishlistSnap = firestore
                .collection("USERS")
                .document(currentUserId)
                .collection("wishlist")
                .get()
                .await()

            val wishlistIds = wishlistSnap.documents.map { it.id }.toSet()

            // 4. Process each item from THEIR carrylist
            var syncedCount = 0
            var skippedCount = 0
            var freeTransferred = 0
            val wishlistMatches = mutableListOf<String>()

            for (doc in theirCarrylistSnap.documents) {
                val theirItem = doc.data ?: continue
                val itemId = theirItem["itemId"] as? String ?: doc.id

                // 5. Check if already detected from this source (SKIP if so)
                val existingItem = firestore
                    .collection("USERS")
                    .document(currentUserId)
                    .collection("carrylist")
                    .document(itemId)
                    .get()
                    .await()

                if (existingItem.exists()) {
                    val existingDetectedFrom = existingItem.getString("detectedFrom")
                    if (existingDetectedFrom == sourceUserId) {
                        Log.d("BLEService", "   ⏭️ Already detected from this source: $itemId")
                        skippedCount++
                        continue
                    }
                }

                // 6. Check if free → transfer immediately
                val price = (theirItem["price"] as? Number)?.toDouble() ?: 0.0
                val isFree = (price == 0.0)
                val saleType = if (isFree) "free" else (if (isChannelAtShow) "artist-direct" else "p2p-near")

                // ✅ Determine source type
                val carrySourceType = if (isChannelAtShow) "channel" else (theirItem["sourceType"] as? String ?: "user")

                // ✅ BUILD carrylist item with ALL musical taste data preserved
                val carrylistItem = hashMapOf<String, Any?>(
                    // CORE TRACKING
                    "itemId" to itemId,
                    "sourceType" to carrySourceType,
                    "isDetected" to true,
                    "detectedFrom" to sourceUserId,
                    "detectedBymeId" to (sourceUserData["bymeId"] as? String ?: "unknown"),
                    "detectedAt" to FieldValue.serverTimestamp(),
                    "detectedShopName" to sourceShopName,
                    "detectedMethod" to if (currentShowId != null) "at-show" else "ble-proximity",

                    // ARTIST ATTRIBUTION - PRESERVE from their carrylist
                    "originalUploadedBy" to (theirItem["uploadedBy"] ?: theirItem["channelId"] ?: sourceUserId),
                    "originalArtistId" to (theirItem["artistId"] ?: theirItem["channelId"] ?: theirItem["uploadedBy"] ?: sourceUserId),
                    "originalArtistName" to (theirItem["artist"] ?: theirItem["artistName"] ?: sourceUserData["displayName"] ?: "Unknown"),

                    // PURCHASE STATUS
                    "owned" to false,
                    "canResell" to false,
                    "saleType" to saleType,

                    // MUSICAL TASTE (CRITICAL - preserve from their item)
                    "genre" to (theirItem["genre"] as? String ?: "Unknown")
                )

                // ✅ PRESERVE showId if present
                if (currentShowId != null) {
                    carrylistItem["detectedShowId"] = currentShowId
                }

                // ✅ PRESERVE lastShowEndTime
                if (theirItem["lastShowEndTime"] != null) {
                    carrylistItem["lastShowEndTime"] = theirItem["lastShowEndTime"]
                }

                // ✅ PRESERVE downloadAvailableAfter
                if (theirItem["downloadAvailableAfter"] != null) {
                    carrylistItem["downloadAvailableAfter"] = theirItem["downloadAvailableAfter"]
                }

                // ✅ PRESERVE ALL other non-null fields from their carrylist
                for ((key, value) in theirItem) {
                    if (!carrylistItem.containsKey(key) && value != null) {
                        carrylistItem[key] = value
                    }
                }

                // 7. Save to MY carrylist
                firestore
                    .collection("USERS")
                    .document(currentUserId)
                    .collection("carrylist")
                    .document(itemId)
                    .set(carrylistItem, SetOptions.merge())
                    .await()

                syncedCount++
                Log.d("BLEService", "   ✅ Synced: $itemId")

                // 8. Auto-transfer free items
                if (isFree) {
                    Log.d("BLEService", "   💚 FREE ITEM - marking as owned")
                    firestore
                        .collection("USERS")
                        .document(currentUserId)
                        .collection("carrylist")
                        .document(itemId)
                        .update(
                            mapOf(
                                "owned" to true,
                                "purchasedAt" to FieldValue.serverTimestamp(),
                                "purchaseType" to "free"
                            )
                        )
                        .await()
                    freeTransferred++
                }

                // 9. Check wishlist
                if (itemId in wishlistIds) {
                    val musicTitle = theirItem["title"] as? String ?: "Unknown"
                    wishlistMatches.add(musicTitle)
                    Log.d("BLEService", "   ⭐ WISHLIST MATCH: $musicTitle")
                }
            }

            Log.d("BLEService", "✅ Sync complete: $syncedCount synced, $skippedCount skipped, $freeTransferred free items")
            if (wishlistMatches.isNotEmpty()) {
                Log.d("BLEService", "⭐ ${wishlistMatches.size} WISHLIST MATCHES: ${wishlistMatches.joinToString(", ")}")
            }

        } catch (e: Exception) {
            Log.e("BLEService", "Error in autoSyncCarrylist", e)
        }
    }
}
