package com.sytetor.companion.services

import android.app.Service

class BLEService : Service() {

    data class NearbyUser(
        val bymeId: String,
        val userId: String,
        val username: String,
        val rssi: Int,
        val distance: Double,
        val isChannel: Boolean = false,
        val tracks: List<TrackMatch> = emptyList(),
        val showId: String? = null,
        val showName: String? = null,
        val channelShopName: String? = null,
        val isLiveShow: Boolean = false,
        val showLatitude: Double? = null,
        val showLongitude: Double? = null
    )

    data class ShowTimer(
        val showId: String,
        val artistName: String,
        val venueName: String,
        val remainingMinutes: Int,
        val endTime: Long
    )

    /**
     * Given only id, title and artist, a track defaults to a one-track single priced 50.0 in genre
     * "All".
     */
    data class TrackMatch(
        val trackId: String,
        val title: String,
        val artist: String,
        val type: String = "single",  // "single", "ep", "mix", "album"
        val totalTracks: Int = 1,
        val tracks: List<Map<String, Any>>? = null,
        val imageURL: String? = null,
        val audioURL: String? = null,
        val price: Double = 50.0,
        val genre: String = "All",
        val isInWishlist: Boolean = false,
        val isInCarrylist: Boolean = false,
        val channelId: String? = null,
        val channelName: String? = null
    ) {
        fun getDisplayType(): String {
            // Matching is exact and case-sensitive, so "EP" falls to "MUSIC". Only ep and album
            // show a count: type "ep" with totalTracks 4 gives "EP • 4 TRACKS", while a mix
            // ignores totalTracks.
            return when (type) {
                "single" -> "SONG"
                "ep" -> "EP • $totalTracks TRACKS"
                "mix" -> "MIX"
                "album" -> "ALBUM • $totalTracks TRACKS"
                else -> "MUSIC"
            }
        }
    }

}
