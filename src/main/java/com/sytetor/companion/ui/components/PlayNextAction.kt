package com.sytetor.companion.ui.components

import com.sytetor.companion.services.PlayerState

/**
 * Skip-next click handler of [MiniPlayerBar].
 */
internal object PlayNextAction : () -> Unit {
    /**
     * Stateless singleton, so identity stays stable across recompositions.
     */
    override fun invoke() { PlayerState.playNext() }
}
