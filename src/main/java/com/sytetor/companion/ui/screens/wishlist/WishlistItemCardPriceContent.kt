/*
 * Renders the label of a wishlist card's buy button inside a row: an 18dp icon, a 4dp gap, then a
 * text, both picked by whether the track's price is exactly zero.
 */
package com.sytetor.companion.ui.screens.wishlist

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

internal class WishlistItemCardPriceContent(
    private val track: Track
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            // Icon and text test the same condition, so a price of 0.0 gives Download with "Get
            // Free", while any other price, even 0.01, gives ShoppingCart with "Buy Now".
            Icon(
                imageVector = if (track.price == 0.0) Icons.Default.Download else Icons.Default.ShoppingCart,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(if (track.price == 0.0) "Get Free" else "Buy Now")
        }
    }
}
