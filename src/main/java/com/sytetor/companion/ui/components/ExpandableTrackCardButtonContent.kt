/*
 * Fills a button row with an icon and a label, both picked by the track's price: a download icon
 * with "Get" when the price equals 0.0, otherwise a cart icon with "Buy".
 */
package com.sytetor.companion.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sytetor.companion.data.models.Track

internal class ExpandableTrackCardButtonContent(
    private val track: Track,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The exact equality test means a price of 0.001 counts as paid, and the label test below
        // uses the same check.
        val icon = if (track.price == 0.0) Icons.Default.Download else Icons.Default.ShoppingCart
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(if (track.price == 0.0) "Get" else "Buy")
    }
}
