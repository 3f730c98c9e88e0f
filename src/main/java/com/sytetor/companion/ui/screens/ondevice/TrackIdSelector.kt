package com.sytetor.companion.ui.screens.ondevice

/** Stable key of a track in the list. */
internal object TrackIdSelector : (OnDeviceTrack) -> Any? {
    override fun invoke(track: OnDeviceTrack): Any? {
        // The key must be unique within the list, since duplicate keys in a lazy list throw at
        // runtime.
        return track.trackId
    }
}
