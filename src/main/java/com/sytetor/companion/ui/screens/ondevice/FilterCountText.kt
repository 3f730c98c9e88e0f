/*
 * Shows how many tracks are in the given list as "N items" in small, dimmed white text, so an
 * empty list shows "0 items".
 */
package com.sytetor.companion.ui.screens.ondevice

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** How many tracks the filter leaves. */
@Composable
internal fun LazyItemScope.FilterCountText(
    filteredTracks: List<OnDeviceTrack>
) {
    // The number is the plain size of the list as passed in, because no filtering happens here.
    Text(
        text = "${filteredTracks.size} items",
        modifier = Modifier.padding(vertical = 4.dp),
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 12.sp
    )
}
