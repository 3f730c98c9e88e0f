package com.sytetor.companion.ui.components

import com.sytetor.companion.services.PlayerState

/**
 * Click handler of [MiniPlayerBar] that opens the fullscreen player.
 */
internal object ShowFullscreenAction : () -> Unit {
    /**
     * Held as a singleton object, so each recomposition passes the same handler instance.
     */
    override fun invoke() { PlayerState.showFullscreen() }
}
