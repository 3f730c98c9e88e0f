package com.sytetor.companion.ui.components

import com.sytetor.companion.services.PlayerState

/**
 * Skip-previous click handler of [MiniPlayerBar].
 */
internal object SkipToPreviousAction : () -> Unit {
    /**
     * Shared singleton handler; no state is captured.
     */
    override fun invoke() { PlayerState.playPrevious() }
}
