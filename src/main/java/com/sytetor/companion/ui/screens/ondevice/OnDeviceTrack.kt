/*
 * Describes a track on the device, which can nest a list of SubTrack entries. Every property has a
 * default, so OnDeviceTrack() with no arguments gives a single of 1 track, genre "Unknown",
 * duration 0, not owned and not downloadable.
 */
package com.sytetor.companion.ui.screens.ondevice

data class OnDeviceTrack(
    val trackId: String = "",
    val title: String = "",
    val artistName: String = "",
    val imageURL: String? = null,
    val videoURL: String? = null,
    val audioURL: String? = null,
    val type: String = "single",
    val totalTracks: Int = 1,
    val duration: Long = 0,
    val genre: String = "Unknown",
    val downloadable: Boolean = false,
    val unlocksAt: Long? = null,
    val owned: Boolean = false,
    val tracks: List<SubTrack> = emptyList()
)
