package com.sytetor.companion.ui.components

import androidx.compose.runtime.State

/**
 * Progress lambda of [MiniPlayerBar] — fraction of [totalDuration]
 * elapsed given [currentPosition]. Returns `0f` when the duration is not
 * positive.
 */
internal class PlaybackProgressFraction(
    private val totalDuration: State<Long>,
    private val currentPosition: State<Long>
) : () -> Float {
    override fun invoke(): Float {
        // Guard avoids division by zero; position 30000 of 120000 gives 0.25f, unclamped if
        // position exceeds duration.
        return if (totalDuration.value > 0) (currentPosition.value.toFloat() / totalDuration.value.toFloat()) else 0f
    }
}
