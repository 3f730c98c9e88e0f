/*
 * Draws a track's short type as small 11 sp text in the given badge color.
 */
package com.sytetor.companion.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sytetor.companion.data.models.Track

internal class ExpandableTrackCardBadge(
    private val track: Track,
    private val badgeColor: Color,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = track.shortType,
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = badgeColor,
            fontSize = 11.sp
        )
    }
}
