/*
 * Draws a 26 dp white icon that switches between Pause and PlayArrow, with a matching content
 * description, reading the shared playing flag each time it composes.
 */
package com.sytetor.companion.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Play/pause icon of [MiniPlayerBar]: shows Pause while playing and
 * PlayArrow otherwise.
 */
internal class PlayPauseIcon(private val isPlaying: State<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isPlaying.value during composition subscribes this icon to the State, so a
        // change to the flag recomposes it with the other image and label.
        Icon(
            if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
            if (isPlaying.value) "Pause" else "Play",
            Modifier.size(26.dp),
            Color.White
        )
    }
}
