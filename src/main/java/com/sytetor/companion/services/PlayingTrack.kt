package com.sytetor.companion.services

// MARK: - PlayingTrack

/**
 * El track que se está reproduciendo actualmente en el companion.
 */
data class PlayingTrack(
    val id: String,
    val title: String,
    val artistName: String,
    val imageURL: String? = null,
    val videoURL: String? = null,
    val audioURL: String? = null,
    val type: String = "single",
    val parentImageURL: String? = null,
    val parentVideoURL: String? = null
)
