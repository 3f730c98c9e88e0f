/*
 * Renders a wishlist summary as one row of three centred columns: the number of items, the total
 * value, and how many items cost nothing. All three figures are read from caller-owned
 * MutableState values during composition, so Compose redraws the row when those values change. The
 * class keeps no state of its own.
 */
package com.sytetor.companion.ui.screens.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.green
import com.sytetor.companion.ui.theme.textPrimary
import com.sytetor.companion.ui.theme.textSecondary

/**
 * The total is passed in rather than summed from the list here, so it shows whatever value the
 * caller last stored, even if that no longer matches the items.
 */
internal class WishlistSummaryContent(
    private val wishlistItems: MutableState<List<Track>>,
    private val totalValue: MutableState<Double>,
) {

    /**
     * Because this is a member extension on ColumnScope, it can only be called inside a Column's
     * content where an instance of this class is also a receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Summary Card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "${wishlistItems.value.size}",
                    style = MaterialTheme.typography.titleLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Items",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The "%.0f" format rounds to a whole number using the default locale, so 1234.56
                // shows as "R1235".
                Text(
                    text = "R${String.format("%.0f", totalValue.value)}",
                    style = MaterialTheme.typography.titleLarge,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Total",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary
                )
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // This uses an exact comparison with 0.0, so a price such as 0.01 is not counted
                // as free. The count is recomputed on every recomposition.
                val freeItems = wishlistItems.value.count { it.price == 0.0 }
                Text(
                    text = "$freeItems",
                    style = MaterialTheme.typography.titleLarge,
                    color = green,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Free",
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary
                )
            }
        }

    }
}
