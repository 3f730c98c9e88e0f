/*
 * Holds one entry of an OnDeviceTrack's tracks list. Every field has a default, so SubTrack()
 * needs no arguments.
 */
package com.sytetor.companion.ui.screens.ondevice

data class SubTrack(
    val id: String = "",
    val title: String = "",
    val artistName: String = "",
    val audioURL: String? = null,
    val videoURL: String? = null,
    val imageURL: String? = null,
    val duration: Long = 0
)
