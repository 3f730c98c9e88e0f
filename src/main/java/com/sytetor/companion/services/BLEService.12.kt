package com.sytetor.companion.services

import android.app.Service
import android.os.Binder

// Holds nested data types for beacon, show and detected-user details, plus a binder that gives
// access to the service.
class BLEService : Service() {

    companion object

    data class CurrentShowInfo(
        val showId: String,
        val showName: String,
        val channelId: String,
        val channelShopName: String,
        val startTime: Long,
        val endTime: Long
    )

    // MARK: - Models
    data class BeaconInfo(
        val bymeId: String,
        val rssi: Int,
        val showId: String? = null,
        val lastSeen: Long = System.currentTimeMillis()
    )

    /**
     * When no reading is given, rssi is -100 and distance is 999.0.
     */
    data class DetectedUserHistory(
        val bymeId: String,
        val userId: String,
        val username: String,
        val isChannel: Boolean,
        val totalTracks: Int,
        val lastSeen: Long,
        val showId: String? = null,
        val profileImageURL: String? = null,
        val detectCount: Int = 1,
        val heroURL: String? = null,
        val shopDescription: String? = null,
        val shopName: String? = null,
        val instagramLink: String? = null,
        val twitterLink: String? = null,
        val facebookLink: String? = null,
        val websiteLink: String? = null,
        val rssi: Int = -100,
        val estimatedDistance: Double = 999.0
    ) {
        /**
         * Exactly 5.0 counts as Near and exactly 20.0 as Area; the default 999.0 lands in Area.
         */
        val distanceCategory: String get() = when {
            estimatedDistance < 5.0 -> "Close"
            estimatedDistance < 20.0 -> "Near"
            else -> "Area"
        }

        /**
         * Uses the same 5.0 and 20.0 cut-offs as distanceCategory, so change both together; values
         * are ARGB with full alpha.
         */
        val distanceColor: Long get() = when {
            estimatedDistance < 5.0 -> 0xFF4CAF50  // green
            estimatedDistance < 20.0 -> 0xFFFFA726  // orange
            else -> 0xFF9E9E9E  // grey
        }
    }

    /**
     * Returns the service object itself, so clients must be in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BLEService = this@BLEService
    }

}
