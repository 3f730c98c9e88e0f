package com.sytetor.companion.services

import android.app.Service
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await

class BLEService : Service() {

    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val _currentShow = MutableStateFlow<CurrentShowInfo?>(null)

    companion object {
        private const val TAG = "BLEService"
    }

    /**
     * Client-side carrylist sync: Pull items from source user into My carrylist.
     *
     * Pulls the source user's carrylist from Firestore and copies the items that
     * are not yet owned into the current user's data.
     *
     * PAID items → stored in Firestore USERS/{uid}/carrylist/{keyId}
     * FREE items → stored in Firestore USERS/{uid}/owned_keys/{keyId} and also
     *              in USERS/{uid}/carrylist/{keyId}
     */
    private suspend fun autoSyncCarrylist(
        sourceUserId: String,
        sourceShopName: String?,
        isChannelAtShow: Boolean,
        currentShowId: String?
    ) {
        val currentUserId = auth.currentUser?.uid ?: return

        try {
            Log.d(TAG, "🔄 V2.7 Client-side sync from \"$sourceShopName\" ($sourceUserId)...")

            // 1. Pull their carrylist from Firestore
            val theirCarrylistSnap = firestore.collection("USERS")
                .document(sourceUserId)
                .collection("carrylist")
                .get()
                .await()

            if (theirCarrylistSnap.isEmpty) {
                Log.d(TAG, "   ⏭️ Source carrylist is empty")
                return
            }

            Log.d(TAG, "   📦 Source has ${theirCarrylistSnap.size()} items")

            // 2. Get source user profile for metadata
            val sourceProfile = firestore.collection("USERS")
                .document(sourceUserId)
                .get()
                .await()
            val sourceData = sourceProfile.data ?: emptyMap()
            val sourceBymeId = (sourceData["byME_ID"] as? String)
                ?: (sourceData["byme_ID"] as? String)
                ?: sourceUserId.takeLast(6).uppercase()
            val sourceDisplayName = (sourceData["username"] as? String)
                ?: (sourceData["displayName"] as? String)
                ?: sourceShopName

            // 3. Get current user's owned keys and carrylist to avoid duplicates
            val ownedKeysSnap = firestore.collection("USERS")
                .document(currentUserId)
                .collection("owned_keys")
                .get()
                .await()
            val ownedKeyIds = ownedKeysSnap.documents.map { it.id }.toSet()

            val myCarrylistSnap = firestore.collection("USERS")
                .document(currentUserId)
                .collection("carrylist")
                .get()
                .await()
            val myCarrylistKeyIds = myCarrylistSnap.documents.flatMap { doc ->
                listOfNotNull(doc.id, doc.getString("key_id"))
            }.toMutableSet()

            val currentShowName = _currentShow.value?.showName

            var carryCount = 0
            var freeCount = 0
            var skippedOwned = 0
            var skippedExists = 0

            // 4. Process each item
            for (doc in theirCarrylistSnap.documents) {
                val data = doc.data ?: continue
                val keyId = data["key_id"] as? String ?: doc.id
                val priceCents = (data["price_cents"] as? Long) ?: 0L
                val priceRands = if (priceCents > 0) priceCents / 100.0 else (data["price"] as? Number)?.toDouble() ?: 0.0
                val isFree = (data["is_free"] as? Boolean) == true || priceRands <= 0.0

                // Skip if already owned
                if (ownedKeyIds.contains(keyId)) {
                    Log.d(TAG, "   ⏭️ Already owned: $keyId")
                    skippedOwned++
                    continue
                }

                // Skip paid items that are already in carrylist
                if (myCarrylistKeyIds.contains(keyId) && !isFree) {
                    Log.d(TAG, "   ⏭️ Already in carrylist: $keyId")
                    skippedExists++
                    continue
                }

                if (isFree) {
                    // ─── FREE → On Device (owned_keys) ───────────────────
                    val ownedKeyData = hashMapOf<String, Any?>(
                        "key_id" to keyId,
                        "title" to (data["title"] ?: "Untitled"),
                        "artist_name" to (data["artist_name"] ?: data["artistName"] ?: "Unknown"),
                        "cover_url" to data["cover_url"],
                        "type" to (data["type"] ?: "track"),
                        "vault_ref" to (data["vault_ref"] ?: "ALL_MUSIC/tracks/items/$keyId"),
                        "original_artist_uid" to (data["original_artist_uid"] ?: sourceUserId),
                        "obtained_method" to "free",
                        "obtained_from" to sourceUserId,
                        "obtained_at" to FieldValue.serverTimestamp(),
                        "track_refs" to data["track_refs"],
                        "track_titles" to data["track_titles"],
                        "tracks" to data["tracks"],
                        "audio_url" to (data["audio_url"] ?: data["audioURL"]),
                        "duration_seconds" to (data["duration_seconds"] ?: data["duration"]),
                        "can_resell" to true,
                        "price_cents" to 0,
                        "is_free" to true
                    )

                    firestore.collection("USERS")
                        .document(currentUserId)
                        .collection("owned_keys")
                        .document(keyId)
                        .set(ownedKeyData, SetOptions.merge())
                        .await()

                    freeCount++
                    Log.d(TAG, "   🎁 FREE → owned_keys: ${data["title"]}")
                }

                // ─── My CarryList entry (paid and free) ───────
                val carrylistData = hashMapOf<String, Any?>(
                    "key_id" to keyId,
                    "key_ref" to (data["key_ref"] ?: "USERS/$sourceUserId/owned_keys/$keyId"),
                    "title" to (data["title"] ?: "Untitled"),
                    "artist_name" to (data["artist_name"] ?: data["artistName"] ?: "Unknown"),
                    "cover_url" to data["cover_url"],
                    "type" to (data["type"] ?: "track"),
                    "price_cents" to (data["price_cents"] ?: (priceRands * 100).toLong()),
                    "price" to priceRands,
                    "is_free" to isFree,
                    "seller_uid" to currentUserId,
                    "original_artist_uid" to (data["original_artist_uid"] ?: sourceUserId),
                    "label_uid" to data["label_uid"],
                    // Source info
                    "detected_from" to sourceUserId,
                    "detected_from_byme_id" to sourceBymeId,
                    "detected_from_name" to sourceDisplayName,
                    "show_id" to currentShowId,
                    "show_name" to currentShowName,
                    // Content
                    "track_titles" to (data["track_titles"] ?: emptyList<String>()),
                    "track_count" to (data["track_count"] ?: (data["track_titles"] as? List<*>)?.size ?: 0),
                    "tracks" to data["tracks"],
                    "audio_url" to (data["audio_url"] ?: data["audioURL"]),
                    "duration_seconds" to (data["duration_seconds"] ?: data["duration"]),
                    // Timestamps
                    "added_at" to FieldValue.serverTimestamp(),
                    "trackSource" to if (currentShowId != null) "show" else "proximity"
                )

                firestore.collection("USERS")
                    .document(currentUserId)
                    .collection("carrylist")
                    .document(keyId)
                    .set(carrylistData, SetOptions.merge())
                    .await()

                if (!isFree) {
                    carryCount++
                    Log.d(TAG, "   📦 PAID → carrylist: ${data["title"]} (R$priceRands)")
                }

                // Track locally to avoid duplicates in same sync
                myCarrylistKeyIds.add(keyId)
            }

            val summary = mutableListOf<String>()
            if (freeCount > 0) summary.add("$freeCount free → On Device")
            if (carryCount > 0) summary.add("$carryCount paid → Carrylist")
            if (skippedOwned > 0) summary.add("$skippedOwned already owned")
            if (skippedExists > 0) summary.add("$skippedExists already in carrylist")

            Log.d(TAG, "   ✅ Sync complete: ${summary.joinToString(", ")}")

        } catch (e: Exception) {
            Log.e(TAG, "Error in autoSyncCarrylist", e)
        }
    }
}
