package com.sytetor.companion.ui.components

import com.sytetor.companion.services.PlayerState

/**
 * Play/pause click handler of [MiniPlayerBar] —
 * `PlayerState.togglePlayPause()`.
 */
internal object TogglePlayPauseAction : () -> Unit {
    /**
     * Toggling is decided by PlayerState, not by the displayed icon.
     */
    override fun invoke() { PlayerState.togglePlayPause() }
}
