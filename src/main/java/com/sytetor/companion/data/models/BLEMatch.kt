/*
 * Holds one nearby-user match: shared tracks, an optional distance, and a Timestamp defaulting to
 * construction time.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

data class BLEMatch(
    val matchId: String = "",
    val nearbyUserId: String = "",
    val nearbyUsername: String = "",
    val matchingTracks: List<Track> = emptyList(),
    val distance: Int? = null,
    val discoveredAt: Timestamp = Timestamp.now()
)
