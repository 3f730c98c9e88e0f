/*
 * An artist's show at a venue, with its times, active flag and released tracks.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

/**
 * Both times default to the moment of construction.
 */
data class Show(
    val showId: String = "",
    val artistId: String = "",
    val venueName: String = "",
    val startTime: Timestamp = Timestamp.now(),
    val endTime: Timestamp = Timestamp.now(),
    val isActive: Boolean = false,
    val tracksReleased: List<String> = emptyList()
)
