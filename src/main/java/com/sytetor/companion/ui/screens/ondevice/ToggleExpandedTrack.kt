package com.sytetor.companion.ui.screens.ondevice

import androidx.compose.runtime.MutableState

/** Expands the tapped track; tapping the same track again collapses it. */
internal class ToggleExpandedTrack(
    private val isExpanded: Boolean,
    private val track: OnDeviceTrack,
    private val expandedTrackId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Tapping the open track sets null and collapses it; tapping another track replaces the
        // id, so at most one track is expanded.
        expandedTrackId.value = if (isExpanded) null else track.trackId
    }
}
