/*
 * Supplies a lazy-list item that shows the wishlist summary in a full-width card tinted with
 * ByMEGreen at 10% alpha.
 */
package com.sytetor.companion.ui.screens.wishlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.sytetor.companion.data.models.Track
import com.sytetor.companion.ui.theme.ByMEGreen

internal class WishlistScreenLazyItem(
    private val wishlistItems: MutableState<List<Track>>,
    private val totalValue: MutableState<Double>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(scope) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = ByMEGreen.copy(alpha = 0.1f))
            ) {
                // The MutableState holders themselves are passed, not their values, so the summary
                // reads whatever list and total they hold when it composes.
                with(WishlistSummaryContent(wishlistItems = wishlistItems, totalValue = totalValue)) { invoke() }
            }
        }
    }
}
