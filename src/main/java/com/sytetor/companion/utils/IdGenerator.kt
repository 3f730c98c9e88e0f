package com.sytetor.companion.utils

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

object IdGenerator {

    /**
     * Generates the next incremental Byme ID.
     * Uses Firestore Transactions to prevent race conditions.
     *
     * @param isChannel If true, generates a channel ID (CH prefix). If false, generates a seller ID.
     * @return The generated ID string (e.g., "000005" or "CH000001").
     */
    suspend fun generateBymeId(firestore: FirebaseFirestore, isChannel: Boolean = false): String {
        val counterRef = firestore.collection("system").document("counters")

        // Firestore may rerun this block when the counter changes concurrently, so it must only
        // read and write through the transaction.
        return firestore.runTransaction { transaction ->
            val snapshot = transaction.get(counterRef)

            // Default to 0 if document/field is missing (should be initialized though)
            val currentCount = if (isChannel) {
                snapshot.getLong("channelCount") ?: 0L
            } else {
                snapshot.getLong("sellerCount") ?: 0L
            }

            val newCount = currentCount + 1

            // Update the counter
            if (isChannel) {
                // update requires the counters document to exist, so initializeCounters must have
                // run first.
                transaction.update(counterRef, "channelCount", newCount)
            } else {
                transaction.update(counterRef, "sellerCount", newCount)
            }

            // Format ID
            val formattedCount = newCount.toString().padStart(6, '0')
            val prefix = if (isChannel) "CH" else ""

            // Return the final ID
            "$prefix$formattedCount"
        }.await()
    }

    /**
     * Helper to format a raw ID for display with a prefix.
     */
    fun formatForDisplay(bymeId: String?): String {
        // Null and empty IDs both show this placeholder instead of throwing.
        if (bymeId.isNullOrEmpty()) return "SA ------"

        return if (bymeId.startsWith("CH")) {
            // Format: CH 123456
            "CH ${bymeId.removePrefix("CH")}"
        } else {
            // Format: SA 000123
            "SA $bymeId"
        }
    }

    /**
     * Initialize the counters document if it doesn't exist.
     */
    suspend fun initializeCounters(firestore: FirebaseFirestore) {
        val counterRef = firestore.collection("system").document("counters")

        // Only creates missing counters and never resets existing ones, so calling this again
        // keeps issued IDs unique. The check and the write run in one transaction, so a client
        // that finds no document cannot overwrite counters another client created meanwhile.
        firestore.runTransaction { transaction ->
            val doc = transaction.get(counterRef)
            if (!doc.exists()) {
                val initialData = mapOf(
                    "sellerCount" to 0L,
                    "channelCount" to 0L
                )
                transaction.set(counterRef, initialData)
            }
        }.await()
    }
}
