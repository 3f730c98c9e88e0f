/*
 * Draws an expand-more arrow, rotated by the angle that readRotation returns for the given State
 * and tinted with the theme's primary text color.
 */
package com.sytetor.companion.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

import com.sytetor.companion.ui.theme.textPrimary

internal class ExpandableTrackCardChevron(
    private val rotation: State<Float>,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.ExpandMore,
            contentDescription = null,
            modifier = Modifier.rotate(readRotation(rotation)),
            tint = textPrimary
        )
    }
}
