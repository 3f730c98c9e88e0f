/*
 * Holds one track's listing fields, each defaulted so an instance builds with no arguments.
 */
package com.sytetor.companion.ui.screens.usercarrylist

data class UserTrack(
    val trackId: String = "",
    val keyId: String = "",
    val title: String = "",
    val artistName: String = "",
    val imageURL: String? = null,
    val videoURL: String? = null,
    val type: String = "single",
    val totalTracks: Int = 1,
    val price: Double = 0.0,
    val priceCents: Int = 0,
    val isFree: Boolean = true,
    val genre: String = "Unknown",
    val sellerUid: String = "",
    val originalArtistUid: String = ""
)
