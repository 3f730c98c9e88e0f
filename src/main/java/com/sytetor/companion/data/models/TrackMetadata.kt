/*
 * Describes one track; releaseDate defaults to the moment the object is created.
 */
package com.sytetor.companion.data.models

import com.google.firebase.Timestamp

data class TrackMetadata(
    val duration: Int = 0,
    val genre: String = "",
    val releaseDate: Timestamp = Timestamp.now(),
    val coverArtUrl: String? = null
)
